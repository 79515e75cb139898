/*
 * Runs the idle screen. take starts a main-thread loop that refreshes the clock, block name and
 * cell counts once a second until remove clears the view and cancels the job. Scans come through
 * the inherited routing: onMenLoad either asks whether to open diagnostics or calls openMenScreen,
 * which picks the next screen. menFromCash keeps the cache flag across that dialog, so the cancel
 * button can still pass it on. When the block lets a man both take and return, showSelectAction
 * builds the select-action params or shows a take-or-return prompt.
 */
package ru.c17.dcu.presenter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MMan
import ru.c17.dcu.usbnew.ControllerCellsProvider
import ru.c17.dcu.view.fragments.worker.IDefault

/**
 * Idle screen: clock, block name and cells info; a scanned badge logs the man in and opens his
 * screen by his role and the block type. The PIN opens the settings.
 */
class DefaultPresenter(
    scope: CoroutineScope,
    private val cellsProvider: ControllerCellsProvider
) : AbstractPresenter(scope), IPresenter {
    private var view: IDefault? = null
    private var clockJob: Job? = null

    /**
     * The presenter registers as the scanner here; remove unregisters it.
     */
    override fun take(v: Any) {
        view = v as IDefault
        rootPresenter.setScanner(this)
        view?.initVersion("4.90.0.807")
        clockJob = s.launch(Dispatchers.Main) {
            // The loop ends once remove sets view to null, or when the job is cancelled.
            while (view != null) {
                view?.setTime(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()))
                view?.setBlockName(rootPresenter.blockStr)
                // Online counts controller cells reporting Online, out of all cells the root
                // presenter knows, e.g. "Cell: 10/12".
                val online = cellsProvider.getControllerCells().count { it.Online }
                val total = rootPresenter.cells?.size ?: 0
                view?.setCellsInfo("${str(R.string.cell)}: $online/$total")
                delay(1000)
            }
        }
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        clockJob?.cancel()
        view = null
    }

    override fun drop() {}

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.ivMainLogo -> view?.showPinDialog()
            R.id.fabDefaultBarcode -> view?.startBarCodeScreen()
            R.id.llDefaultGoDiagnostic -> {
                view?.hideNeedOpenDiagnosticDialog()
                // Diagnostics makes the man current directly. It bypasses openMenScreen, so
                // adminOfflineMode is not updated on this path.
                rootPresenter.currentMen = tag as MMan
                rootPresenter.showScreen("diagnostic", null)
            }
            R.id.llDefaultCancelDiagnostic -> {
                view?.hideNeedOpenDiagnosticDialog()
                // The flag comes from the earlier onMenLoad call.
                openMenScreen(tag as MMan, menFromCash)
            }
        }
    }

    /**
     * The block's PIN or the local one (setting "pin", "99998" by default).
     */
    fun onSetPin(pin: String) {
        view?.hideKeyBoard()
        val localPin = LocalSettings.DcSettings.settings().getString("pin", "99998")
        // An empty entry is refused before any comparison. Otherwise either PIN is accepted.
        if (pin.isNotEmpty() && (pin == rootPresenter.currentBlock?.pin || pin == localPin))
            rootPresenter.showSettingsScreen()
        else toast(R.string.wrong_password)
    }

    private var menFromCash = false

    override fun onMenLoad(men: MMan, fromCash: Boolean) {
        menFromCash = fromCash
        if (men.canUseDiagnostic()) view?.showNeedOpenDiagnosticDialog(men)
        else openMenScreen(men, fromCash)
    }

    private fun openMenScreen(men: MMan, fromCash: Boolean) {
        val block = rootPresenter.currentBlock
        if (block == null) {
            toast(R.string.error_block_not_load)
            return
        }
        rootPresenter.currentMen = men
        // Offline admin mode is on only for an admin who was loaded from the cache.
        rootPresenter.adminOfflineMode = fromCash && men.isAdmin()
        // The order decides ties. For example, an admin on an ACB block gets the admin screen, and
        // a master on a product block gets the master action screen.
        when {
            men.isAdmin() -> rootPresenter.showScreen("admin", null)
            block.isAcbBlock() -> rootPresenter.showScreen("take-or-return-acb", null)
            block.isProductBlock() ->
                if (men.isMaster()) rootPresenter.showScreen("select-action-product-master", null)
                else onProductBlockMenLoad()
            // A man allowed a single equipment type goes straight to taking that type, which is
            // passed as the param.
            block.selectEquOneType && men.etypes.size == 1 ->
                rootPresenter.showScreen("take-many-items", men.etypes[0])
            else -> showSelectAction(men, block, fromCash)
        }
    }

    /**
     * select-action params: [0] cells he may take, [1] his equipment on hand, [2] cells holding his
     * temporarily returned items, [3] the block's ACB cells, [4] cells he may reopen within 20 s,
     * [5] return for another worker allowed. An empty list is passed as null.
     */
    private fun showSelectAction(men: MMan, block: MBlock, fromCash: Boolean) {
        val owned = men.equOnHand ?: ArrayList()
        val orgs = rootPresenter.customProjectData.isEnableOrgsFilterMode()
        // Locked cells are dropped. In orgs filter mode, so are cells of other organisations.
        val cells = (rootPresenter.cells ?: emptyList())
            .filter { !it.is_lock && (!orgs || it.org_id == men.org_id) }
        // A cell counts if its item is working and it is not an ACB cell. It must also be free or
        // held for this man, and its item must be unbound or bound to him.
        val withEqu = cells.filter { c ->
            val e = c.equipment
            e != null && e.is_work && !c.isAcb() && (c.men == null || c.men?.id == men.id) &&
                (e.isRigidFree() || e.isRigidMen(men.id))
        }
        // Items he returned temporarily (found in equTimeRet) are offered for reopening, not for
        // taking.
        val own = withEqu.filter { men.equTimeRet.containsKey(it.equipment!!.id) }
        var refusal: Int? = null
        // A time lock empties the take list outright, and no refusal reason is collected.
        val take = if (rootPresenter.isLockByTime(true, false)) emptyList()
        else (withEqu - own.toSet()).filter { c ->
            val r = men.canHaveEqu(c.equipment!!, owned)
            // Only the last refused cell's non-null reason survives. It is toasted only when
            // nothing can be taken.
            if (!r.res) refusal = r.idDescription ?: refusal
            r.res && !c.equipment!!.disableByPrioritet
        }
        if (take.isEmpty()) refusal?.let { toast(it) }
        val name = men.mname + " " + men.msurname
        // The prompt appears only if the block requires confirmation and the man can both take and
        // return. The timer is in seconds, e.g. 15 becomes 15000 ms.
        if (block.open_confirm && take.isNotEmpty() && owned.isNotEmpty()) {
            val timeout = block.open_confirm_timer * 1000L
            view?.showTakeOrReturnDialog(R.string.take_or_return, timeout) { isTake ->
                if (!isTake) rootPresenter.showScreen("scan-equ", arrayOf(name, owned, fromCash))
                else if (take.size == 1) beginTakeItemAndCloseCellScreen(s, take[0], false, false)
                else rootPresenter.showScreen("select-item-worker", arrayOf(ArrayList(take), false))
            }
            return
        }
        // Non-empty lists are copied into ArrayLists.
        fun orNull(l: List<MCell>) = if (l.isEmpty()) null else ArrayList(l)
        rootPresenter.showScreen("select-action", arrayOf(orNull(take), owned.ifEmpty { null },
            orNull(own), orNull(cells.filter { it.isAcb() }),
            orNull(rootPresenter.getCurrentMenTakeTimeCells()), block.custom_return))
    }
}
