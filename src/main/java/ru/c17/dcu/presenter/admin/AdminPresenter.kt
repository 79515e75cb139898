/*
 * Admin home screen presenter: take registers it as the root presenter's scanner, then either
 * fills the lock count from OfflineCache (offline mode) or starts DcCell.loadAdminInfo on the Main
 * dispatcher, which reports back through onInfo. onInfo hides the progress bar, falls back to the
 * default screen on null info, and otherwise updates button labels by block kind. remove cancels
 * the load job, unregisters the scanner and clears the view, so a late onInfo finds no view to
 * update.
 */
package ru.c17.dcu.presenter.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.model.MInfo
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.presenter.IScanner
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.OfflineCache
import ru.c17.dcu.view.fragments.admin.IAdmin

class AdminPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IScanner, IPresenter, DcCell.IInfoLoad {
    companion object {
        const val PERIOD_FOR_RETURN_TO_DEFAULT_SCREEN = 45000L
    }

    private var view: IAdmin? = null

    private var job: Job? = null
    /**
     * Read once in take from adminOfflineMode, so a later change of that flag is not seen until
     * take runs again.
     */
    private var isOffline: Boolean = false


    override fun take(v: Any) {
        view = v as IAdmin
        isOffline = getRootPresenter().adminOfflineMode
        val blockId = getRootPresenter().blockId

        getRootPresenter().setScanner(this)

        // The progress bar stays on until onInfo in online mode with a block id. Offline mode
        // hides it at once.
        getRootPresenter().setPb(blockId != null)

        getRootPresenter().hideKeyBoard()
        if (isOffline) {
            getRootPresenter().setPb(false)
            val info = if (blockId != null) OfflineCache.loadCachedInfo(blockId) else null
            // With no block id or nothing cached, info is null and info?.lock.toString() produces
            // the text "null".
            view?.updateOfflineButtonNames(info?.lock.toString())
        } else {
            blockId?.let {
                // The job is kept so that remove can cancel a load that is still running when the
                // screen is left.
                job = scope.launch(Dispatchers.Main) {
                    DcCell.loadAdminInfo(scope, it, this@AdminPresenter)
                }
            }
        }
    }

    override fun remove() {
        job?.cancel()
        getRootPresenter().removeScanner(this)
        job = null
        view = null
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.llRootNotWorking -> getRootPresenter().showScreen("not-working", null)
            R.id.llStoragePack -> super.onProductBlockMenLoad()
            R.id.llRootService -> {
                // Product and ACB blocks go to the per-cell action screen. Every other block kind,
                // including a null currentBlock, goes to select-action-admin.
                if (getRootPresenter().currentBlock?.isProductBlock() == true || getRootPresenter().currentBlock?.isAcbBlock() == true) {
                    getRootPresenter().showScreen("admin-cell-action", null)
                } else {
                    getRootPresenter().showScreen("select-action-admin", null)
                }
            }

            R.id.llRootFree -> getRootPresenter().showScreen("free", null)
            R.id.llRootBusy -> getRootPresenter().showScreen("busy", null)
            R.id.llRootLock -> getRootPresenter().showScreen("lock", null)
            R.id.fabRootExitFromAdmin -> getRootPresenter().showScreen("default", null)
            R.id.llRootSettings -> getRootPresenter().showScreen("settings", "admin")
        }
    }

    override fun onInfo(info: MInfo?) {
        getRootPresenter().setPb(false)
        if (info == null) {
            toast(R.string.error_admin_info_load)
            getRootPresenter().showScreen("default", null)
            LogBuffer.add("onInfo", "info is null")
            return
        }

        // Without a current block the progress bar is already hidden, and no labels change.
        val block = getRootPresenter().currentBlock ?: return

        // In offline mode only the lock count is shown, whatever the block kind.
        if (isOffline) {
            view?.updateOfflineButtonNames(info.lock.toString())
            return
        }

        // Product blocks show only the lock count. Tools and transport blocks show busy, free,
        // not-working and lock. Other kinds get no update.
        if (block.isProductBlock()) {
            view?.updateProductsButtonNames(info.lock.toString())
        } else if (block.isToolsBlock() || block.isTransportBlock()) {
            view?.updateToolsButtonNames(info.busy.toString(), info.free.toString(), info.notWorking.toString(), info.lock.toString())
        }
    }

    override fun drop() {
    }
}
