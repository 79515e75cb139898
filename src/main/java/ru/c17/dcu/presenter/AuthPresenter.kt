/*
 * Drives the login screen: take() fills the form from cached credentials and may start a loop that
 * retries login, and clicks route to login, connection test, back and block selection. A login is
 * a chain of callbacks: it saves settings if the host changed, validates the form, pings,
 * authenticates, stores the token and loads stages. The fields view, cashHost and authRunning
 * carry state across these callbacks, and every asynchronous call runs in the injected scope s.
 */
package ru.c17.dcu.presenter

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.ixdaza.core_settings.LocalSettings.DcSettings
import ru.ixdaza.core_settings.LocalSettings.DcSettings.IAuthCash
import ru.ixdaza.core_settings.LocalSettings.DcSettings.ISettingsAction
import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcApi
import ru.c17.dcu.dc.DcApi.IAction
import ru.c17.dcu.dc.DcAuth
import ru.c17.dcu.dc.DcAuth.IAuthComplete
import ru.c17.dcu.dc.DcBlock
import ru.c17.dcu.dc.DcBlock.IStagesLoad
import ru.c17.dcu.dc.DcInfo
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.model.MStage
import ru.c17.dcu.utils.TextUtils
import ru.c17.dcu.view.auth.IAuth

class AuthPresenter(scope: CoroutineScope) : IPresenter {

    /**
     * Null after remove(); callbacks use ?. so late results update nothing, while the paths using
     * view!! need it set.
     */
    private var view : IAuth? = null
    val s : CoroutineScope = scope
    /**
     * Host last read from the cache or last stored by auth(); a typed host differing from it makes
     * auth() save settings first.
     */
    private var cashHost : String? = null
    // Set while a login started by auth() has not failed; a success keeps it set.
    private var authRunning = false

    override fun take(v: Any) {
        view = v as IAuth
        // Read once before the asynchronous cache load and captured by the callback below.
        val blockIsSet = DcSettings.checkIfBlockIsSelected()
        DcSettings.loadAuthCash(s,object : IAuthCash {
            override fun onAuthCash(cashHost: String, cashLogin: String, cashPassword: String,isEnabledAutoLogin: Boolean) {
                this@AuthPresenter.cashHost = cashHost
                view?.setAuthCash(cashHost,cashLogin,cashPassword)
                view?.showAuth()
                // The switch turns on only when host, login and password are all cached non-empty,
                // a block is selected and auto-login is enabled.
                if (cashLogin.isNotEmpty() && cashPassword.isNotEmpty() && cashHost.isNotEmpty() && blockIsSet && isEnabledAutoLogin) view?.EnAutologin(true)
                // Auto-start is read from the view after filling, whether or not the switch above
                // was turned on.
                if( view?.isAutoStart() ?: false) s.launch(Dispatchers.Main) { startAutoAuth() }
            }
        })
    }

    // Retries authentication every 3 seconds while auto-start stays enabled
    suspend fun startAutoAuth() {
        try {
            while (view?.isAutoStart() == true) {
                delay(3000)
                // Checked again after the delay, because auto-start may have been switched off or
                // the view removed while waiting.
                // A login still running is not started again.
                if (view?.isAutoStart() == true && !authRunning) auth()
            }
        } catch (e: CancellationException) {
            // Cancelling the scope ends the loop here with a log line instead of propagating.
            Log.d("AutoAuth", "Auto-auth job was cancelled")
        } catch (e: Exception) {
            // Any other error also ends the loop without a retry.
            Log.e("AutoAuth", "Error during auto-auth: ${e.message}", e)
        }
    }


    override fun remove() {
        view = null
    }

    override fun drop() {
        remove()
    }

    override fun onClick(id: Int, tag: Any?) {
        when(id){
            R.id.bAuthSend -> auth()
            R.id.bAuthTestConnection -> testConnection()
            R.id.bAuthBack -> view?.resetContainerState()
            // The tag must be the stage list; any other type throws ClassCastException.
            R.id.bAuthNext -> onNextClick(tag as ArrayList<MStage>)
            R.id.bAutoLoginBreak -> {
                val settings = DcSettings.editor()
                // commit() writes the flag synchronously before the switch is turned off in the
                // view.
                settings.putBoolean("auto_login",false).commit()
                view?.EnAutologin(false)
            }
        }
    }


    fun testConnection() {
        view?.setPb(true)

        fun onPingComplete(obj: Any?) {
            view?.let {
                it.setPb(false)
                val a = obj as Array<*>
                toast(a[0] as String)
            }
        }

        DcInfo.loadPingData(s, getHost() + "api/get-ping", object : IAction {
            override fun onAction(obj: Any?) {
                onPingComplete(obj)
            }
        })
    }


    private fun getHost(): String {
        var host = view!!.host()
        if (!host.endsWith("/")) host += "/"
        return if (!host.startsWith("http")) "http://$host"
        else host
    }

    private fun auth() {
        val host = getHost()

        fun checkPing() {
            val login = view!!.login()
            // Validation failures return before authRunning is set, so the auto-auth loop tries
            // again on its next tick.
            if (!TextUtils.isValidEmail(login)) {
                toast(R.string.error_wrong_login)
                return
            }
            val passw = view!!.pass()
            if (passw.isEmpty()) {
                toast(R.string.error_short_pass)
                return
            }
            view?.setPb(true)
            authRunning = true

            // Credentials are cached before the server is reached, so they are stored even when
            // the login fails.
            DcSettings.saveAuthCash(s,host,login,passw,null)

            // Clears this host's token so no older token is sent while logging in again.
            DcApi.setToken(host, "")

            fun onPingComplete(obj: Any?) {
                if (view == null) return
                val retArray = obj as Array<*>
                // Index 1 holds the ping success flag and index 0 the message; on failure the flag
                // is reset so auto-auth may retry.
                if (!(retArray[1] as Boolean)) {
                    view?.setPb(false)
                    authRunning = false
                    toast(retArray[0] as String)
                    return
                }

                fun onAuthComplete(token: String?) {
                    fun onGetStages() {
                        // token is non-null here, because a null token returns before
                        // onGetStages() is called.
                        DcSettings.saveAuthData(s,token!!,host, object : ISettingsAction {
                            override fun onAction() {
                                DcApi.setToken(host, token)
                                DcBlock.loadStages(s,object : IStagesLoad {
                                    override fun onStagesLoad(stages: ArrayList<MStage>) {
                                        view?.showStages(stages)
                                        // Moves to the main screen only in auto-start mode and
                                        // only when some stage already has a selected block.
                                        if(view?.isAutoStart() ?: false && stages.any { it.blocks.any { it.selected } }) s.launch(Dispatchers.Main) { view?.showMainScreen() }
                                    }
                                })
                            }
                        })
                    }

                    view?.setPb(false)
                    if (token == null) {
                        authRunning = false
                        toast(R.string.error_get_auth)
                        return
                    }
                    onGetStages()
                }

                DcAuth.auth(s, login, passw, object : IAuthComplete {
                    override fun onComplete(token: String?) {
                        onAuthComplete(token)
                    }
                })
            }

            DcInfo.loadPingData(s, getHost() + "api/get-ping", object : IAction {
                override fun onAction(obj: Any?) {
                    onPingComplete(obj)
                }
            })
        }

        // Host changed: store settings first, then start over
        if (host != cashHost) {
            cashHost = host
            DcSettings.saveSettingsData(
                s, null,
                object : ISettingsAction {
                    override fun onAction() {
                        // The screen may be gone by the time the settings are saved.
                        if (view != null) auth()
                    }
                })
            return
        }
        checkPing()
    }


    /**
     * Takes the first selected block across all stages; a selected id of 0 or less counts as no
     * selection and shows an error.
     */
    private fun onNextClick(stages: List<MStage>) {
        val blocks = ArrayList<MBlock>()
        for (b in stages) blocks.addAll(b.blocks)
        var selBlockName = ""
        var selBlockId: Long = 0
        for (b in blocks) {
            if (b.selected) {
                selBlockName = b.name
                selBlockId = b.id
                break
            }
        }
        if (selBlockId > 0) {
            DcSettings.saveSelectedBlock(s,selBlockId, selBlockName, object : ISettingsAction {
                override fun onAction() {
                    view?.showMainScreen()
                    view?.close()
                }
            })
        } else toast(R.string.error_no_selected_block)
    }
}
