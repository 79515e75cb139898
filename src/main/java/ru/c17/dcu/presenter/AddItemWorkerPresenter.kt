/*
 * Drives the screen shown while a worker puts an item into an opened cell and, once that cell's
 * door closes, records the result. take() unpacks the "add-item-close" parameter array into mode
 * flags and registers the presenter as the scanner. Each cell state change goes through
 * onChangeCellStates, which waits for the cell at block_pos to close. It then sends one update for
 * equipment, a parcel or a product through DcEqu, DcCellBusy or DcProduct, and those callbacks
 * refresh the LED, upload a log entry and return to the "default" screen. remove() undoes the
 * scanner registration from take(), and the exit button returns to the default screen without
 * sending anything.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcApi
import ru.c17.dcu.dc.DcCellBusy
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.dc.DcProduct
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MCellProduct
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MFailureType
import ru.c17.dcu.view.fragments.worker.IAddItemWorker

class AddItemWorkerPresenter(val scope: CoroutineScope) :
    AbstractPresenter(scope), IPresenter, IScanner {
    private var view: IAddItemWorker? = null
    /**
     * Cell position from index 1 of the parameter array, used to look the cell up again on every
     * state change.
     */
    private var block_pos: Int? = null
    private var uidTo: Long? = null
    private var productMode = false
    private var parcelMode = false
    private var isMasterOpen = false
    private var equ: MEquipment? = null
    private var isTemporaryReturn = false
    /**
     * Ensures a single update per screen even when several state-change notifications arrive while
     * the request is still in flight.
     */
    private var updateSent = false
    private var openText: String? = null
    private var ownedCellIsLock = false
    private var productAddMode = false
    /**
     * Snapshot of the current user's id taken in take(); it is 0 when nobody is logged in, and the
     * product record is created with it.
     */
    private var menId: Long = 0
    private var failure: MFailureType? = null

    override fun onChangeCellStates() {
        // Requires take() to have run first, since block_pos is only set there and the !! throws
        // while it is null. A closed cell sends the update set up in take() (each ends on the
        // default screen) or, without one, goes straight back there; a missing cell is ignored.
        val cell = rootPresenter.findCellByBlockPos(block_pos!!)
        // updateSent is raised before the asynchronous call starts, so a later notification that
        // still sees the cell closed cannot send a second update.
        if (cell != null && cell.isClosed() && !updateSent) {
            updateSent = true
            val e = equ
            // Order decides precedence: when equipment is present, the parcel and product flags
            // are ignored.
            when {
                e != null -> updateEquipment(cell, e, isTemporaryReturn, failure, ownedCellIsLock)
                parcelMode -> updateParcelState(cell)
                productMode && productAddMode -> updateProduct(cell)
                else -> rootPresenter.showScreen("default", null)
            }
        }
    }

    override fun take(v: Any) {
        view = v as IAddItemWorker
        // The cast throws if the parameter is absent or not an array, and indexes 0 and 1 must
        // exist.
        val o = rootPresenter.params["add-item-close"] as Array<*>
        view?.fillText(o[0] as String)
        view?.hideBackButton(rootPresenter.isDiagnosticMode)
        block_pos = o[1] as Int
        // Optional: [2] equ, [3] temporary return, [4] failure, [5] own cell locked (a return);
        // [6] parcel mode, [7] master open, [8] uid_to; [9] product mode, [10] product add mode.
        // The matching update is sent once the door closes.
        openText = o[0] as String
        // getOrNull gives null past the end of a shorter array; the nullable casts still throw on
        // a value of the wrong type, while the "== true" checks turn null or non-Boolean values
        // into false.
        equ = o.getOrNull(2) as MEquipment?
        isTemporaryReturn = o.getOrNull(3) == true
        failure = o.getOrNull(4) as MFailureType?
        ownedCellIsLock = o.getOrNull(5) == true
        parcelMode = o.getOrNull(6) == true
        isMasterOpen = o.getOrNull(7) == true
        uidTo = o.getOrNull(8) as Long?
        productMode = o.getOrNull(9) == true
        productAddMode = o.getOrNull(10) == true
        menId = rootPresenter.currentMen?.id ?: 0L
        rootPresenter.setScanner(this)
    }

    private fun updateParcelState(cell: MCell) {
        // Captured before the callback overwrites cell.cb_state, so the log can show the previous
        // colour.
        val oldCbState = cell.cb_state
        // master open sets state 1, otherwise the state toggles between 0 and 2
        val cbState =
            if (isMasterOpen) 1 else if (cell.cb_state != 0) 0 else 2
        DcCellBusy.updateState(
            s,
            rootPresenter.currentMen?.id ?: 0L,
            uidTo,
            cell.id,
            cbState, object : DcApi.IAction {
                override fun onAction(obj: Any?) {
                    // Casting obj straight to Boolean throws if the callback delivers null or
                    // another type.
                    if ((obj as Boolean)) {
                        // The local cell state changes only after the server accepts it, so on
                        // failure the cell keeps its old state.
                        cell.cb_state = cbState
                        val cellColor = MCell.getColorFromState(cbState)
                        val cellColorDescription = MCell.getDescriptionFromState(cbState)
                        val prevCellColor = MCell.getColorFromState(oldCbState)
                        val prevCellColorDescription = MCell.getDescriptionFromState(oldCbState)
                        rootPresenter.updateLed()
                        uploadLogOpenCellProductMode(
                            cell,
                            openText ?: "",
                            cellColorDescription,
                            cellColor,
                            prevCellColorDescription,
                            prevCellColor
                        )
                        rootPresenter.showScreen("default", null)
                    } else {
                        toast(R.string.error_update_cell_busy_state)
                        rootPresenter.showScreen("default", null)
                    }
                }
            })
    }

    /**
     * Without this the root presenter would keep routing scans to a presenter whose view is gone.
     */
    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    private fun updateEquipment(
        cell: MCell,
        equ: MEquipment,
        isTempReturn: Boolean,
        failure: MFailureType?,
        ownedCellIsLock: Boolean
    ) {
        DcEqu.updateEquipment(
            s, equ, isTempReturn,
            rootPresenter.customProjectData.isEnableOrionCardLock(), true,
            object : DcEqu.IEquipmentUpdate {
                override fun onEquipmentUpdate(res: Boolean) {
                    val cellColor: String
                    val cellColorDescription: String
                    // A temporary return outranks the not-working state when the new log colour is
                    // picked, and a working, permanent return gets the plain "on box" colour.
                    if (isTempReturn) {
                        cellColor = MCell.getEquOnBoxTemporaryEstateLogColor()
                        cellColorDescription = MCell.getEquOnBoxTemporaryEstateLogDescription()
                    } else if (!equ.is_work) {
                        cellColor = MCell.getEquOnBoxNotWorkingEstateLogColor()
                        cellColorDescription = MCell.getEquOnBoxNotWorkingEstateLogDescription()
                    } else {
                        cellColor = MCell.getEquOnBoxEstateLogColor()
                        cellColorDescription = MCell.getEquOnBoxEstateLogDescription()
                    }
                    // The previous state is always logged as "on hand", whichever branch was taken
                    // above.
                    val prevCellColor = MCell.getEquOnHandEstateLogColor()
                    val prevCellColorDescription = MCell.getEquOnHandEstateLogDescription()
                    // On failure the item is marked locally as returned in offline mode: the
                    // current status moves into the *_old fields and the label leaves the owned
                    // list, yet the log and screen change below still run.
                    if (!res) {
                        equ.estat_color_old = equ.estat_color
                        equ.estat_des_old = equ.estat_des
                        equ.estat_color = ""
                        equ.estat_des = str(R.string.equ_return_in_offline_mode)
                        rootPresenter.dataCash.removeFromOwnedByLabel(equ.label)
                        rootPresenter.updateDebugLabelList()
                        toast(R.string.error_update_equ_will_save_cash)
                    }
                    sendLogAboutUpdate(
                        cell,
                        equ,
                        isTempReturn,
                        failure,
                        cellColorDescription,
                        cellColor,
                        prevCellColorDescription,
                        prevCellColor,
                        ownedCellIsLock
                    )
                    rootPresenter.removeCurrentMenToTakeTimeRepository()
                    rootPresenter.updateLed()
                    rootPresenter.showScreen("default", null)
                }
            })
    }

    /**
     * Builds a readable log line from the current user, the item, the cell and the block, then
     * uploads it with both the new and the old status colours.
     */
    internal fun sendLogAboutUpdate(
        cell: MCell, equ: MEquipment, isTemporaryReturn: Boolean,
        failure: MFailureType?,
        estat_des: String, estat_color: String, estat_des_old: String,
        estat_color_old: String, ownedCellIsLock: Boolean
    ) {
        val blockId = cell.block
        val tid = equ.tid
        val equId = equ.id
        val cid = equ.cid
        val logMessageType = if (equ.is_work) MCell.RETURN_ITEM_WORKER else MCell.RETURN_ITEM_NOT_WORKING
        val workStatusStr =
            str(if (equ.is_work) R.string.state_work else R.string.state_not_work)

        // Missing user fields become "???" and the id becomes -1 here, unlike the 0 used in
        // take().
        val mname = rootPresenter.currentMen?.mname ?: "???"
        val msurname = rootPresenter.currentMen?.msurname ?: "???"
        val menId = rootPresenter.currentMen?.id ?: -1L
        val menlabel = rootPresenter.currentMen?.mlabel ?: "???"

        // The prefix says master or plain user, depending on the current user's role.
        val prefix =
            if (rootPresenter.currentMen != null && rootPresenter.currentMen!!.isMaster()) str(R.string.master) else str(
                R.string.men
            )

        var logMsg =
            prefix + " " + mname + " " +
                    msurname + " " +
                    str(R.string.label2) + ": " +
                    DcLog.toMenLinkLabel(menlabel, blockId, menId) +
                    " " + str(R.string.placed) + " " +
                    equ.tname + " " +
                    DcLog.toCellLink(
                        str(R.string.cell) + ": " + cell.block_pos,
                        cell.id
                    ) +
                    " " + str(R.string.state_cut) + " : " + workStatusStr + "."

        // Label, serial and inventory number are written only for single items; items with kit
        // contents are listed through their kit string further down instead.
        if (equ.comp_items == null || equ.comp_items!!.isEmpty()) {
            logMsg =
                logMsg +
                        " " + str(R.string.label2) + ": " +
                        DcLog.toEquLabel(equ.label, equId) +
                        " " + str(R.string.serial) + ": " +
                        DcLog.toSerialLink(equ.ser_num) +
                        " " + str(R.string.inv_num) + ": " +
                        DcLog.toInvNumLink(equ.inv_num)
        }
        logMsg = logMsg + " " + str(R.string.block) + ": " + rootPresenter.blockStr
        // The warning is added only when a minimum own time is configured and the item was held
        // for less than that time after subtracting timeDelta; a minimum of 600 would be written
        // as 10 minutes.
        if (rootPresenter.customProjectData.getMinOwnTime() > 0) {
            if (equ.getLastUpdateSecDelta() - rootPresenter.customProjectData.timeDelta < rootPresenter.customProjectData.getMinOwnTime()) {
                logMsg = logMsg + " (" + str(R.string.taken_less) + " " + rootPresenter.customProjectData.getMinOwnTime() / 60 + " " + str(
                    R.string.minutes_ago
                ) + ")"
            }
        }

        if (isTemporaryReturn) logMsg += " - " + str(R.string.return_temporary) + "."
        if (failure != null) logMsg += " " + str(R.string.failure_is) + ": " + failure.name
        // The kit list comes from AddKitAdminPresenter's formatter, so its text matches kit logs
        // written from that presenter.
        if (!equ.comp_items.isNullOrEmpty()) {
            logMsg +=
                " " + str(R.string.kits) + ": " + AddKitAdminPresenter.getScannedItemsLogStr(
                    equ.comp_items!!
                )
        }

        // A locked own cell is reported as a cell change in the log.
        if (ownedCellIsLock) logMsg += ", " + str(R.string.cell_change_after_lock)

        DcLog.uploadLog(
            rootPresenter.s,
            blockId, menId,
            tid, equId, cid,
            logMessageType,
            logMsg,
            estat_des,
            estat_color,
            estat_des_old,
            estat_color_old
        )
    }

    /**
     * The productAddMode check repeats the caller's condition, so without it nothing is sent and
     * the screen stays open.
     */
    private fun updateProduct(cell: MCell) {
        if (productAddMode) {
            DcProduct.create(s, menId, cell.id,
                object : DcApi.IAction {
                    override fun onAction(obj: Any?) {
                        // A local MCellProduct for this user is attached to the cell only after
                        // the server confirms; both outcomes return to the default screen.
                        if (obj != true)
                            toast(R.string.error_product_data_writing)
                        else cell.product = MCellProduct().also { it.cid = cell.id; it.uid = menId }
                        rootPresenter.showScreen("default", null)
                    }
                })
        }
    }

    override fun onClick(id: Int, tag: Any?) {
        // Leaving by the exit button skips the close-triggered update entirely.
        if (id == R.id.fabAddItemAndCloseCellExit) {
            rootPresenter.showScreen("default", null)
        }
    }

    /**
     * Nothing is held here that needs releasing; the scanner and view are dropped in remove().
     */
    override fun drop() {
    }
}
