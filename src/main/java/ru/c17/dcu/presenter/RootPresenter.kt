/*
 * Holds the state of one block of cells for the root screen and drives it. take() loads auth data,
 * and update() then reads the settings, starts the command and ping loops and loads the current
 * block. Cell lists arrive through setCells, and door and battery reports arrive through
 * onChangeCellStateFromUsb and onChangeCellStatesFromUsb. These update cells, cellStatesCash, the
 * hard-open list, the LEDs and the server status, and notify the registered scanners. Scanned
 * labels go through onFieldTextChange either to the scanners or, while a cell is hard-open, to an
 * admin lookup. Most work is launched on the Main dispatcher of the given scope, and views,
 * scanners and listeners share these mutable fields.
 */
package ru.c17.dcu.presenter

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcApi
import ru.c17.dcu.dc.DcBlock
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcFailureType
import ru.c17.dcu.dc.DcInfo
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.dc.DcMan
import ru.c17.dcu.dc.DcRemote
import ru.c17.dcu.model.AcbState
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.model.MCash
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MCustomProjectData
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.TakeTimeHelper
import ru.c17.dcu.view.root.IRoot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Every coroutine and loader call here runs in the scope s. view is null until take() and again
 * after drop(), and the ping and command loops end once they see it null.
 */
class RootPresenter(val s: CoroutineScope) : IPresenter {
    // scope
    var view: IRoot? = null
    /**
     * Handle of the command loop. runRemoteTask cancels it before starting a new one, so repeated
     * update() calls leave a single loop; resetState and drop cancel it too.
     */
    private var remoteJob: Job? = null
    /**
     * Handle of the ping loop, replaced the same way by runPingTask.
     */
    private var pingJob: Job? = null
    private var pollingJob: Job? = null

    /**
     * Countdown started by runLockAfterPause. It is null when no countdown runs, and that null is
     * what allows the next one to start.
     */
    private var lockAfterPauseJob: Job? = null

    private val pollingInterval = 500L

    // test ping
    var testPing: Long = 0

    // state
    var blockId: String? = null

    /**
     * Set from loadDiagnosticData in update(), separately from the settings array.
     */
    var isDiagnosticMode = false

    var adminOfflineMode = false
    private var isFirstStart = true
    /**
     * Replaced when updateCustomProjectData gets a response. Until then hasLoadedCustomProjectData
     * is false, so getServerTime and isBrandShown return null instead of reading this default
     * object.
     */
    var customProjectData = MCustomProjectData()
        private set

    /**
     * Started in take() only after auth data is found, and closed in drop().
     */
    private val takeTimeHelper = TakeTimeHelper(this)

    init {
        // Registers this presenter on the application object, so code holding only the app can
        // reach it.
        app().rootPresenter = this
    }

    fun addCurrentMenToTakeTimeRepository(cellId: Long) {
        takeTimeHelper.addCurrentMenToTakeTimeRepository(cellId)
    }

    fun removeCurrentMenToTakeTimeRepository() {
        takeTimeHelper.removeCurrentMenToTakeTimeRepository()
    }

    fun getTimeReturnCellTime(id: Long): Long = takeTimeHelper.findCellTime(id)

    /**
     * Returns at most one cell: the one the helper recorded for the current man, if that id is
     * still in cells. It is empty when no man is current, there is no record, or the cell is gone.
     */
    fun getCurrentMenTakeTimeCells():List<MCell>{
        val result = mutableListOf<MCell>()
        currentMen?.let {
            takeTimeHelper.getCurrentMenTakeTimeItem(it.id)?.apply {
                findCellById(cellId)?.let {
                    result.add(it)
                }
            }
        }
        return result
    }

    /**
     * False while no block is loaded.
     */
    fun isLockByTime(isTakeAction: Boolean, isTempReturn: Boolean):Boolean = currentBlock?.isLockByTime(isTakeAction,isTempReturn) ?: false

    // ----------------------------------------------------------------------------------------

    companion object {
        /**
         * 60 * 5 * 1000 = 300000 ms, so the ping loop runs once every five minutes.
         */
        private const val REQUEST_PING_PERIOD_MS = 60 * 5 * 1000
        /**
         * 5000 * 4 = 20000 ms, so a command request is tried every 20 s.
         */
        private const val REQUEST_COMMAND_PERIOD_MS = 5000 * 4
        /**
         * The countdown ticks once per second, so the screen locks 60 s after the last reset of
         * lockPauseCounter.
         */
        private const val LOCK_PAUSE_SECONDS = 60
    }

    /**
     * Block name from settings slot 1. It is used in logs, toasts and the hard-open log text, and
     * drop() clears it.
     */
    var blockStr = ""

    // current
    var currentBlock: MBlock? = null
    /**
     * Set when an admin label is scanned. showScreen("default"), resetState and drop clear it.
     */
    var currentMen: MMan? = null

    /**
     * Last door state per cell, indexed by block_pos - 1, so cell 1 is at index 0. It stays null
     * until a replacing setCells or a full USB report fills it; while it is null or empty,
     * single-cell USB reports stop after the hard-open handling.
     */
    var cellStatesCash: Array<Int>? = null
    /**
     * Scanners get the scanned text and a notice after the server confirms door changes. The list
     * allows duplicates, and removeScanner drops one entry.
     */
    private val scanners = mutableListOf<IScanner>()
    /**
     * Filled by the stage listener and read by isBlockFromStage.
     */
    val stageBlockIds = ArrayList<Long>()

    var cells: ArrayList<MCell>? = null
        private set

    // config data
    private val hardOpenedCells = mutableListOf<Int>()

    // params for fragments
    val params = HashMap<String, Any?>()

    // cash for fragments
    val dataCash = MCash()

    /**
     * Default 50, overwritten by settings slot 4. It is sent to the view again on every full door
     * report.
     */
    private var brightness = 50
    /**
     * Pause handed to each CellOpenCallback. Default 500, overwritten by settings slot 8.
     */
    private var openStateOffset = 500

    // navigation callbacks && etc
    private var cellOpenCallback: CellOpenCallback? = null
    var getBlockListener: DcBlock.IOneBlockLoad? = null
    /**
     * Persisted through changeLockState and loaded from settings slot 5. onChangePowerState only
     * acts while it is true.
     */
    private var lockState = false
    /**
     * Seconds counted by the lock countdown; runLockAfterPause sets it back to 0.
     */
    private var lockPauseCounter = 0
    /**
     * True for 1.5 s after a scan is passed to the scanners. A scan in that window gets a toast
     * instead, and showScreen clears the flag.
     */
    private var lockByTime = false

    var cellActionStartTime = 0L

    fun isLockState(): Boolean = lockState

    /**
     * Returns a new list, which is empty when cells is null.
     */
    fun getNotLockedCells(): ArrayList<MCell> {
        var result = ArrayList<MCell>()
        cells?.let {
            it.forEach {
                if (!it.is_lock) {
                    result.add(it)
                }
            }
        }
        return result
    }

    /**
     * The lock only covers scheduling, because the body runs later on Main and the call returns at
     * once. With no list yet or needReplace, the incoming list becomes cells. Otherwise incoming
     * cells are merged by id. After either path the result is pushed through
     * onChangeCellStatesFromUsb as if the hardware had reported it.
     */
    @Synchronized
    fun setCells(cellsNew: ArrayList<MCell>, needReplace: Boolean = false) {
        LogBuffer.add("CellUpdate", "setCells: cellsNew.size=${cellsNew.size}, needReplace=$needReplace")
        s.launch(Dispatchers.Main) {
            // If any LED effect is on, the whole update is dropped, including a replace, so cells
            // keeps its old contents.
            val shouldSkip = listOf(
                LocalSettings.DcSettings.isLedEffectEnabled(),
                LocalSettings.DcSettings.isRussiaEffectEnabled(),
                LocalSettings.DcSettings.isSnakeEffectEnabled(),
                LocalSettings.DcSettings.isTetrisEffectEnabled(),
                LocalSettings.DcSettings.isElkTreeEffectEnabled()
            ).any { it == true }
            if (shouldSkip) {
                LogBuffer.add("CellUpdate", "Effects enabled, skipping update")
                return@launch
            }

            if (cells == null || needReplace) {
                cells = cellsNew
                LogBuffer.add("CellUpdate", "Cells replaced. total=${cells!!.size}")

                // The hard-open dialog is recomputed against the new list, because positions or
                // lock flags may have changed.
                val cell = getFirstNotLockedHardOpenCell()
                if (cell == null) {
                    view?.hideHardOpenDialog()
                    LogBuffer.add("CellUpdate", "No hard-open cell")
                } else {
                    view?.showHardOpenDialog(cell.block_pos)
                    LogBuffer.add("CellUpdate", "hard-open dialog for cell ${cell.block_pos}")
                }

                // For every index i, this looks up the cell at block_pos i + 1. In an ACB block it
                // gives that cell a new AcbState copied from the incoming cell with the same
                // position, with health set to 0.
                if (needReplace) {
                    val needUpdateBatteryInfo = currentBlock?.isAcbBlock() == true
                    cells?.forEachIndexed { index, _ ->
                        val cellWithBatIndex = index + 1
                        val foundOuterCell = findCellByBlockPos(cellWithBatIndex)
                        foundOuterCell?.let { fCell ->
                            val incomCell = cellsNew.firstOrNull { it.block_pos == fCell.block_pos }
                            val battery = incomCell?.battery
                            if (needUpdateBatteryInfo && battery != null) {
                                fCell.battery = AcbState(
                                    battery.batteryStatus, battery.voltage, battery.currentVoltage,
                                    battery.currentCurrent, battery.maxChargingVoltage,
                                    battery.maxChargingCurrent, battery.temperature, 0, battery.serial
                                )
                                LogBuffer.add("CellUpdate", "Updated battery for cell ${fCell.block_pos}: voltage=${fCell.battery?.voltage}, temp=${fCell.battery?.temperature}")
                            }
                        }
                    }
                    // Array sized to the list. A position with no cell gets -1. For example, cells
                    // at positions 1, 2 and 4 give [dst1, dst2, -1], because position 3 is missing
                    // and 4 is beyond the size.
                    cellStatesCash = Array(cells!!.size) { index ->
                        val cellBlockPos = index + 1
                        findCellByBlockPos(cellBlockPos)?.dst ?: -1
                    }
                    LogBuffer.add("CellUpdate", "cellStatesCash initialized: ${cellStatesCash!!.joinToString(",")}")
                }
            } else {
                // merge incoming cells into the current list, keeping equipment ids
                val currentCells = cells ?: return@launch
                // An incoming cell whose id is not in the current list is dropped. A matched cell
                // replaces the old object at the same index, so the size and order stay the same.
                cellsNew.forEach { cell ->
                    val index = currentCells.indexOfFirst { it.id == cell.id }
                    if (index != -1) {
                        // The fid and rid of the old equipment carry over onto the new equipment,
                        // but only when both have equipment.
                        if (currentCells[index].equipment != null && cell.equipment != null) {
                            cell.equipment!!.fid = currentCells[index].equipment!!.fid
                            cell.equipment!!.rid = currentCells[index].equipment!!.rid
                            LogBuffer.add("CellUpdate", "Transfer equipment IDs for cell ${cell.block_pos}")
                        }
                        currentCells[index] = cell
                        LogBuffer.add("CellUpdate", "Updated cell ${cell.block_pos} in currentCells")
                    }
                }
            }

            // On the merge path this only runs after an earlier replace or USB report has filled
            // cellStatesCash. Missing battery fields become 0 and the serial becomes an empty
            // string. onChangeCellStatesFromUsb treats index i as block_pos i + 1, so this relies
            // on cells being in position order.
            if (cellStatesCash != null && cells != null) {
                val dstStates = cells!!.map { it.dst }.toTypedArray()
                val acbStates = cells!!.map {
                    AcbState(
                        it.battery?.batteryStatus ?: 0,
                        it.battery?.voltage ?: 0,
                        it.battery?.currentVoltage ?: 0,
                        it.battery?.currentCurrent ?: 0,
                        it.battery?.maxChargingVoltage ?: 0,
                        it.battery?.maxChargingCurrent ?: 0,
                        it.battery?.temperature ?: 0,
                        it.battery?.health ?: 0,
                        it.battery?.serial ?: ""
                    )
                }.also {
                    it.forEachIndexed { index, state ->
                        LogBuffer.add("CellUpdate", "Cell ${cells!![index].block_pos} battery: voltage=${state.voltage}, temp=${state.temperature}")
                    }
                }.toTypedArray<AcbState?>()
                val updated = onChangeCellStatesFromUsb(dstStates, acbStates)
                LogBuffer.add("CellUpdate", "onChangeCellStatesFromUsb called, updated=$updated")
                // LEDs are redrawn even when no door state changed, because
                // onChangeCellStatesFromUsb only redraws them on a change.
                if (!updated) {
                    updateLed()
                    LogBuffer.add("CellUpdate", "LED updated as onChangeCellStatesFromUsb returned false")
                }
            }
        }
    }

    /**
     * A null id only matches if the list holds null, which the Long entries here do not.
     */
    fun isBlockFromStage(bid: Long?): Boolean = stageBlockIds.contains(bid)

    fun getServerTime(): Long? = if (hasLoadedCustomProjectData) customProjectData.getServerTimeSec() else null

    fun isBrandShown(): Boolean? = if (hasLoadedCustomProjectData) customProjectData.getCustomizeBrand() else null


    private var hasLoadedCustomProjectData = false

    /**
     * Walks hardOpenedCells in the order the reports added them. It skips positions with no cell
     * or a locked cell. Example: with [3, 5] and cell 3 locked, it returns cell 5. It returns null
     * when cells is null or empty.
     */
    private fun getFirstNotLockedHardOpenCell(): MCell? {
        if (cells.isNullOrEmpty()) return null
        for (i in hardOpenedCells) {
            val cell = findCellByBlockPos(i) ?: continue
            if (cell.is_lock) continue
            return cell
        }

        return null
    }

    /**
     * v must be an IRoot or the cast throws. State is cleared before auth loads. Only when both
     * token and host are present does it set the token, run update(), ask for cell states and
     * start the helper; otherwise no loops start.
     */
    override fun take(v: Any) {
        view = v as IRoot
        resetState()

        LocalSettings.DcSettings.loadAuthData(s, object : LocalSettings.DcSettings.IAuthData {
            override fun onAuthData(token: String?, host: String?) {
                if (token != null && host != null) {
                    DcApi.setToken(host, token)
                    update()
                    requestStates()
                    takeTimeHelper.start()
                }
            }
        })
    }

    /**
     * Keeps hardOpenedCells, lockState and the lock countdown; only jobs, block, cells, params,
     * scanners and the current man are cleared.
     */
    private fun resetState() {
        // Отменяем текущие задачи
        remoteJob?.cancel()
        pingJob?.cancel()
        pollingJob?.cancel()

        blockId = null
        currentBlock = null
        cells = null

        // Сбрасываем состояние, если необходимо
        cellStatesCash = null

        // Очищаем параметры и другие состояния
        params.clear()
        scanners.clear()

        // Сбрасываем текущих пользователей
        currentMen = null
    }

    /**
     * The loops also stop on their own at their next check, because view becomes null. cells and
     * currentBlock are left as they are, and the next take() clears them through resetState.
     */
    override fun drop() {
        takeTimeHelper.close()
        remove()
        pingJob?.cancel()
        remoteJob?.cancel()

        currentMen = null
        params.clear()
        scanners.clear()
        view = null
        blockId = null
        cellStatesCash = null
        blockStr = ""
    }

    override fun remove() {

    }

    override fun onClick(id: Int, tag: Any?) {

    }

    /**
     * An unloaded or empty list returns false, so "no cells" does not count as all empty. Any cell
     * holding equipment or a man also gives false.
     */
    fun allCellsIsEmpty(): Boolean {
        if (cells.isNullOrEmpty()) return false
        cells!!.forEach {
            if (it.equipment != null || it.men != null) return false
        }

        return true
    }

    /**
     * Only forwards to the view; with no view attached nothing happens.
     */
    fun requestStates() {
        view?.requestCellStates()
    }

    /**
     * Unlike allCellsIsEmpty, an unloaded or empty list returns true here.
     */
    fun allCellsIsClosed(): Boolean {
        if (cells.isNullOrEmpty()) return true
        cells!!.forEach {
            if (!it.isClosed()) return false
        }
        return true
    }

    /**
     * Diagnostic mode and settings load through separate callbacks. Only the settings callback
     * starts the loops and loads the block.
     */
    fun update() {
        LocalSettings.DcSettings.loadDiagnosticData(s, object : LocalSettings.DcSettings.ISettingsBool {
            override fun onBool(data: Boolean) {
                isDiagnosticMode = data
            }
        })
        LocalSettings.DcSettings.loadSettingsData(s, object : LocalSettings.DcSettings.ISettingsData {
            override fun onSettingsData(data: Array<Any?>) {
                // The settings array is read by position: 0 is the block id, 1 is the name, 4 is
                // the brightness, 5 is the lock flag and 8 the open-state offset. A type that does
                // not match throws a ClassCastException.
                blockId = data[0] as String?
                blockStr = (data[1] as String?) ?: ""
                brightness = data[4] as Int
                lockState = data[5] as Boolean
                openStateOffset = data[8] as Int

                // The lock state reaches the view only once cellStatesCash exists, which means
                // after a door report or a replacing cell list. Brightness is always sent.
                if (cellStatesCash != null) view?.setLockState(lockState)
                view?.setBrightness(brightness)

                // Without a block id this shows the init dialog and stops, so no loops start and
                // no block loads.
                if (blockId == null) {
                    // --------- нет блокировки и данных блока
                    view?.showBlockNotInitDialog()
                    return
                }

                if (blockId != null) {
                    // blockId must be a decimal number, because toLong throws
                    // NumberFormatException otherwise.
                    val bidForLog = blockId!!.toLong()

                    if (blockId != null) {
                        // Every settings load that has a block restarts both loops (each cancels
                        // its previous job), uploads a start log, shows the default screen and
                        // reloads custom data and failure types.
                        isFirstStart = false
                        val testingInfo = "bid: $blockId, block-name: $blockStr"
                        DcLog.uploadLog(s, bidForLog, 0, 0, 0, 0, MCell.IMPORTANCE_NORMAL, str(R.string.app_started_ver) + ":4.90.0.807 " + testingInfo, "", "", "", "")
                        showScreen("default", null)
                        toast("host: ${DcApi.HOST}, bid: $blockId, block-name: $blockStr")

                        runRemoteTask()
                        runPingTask()

                        updateCustomProjectData()
                        DcFailureType.load(s, FailureTypesListener(this@RootPresenter))
                    }

                    // The stage's block ids replace the previous ones; updateCurrentBlock sets currentBlock.
                    DcBlock.loadBlockInStage(s, blockId!!.toLong(), StageBlockIdsListener(this@RootPresenter))
                    updateCurrentBlock()
                }
            }
        })
    }

    /**
     * Internal so that listeners in this package can ask for a fresh copy.
     */
    internal fun updateCustomProjectData() {
        DcInfo.loadProjectCustomData(s, object : DcInfo.ICustomProjectData {
            override fun onCustomProjectData(data: MCustomProjectData) {
                customProjectData = data
                hasLoadedCustomProjectData = true
                view?.updateLogoVisibility(data.getCustomizeBrand())
            }
        })
    }

    internal fun updateCurrentBlock(){
        // The listener captures the block id it was sent for. A response that arrives after blockId
        // has changed is ignored, so it cannot overwrite the new block.
        DcBlock.loadBlock(s, blockId!!.toLong(), CurrentBlockListener(blockId!!, this))
    }

    /**
     * The same scanner can be added twice; it then gets each notice twice.
     */
    fun setScanner(scanner: IScanner) {
        scanners.add(scanner)
    }

    fun removeScanner(scanner: IScanner) {
        scanners.remove(scanner)
    }

    // -----------------------------------------
    fun showScreen(tag: String, param: Any?) {
        // Any pending cell-open check is dropped on every screen change, and the scan pause is
        // lifted.
        cellOpenCallback = null
        lockByTime = false

        // The server link is only updated when moving into or out of the default screen with both
        // a man and a block set; the last argument is true when leaving default. Example: default
        // to admin sends true, admin to default sends false, admin to settings sends nothing.
        if ((currentBlock != null && currentMen != null) && (tag == "default" || lastScreenTag == "default")) {
            DcMan.updateMenBlockLink(s, currentMen!!.id, currentBlock!!.id, !(tag == "default"))
        }

        // Going to default forgets the man and every screen's params. Any other tag stores its
        // param under its own name.
        if (tag == "default") {
            currentMen = null
            params.clear()
        } else {
            params[tag] = param
        }

        view?.showFragment(tag)
        lastScreenTag = tag
    }

    /**
     * Starts at default, so the first move to another screen counts as leaving default.
     */
    private var lastScreenTag = "default"

    /**
     * Reads returnToDefaultPeriod from settings, 45000 when it is not set.
     */
    fun getReturnPeriod(): Int = LocalSettings.DcSettings.settings().getInt("returnToDefaultPeriod", 45000)

    // scan data
    fun onFieldTextChange(text: String) {
        if (currentBlock == null) {
            toast(R.string.error_block_not_load)
            return
        }

        // The block turns the raw text into a label. An empty result means the input is ignored.
        val newText = currentBlock!!.encodeLabel(text)
        if (newText.isEmpty()) return

        // With no unlocked hard-open cell, the label goes to the scanners. While one exists, the
        // label can only log in an admin.
        val cell = getFirstNotLockedHardOpenCell()
        if (cell == null) {
            if (!lockByTime) {
                lockByTime = true
                scanners.forEach {
                    it.onScan(newText)
                }

                // The pause is lifted 1500 ms later on Main, even if the screen changed in
                // between.
                s.launch(Dispatchers.Main) {
                    delay(1500)
                    lockByTime = false
                }
            } else {
                toast(R.string.error_label_scan_lock)
            }
        } else {
            view?.showHardOpenDialog(cell.block_pos)
            // Only a server answer naming an admin man with no equipment opens the admin screen
            // and closes the dialog. Any other successful answer leaves the dialog showing.
            DcInfo.loadType(s, blockId, newText, currentBlock!!.orion_lab_encode, object : DcInfo.ITypeCombi {
                override fun onTypeData(men: MMan?, equ: MEquipment?, serverOk: Boolean, noAnswer: Boolean) {
                    if (!serverOk) {
                        if (noAnswer) toast(R.string.error_no_response)
                        else toast(R.string.error_response)
                        return
                    }

                    if (men != null && equ == null && men.isAdmin()) {
                        // ----- admin
                        currentMen = men
                        showScreen("admin", null)
                        view?.hideHardOpenDialog()
                    }
                }
            })
        }
    }

    // from usb
    @Synchronized
    fun onChangeCellStateFromUsb(number: Int, dst: Int) {
        // number is the block_pos that reported and dst its new door state.
        LogBuffer.add("USBCellUpdate", "Entering onChangeCellStateFromUsb: number=$number, dst=$dst")
        // Any state other than DST_OPEN_HARD clears the hard-open mark for this position. The
        // dialog closes only when no other unlocked hard-open cell is left.
        if (dst != MCell.DST_OPEN_HARD) {
            hardOpenedCells.remove(number)
            LogBuffer.add("USBCellUpdate", "Removed from hardOpenedCells: $number")
            if (getFirstNotLockedHardOpenCell() == null) {
                view?.hideHardOpenDialog()
                LogBuffer.add("USBCellUpdate", "No more hard-open cells, hiding dialog")
            }
        } else {
            // The position is added once, but the log upload and dialog run on every hard-open
            // report, including repeats.
            if (!hardOpenedCells.contains(number)) {
                hardOpenedCells.add(number)
                LogBuffer.add("USBCellUpdate", "Added to hardOpenedCells: $number")
            }

            // logBlockId holds the block id, or -1 when there is no block id. The cell's own id
            // goes in openCellId.
            val logBlockId = blockId?.toLong() ?: -1
            val openCell = findCellByBlockPos(number)
            val openCellId = openCell?.id ?: -1
            val block_pos = openCell?.block_pos
            LogBuffer.add("USBCellUpdate", "Uploading hard-open log: cellId=$openCellId, blockPos=$block_pos")
            DcLog.uploadLog(s, logBlockId, -1, -1, -1, openCellId, MCell.CELL_IS_HARD_OPEN, str(R.string.hard_open)
                    + " " + DcLog.toCellLink(str(R.string.cell) + ": " + block_pos, openCellId)
                    + " " + str(R.string.block) + ": ${blockStr}", "", "", "", "")
            view?.showHardOpenDialog(number)
            LogBuffer.add("USBCellUpdate", "Showing hard-open dialog for cell $number")
        }

        if (cellStatesCash.isNullOrEmpty()) return

        try {
            // Position 1 maps to index 0. A number of 0, or one above the array size, throws; for
            // example 13 on a 12-cell array hits index 12, which is caught below and shown as a
            // toast.
            cellStatesCash!![number - 1] = dst
            LogBuffer.add("USBCellUpdate", "Updated ${cellStatesCash!![number - 1]} = $dst")

            // Battery states are rebuilt for every cell from the current objects, so only the door
            // state of this one position differs from what was stored.
            val acbStates = cells.orEmpty().mapIndexed { index, mCell ->
                val state = AcbState(
                    mCell.battery?.batteryStatus ?: 0,
                    mCell.battery?.voltage ?: 0,
                    mCell.battery?.currentVoltage ?: 0,
                    mCell.battery?.currentCurrent ?: 0,
                    mCell.battery?.maxChargingVoltage ?: 0,
                    mCell.battery?.maxChargingCurrent ?: 0,
                    mCell.battery?.temperature ?: 0,
                    mCell.battery?.health ?: 0,
                    mCell.battery?.serial ?: ""
                )
                LogBuffer.add("USBCellUpdate", "Cell $number battery: stat=${state.batteryStatus}, temp=${state.temperature}")
                state
            }.toTypedArray<AcbState?>()

            // cellStatesCash is passed as doorDst, so the next method reassigns the field to the
            // same array and compares every cell again.
            onChangeCellStatesFromUsb(cellStatesCash!!, acbStates)
            LogBuffer.add("USBCellUpdate", "Called onChangeCellStatesFromUsb with updated arrays")
        } catch (e: ArrayIndexOutOfBoundsException) {
            toast(e.toString())
            LogBuffer.add("USBCellUpdate", "ArrayIndexOutOfBoundsException: ${e.message}")
        }
    }

    /**
     * The ping loop runs only while a view is attached, and waits in 1 s steps until a block is
     * loaded. requestTime is taken before each round's request and renewed after each five-minute
     * wait.
     */
    private fun runPingTask() {
        pingJob?.cancel()
        pingJob = s.launch(Dispatchers.Main) {
            val listPing = ArrayList<Long>()
            var requestTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            while (view != null) {
                if (currentBlock == null) {
                    delay(1000)
                    continue
                }
                try {
                    // Started without waiting for a result, so the upload below sends whatever
                    // testPing holds at that moment.
                    DcInfo.loadPingData(s, PingAction(listPing, this@RootPresenter))


                    // Сохраняем детальную информацию о пинге
                    currentBlock?.let { block ->
                        try {
                            DcInfo.uploadPingData(
                                s,
                                testPing,
                                "4.90.0.807",
                                block.st_id,
                                block.id,
                                requestTime
                            )
                        } catch (e: Exception) {
                            Log.e("PingTask", "Error uploading ping data", e)
                        }
                    }

                } catch (e: Exception) {
                    Log.e("PingTask", "Exception in ping loop", e)
                }

                delay(REQUEST_PING_PERIOD_MS.toLong())
                // Обновляем время для следующего запроса
                requestTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            }
        }
    }

    private fun runRemoteTask() {
        // At most one command request is in flight. RemoteLoadListener clears the flag as it gets
        // a response, whatever block id the request was sent with.
        val isRequestInProgress = Ref.BooleanRef()

        remoteJob?.cancel()
        remoteJob = s.launch(Dispatchers.Main) {
            while (view != null) {
                // The block id is read again on each round, so a changed block is used from the
                // next request on.
                val remoteId = blockId
                if (remoteId != null && !isRequestInProgress.element) {
                    isRequestInProgress.element = true
                    DcRemote.loadComm(s, remoteId, RemoteLoadListener(this@RootPresenter, remoteId, isRequestInProgress))
                }
                delay(REQUEST_COMMAND_PERIOD_MS.toLong())
            }
        }
    }

    /**
     * Returns true only when at least one cell's door state changed. Battery changes alone return
     * false and do not redraw LEDs.
     */
    @Synchronized
    fun onChangeCellStatesFromUsb(doorDst: Array<Int>, acbStates: Array<AcbState?>) : Boolean {
        LogBuffer.add("USBUpdate", "onChangeCellStatesFromUsb: doorDst=${doorDst.joinToString(",")}, acbStates=${acbStates.filterNotNull().map { it.voltage }.joinToString(",")}")
        view?.setLockState(lockState)
        view?.setBrightness(brightness)
        // The field keeps the caller's array object itself, not a copy.
        cellStatesCash = doorDst

        val enUpdate = !cells.isNullOrEmpty()
        var enUpdateLed = false

        // The pending open check runs before the cells are updated, and it runs even when no cells
        // are loaded.
        cellOpenCallback?.check(doorDst)
        LogBuffer.add("USBUpdate", "cellOpenCallback checked, enCheck=$enUpdate")

        if (enUpdate) {
            val updateCells = HashMap<Long, Int>()
            // Index i is the door of block_pos i + 1, and entries with no matching cell are
            // skipped. Example: [0, 2] updates cells 1 and 2 only.
            doorDst.forEachIndexed { index, i ->
                findCellByBlockPos(index + 1)?.let { cell ->
                    val oldDst = cell.dst
                    // updateDst reports whether the state changed. Only changed cells go to the
                    // server, keyed by id with their new dst.
                    if (cell.updateDst(i)) {
                        updateCells[cell.id] = cell.dst
                        LogBuffer.add("USBUpdate", "Cell updated: id=${cell.id}, oldDst=$oldDst, newDst=${cell.dst}")
                    }
                    val acb = acbStates.getOrNull(index)
                    // The battery is replaced only in an ACB block, when a state is given for that
                    // index and it differs from the cell's own.
                    if (currentBlock?.isAcbBlock() == true && acb != null && !cell.acbEquals(acb)) {
                        cell.battery = acb
                        LogBuffer.add("USBUpdate", "Battery updated: cellId=${cell.id}, voltage=${acb.voltage}, temp=${acb.temperature}")
                    }
                }
            }

            enUpdateLed = updateCells.isNotEmpty()
            LogBuffer.add("USBUpdate", "enUpdate=$enUpdateLed, states=${updateCells.entries.joinToString { "${it.key}=${it.value}" }}")

            if (enUpdateLed) {
                updateLed()
                LogBuffer.add("USBUpdate", "LED updated")
                // Scanners are told only once the server call has answered, whatever its results
                // say.
                DcCell.updateCellStatus(s, updateCells, object : DcCell.ICellsUpdate {
                    override fun onCellsUpdate(res: Array<Boolean?>) {
                        LogBuffer.add("USBUpdate", "DcCell.updateCellStatus callback: results=${res.joinToString()}")
                        scanners.forEach {
                            LogBuffer.add("USBUpdate", "Notify scanner")
                            it.onChangeCellStates()
                        }
                    }
                })
            }
        }

        LogBuffer.add("USBUpdate", "Exit onChangeCellStatesFromUsb, enUpdate=${enUpdateLed}")
        return enUpdateLed
    }

    /**
     * Each man is kept once per id, and the first copy seen wins. The order of the returned list
     * comes from the HashMap, not from the cells.
     */
    fun findLinkedManList(): ArrayList<MMan> {
        val result = HashMap<Long, MMan>()
        if (!cells.isNullOrEmpty()) {
            cells!!.forEach { cell ->
                cell.linkedMenLst.forEach {
                    if (!result.containsKey(it.id)) result[it.id] = it
                }
            }
        }

        return ArrayList(result.values)
    }

    /**
     * With onlyFree set, only linked cells that are also empty are kept.
     */
    fun findLinkedCellsByMen(menId: Long, onlyFree: Boolean): ArrayList<MCell> {
        val result = ArrayList<MCell>()
        if (!cells.isNullOrEmpty()) {
            cells!!.forEach { cell ->
                if (cell.menInLinkedMenList(menId)) {
                    // ищем свободную ячейку
                    if (onlyFree) {
                        if (cell.isEmpty()) {
                            result.add(cell)
                        }
                    } else {
                        result.add(cell)
                    }
                }
            }
        }

        return result
    }

    /**
     * Поиск первой подходящей не занятой ячейки
     */
    fun findFirstEmptyCell(checkIfCellLinked: Boolean, csid: Long?): MCell? {
        // Cells booked in the helper's wait list are excluded. With org filtering on, only cells
        // whose org_id equals the current man's are considered; with no current man that org id is
        // null.
        val bookedCellIds = takeTimeHelper.getWaitCellId()
        
        val cellsList: List<MCell> = (cells ?: emptyList()).let { list ->
            if (customProjectData.isEnableOrgsFilterMode()) {
                val orgId = currentMen?.org_id
                list.filter { it.org_id == orgId }
            } else list
        }

        if (cellsList.isEmpty()) return null

        // 1) перемешаем
        val cellsShuffle = ArrayList(cellsList)
        // Shuffling makes the choice random among eligible cells, not the lowest position.
        cellsShuffle.shuffle()

        // 2) поиск записи свободной и не залоченной
        for (item in cellsShuffle) {
            // A cell must pass all seven checks. Example: an empty, unlocked, non-ACB, unreserved
            // cell with csid 4 is rejected when csid 3 is asked for.
            val errors = mutableListOf<String>()
            if (!item.isEmpty()) errors.add("not empty")
            if (item.is_lock) errors.add("locked")
            if (item.isAcb()) errors.add("ACB")
            if (item.is_reserved) errors.add("reserved")
            if (checkIfCellLinked && item.linkedMenLst.isNotEmpty()) errors.add("linked")
            if (csid != null && item.csid != csid) errors.add("csid mismatch")
            if (item.id in bookedCellIds) errors.add("in wait list")
            if (errors.isEmpty()) return item
        }

        return null
    }

    /**
     * Returns the first match in cell list order, not in the order of ids.
     */
    fun findFirstCellByIds(ids: Array<Long?>): MCell? {
        cells?.forEach {
            if (ids.contains(it.id)) {
                return it
            }
        }

        return null
    }

    fun findCellById(id: Long): MCell? {
        cells?.forEach {
            if (it.id == id) {
                return it
            }
        }

        return null
    }

    /**
     * A linear search; if positions repeat, the first match in the list wins.
     */
    fun findCellByBlockPos(pos: Int): MCell? {
        cells?.forEach {
            if (it.block_pos == pos) {
                return it
            }
        }

        return null
    }

    fun updateLed() {
        // A local copy, so the list cannot change between the empty check and the loop. Colors are
        // keyed by block_pos for the view, and the cell list goes to DcCell.
        val cells = cells
        if (cells.isNullOrEmpty()) {
            return
        }

        val ledColors = HashMap<Int, Int>()
        cells.forEach { cell ->
            val dstColor = cell.getDstColor()
            ledColors[cell.block_pos] = dstColor
        }

        view?.setLedColors(ledColors)
        DcCell.updateCellColors(s, cells, null)
    }

    fun customLed(colorProvider: (MCell) -> Int) {
        val ledColors = HashMap<Int, Int>()
        val apiColorCash = HashMap<String, String>()
        // Throws when cells is null. Only the view gets these colors; DcCell is not called, unlike
        // in updateLed.
        cells!!.forEach { cell ->
            val color = colorProvider(cell)
            ledColors[cell.block_pos] = color
            apiColorCash[cell.id.toString()] = cell.getColorHex(color)
        }
        view?.setLedColors(ledColors)
    }

    // cell open

    fun openCell(callback: CellOpenCallback) {
        // The callback's own number is used as the position to open.
        openCell(callback.number, callback)
    }

    fun openCell(pos: Int, callback: CellOpenCallback) {
        // Replaces any earlier callback, so only one open is tracked at a time; showScreen clears
        // it.
        cellOpenCallback = callback
        // The callback gets openStateOffset (the setting, 500 by default) as its pause. It is
        // checked against the next door-state report.
        callback.setPause(openStateOffset)
        view?.openCell(pos)
    }

    fun setPb(state: Boolean) {
        view?.setPb(state)
    }

    fun showSettingsScreen() {
        showScreen("settings", "default")
    }

    //##############  LOCK SCREEN  ###########
    fun updateBrightness(pos: Int) {
        view?.setBrightness(pos)
    }

    fun onChangePowerState(powerOn: Boolean) {
        // Power off only unlocks the view while lockState stays true. Power on starts the
        // countdown to lock again.
        if (!powerOn && lockState) {
            view?.setLockState(false)
        } else if (powerOn && lockState) {
            runLockAfterPause()
        }
    }

    /**
     * Cancels any countdown so that it cannot lock the screen after an explicit change, then saves
     * the new state.
     */
    fun changeLockState(state: Boolean) {
        lockAfterPauseJob?.cancel()
        lockAfterPauseJob = null

        lockState = state

        view?.setLockState(state)
        LocalSettings.DcSettings.saveLockScreenState(s, state)
    }

    private fun runLockAfterPause() {
        toast(R.string.screen_will_lock_after_pause)
        // Every call resets the count. Power-on events while a countdown runs therefore restart
        // the 60 s window instead of starting a second job.
        lockPauseCounter = 0
        if (lockAfterPauseJob == null) {
            // On Main, like the power-on events that reset the counter, so the two never race.
            lockAfterPauseJob = s.launch(Dispatchers.Main) {
                while (lockPauseCounter < LOCK_PAUSE_SECONDS) {
                    delay(1000L)
                    lockPauseCounter++
                }

                // Cleared before lockAfterPause runs, so the next power-on can start a new
                // countdown.
                lockAfterPauseJob = null
                launch(Dispatchers.Main) { lockAfterPause() }
            }
        }
    }

    fun updateDebugLabelList() {
        view?.updateDebugLabelList()
    }

    fun updateBlockName(blockId:Long,blockName:String){
        // Only the name and the saved setting change; the blockId field stays as it was.
        blockStr = blockName
        LocalSettings.DcSettings.saveSelectedBlock(s,blockId,blockName,null)
    }

    fun hideKeyBoard(){
        view?.hideKeyBoard()
    }
}
