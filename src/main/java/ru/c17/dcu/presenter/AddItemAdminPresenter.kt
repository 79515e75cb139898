/*
 * Drives the admin screen shown after a cell was opened for adding items, and leaves that screen
 * once the cell is closed again. take reads the cell's block position from rootPresenter.params.
 * onChangeCellStates looks that cell up on each state change and, when it is closed, sends masters
 * to the default screen. Other users go to the default screen if the return period since the cell
 * action started has run out, and otherwise back to the admin menu.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope

import ru.c17.dcu.R
import ru.c17.dcu.view.fragments.admin.IAddItemAdmin

/**
 * Представлератор для фрагмента добавления предметов админом с закрытием ячейки выбранной перед переходом на экран добавления
 */
class AddItemAdminPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter, IScanner {
    private var view: IAddItemAdmin? = null

    private var block_pos: Int? = null

    override fun take(v: Any) {
        view = v as IAddItemAdmin
        view?.hideBackButton(rootPresenter.isDiagnosticMode)
        rootPresenter.setScanner(this)

        // params["add-item-close-admin"] must hold an Int; a missing key gives null, and casting
        // null to the non-null Int throws.
        block_pos = rootPresenter.params["add-item-close-admin"] as Int
    }

    override fun drop() {
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabAddItemAndCloseCellAdminExit -> {
                // возврат в меню администратора
                if (rootPresenter.currentMen?.isMaster() == true)
                    rootPresenter.showScreen("default", null)
                else
                    rootPresenter.showScreen("admin", null)
            }
        }
    }

    override fun onChangeCellStates() {
        // Поиск ячейки по позиции в блоке
        val cell = rootPresenter.findCellByBlockPos(block_pos ?: return) ?: return

        if (!cell.isClosed()) return

        if (rootPresenter.currentMen?.isMaster() == true) {
            rootPresenter.showScreen("default", null)
        } else {
            // For example, with a cell action that began 30 000 ms ago and a return period of 20
            // 000 ms, delta exceeds the period and the user lands on the default screen. At 10 000
            // ms they would go back to the admin menu.
            val delta = System.currentTimeMillis() - rootPresenter.cellActionStartTime
            if (delta > rootPresenter.getReturnPeriod()) {
                rootPresenter.showScreen("default", null)
            } else {
                rootPresenter.showScreen("admin", null)
            }
        }
    }
}
