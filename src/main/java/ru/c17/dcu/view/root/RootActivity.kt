/*
 * Hosts every screen in one container and links the controller board, the keyboard-wedge reader
 * and power broadcasts to RootPresenter. The presenter is taken in onCreate and dropped in
 * onDestroy. In between, it drives this activity through the IRoot methods: these swap fragments
 * by tag, show dialogs, set LEDs, brightness and the progress bar, and ask for kiosk lock. Board
 * callbacks and scanned text flow the other way, from the CellsActivity hooks and dispatchKeyEvent
 * into the presenter. Lock task mode is only entered or left while the activity is resumed. Each
 * block load triggers cell loading, cached uploads and an optional version check.
 */
package ru.c17.dcu.view.root

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.k17.boxlibusbttyio.cells_structure
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcApi
import ru.c17.dcu.dc.DcBlock
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcUpdate
import ru.c17.dcu.model.AcbState
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.RootPresenter
import ru.c17.dcu.usbnew.CellsActivity
import ru.c17.dcu.usbnew.ControllerCellsProvider
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.LogsBottomSheet
import ru.c17.dcu.view.adapter.LabelDebugAdapter
import ru.c17.dcu.view.barcodereader.SetupScanActivity
import ru.c17.dcu.view.fragments.admin.*
import ru.c17.dcu.view.fragments.admin.lists.*
import ru.c17.dcu.view.fragments.worker.*

/**
 * Main window: hosts the screen fragments, links the controller board to RootPresenter and shows
 * the lock, hard-open, progress and diagnostic states.
 */
open class RootActivity : CellsActivity(), IRoot, ControllerCellsProvider {
    companion object {
        fun toLogScreen(msg: String) = LogBuffer.add("LogScreen", msg)
    }

    // Read through app() on every access, so the activity keeps no reference of its own to the
    // presenter.
    override val rootPresenter: RootPresenter get() = app().rootPresenter

    // True between onResume and onPause, and setLockState only applies a lock change while it is
    // set.
    var activityIsResumed = false
    // The lock state last applied with startLockTask or stopLockTask; applyLock compares it with
    // activityNeedLock to skip repeats.
    var activityIsLocked = false
    // The lock state last asked for by the presenter, kept until the activity is resumed.
    var activityNeedLock = false

    // Fragment factories keyed by screen tag. showFragment builds a new instance on each call, so
    // a screen starts fresh on every visit. A tag missing from this map is ignored.
    private val screens: Map<String, () -> Fragment> = mapOf(
        DefaultFragment.TAG to ::DefaultFragment, DiagnosticFragment.TAG to ::DiagnosticFragment,
        SelectActionWorkerFragment.TAG to ::SelectActionWorkerFragment,
        SelectActionProductMasterFragment.TAG to ::SelectActionProductMasterFragment,
        SelectItemWorkerFragment.TAG to ::SelectItemWorkerFragment, SelectLinkedCellFragment.TAG to ::SelectLinkedCellFragment,
        ScanEquipmentWorkerFragment.TAG to ::ScanEquipmentWorkerFragment,
        SetWorkStatusWorkerFragment.TAG to ::SetWorkStatusWorkerFragment, AddItemWorkerFragment.TAG to ::AddItemWorkerFragment,
        TakeItemWorkerFragment.TAG to ::TakeItemWorkerFragment, TakeManyItemsWorkerFragment.TAG to ::TakeManyItemsWorkerFragment,
        AddParcelMasterFragment.TAG to ::AddParcelMasterFragment, AcbFragment.TAG to ::AcbFragment,
        TakeOrReturnAcbFragment.TAG to ::TakeOrReturnAcbFragment, TakeAcbFragment.TAG to ::TakeAcbFragment,
        ReturnAcbWorkerFragment.TAG to ::ReturnAcbWorkerFragment, AdminFragment.TAG to ::AdminFragment,
        SelectActionAdminFragment.TAG to ::SelectActionAdminFragment, AdminCellActionFragment.TAG to ::AdminCellActionFragment,
        LockListFragment.TAG to ::LockListFragment, NotWorkingListFragment.TAG to ::NotWorkingListFragment,
        FreeScanEquipmentFragment.TAG to ::FreeScanEquipmentFragment, AddKitAdminFragment.TAG to ::AddKitAdminFragment,
        SelectConsumableAdminFragment.TAG to ::SelectConsumableAdminFragment, AddItemAdminFragment.TAG to ::AddItemAdminFragment,
        TakeItemAdminFragment.TAG to ::TakeItemAdminFragment, ReturnEquipmentFragment.TAG to ::ReturnEquipmentFragment,
        EquManagementFragment.TAG to ::EquManagementFragment, FindEquFragment.TAG to ::FindEquFragment,
        EquParamsFragment.TAG to ::EquParamsFragment, SettingsFragment.TAG to ::SettingsFragment,
        FreeFragment.TAG to ::FreeFragment, EquListFragment.TAG to ::EquListFragment, BusyFragment.TAG to ::BusyFragment
    )

    // Holds the characters typed by the wedge reader since the last Enter.
    private val wedgeText = StringBuilder()
    // Holds at most one hard-open dialog; a second request only rewrites its message.
    private var hardOpenDialog: AlertDialog? = null
    private var debugDialog: AlertDialog? = null
    // Non-null only while the debug dialog is open, so updateDebugLabelList does nothing
    // otherwise.
    private var debugList: RecyclerView? = null

    // The filter admits only the two power actions, so a false value here always means power was
    // disconnected.
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            rootPresenter.onChangePowerState(intent.action == Intent.ACTION_POWER_CONNECTED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_root)
        registerReceiver(powerReceiver, IntentFilter(Intent.ACTION_POWER_CONNECTED).apply { addAction(Intent.ACTION_POWER_DISCONNECTED) })
        // Every fragment view created here gets the brand-logo state applied, so new screens
        // follow isBrandShown. The false flag keeps this to fragments of this manager and leaves
        // nested ones out.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) =
                updateLogoVisibility(rootPresenter.isBrandShown())
        }, false)
        // Every block load reported by the presenter leads to onBlockLoaded, which reads blockId
        // and currentBlock from the presenter itself.
        rootPresenter.getBlockListener = object : DcBlock.IOneBlockLoad {
            override fun onBlockLoad(block: MBlock?) = onBlockLoaded()
        }
        rootPresenter.take(this)
    }

    override fun onDestroy() {
        // Teardown mirrors onCreate: the listener and the presenter link are cut first, then the
        // hard-open dialog and the power receiver registered in onCreate are released.
        rootPresenter.getBlockListener = null
        rootPresenter.drop()
        hideHardOpenDialog()
        unregisterReceiver(powerReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        activityIsResumed = true
        // Applies a lock change that setLockState stored while the activity was paused.
        applyLock()
    }

    override fun onPause() {
        activityIsResumed = false
        super.onPause()
    }

    /**
     * Each load of the block brings its cells and runs the pending uploads, and the update check where the
     * block has it on.
     */
    private fun onBlockLoaded() {
        // Without a block id none of the loads runs, including the update check.
        val bid = rootPresenter.blockId ?: return
        DcCell.loadCells(lifecycleScope, bid, object : DcCell.ICellLoad {
            override fun onCellsLoad(cells: ArrayList<MCell>?) {
                // A null list leaves the presenter's cells untouched.
                if (cells != null) rootPresenter.setCells(cells, true)
            }
        })
        DcApi.uploadCashUrlItems(lifecycleScope, object : DcApi.ILogSavedUploadComplete {
            override fun onLogSavedUploadComplete(obj: Any?) = toLogScreen("cached logs sent: $obj")
        })
        DcCell.syncOfflineUpdates(lifecycleScope)
        // The version check runs only when checkAppUpdEnable is exactly true; a null block or a
        // null flag skips it.
        if (rootPresenter.currentBlock?.checkAppUpdEnable != true) return
        DcUpdate.checkVersion(lifecycleScope, object : DcUpdate.ICheckVersion {
            override fun onCheckVersion(hasNewVersion: Boolean, ver: Long) {
                if (hasNewVersion) toast(getString(R.string.new_version_loaded, ver))
            }
        })
    }

    // board events
    override fun onCellClose(number: Int) = rootPresenter.onChangeCellStateFromUsb(number, MCell.DST_CLOSE)
    override fun onCellOpen(number: Int) = rootPresenter.onChangeCellStateFromUsb(number, MCell.DST_OPEN)
    override fun onCellOpenHard(number: Int) = rootPresenter.onChangeCellStateFromUsb(number, MCell.DST_OPEN_HARD)
    override fun onCellOpening(number: Int) = rootPresenter.onChangeCellStateFromUsb(number, MCell.DST_OPENING)
    override fun onCellOpeningError(number: Int) = rootPresenter.onChangeCellStateFromUsb(number, MCell.DST_OPENING_ERROR)

    override fun onCellStates(doorDst: Array<Int?>, acbStatus: Array<AcbState?>, isAllClosed: Boolean) {
        // requireNoNulls throws if the board reports any door state as null, so a partial door
        // array never reaches the presenter; battery states may still be null.
        rootPresenter.onChangeCellStatesFromUsb(doorDst.requireNoNulls(), acbStatus)
    }

    // Card reads take the same path as scanned labels, since both arrive as field text.
    override fun onCardRead(cardInfo: String) = rootPresenter.onFieldTextChange(cardInfo)

    // Returns an empty array while adk is null.
    override fun getControllerCells(): Array<cells_structure> = adk?.CELLS ?: emptyArray()

    /**
     * A keyboard-wedge reader types its label and ends it with Enter; typing into a field is left alone.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are captured, and only when the focus is not on an EditText. Key-up
        // events and typing into fields go to the default handling.
        if (event.action == KeyEvent.ACTION_DOWN && currentFocus !is EditText) {
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // For example, keys A, B, 1 and then Enter send "AB1". An Enter with nothing
                // buffered is still consumed but sends nothing.
                if (wedgeText.isNotEmpty()) rootPresenter.onFieldTextChange(wedgeText.toString())
                wedgeText.clear()
                return true
            }
            // Keys that yield no character, such as arrows or Shift, fall through to super.
            if (event.unicodeChar != 0) {
                wedgeText.append(event.unicodeChar.toChar())
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // IRoot
    override fun showFragment(tag: String) {
        // The diagnostic banner is refreshed even when the tag is unknown and no fragment changes.
        changeDiagnosticMode(rootPresenter.isDiagnosticMode)
        val fragment = screens[tag]?.invoke() ?: return
        // commitAllowingStateLoss lets presenter-driven screen changes go through after the
        // activity state is saved; such a change is then not restored.
        supportFragmentManager.beginTransaction().replace(R.id.flRootContainer, fragment, tag).commitAllowingStateLoss()
    }

    override fun hideKeyBoard() {
        // There is nothing to hide when no view has focus.
        val focus = currentFocus ?: return
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focus.windowToken, 0)
    }

    // A null onOk passes a null listener on to showMessage.
    override fun showClosingDialog(message: String, onOk: (() -> Unit)?) =
        showMessage(message, onOk?.let { DialogInterface.OnClickListener { _, _ -> it() } })

    // This dialog has two actions: one retries through rootPresenter.update and the other closes
    // the activity.
    override fun showBlockNotInitDialog() =
        showMessage(getString(R.string.error_no_selected_block), { rootPresenter.update() }, { close() })

    override fun setBrightness(pos: Int) = setBrightnessValue(pos)

    override fun updateLogoVisibility(show: Boolean?) {
        // Null means nothing is decided yet, and all logos are left as they are.
        if (show != null) supportFragmentManager.fragments.filterIsInstance<LogoHost>().forEach { it.setLogoVisible(show) }
    }

    override fun openCell(number: Int) = openCellNumber(number)

    override fun showHardOpenDialog(number: Int) {
        val message = getString(R.string.hard_open) + ": " + getString(R.string.cell) + " " + number
        // Reusing the open dialog avoids stacking one dialog per cell; it shows only the latest
        // cell number.
        hardOpenDialog?.let { it.setMessage(message); return }
        // The dialog cannot be cancelled. Its key listener hands keys to dispatchKeyEvent, so the
        // wedge reader still works while the dialog is up.
        hardOpenDialog = AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message).setCancelable(false)
            .setOnKeyListener { _, _, event -> dispatchKeyEvent(event) }.show()
    }

    override fun hideHardOpenDialog() {
        hardOpenDialog?.dismiss()
        // Cleared so that the next showHardOpenDialog builds a new dialog.
        hardOpenDialog = null
    }

    override fun setLedColors(colors: HashMap<Int, Int>) = setColors(colors)

    override fun changeDiagnosticMode(isDiagnostic: Boolean) {
        findViewById<View>(R.id.tvRootDiagnostic).visibility = if (isDiagnostic) View.VISIBLE else View.GONE
    }

    override fun requestCellStates() = requestStates()

    /**
     * The lock asked for while paused is applied on resume.
     */
    override fun setLockState(isLock: Boolean) {
        // For example, setLockState(true) while paused only stores the request; onResume then
        // calls applyLock, which starts lock task once.
        activityNeedLock = isLock
        if (activityIsResumed) applyLock()
    }

    private fun applyLock() {
        // When the requested state equals the applied one nothing happens, so lock task is never
        // started or stopped twice in a row.
        if (activityIsLocked == activityNeedLock) return
        activityIsLocked = activityNeedLock
        if (activityIsLocked) startLockTask() else stopLockTask()
    }

    override fun updateDebugLabelList() {
        // Tapping a label closes the debug dialog and feeds that row's tag through the scan path
        // as if it had been read.
        debugList?.adapter = LabelDebugAdapter(rootPresenter.dataCash.getDebugItems()) {
            debugDialog?.dismiss()
            rootPresenter.onFieldTextChange(it.tag as String)
        }
    }

    override fun setPb(visible: Boolean) {
        findViewById<View>(R.id.pbRoot).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun close() = finish()

    /**
     * Known labels (tap one to scan it) and a button to the log sheet.
     */
    fun initDebugPanel() {
        // The list must exist before updateDebugLabelList, which fills it only through debugList.
        debugList = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@RootActivity) }
        updateDebugLabelList()
        // Dismissing the dialog clears debugList, so later label updates skip the closed dialog.
        debugDialog = AlertDialog.Builder(this).setView(debugList)
            .setPositiveButton(R.string.system_logs) { _, _ -> LogsBottomSheet().show(supportFragmentManager, "logs") }
            .setOnDismissListener { debugList = null }.show()
    }

    fun startBarcodeCamera() = startActivity(Intent(this, SetupScanActivity::class.java))
}
