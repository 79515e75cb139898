/*
 * Holds an admin's take-item screen until the cell at a given block position closes, then chooses
 * where to go next. take reads the prompt text and block position from the "get-item-close-admin"
 * parameter and registers as scanner, and each state change rechecks that cell. Masters return to
 * the default screen, while others go back to admin unless the return period has passed since
 * cellActionStartTime.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.view.fragments.admin.ITakeItemAdmin

class TakeItemAdminPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IScanner,
    IPresenter {

    private var view: ITakeItemAdmin? = null
    private var block_pos : Int? = null

    override fun onChangeCellStates() {
        val presenter = getRootPresenter()
        val block_pos = block_pos ?: return
        val cell = presenter.findCellByBlockPos(block_pos) ?: return
        if (!cell.isClosed()) return

        if (getRootPresenter().currentMen?.isMaster() == true){
            getRootPresenter().showScreen("default", null)
        }else {
            val startTimeAction = getRootPresenter().cellActionStartTime
            // Elapsed milliseconds are compared straight against getReturnPeriod(); with a period
            // of 60000, 70000 ms elapsed goes to default, while exactly 60000 still goes to admin.
            if(( System.currentTimeMillis() - startTimeAction) > getRootPresenter().getReturnPeriod())
                getRootPresenter().showScreen("default", null)
            else
                getRootPresenter().showScreen("admin", null)
        }
    }

    override fun take(v: Any) {
        view = v as ITakeItemAdmin
        getRootPresenter().setScanner(this)

        // These casts are unchecked: index 0 must be the String text and index 1 the Int position,
        // or take throws.
        val params = getRootPresenter().params["get-item-close-admin"] as Array<*>
        block_pos = params[1] as Int
        view?.setText(params[0] as String)
        view?.hideBackBtn(getRootPresenter().isDiagnosticMode)

    }

    override fun remove() {
        getRootPresenter().removeScanner(this)
        view = null
    }

    override fun drop() {}

    /**
     * This exit goes back to the admin screen whatever the cell's state.
     */
    override fun onClick(id: Int, tag: Any?) {
        if (id ==  R.id.fabGetItemAndCloseCellAdminExit) {
            getRootPresenter().showScreen("admin", null)
        }
    }
}
