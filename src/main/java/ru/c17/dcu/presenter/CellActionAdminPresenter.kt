/*
 * Lists the block's cells that are not locked and lets an admin open any of them for service,
 * logging each open. take fills the view from the root presenter's not-locked cells, and
 * onChangeCellStates asks the view to refresh them. A tap on a cell card sends an open request by
 * its block position. The exit button goes back to the admin screen.
 */
package ru.c17.dcu.presenter

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.admin.lists.IAdminCellAction

class CellActionAdminPresenter : AbstractPresenter(), IPresenter {

    private var view: IAdminCellAction? = null

    override fun take(v: Any) {
        this.view = v as IAdminCellAction
        rootPresenter.setScanner(this)
        this.view?.setItems(rootPresenter.getNotLockedCells())
    }

    override fun remove() {
        super.removeJobs()
        rootPresenter.removeScanner(this)
        view = null
    }

    override fun onMenLoad(men: MMan) {}

    override fun onChangeCellStates() {
        view?.updateItems()
    }

    override fun onEquipmentLoad(equ: MEquipment) {}

    override fun drop() {}

    override fun onClick(id: Int, tag: Any?) {
        when(id) {
            R.id.cvTaskItem -> {
                // The tag on a cell card must be an MCell, or the cast throws.
                openCell(tag as MCell)
            }
            R.id.fabAdminCellActionExit -> rootPresenter.showScreen("admin", null)
        }
    }

    private fun openCell(cell: MCell) {
        // The callback only acts on failure, when it passes the cell to uploadLogErrorOpenDoor.
        rootPresenter.openCell(cell.block_pos, object : CellOpenCallback(cell.block_pos) {
            override fun onCellOpen(res: Boolean, msg: String?) {
                if (!res)
                    uploadLogErrorOpenDoor(cell)
            }
        })
        // Runs right after the request, without waiting for its result. A failed open therefore
        // logs both this entry and the error entry.
        logOpen(cell)
    }

    private fun logOpen(cell: MCell) {
        // Missing data is logged as placeholders rather than skipped: block 0, man id -1 and "???"
        // for the name, surname and label.
        val idBlock = rootPresenter.getBlockId()?.toLong() ?: 0L
        val mname = rootPresenter.getCurrentMen()?.mname ?: "???"
        val msurname = rootPresenter.getCurrentMen()?.msurname ?: "???"
        val idMen = rootPresenter.getCurrentMen()?.id ?: -1L
        val label = rootPresenter.getCurrentMen()?.mlabel ?: "???"
        DcLog.uploadLog(idBlock, idMen, 0L, 0L, cell.id, MCell.IMPORTANCE_NORMAL, "${str(R.string.admin2)} $mname $msurname " +
                "${str(R.string.label2)}: ${DcLog.toMenLinkLabel(label, idBlock, idMen)} ${str(R.string.open_cell_service)} ${DcLog.toCellLink(str(R.string.cell2) + ": " + cell.block_pos, cell.id)} " +
                "${str(R.string.block)} ${rootPresenter.getBlockStr()}", "", "", "", "")
    }

}
