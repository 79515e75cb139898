/*
 * Screen contract for the auth flow: reading the host, login, password and auto-start flag,
 * caching credentials, toggling autologin, switching screens and showing messages.
 */
package ru.c17.dcu.view.auth

import ru.c17.dcu.model.MStage
import ru.c17.dcu.view.IActView

interface IAuth : IActView {
    fun isAutoStart(): Boolean
    fun setAuthCash(cashHost: String, cashLogin: String, cashPassword: String)
    fun resetContainerState()
    fun EnAutologin(en: Boolean)
    fun host(): String
    fun login(): String
    fun pass(): String

    fun showMainScreen()
    fun showAuth()
    fun showStages(stages: ArrayList<MStage>)

    fun toast(message: Any)
    fun gotoWeb(url: String)
}
