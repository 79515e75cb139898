/*
 * Handles the admin action menu. Its buttons switch to the return or cell-action screens or exit
 * to the admin screen, and a typed password can also open the cell-action screen.
 */
package ru.c17.dcu.presenter

import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcSettings
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.view.fragments.admin.ISelectActionAdmin

class SelectActionAdminPresenter : AbstractPresenter(), IPresenter {
    private var view: ISelectActionAdmin? = null

    override fun take(v: Any) {
        view = v as ISelectActionAdmin
    }

    override fun drop() {

    }

    override fun remove() {
        removeJobs()
        view = null
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.llSelectActionAdminGoReturnScreen -> rootPresenter.showScreen("return-equ", null)
            R.id.llSelectActionAdminGoCellActionScreen -> rootPresenter.showScreen("admin-cell-action", null)
            R.id.fabSelectActionAdminExit -> {
                view?.hideKeyBoard()
                rootPresenter.showScreen("admin", null)
            }
        }
    }

    override fun onMenLoad(men: MMan) {

    }

    override fun onEquipmentLoad(equ: MEquipment) {

    }

    override fun onChangeCellStates() {

    }

    /**
     * Accepts only text that parses as a Long. Anything else, including empty input, shows the
     * wrong-password toast and returns.
     */
    fun onPasswordAction(pass: String) {
        var l = 0L
        try {
            l = java.lang.Long.parseLong(pass)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            toast(R.string.wrong_password)
            return
        }

        // The parsed number must equal the admin password that DcSettings returns; a match opens
        // the same cell-action screen as its button.
        if (l == DcSettings.getAdminPassword(501L)) {
            rootPresenter.showScreen("admin-cell-action", null)
        } else toast(R.string.wrong_password)
    }
}
