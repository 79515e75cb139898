/*
 * Shows a list of equipment that the root presenter passes in params under "equ-list". Item clicks
 * open "equ-params" with an array of the equipment, a mode number, null and "equ-list".
 */
package ru.c17.dcu.presenter.admin

import kotlinx.coroutines.CoroutineScope

import ru.c17.dcu.R
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.view.fragments.admin.lists.IEquList

class EquListPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {
    private var view: IEquList? = null

    override fun take(v: Any) {
        view = v as IEquList
        // Requires an ArrayList stored under "equ-list". A missing entry makes this non-null cast
        // throw.
        val list = getRootPresenter().params["equ-list"] as ArrayList<MEquipment>
        view?.setItems(list)
    }

    override fun remove() {
        view = null
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabEquListExit -> getRootPresenter().showScreen("equ-find", null)
            R.id.cvTaskItem -> getRootPresenter().showScreen("equ-params", arrayOf(tag, 1, null, "equ-list"))
            R.id.tvCellItemDes -> getRootPresenter().showScreen("equ-params", arrayOf(tag, 1, null, "equ-list"))
            R.id.ivCellItemShow -> getRootPresenter().showScreen("equ-params", arrayOf(tag, 1, null, "equ-list"))
            R.id.ivCellItemEdit -> {
                val equ = tag as? MEquipment ?: return
                // Archived items open with mode 1, the same mode used for plain item clicks. All
                // other items open with mode 2.
                val mode = if (equ.archive) 1 else 2
                getRootPresenter().showScreen("equ-params", arrayOf(tag, mode, null, "equ-list"))
            }
        }
    }

    override fun drop() {
    }

}
