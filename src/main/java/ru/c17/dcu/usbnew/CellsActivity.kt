/*
 * Abstract base activity that owns one USB box controller, sends its door, state-update and
 * card-read callbacks to subclass hooks on the main thread, and drives the cell LEDs. onCreate
 * creates the controller and enables charging on cells with extended features when the current
 * block is an ACB block. It then starts a coroutine that every 800 ms toggles cells stored with
 * the blink color between that color and black. Subclasses hand in desired colors through
 * setColors, and the loop applies them only on its black-phase tick. onDestroy cancels the loop
 * before closing the connection.
 */
package ru.c17.dcu.usbnew

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.k17.boxlibusbttyio.BoxChangerClass
import com.k17.boxlibusbttyio.ChargerExtendFeatures
import com.k17.boxlibusbttyio.cells_structure

import java.util.ConcurrentModificationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcSystemLog
import ru.c17.dcu.model.AcbState
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.RootPresenter
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.view.DecorDialogActivity
import ru.c17.dcu.view.root.RootActivity

abstract class CellsActivity: DecorDialogActivity(), BoxChangerClass.CallbackEvent {

    /**
     * Assigned in onCreate; this class reaches it only through safe calls, so any call made while
     * it is null does nothing.
     */
    var adk: BoxChangerClass? = null
    /**
     * Assigned by beginBlink from onCreate; onDestroy reads it, which throws if beginBlink never
     * ran, because the property is lateinit.
     */
    private lateinit var job: Job


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adk = BoxChangerClass(this, true, this)

        // Null when there is no current block, so the == true test below skips the charger setup.
        val acbBlock = rootPresenter.currentBlock?.isAcbBlock()
        if(acbBlock == true){
            adk?.let{
                it.CELLS?.forEach { c->
                    if((c.EXTEND_FEATURES and ChargerExtendFeatures.EXTEND_FEATURES_MASK) != 0){
                        c.charge.charger_enable = true
                    }
                }
            }
        }
        beginBlink()
    }


    /**
     * Keyed by 1-based cell number with an ARGB int as value; entries are added by the setColors
     * listener and never removed. Only entries equal to YELLOW_BLINK_COLOR take part in blinking.
     */
    val ledColors = HashMap<Int, Int>()

    private fun beginBlink(){

        // GlobalScope is not tied to the activity, so the loop runs until onDestroy cancels the
        // job; the Main dispatcher keeps it on the same thread as the listener that writes
        // ledColors.
        job = GlobalScope.launch(Dispatchers.Main){
            var blink = true
            while (true) {
                try {
                    for (x in ledColors) {
                        if(x.value == YELLOW_BLINK_COLOR){
                            // Phases alternate per tick: the first tick writes the blink color,
                            // the next writes black, so one full blink takes 1.6 s.
                            val color = if(blink)
                                YELLOW_BLINK_COLOR
                            else BLACK_COLOR
                            try {
                                // key - 1 turns the 1-based cell number into the controller index
                                // (cell 1 goes to index 0); a failed write is printed and the
                                // remaining cells are still processed.
                                adk?.WriteLedOneCell(x.key - 1, color)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }
                    // Pending colors are applied only after a black phase, so a cell that stops
                    // blinking is repainted right after being dark.
                    if(!blink && updateColorStatesListener != null)
                        updateColorStatesListener!!.onNeedUpdate()
                    blink = !blink
                } catch (e: ConcurrentModificationException) {
                    // An exception here abandons the tick before blink is toggled, so the next
                    // tick repeats the same phase.
                    Log.e("led_cycle", e.toString())
                }
                // The loop's only suspension point is delay, so cancellation from onDestroy takes
                // effect here.
                delay(800)
            }
        }
    }

    /**
     * Holds at most one pending batch; a newer setColors call replaces an unapplied one, so only
     * the latest batch within a cycle is written.
     */
    var updateColorStatesListener: IUpdateStates? = null

    interface IUpdateStates {
        fun onNeedUpdate()
    }

    /**
     * Writes nothing immediately. The map is captured by reference, so caller changes made before
     * the next black-phase tick are still seen. Only keys present in _colors are touched; for
     * example, with ledColors {3: GREEN} and _colors {3: GREEN, 4: RED}, only cell 4 is written.
     */
    fun setColors(_colors: HashMap<Int, Int>){
        updateColorStatesListener = object : IUpdateStates{
            override fun onNeedUpdate() {
                _colors.forEach { (key, `val`) ->
                    if (!ledColors.containsKey(key) || ledColors[key] != `val`) {
                        try {
                            adk?.WriteLedOneCell(key - 1, `val`)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Recorded even when the write threw, so later batches with the same color
                        // do not resend it.
                        ledColors[key] = `val`
                    }
                }
                // Clearing itself makes each batch run exactly once.
                updateColorStatesListener = null
            }
        }
    }


    /**
     * Read inside onCreate, so subclasses must have it usable by the time CellsActivity.onCreate
     * runs.
     */
    abstract val rootPresenter: RootPresenter

    override fun onDestroy() {
        // Without cancelling, the GlobalScope loop would keep running after the activity is gone.
        job.cancel()
        adk?.CloseConnection()
        super.onDestroy()
    }

    /**
     * Takes a 1-based cell number and sends its 0-based index as a byte: cell 5 becomes 4. Numbers
     * past 128 wrap, so cell 200 becomes -57, and cell 0 becomes -1.
     */
    protected fun openCellNumber(number: Int) {
        LogBuffer.add("OPEN_CELL", "Number = $number")
        GlobalScope.launch(Dispatchers.Main) {
            var number = number
            number--
            val usbNumber = number.toByte()
            LogBuffer.add("OPEN_CELL", "USB number = $usbNumber")
            try {
                // adk is checked when the coroutine runs, not when openCellNumber is called.
                if (adk == null) {
                    LogBuffer.add("OPEN_CELL", "adk is NULL")
                    return@launch
                }
                LogBuffer.add("OPEN_CELL", "Calling UnlockDoor($usbNumber)")
                RootActivity.toLogScreen("com open cell num: $usbNumber")
                adk?.UnlockDoor(usbNumber)
                LogBuffer.add("OPEN_CELL", "UnlockDoor call finished")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun UsbDeviceConnected() {
        // On connection it shows a toast and asks the controller for all door states right away.
        runOnUiThread {
            toast(R.string.usb_device_connected)
            adk?.RequestDoorsState()
        }
    }

    override fun UsbDeviceDisconnected() {
        runOnUiThread { toast(R.string.usb_device_disconnected) }
    }

    fun requestStates() {
        try {
            adk?.RequestDoorsState()
        } catch (e: Exception) {
            toast(e.toString())
        }
    }
    /**
     * index is 0-based and hooks get 1-based numbers, so index 2 reaches them as cell 3. Unknown
     * states are only logged, and an external open gets no DcSystemLog entry.
     */
    override fun DoorEvent(index: Int, state: Int) {
        val cellNumber = index + 1

        val stateStr = when (state) {
            BoxChangerClass.CELL_STATE_CLOSE -> "close"
            BoxChangerClass.CELL_STATE_OPEN -> "open"
            BoxChangerClass.CELL_STATE_EXTERNAL_OPEN -> "external open"
            BoxChangerClass.CELL_STATE_OPENING -> "opening"
            BoxChangerClass.CELL_STATE_ERROR_OPENING -> "error opening"
            else -> "unknown($state)"
        }

        LogBuffer.add("DoorEvent", "Cell=$cellNumber, state=$stateStr")

        runOnUiThread {

            when(state){
                BoxChangerClass.CELL_STATE_CLOSE -> {
                    DcSystemLog.addStr("яч. "+cellNumber+" - close")
                    onCellClose(cellNumber)}
                BoxChangerClass.CELL_STATE_OPEN -> {
                    DcSystemLog.addStr("яч. "+cellNumber+" - open")
                    onCellOpen(cellNumber)}
                BoxChangerClass.CELL_STATE_EXTERNAL_OPEN -> onCellOpenHard(cellNumber)
                BoxChangerClass.CELL_STATE_OPENING -> {
                    DcSystemLog.addStr("яч. "+cellNumber+" - opening")
                    onCellOpening(cellNumber)}
                BoxChangerClass.CELL_STATE_ERROR_OPENING -> {
                    DcSystemLog.addStr("яч. "+cellNumber+" - open error")
                    onCellOpeningError(cellNumber)}
            }

        }


    }
    /**
     * Each hook runs on the UI thread with a 1-based cell number.
     */
    abstract fun onCellClose(number: Int)
    abstract fun onCellOpen(number: Int)
    abstract fun onCellOpenHard(number: Int)
    abstract fun onCellOpening(number: Int)
    abstract fun onCellOpeningError(number: Int)

    /**
     * Keyed by 0-based cell index, unlike ledColors. It is never cleared, so a cell that stops
     * reporting keeps its last battery state.
     */
    val lastAcbStates = mutableMapOf<Int, AcbState>()
    override fun UpdateDoorSuccessful() {

        val box = adk ?: return

        if(box.CELLS == null ) return
        // True only if every DOOR value is 0; an empty CELLS array leaves it true.
        var isAllClosed = true
        val doorDst: Array<Int?> = arrayOfNulls(box.CELLS.size)
        for (i in box.CELLS.indices) {
            val cell = box.CELLS[i]

            val door = cell.DOOR
            LogBuffer.add(
                "DOOR_STATE",
                "Cell=$i DOOR=$door EXT=${cell.EXTEND_FEATURES}"
            )

            if (door != 0) {
                isAllClosed = false
            }

            // doorDst keeps the same 0-based indexing as CELLS.
            doorDst[i] = MCell.usbStateToDst(door)
        }
        val acbStates = arrayOfNulls<AcbState>(box.CELLS.size)
        for (i in box.CELLS.indices) {
            val cell = box.CELLS[i]
            var state: AcbState? = null

            if ((cell.EXTEND_FEATURES and ChargerExtendFeatures.EXTEND_FEATURES_MASK) != 0) {

                val charge = cell.charge

                LogBuffer.add(
                    "BAT_RAW",
                    "Cell=$i temp=${charge.bat_temperature} volt=${charge.bat_voltage}" +
                            "status=${charge.battery_status}"
                )

                state = AcbState(
                    batteryStatus = charge.battery_status,
                    voltage = charge.bat_voltage,
                    currentVoltage = charge.current_voltage,
                    currentCurrent = charge.current_current,
                    maxChargingVoltage = charge.max_charging_voltage,
                    maxChargingCurrent = charge.max_charging_current,
                    temperature = charge.bat_temperature,
                    health = charge.bat_health,
                    serial = charge.bat_serial_num_string
                )
            } else {
                LogBuffer.add("BAT_RAW", "Cell=$i no extend features")
            }

            acbStates[i] = state
        }


        val finalAcb = arrayOfNulls<AcbState>(box.CELLS.size)

        // Merges fresh states with the cache. If cell 2 reported state S earlier and reports
        // nothing now, finalAcb[2] is S; a cell that never reported stays null.
        for (i in finalAcb.indices) {

            val current = acbStates[i]

            // если пришло новое значение — обновляем кэш
            if (current != null) {
                lastAcbStates[i] = current
            }

            // подставляем актуальное значение
            finalAcb[i] = current ?: lastAcbStates[i]
        }

        LogBuffer.add(
            "DOOR_SUMMARY",
            "isAllClosed=$isAllClosed cells=${box.CELLS.size}"
        )
        runOnUiThread{

            onCellStates(doorDst, finalAcb, isAllClosed)
            // CELLS is read again inside the posted block, so the logged text reflects its
            // contents when the block runs.
            RootActivity.toLogScreen("onController: "+ cells_structure.arrayToString(box.CELLS))
        }
    }

    /**
     * Both arrays have CELLS.size entries indexed from 0.
     */
    abstract fun onCellStates(doorDst: Array<Int?>, acbStatus: Array<AcbState?>, isAllClosed: Boolean)


    override fun CardRead(bs: ByteArray?) {

        LogBuffer.add(
            "CardRead",
            if (bs != null)
                "CardRead: bytes=${bs.size}, raw=${bs.joinToString(",")}"
            else
                "CardRead: NULL"
        )

        if (bs != null) {
            // Kotlin's String(ByteArray) decodes UTF-8; null input is logged and otherwise
            // ignored.
            val s = String(bs)
            Handler(Looper.getMainLooper()).post {
                onCardRead(s)
            }
        }
    }
    /**
     * Called on the main looper.
     */
    abstract  fun onCardRead(cardInfo: String);

    companion object{
        val BLACK_COLOR_STR = "#000000"
        val YELLOW_COLOR_STR = "#FFFF00"
        val RED_COLOR_STR = "#FF0000"
        val GREEN_COLOR_STR = "#00FF00"
        /**
         * Must stay a different int from YELLOW_COLOR, since the blink loop matches by exact value
         * and steady yellow cells would otherwise blink too.
         */
        val YELLOW_BLINK_COLOR_STR = "#FFFF01"
        val PARCEL_IN_CELL = "#9563E6" // посылка в ячейке
        val EMPTY_CELL = "#333333" // пустая
        val WHITE_COLOR_STR = "#FFFFFF"
        val TREE_BARK = "#8B4513"

        val EQU_IN_CELL_TEMPORARY = "#EB7407" // Оборудование в ячейке (выдача или завтра будет новое)
        val EQU_ON_HAND = "#3D2ED1" // на руках
        val EQU_IS_FREE = "#FFA154" // клиент в ячейке и его можно выдать на время
        val EQU_IN_RENOVATION = "#710C9C" // в ремонте
        val EQU_NOT_WORKING = "#EB2400" // неисправно
        val EQU_IN_CELL = "#1CBA38" // в ячейке стоит и бронью клиенту не выдается

        /**
         * Six-digit strings parse to fully opaque ARGB ints.
         */
        val RED_COLOR = Color.parseColor(RED_COLOR_STR)
        val GREEN_COLOR = Color.parseColor(GREEN_COLOR_STR)
        val BLACK_COLOR = Color.parseColor(BLACK_COLOR_STR)
        val YELLOW_COLOR = Color.parseColor(YELLOW_COLOR_STR)
        val YELLOW_BLINK_COLOR = Color.parseColor(YELLOW_BLINK_COLOR_STR)
        val VIOLET_COLOR = Color.parseColor(PARCEL_IN_CELL) // посылка в ячейке
        val ORANGE_COLOR = Color.parseColor(EQU_IN_CELL_TEMPORARY) // оборудование в ячейке (будет выдача кому-то)
        val WHITE_COLOR = Color.parseColor(WHITE_COLOR_STR)
        val BLUE_COLOR = Color.parseColor(EQU_ON_HAND) // на руках
        val EMPTY_COLOR = Color.parseColor(EMPTY_CELL) // пустая
        val TREE_BARK_COLOR = Color.parseColor(TREE_BARK)

        /**
         * Example: GREEN_COLOR (0xFF00FF00) gives "#00FF00", the same string it was parsed from.
         */
        fun intToHex(color: Int): String {
            // Маска 0xFFFFFF оставляет только RGB, A (альфа) обрезается
            return "#%06X".format(0xFFFFFF and color)
        }
    }


    fun setBrightnessValue(pos: Int) {
        // pos is truncated to a byte, so 300 becomes 44 and values from 128 to 255 become
        // negative.
        adk?.ChangeBrightness(pos.toByte())
    }
}
