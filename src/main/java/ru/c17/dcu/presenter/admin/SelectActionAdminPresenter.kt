/*
 * Drives the admin action menu: clicks open the equipment, cell-action and return screens, and the
 * exit button hides the keyboard and goes back to the admin screen. updateOffline asks the view to
 * show offline mode when the device reports no internet-capable network. onPasswordAction opens
 * the cell-action screen only when the typed number equals the stored admin password.
 */
package ru.c17.dcu.presenter.admin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcSettings
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.view.fragments.admin.ISelectActionAdmin

class SelectActionAdminPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {

    private var view: ISelectActionAdmin? = null

    override fun take(v: Any) {
        view = v as ISelectActionAdmin
    }

    override fun drop() {
    }

    override fun remove() {
        view = null
    }

    /**
     * Only ever switches offline mode on; a connected device leaves the view as it is.
     */
    fun updateOffline(context: Context){
        if (!isConnected(context)) {
            view?.showOfflineMode()
        }
    }

    /**
     * проверка подключения к интернету
     */
    fun isConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return false

        // NET_CAPABILITY_INTERNET means the network claims internet access, which is not the same
        // as a validated connection.
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabSelectActionAdminExit -> {
                view?.hideKeyBoard()
                rootPresenter.showScreen("admin", null)
            }
            R.id.llSelectActionAdminGoEquActionScreen ->
                rootPresenter.showScreen("equ-management", null)
            R.id.llSelectActionAdminGoCellActionScreen ->
                rootPresenter.showScreen("admin-cell-action", null)
            R.id.llSelectActionAdminGoReturnScreen ->
                rootPresenter.showScreen("return-equ", null)
        }
    }

    fun onPasswordAction(pass: String) {
        // Non-numeric input, an empty string or a number outside the Long range ends with a
        // wrong-password toast; leading zeros are lost, so "0123" compares as 123.
        val passLong = try {
            pass.toLong()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            toast(R.string.wrong_password)
            return
        }

        if (passLong == DcSettings.getAdminPassword(808L)) {
            rootPresenter.showScreen("admin-cell-action", null)
        } else {
            toast(R.string.wrong_password)
        }
    }
}
