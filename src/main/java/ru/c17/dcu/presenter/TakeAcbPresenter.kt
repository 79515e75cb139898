package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.AcbState
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.view.fragments.worker.ITakeAcb

class TakeAcbPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter, IScanner {

    private var view: ITakeAcb? = null
    private var trackedCell: MCell? = null
    private var closeCheck: Job? = null

    /**
     * Runs on every state change, but acts only once the tracked cell reports closed; nothing
     * happens until take() has set a tracked cell.
     */
    override fun onChangeCellStates() {
        val tracked = trackedCell ?: return
        val updatedCell = getRootPresenter().findCellByBlockPos(tracked.block_pos) ?: return
        if (!updatedCell.isClosed()) {
            debug("Door opened.")
            return  // Дверь ещё не закрыта — продолжаем ждать
        }

        // One check a screen: the state changes that follow (its own request among them) start
        // no other.
        if (closeCheck != null) return
        closeCheck = scope.launch {
            // Request fresh states and give the controller time to answer before checking the battery
            getRootPresenter().requestStates()
            delay(400)
            // The battery check reads the refreshed cell, while logging and the backend update
            // still use the state captured before the refresh.
            val refreshedCell = getRootPresenter().findCellByBlockPos(tracked.block_pos) ?: return@launch
            val currentHasAcb = hasAcb(refreshedCell.battery)
            debug("Cell ${updatedCell.block_pos} closed. currentHasAcb=$currentHasAcb")
            if (!currentHasAcb) {
                debug("Battery was taken from cell ${updatedCell.block_pos}")
                DcCell.updateAcbAction(
                    s, updatedCell, true,
                    object : DcCell.IAcbUpdate {
                        override fun onAcbUpdate(success: Boolean, message: String?) {
                            debug("ACB backend result: success=$success message=$message")
                            // LEDs are refreshed after the backend answers, whether or not it
                            // succeeded.
                            getRootPresenter().updateLed()
                        }
                    })
                uploadLog(updatedCell, true)
            } else if (currentHasAcb) {
                debug("Cell closed but battery still inside")
                uploadLog(updatedCell, false)
            }
            // Returns to the default screen whether or not the battery was taken, without waiting
            // for the backend callback.
            getRootPresenter().showScreen("default", null)
        }
    }

    private fun uploadLog(cell: MCell, took: Boolean) {
        val str = if (took) str(R.string.took_acb) else str( R.string.took_acb_without_taking_acb)
        val ltp = if (took) MCell.TAKE_ACB_WORKER else MCell.IMPORTANCE_ALERT
        uploadLogOpenCellAcbMode(
            cell,
            str,
            MCell.getDescriptionFromState(cell.cb_state),
            MCell.getColorFromState(cell.cb_state),
            MCell.getDescriptionFromState(3),
            MCell.getColorFromState(3),
            ltp
        )
    }

    internal fun debug(msg: String) {
        LogBuffer.add("TakeAcb", msg)
        if (getRootPresenter().isDiagnosticMode) {
            view?.showDialog(msg)
        }
    }

    private fun currentCell(): MCell? {
        val trackedCell = trackedCell ?: return null
        return getRootPresenter().cells?.firstOrNull { it.id == trackedCell.id }
    }

    /**
     * A missing state counts as no battery, and so does a batteryStatus of 0.
     */
    private fun hasAcb(state: AcbState?): Boolean =
        state != null && state.batteryStatus != MCell.BAT_STATUS_CELL_EMPTY


    fun uploadLogOpenCellAcbMode( cell : MCell, openText: String, estat_des:String, estat_color:String,
                                     estat_des_old:String, estat_color_old:String, ltp : Int){
        val block = cell.block
        val cellid = cell.id
        // With no current user, the log still uploads, using placeholder text and menId -1.
        val name =  getRootPresenter().currentMen?.mname ?: "Несистемное действие."
        val surname =  getRootPresenter().currentMen?.msurname ?: ""
        val menId = getRootPresenter().currentMen?.id ?: -1L
        val toLabel = getRootPresenter().currentMen?.mlabel ?: "не определена"
        val cell_pos = cell.block_pos
        val mRang = getRootPresenter().currentMen?.rname ?: ""
        DcLog.uploadLog(getRootPresenter().s, block, menId, 0 , 0,
            cellid, ltp,
            "$mRang $name $surname ${str(R.string.label2)}: ${DcLog.toMenLinkLabel(toLabel, block, menId)} ${
                DcLog.toCellLink(
                    "${str(R.string.cell)}: $cell_pos", cell.id)} $openText",
            estat_des, estat_color, estat_des_old,estat_color_old, null
        )
    }
    override fun drop() {
    }

    override fun take(v: Any) {
        view = v as? ITakeAcb
        getRootPresenter().setScanner(this)
        getRootPresenter().requestStates()
        // If the params are missing, the tracked cell stays as it was, and state changes keep
        // checking that cell.
        val args = getRootPresenter().params["take-acb-worker"] as? Array<*> ?: return
        trackedCell = args[0] as? MCell ?: return
        view?.setText(str(R.string.take_acb).replace("\$\$", trackedCell?.block_pos.toString()))
    }

    /**
     * Unregistering the scanner stops further onChangeCellStates calls for this screen.
     */
    override fun remove() {
        view = null
        getRootPresenter().removeScanner(this)
    }

    override fun onClick(id: Int, tag: Any?) {
        if (id == R.id.fabGetAcbAndCloseCellExit) {
            getRootPresenter().showScreen("default", null)
        }
    }
}
