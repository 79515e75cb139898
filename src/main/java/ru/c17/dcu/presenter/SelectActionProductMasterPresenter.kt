/*
 * Handles the master's action-choice screen. The view is held between take and remove, and drop
 * just clears it the same way. Three clicks are handled: going back to the default screen, going
 * on with the product block through the base class, or opening the add-parcel screen.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.view.fragments.worker.ISelectActionProductMaster

/**
 * Presenter для работы экрана выбора действий мастера
 */
class SelectActionProductMasterPresenter(scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {
    private var view: ISelectActionProductMaster? = null

    override fun take(v: Any) {
        // The cast throws if the view passed in is not an ISelectActionProductMaster.
        this.view = v as ISelectActionProductMaster
    }

    override fun remove() {
        view = null
    }

    override fun drop() {
        remove()
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabSelectActionProductMasterExit -> rootPresenter.showScreen(
                "default",
                null
            )

            R.id.llSelectActionProductMasterContinueWork -> super.onProductBlockMenLoad()
            R.id.llSelectActionProductMasterAddParcel -> rootPresenter.showScreen(
                "add-parcel-master",
                null
            )
        }
    }
}
