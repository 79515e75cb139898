/*
 * Drives the screen where a worker takes an item by choosing a cell, opening it, and logging the
 * action. take reads the cell list from rootPresenter.params, then shows a picker when there are
 * several cells or opens the single cell directly. It also starts a 20-second timer that returns
 * to the default screen. A successful open records selectedCell, and later cell-state changes send
 * the user back to the default screen once that cell reports closed.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.worker.IAcb

/**
 * Представлератор для фрагмента с выбором ячейки при взятии условно бесплатного химу\инструмента
 */
class AcbPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {
    private var view: IAcb? = null
    /**
     * Stays null until the open callback reports success, so onChangeCellStates ignores cell-state
     * changes before the door has actually opened.
     */
    private var selectedCell: MCell? = null

    override fun take(v: Any) {
        view = v as IAcb
        rootPresenter.setScanner(this)
        // Expects params["acb"] to be an array whose first element is a non-empty list of cells;
        // an empty list makes list[0] throw.
        val list = (rootPresenter.params["acb"] as Array<*>)[0] as ArrayList<MCell>

        if (list.size > 1) {
            view?.fillCellData(list)
        } else {
            onCellSelected(list[0])
        }

        // Через заданное время возвращаемся на экран по умолчанию
        s.launch(Dispatchers.IO) {
            // Waits PERIOD_FOR_RETURN_TO_DEFAULT_SCREEN, which is 20 000 ms (20 s), then switches
            // to Main to change screens, because the screen switch touches the UI. This happens
            // whether or not a cell was chosen or opened.
            delay(PERIOD_FOR_RETURN_TO_DEFAULT_SCREEN)
            launch(Dispatchers.Main) {
                rootPresenter.showScreen("default", null)
            }
        }
    }

    override fun drop() {
        remove()
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    override fun onChangeCellStates() {
        // The safe call yields null while no cell is selected, and null == true is false, so the
        // screen stays put.
        if (selectedCell?.isClosed() == true) { // Ячейка закрыта
            rootPresenter.showScreen("default", null)
        }
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.cvTaskItem -> {
                onCellSelected(tag as MCell)
            }
            R.id.fabAcbExit -> {
                rootPresenter.showScreen("default", null)
            }
        }
    }

    private fun onCellSelected(cell: MCell) {
        view?.fillTakeAcbTextData(cell)
        view?.hideBackButton(rootPresenter.isDiagnosticMode)

        // Попытка открытия выбранной ячейки
        rootPresenter.openCell(
            cell.block_pos,
            object : CellOpenCallback(cell.block_pos, s) {
                override fun onCellOpen(res: Boolean, msg: String?) {
                    // On a failed open, the error is logged and the user goes back to the default
                    // screen, and selectedCell keeps its previous value.
                    if (!res) {
                        // Ошибка открытия ячейки
                        uploadLogErrorOpenDoor(cell)
                        rootPresenter.showScreen("default", null)
                        return
                    }
                    selectedCell = cell
                    // The long message argument is built from the person's role, name and surname,
                    // a link from their label, a link to the cell, and the block string. Each
                    // missing person field falls back to "???" and a missing id falls back to -1.
                    DcLog.uploadLog(
                        rootPresenter.s,
                        cell.block,
                        rootPresenter.currentMen?.id ?: -1L,
                        0L,
                        0L,
                        cell.id,
                        MCell.TAKE_ACB,
                        (if (rootPresenter.currentMen?.isAdmin() == true) str(R.string.admin) else str(
                            R.string.men
                        ))
                                + " ${rootPresenter.currentMen?.mname ?: "???"} ${
                            rootPresenter.currentMen?.msurname ?: "???"
                        } "
                                + str(R.string.label2) + ": " + DcLog.toMenLinkLabel(
                            rootPresenter.currentMen?.mlabel ?: "???",
                            cell.block,
                            rootPresenter.currentMen?.id ?: -1L,
                        ) + " " + str(R.string.acb_action2) + " " + DcLog.toCellLink(
                            str(R.string.cell) + ": " + cell.block_pos,
                            cell.id
                        ) + " " + str(R.string.block) + " : " + rootPresenter.blockStr,
                        "",
                        "",
                        "",
                        "",
                    )
                }
            })
    }

    companion object {
        private const val PERIOD_FOR_RETURN_TO_DEFAULT_SCREEN = 20 * 1000L
    }
}
