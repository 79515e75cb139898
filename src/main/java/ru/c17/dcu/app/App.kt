/*
 * Sets up the application process. onCreate publishes the instance first, so the app() helpers can
 * reach it from anything called later. It then initialises LocalSettings, switches every launch
 * effect off, and finally builds the RootPresenter on a shared main-thread scope.
 */
package ru.c17.dcu.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.presenter.RootPresenter

class App: Application() {

    companion object {
        /**
         * Null until onCreate runs.
         */
        internal var instance: App? = null
        fun getInstance(): App? = instance
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this app-wide
     * scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Assigned only at the end of onCreate, so reading it earlier throws.
     */
    lateinit var rootPresenter: RootPresenter

    override fun onCreate() {
        super.onCreate()
        instance = this

        LocalSettings.init(this)

        resetEffectsOnLaunch()

        rootPresenter = RootPresenter(appScope)
    }

}
