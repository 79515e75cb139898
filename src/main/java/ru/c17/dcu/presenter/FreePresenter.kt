/*
 * Lists the block's free cells for the admin, optionally filtered by cell size, and passes a
 * tapped cell on to the equipment scan screen. take first loads the cell sizes. Then it either
 * shows a size filter or loads free cells right away with no size filter. setFilterSize and
 * onChangeCellStates both reload through update, and onCellsLoad hands the result to the view and
 * the root presenter.
 */
package ru.c17.dcu.presenter

import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcCellSize
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MCellSize
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.view.fragments.admin.lists.IFree

class FreePresenter : AbstractPresenter(), IScanner, IPresenter, DcCell.ICellLoad {

    private var view: IFree? = null
    private var cellSizes: ArrayList<MCellSize>? = null
    /**
     * Holds SHOW_ALL_CELL_SIZES_ID (-1) until a size is chosen. remove resets it, so the next take
     * starts unfiltered.
     */
    private var idSelectedSize = SHOW_ALL_CELL_SIZES_ID
    private var trueFreeCells: ArrayList<MCell>? = null

    companion object {
        private const val SHOW_ALL_CELL_SIZES_ID = -1L
    }

    override fun onMenLoad(men: MMan) {
        toast(R.string.wrong_screen_for_men)
    }

    override fun onChangeCellStates() {
        update()
    }

    override fun onEquipmentLoad(equ: MEquipment) {}

    fun setFilterSize(idSize: Long) {
        idSelectedSize = idSize
        update()
    }

    override fun take(v: Any) {
        view = v as IFree
        rootPresenter.setScanner(this)
        jobs.add(DcCellSize.loadSizes(object : DcCellSize.ICellSizesLoad {
            override fun onCellSizesLoad(cellSizes: ArrayList<MCellSize>?) {
                // Without sizes the screen cannot work, so it goes back to the admin screen.
                if(cellSizes == null) {
                    toast(R.string.error_load_cell_sizes)
                    rootPresenter.showScreen("admin", null)
                    return
                }
                this@FreePresenter.cellSizes = cellSizes
                if(rootPresenter.getCurrentBlock()?.show_win_sel_sizes == true)
                    // The free cell list is not loaded here. It is loaded only once setFilterSize
                    // is called with a chosen size.
                    view?.showSizeFilter(cellSizes)
                else update()
            }
        }))
    }

    private fun update() {
        rootPresenter.setPb(true)
        // Throws if no block id is set. ret_any_cell counts as false when there is no current
        // block.
        jobs.add(DcCell.loadFreeCell(rootPresenter.getBlockId()!!, idSelectedSize, rootPresenter.getCurrentBlock()?.ret_any_cell == true, this))
    }

    override fun remove() {
        super.removeJobs()
        rootPresenter.removeScanner(this)
        view = null
        trueFreeCells = null
        idSelectedSize = SHOW_ALL_CELL_SIZES_ID
    }

    override fun drop() {}

    override fun onClick(id: Int, tag: Any?) {
        when(id) {
            R.id.cvTaskItem -> rootPresenter.showScreen("free-scan-equ", tag as MCell)
            R.id.fabFreeExit -> exitToAdminMainScreen()
        }
    }

    override fun onCellsLoad(cells: ArrayList<MCell>?) {
        rootPresenter.setPb(false)
        // On failure the view keeps whatever list it showed before.
        if(cells == null) toast(R.string.error_cell_data_not_load)
        else {
            trueFreeCells = cells
            view?.setItems(cells)
            // The same list goes to the view and to the root presenter.
            rootPresenter.setCells(cells)
        }
    }

    fun exitToAdminMainScreen() {
        rootPresenter.showScreen("admin", null)
    }

}
