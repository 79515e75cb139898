/*
 * Checks each tapped cell in a list of cells against the current men and then opens it or refuses
 * it with a toast. take fills the view from the root presenter's "select-linked-cell" parameter
 * and must run before clicks arrive. A parcel cell opens in parcel mode, a cell with no product or
 * the men's own product starts product mode, and any other cell is refused.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.model.MCell
import ru.c17.dcu.view.fragments.worker.ISelectLinkedCell

class SelectLinkedCellPresenter(scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {

    private var owner = false
    private var view : ISelectLinkedCell? = null
    override fun take(v: Any) {
        view = v as ISelectLinkedCell
        // Element 0 of the parameter array must be the cell list; a missing key or any other type
        // makes these casts throw.
        val os = rootPresenter.params["select-linked-cell"] as Array<Any?>
        view?.initCells(os[0] as ArrayList<MCell>)
    }

    override fun remove() {
        view = null
    }
    override fun drop() {
        remove()
    }

    override fun onClick(id: Int, tag: Any?) {
        val men = rootPresenter.currentMen

        when (id) {
            R.id.cvTaskItem -> {
                val cell = tag as MCell
                if (cell.hasParcel()) {
                    if (men?.parcels != null) {
                        // Each parcel's cid is compared with the cell id. The first match opens
                        // the cell and returns, so the toast below fires only when nothing
                        // matches.
                        for (p in men.parcels!!) {
                            if (cell.id == p.cid) {
                                openCellInParcelMode(s, false, cell, str(R.string.open_own_cell_product_mode),true,null)
                                return
                            }
                        }
                        toast(R.string.not_your_parcel)
                    }
                    else
                        toast(R.string.not_your_parcel)

                }
                else if (cell.product == null || (men!=null && cell.product!!.uid == men.id)) {
                    // Owner is set even when there is no current men, but product mode begins only
                    // when one exists.
                    owner = true
                    view?.setOwner(true)
                    val currentMen = rootPresenter.currentMen
                    if (currentMen != null) {
                        beginProductModeIfCellLinked(currentMen, str(R.string.open_own_cell_product_mode), cell)
                    }
                }
                else {
                    toast(R.string.not_your_product)
                    owner = false
                    view?.setOwner(false)
                }
            }

            R.id.fabSelectLinkedCellExit -> {
                rootPresenter.showScreen("default", null)
            }
        }
    }
}
