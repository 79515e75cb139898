/*
 * Equipment management screen that registers as the root presenter's scanner for as long as it is
 * shown. A scanned label with no match shows an alert offering a search or a new record. A known
 * label opens "equ-params" for that equipment. remove must unregister the scanner, or scans would
 * keep reaching this presenter.
 */
package ru.c17.dcu.presenter.admin

import kotlinx.coroutines.CoroutineScope

import ru.c17.dcu.R
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.view.fragments.admin.IEquManagement

class EquManagementPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {

    private var view: IEquManagement? = null

    override fun take(v: Any) {
        view = v as IEquManagement
        getRootPresenter().setScanner(this)
        getRootPresenter().hideKeyBoard()
    }

    override fun remove() {
        getRootPresenter().removeScanner(this)
        view = null
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabEquManagementExit -> getRootPresenter().showScreen("select-action-admin", null)
            R.id.llEquManagementFindInBase -> getRootPresenter().showScreen("equ-find", null)
            R.id.bUnknownLabelFindInBase -> getRootPresenter().showScreen("equ-find", null)
            // The tag must be the scanned label String, or the cast throws. It is passed with mode
            // 0 and a null equipment, so the new record starts from that label.
            R.id.bUnknownLabelNewEqu -> getRootPresenter().showScreen("equ-params", arrayOf(null, 0, tag as String, "equ-management"))
            R.id.llEquManagementNewEqu-> getRootPresenter().showScreen("equ-params", arrayOf(null, 0, null, "equ-management"))
        }
    }

    override fun onUnknownLabel(label: String) {
        view?.showAlertUnknownLabel(label)
    }

    override fun onEquipmentLoad(equ: MEquipment) {
        // Found equipment opens with mode 1, and "equ-management" is given as the last array
        // element.
        getRootPresenter().showScreen("equ-params", arrayOf(equ, 1, null, "equ-management"))
    }
    override fun drop() {
    }
}
