/*
 * Lists the free cells of the current block, optionally filtered by one cell size. take registers
 * the scanner and loads the sizes. Depending on the block's show_win_sel_sizes flag, it either
 * shows the size choice, whose pick comes back through setFilterSize, or loads cells for all sizes
 * at once. update requests free cells with this presenter as the callback, and onCellsLoad puts
 * them on the view and in the root presenter. remove unregisters the scanner and resets the
 * filter, so the next take starts from all sizes.
 */
package ru.c17.dcu.presenter.admin

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcCellSize
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MCellSize
import ru.c17.dcu.model.MMan
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.presenter.IScanner
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.view.fragments.admin.lists.IFree

class FreePresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IScanner, IPresenter,
    DcCell.ICellLoad {

    private var view: IFree? = null

    /** список свободных ячеек после загрузки */
    private var trueFreeCells: ArrayList<MCell>? = null

    private var cellSizes: ArrayList<MCellSize>? = null
    /**
     * Size id sent with each request; -1 means no size filter.
     */
    private var idSelectedSize = SHOW_ALL_CELL_SIZES_ID

    /** сотрудник на этом экране не обрабатывается */
    override fun onMenLoad(men: MMan, fromCash: Boolean) {
        // Employee scans are rejected with a message.
        toast(R.string.wrong_screen_for_men)
    }

    /** изменились статусы ячеек */
    override fun onChangeCellStates() {
        // Reloads with the current size filter.
        update()
    }

    fun setFilterSize(idSize: Long) {
        // Stored before update, so this reload and later ones use the chosen size.
        idSelectedSize = idSize
        update()
    }

    override fun take(v: Any) {
        view = v as IFree
        rootPresenter.setScanner(this)

        DcCellSize.loadSizes(s, object : DcCellSize.ICellSizesLoad {
            override fun onCellSizesLoad(cellSizeItems: ArrayList<MCellSize>?) {
                if (cellSizeItems == null) {
                    toast(R.string.error_load_cell_sizes)
                    // Without sizes the screen cannot work, so it returns to the admin screen.
                    exitToAdminMainScreen()
                } else {
                    cellSizes = cellSizeItems
                    if (rootPresenter.currentBlock?.show_win_sel_sizes == true) {
                        view?.showSizeFilter(cellSizeItems)
                    } else {
                        // Cells load at once only when no size choice is shown.
                        update()
                    }
                }
            }
        })
    }

    private fun update() {
        val blockId: String? = rootPresenter.blockId
        // With no block id no request is made and the progress bar stays off.
        if (blockId != null) {
            rootPresenter.setPb(true)
            DcCell.loadFreeCell(
                s,
                blockId,
                idSelectedSize,
                rootPresenter.currentBlock?.ret_any_cell == true,
                this
            )
        }
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
        trueFreeCells = null
        idSelectedSize = SHOW_ALL_CELL_SIZES_ID
    }

    override fun drop() {}

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabFreeExit -> exitToAdminMainScreen()
            // A tapped cell opens the equipment scan screen with that cell as its parameter.
            R.id.cvTaskItem -> rootPresenter.showScreen("free-scan-equ", tag as MCell)
        }
    }

    fun exitToAdminMainScreen() {
        rootPresenter.showScreen("admin", null)
    }

    override fun onCellsLoad(cells: ArrayList<MCell>?) {
        // The progress bar turns off on both outcomes.
        rootPresenter.setPb(false)
        if (cells == null) {
            toast(R.string.error_cell_data_not_load)
            LogBuffer.add("free onCellsLoad", "cells is null")
        } else {
            trueFreeCells = cells
            view?.setItems(cells)
            rootPresenter.setCells(cells)
        }
    }

    companion object {
        private const val SHOW_ALL_CELL_SIZES_ID = -1L
    }
}
