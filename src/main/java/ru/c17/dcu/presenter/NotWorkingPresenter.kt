/*
 * Lists the block's cells whose items are marked not working. DcCell.loadNotWorkingCell is called
 * with this presenter as its callback, and the progress bar is shown until onCellsLoad. update
 * runs on take, on onChangeCellStates and after each successful status change, so the list is
 * reloaded after every edit. setWorkingEquStatus sets is_work on the cell's item and sends it with
 * DcEqu.updateEquipment. On success it writes a normal-importance log naming the admin and
 * refreshes the LEDs.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.view.fragments.admin.lists.INotWorking

/**
 * Admin list of the block's cells holding not-working equipment; a tap asks whether to mark the
 * item working again.
 */
class NotWorkingPresenter(scope: CoroutineScope) : AbstractPresenter(scope), IPresenter,
    DcCell.ICellLoad {
    private var view: INotWorking? = null

    override fun take(v: Any) {
        view = v as INotWorking
        rootPresenter.setScanner(this)
        update()
    }

    private fun update() {
        // Without a block id, nothing is requested and the progress bar stays off.
        val blockId = rootPresenter.blockId ?: return
        rootPresenter.setPb(true)
        DcCell.loadNotWorkingCell(s, blockId, this)
    }

    override fun onChangeCellStates() = update()

    override fun onCellsLoad(cells: ArrayList<MCell>?) {
        rootPresenter.setPb(false)
        // Null means the load failed; an empty list is shown as an empty list.
        if (cells == null) toast(R.string.error_cell_data_not_load) else view?.onItems(cells)
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    override fun drop() {}

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabNotWorkingExit -> rootPresenter.showScreen("admin", null)
            // Both the card and its edit icon carry the MCell as tag and open the same dialog.
            R.id.cvTaskItem, R.id.ivCellEditEquipment ->
                view?.showChangeWorkingStatusDialog(tag as MCell)
        }
    }

    fun setWorkingEquStatus(cell: MCell, isWorking: Boolean) {
        // A cell without an item is ignored.
        val equ = cell.equipment ?: return
        // The flag is set on the cell's own item object before the request.
        equ.is_work = isWorking
        rootPresenter.setPb(true)
        val orionLock = rootPresenter.customProjectData.isEnableOrionCardLock()
        DcEqu.updateEquipment(s, equ, false, orionLock, false, object : DcEqu.IEquipmentUpdate {
            override fun onEquipmentUpdate(res: Boolean) {
                rootPresenter.setPb(false)
                // On failure only a toast is shown: no log, no LED update, no reload.
                if (!res) {
                    toast(R.string.error_equ_update)
                    return
                }
                val men = rootPresenter.currentMen
                // -1 stands for no current man, as in AbstractPresenter.log.
                val mid = men?.id ?: -1L
                DcLog.uploadLog(rootPresenter.s, cell.block, mid, equ.tid, equ.id, cell.id,
                    MCell.IMPORTANCE_NORMAL,
                    "${str(R.string.admin2)} ${men?.mname ?: "???"} ${men?.msurname ?: "???"} " +
                        "${str(R.string.label2)}: " +
                        "${DcLog.toMenLinkLabel(men?.mlabel ?: "???", cell.block, mid)} " +
                        "${str(R.string.change_params)} ${equ.tname} " +
                        DcLog.toCellLink(str(R.string.cell) + ": " + cell.block_pos, cell.id) +
                        " ${str(R.string.state_cut)}: " +
                        "${str(if (isWorking) R.string.state_work else R.string.state_not_work)} " +
                        "${str(R.string.block)}: ${rootPresenter.blockStr}",
                    equ.estat_des ?: "", equ.estat_color ?: "",
                    equ.estat_des_old ?: "", equ.estat_color_old ?: "")
                rootPresenter.updateLed()
                update()
            }
        })
    }
}
