/*
 * Shows the admin main screen, filling its buttons with the current block's cell counts and
 * returning to the default screen on its own after a timeout. take registers this presenter as the
 * scanner, turns on the progress indicator and starts the admin info load, which reports back
 * through onInfo. A timer runs alongside the load. remove must be called on leaving, because that
 * timer runs in GlobalScope and is held outside the jobs list.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MInfo
import ru.c17.dcu.model.MMan
import ru.c17.dcu.view.fragments.admin.IAdmin

class AdminPresenter : AbstractPresenter(), IScanner, IPresenter, DcCell.IInfoLoad {

    private var view: IAdmin? = null
    private var job: Job? = null

    companion object {
        /**
         * Delay in milliseconds, so 20_000L is 20 seconds before the timer switches to the default
         * screen.
         */
        private const val PERIOD_FOR_RETURN_TO_DEFAULT_SCREEN = 20_000L
    }

    override fun take(v: Any) {
        view = v as IAdmin
        rootPresenter.setScanner(this)
        rootPresenter.setPb(true)
        // Throws if no block id is set. The load reports back through onInfo.
        jobs.add(DcCell.loadAdminInfo(rootPresenter.getBlockId()!!, this))
        // The Main launch is a child of this job, so cancelling it in remove also stops a pending
        // screen switch.
        job = GlobalScope.launch(Dispatchers.IO) {
            delay(PERIOD_FOR_RETURN_TO_DEFAULT_SCREEN)
            launch(Dispatchers.Main) {
                rootPresenter.showScreen("default", null)
            }
        }
    }

    override fun remove() {
        super.removeJobs()
        job?.cancel()
        rootPresenter.removeScanner(this)
        job = null
        view = null
    }

    override fun drop() {}

    override fun onMenLoad(men: MMan) {}

    override fun onEquipmentLoad(equ: MEquipment) {}

    override fun onChangeCellStates() {}

    override fun onClick(id: Int, tag: Any?) {
        when(id) {
            R.id.llRootBusy -> rootPresenter.showScreen("busy", null)
            R.id.llRootFree -> rootPresenter.showScreen("free", null)
            R.id.llRootLock -> rootPresenter.showScreen("lock", null)
            R.id.llRootNotWorking -> rootPresenter.showScreen("not-working", null)
            // Product blocks go straight to the per-cell action list. All other blocks first get
            // the action selection screen.
            R.id.llRootService -> if (rootPresenter.getCurrentBlock()?.isProductBlock() == true)
                rootPresenter.showScreen("admin-cell-action", null)
            else
                rootPresenter.showScreen("select-action-admin", null)
            R.id.fabRootExitFromAdmin -> rootPresenter.showScreen("default", null)
            // Unlike the other screens, settings gets "admin" as its argument.
            R.id.llRootSettings -> rootPresenter.showScreen("settings", "admin")
        }
    }

    override fun onInfo(info: MInfo?) {
        // A failed load still clears the progress indicator before it falls back to the default
        // screen.
        rootPresenter.setPb(false)
        val currentBlock = rootPresenter.getCurrentBlock()
        if (info == null) {
            toast(R.string.error_admin_info_load)
            rootPresenter.showScreen("default", null)
        } else if(currentBlock == null) rootPresenter.showScreen("default", null)
        else if (currentBlock.isProductBlock())
            // Product blocks show only the lock count. Tools blocks show busy, free, not-working
            // and lock counts.
            view?.updateProductsButtonNames(info.lock.toString())
        else if (currentBlock.isToolsBlock())
            view?.updateToolsButtonNames(info.busy.toString(), info.free.toString(), info.notWorking.toString(), info.lock.toString())
    }

}
