/*
 * Lists the selected block's cells so an admin can lock or unlock them. take registers the
 * presenter as scanner and loads the cells; onCellsLoad passes the result to the view and to
 * rootPresenter.setCells, and any cell-state change triggers a reload. Tapping a cell asks DcCell
 * for the opposite lock state. If that request fails, the change is recorded in OfflineCache. In
 * both outcomes the cell object is updated, a log entry is uploaded and the view is refreshed.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.OfflineCache
import ru.c17.dcu.view.fragments.admin.lists.ILock

class LockPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter, IScanner, DcCell.ICellLoad {
    /**
     * Set in take and cleared in remove; callbacks use view?., so results that arrive later are
     * dropped.
     */
    private var view: ILock? = null

    override fun onChangeCellStates() {
        update()
    }

    override fun take(v: Any) {
        view = v as ILock
        rootPresenter.setScanner(this)
        update()
    }

    private fun update() {
        val blockId = rootPresenter.blockId
        // Without a selected block no load starts and the progress bar stays off.
        if (blockId != null) {
            rootPresenter.setPb(true)
            DcCell.loadCells(s, blockId, this)
        }
    }

    override fun drop() {

    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabLockExit -> rootPresenter.showScreen("admin", null)
            R.id.cvTaskItem -> {
                val cell = tag as MCell
                // Requests the opposite of the cell's current lock state.
                setCellLockState(cell, !cell.is_lock)
            }
        }
    }

    /**
     * null means the load failed: a toast is shown and the previous list stays. Any non-null list,
     * even an empty one, replaces the cells in both the view and rootPresenter.
     */
    override fun onCellsLoad(cells: ArrayList<MCell>?) {
        rootPresenter.setPb(false)
        if (cells == null) {
            toast(R.string.error_cell_data_not_load)
        } else {
            view?.setItems(cells)
            rootPresenter.setCells(cells)
        }
    }

    fun setCellLockState(cell: MCell, isLock: Boolean) {
        rootPresenter.setPb(true)
        DcCell.updateCellLockState(s, cell.id, isLock, object : DcCell.ICellUpdate {
            override fun onCellUpdate(result: Boolean) {
                rootPresenter.setPb(false)
                // On a failed server update the request is stored in OfflineCache under the cell
                // id, together with the block's cached data and a local override for the cell.
                if (!result) {
                    OfflineCache.savePendingLockUpdate(cell.id, isLock)
                    val blockId = rootPresenter.blockId
                    if (blockId != null)
                        OfflineCache.updateLockedCashedData(blockId, isLock)
                    OfflineCache.saveLocalCellOverride(cell.id, isLock)
                }
                // Runs whatever the result, so the view and the log show the requested state even
                // when the server call failed.
                cell.is_lock = isLock
                logLock(cell, isLock)
                view?.updateByCell(cell)
            }
        })
    }

    /**
     * Builds the same admin log text as a cell open, using blockCell or unblockCell by status;
     * missing man fields become "???" or -1, and a missing block becomes 0.
     */
    private fun logLock(cell: MCell, status: Boolean) {
        val idBlock = rootPresenter.blockId?.toLong() ?: 0L
        val fn = rootPresenter.currentMen?.mname ?: "???"
        val sn = rootPresenter.currentMen?.msurname ?: "???"
        val idWho = rootPresenter.currentMen?.id ?: -1L
        val menLabel = rootPresenter.currentMen?.mlabel ?: "???"
        DcLog.uploadLog(
            rootPresenter.s, idBlock, idWho, 0, 0, cell.id, MCell.IMPORTANCE_NORMAL,
            str(R.string.admin2) + " " +
                    fn + " " +
                    sn + " " + str(R.string.label2) +
                    ": " + DcLog.toMenLinkLabel(menLabel, idBlock, idWho) + " " +
                    str(if (status) R.string.blockCell else R.string.unblockCell) + " " +
                    DcLog.toCellLink(str(R.string.cell2) + ": " + cell.block_pos, cell.id) + " " +
                    str(R.string.block) + " " +
                    rootPresenter.blockStr, "", "", "", ""
        )
    }
}
