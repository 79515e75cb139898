package ru.c17.dcu

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import board.Board
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.c17.dcu.app.app
import ru.c17.dcu.dc.DcSystemLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.RootPresenter
import ru.c17.dcu.utils.FileLoader
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.OfflineCache
import ru.c17.dcu.view.LogsBottomSheet
import ru.c17.dcu.view.barcodereader.BarcodeCaptureActivity
import ru.c17.dcu.view.barcodereader.SetupScanActivity
import ru.c17.dcu.view.root.RootActivity
import ru.ixdaza.core_settings.LocalSettings.DcSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

/** Jobs of the kiosk itself, each through the app as it starts. */
class KioskJobsTest : AppTest() {
    /**
     * This is the kiosk's own settings file: tests seed it before startKiosk, or read back what
     * the settings screen saved.
     */
    private val prefs get() = app().getSharedPreferences("set.ini", Context.MODE_PRIVATE)
    private fun str(id: Int, vararg a: Any) = app().getString(id, *a)
    private fun toasted(id: Int) = ShadowToast.showedToast(str(id))
    /**
     * Checks only the view's own visibility flag, not whether its parents are shown.
     */
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun type(id: Int, s: String) = view<EditText>(id).setText(s)
    /**
     * True while Robolectric reports the activity in lock-task mode, which the tests see turned on
     * by the lock-screen setting.
     */
    private fun locked() = shadowOf(activity).isLockTask
    /**
     * Message text of the latest custom dialog, or null when none is showing, so a closed dialog
     * reads as null.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvDialogMessage)?.text?.toString()
    private fun alarm() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }
    /**
     * A RecyclerView creates no child rows until it is measured and laid out, so it gets a fixed
     * 900 by 1600 frame; only rows that fit in that frame are returned, each with its item as tag.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 900, 1600)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    /**
     * An admin badge first offers diagnostics; cancelling that offer leads on to the admin screen.
     */
    private fun asAdmin() {
        scan(ADMIN)
        waitFor("diagnostic offer") { shown(R.id.llDefaultDiagnosticDialog) }
        click(R.id.llDefaultCancelDiagnostic)
        waitScreen("admin")
    }
    /**
     * The logo opens the PIN dialog, and the typed PIN is sent with the go button.
     */
    private fun pin(p: String) { click(R.id.ivMainLogo); type(R.id.etDefaultPin, p); click(R.id.llDefaultGoPinAuth) }

    @Test
    fun kioskStartsOnItsSavedBlockAndShowsTheIdleScreen() {
        startKiosk()
        waitScreen("default")
        // The saved block TOOLS is loaded with its nine cells.
        assertEquals(TOOLS, root.currentBlock!!.id)
        assertEquals(9, root.cells!!.size)
        // The start log carries the app version.
        waitFor("start log") { server.logs().any { it.get("body").asString.contains("4.90.0.807") } }
        // The name is polled after a second of clock until it appears.
        waitFor("the block's name") { idle(1000); text(R.id.tvDefaultCurrentBlockName).contains("Tools") }
        // The block has updates off: no update check.
        assertTrue(server.requests().none { it.contains("get-apk-update") })
    }

    @Test
    fun withNoBlockSavedTheKioskShowsTheBlockNotSetDialog() {
        // With no block saved, the activity is built directly rather than through startKiosk.
        saveLogin(null)
        board = Board.usb(9)
        controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        // The kiosk stops at this dialog: it shows no screen and sends no log to the server.
        waitFor("block-not-set dialog") { dialogText() == str(R.string.error_no_selected_block) }
        assertNull(screen())
        assertTrue(server.logs().isEmpty())
    }

    @Test
    fun aBadgeTypedOrReadOnTheBoardLeadsTheManToHisScreen() {
        startKiosk()
        waitScreen("default")
        scan(WORKER)
        waitScreen("select-action")
        // The scan also marks man 1 as bound at the block on the server.
        waitFor("worker at the block") { server.man(1).get("mbu_bind").asInt == 1 }
        click(R.id.fabSelectActionExit)
        waitScreen("default")
        // A card presented to the board's reader works like a scan; the admin badge belongs to man
        // 3.
        board.presentCard(ADMIN)
        waitFor("diagnostic offer") { shown(R.id.llDefaultDiagnosticDialog) }
        click(R.id.llDefaultGoDiagnostic)
        waitScreen("diagnostic")
        assertEquals(3L, root.currentMen!!.id)
    }

    @Test
    fun anUnknownLabelAndAScanWithinTheLockGiveTheirMessages() {
        startKiosk()
        waitScreen("default")
        // A label the server does not know gives a toast and leaves the screen as it is.
        scan("ZZ99")
        waitFor("unknown label") { toasted(R.string.unknown_label) }
        // A scan right after the previous one falls inside the scan lock and is refused; after 1.5
        // s of clock, the same badge goes through.
        scan(WORKER)
        assertTrue(toasted(R.string.error_label_scan_lock))
        assertScreen("default")
        idle(1500)
        scan(WORKER)
        waitScreen("select-action")
    }

    @Test
    fun thePinDialogOpensTheSettingsOnlyForTheRightPin() {
        startKiosk()
        waitScreen("default")
        click(R.id.ivMainLogo)
        assertTrue(shown(R.id.llDefaultPinDialog))
        // A wrong PIN shows a toast, closes the dialog and stays on the idle screen.
        type(R.id.etDefaultPin, "0000")
        click(R.id.llDefaultGoPinAuth)
        assertTrue(toasted(R.string.wrong_password))
        assertFalse(shown(R.id.llDefaultPinDialog))
        assertScreen("default")
        // Enter on the keyboard comes as a key-down and a key-up: the PIN is taken once.
        click(R.id.ivMainLogo); type(R.id.etDefaultPin, "1234")
        // Counting toasts before and after shows that the second key event raised no
        // wrong-password toast.
        val toasts = ShadowToast.shownToastCount()
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) view<View>(R.id.etDefaultPin).dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_ENTER))
        waitScreen("settings")
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun theTakeOrReturnDialogCountsDownToReturn() {
        // The seed's blocks ask no confirmation; this one does, for 30 s.
        seed { it.row("blocks", TOOLS).apply { addProperty("open_confirm", 1); addProperty("open_confirm_timer", 30) } }
        startKiosk()
        waitScreen("default")
        scan(WORKER)
        waitFor("take-or-return dialog") { dialogText() == str(R.string.take_or_return) }
        // The countdown starts at the block's 30 s and drops by one for each second of clock.
        val countdown = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvCountdown)!!
        assertEquals(str(R.string.auto_closing_in, 30), countdown.text.toString())
        idle(1000)
        assertEquals(str(R.string.auto_closing_in, 29), countdown.text.toString())
        // Sent home by the server while it shows, the dialog goes with the screen.
        server.enqueueCommand(TOOLS, "home")
        // Twenty seconds of clock give the kiosk time to pick up the queued home command.
        idle(20_000)
        waitFor("dialog gone") { dialogText() == null }
        assertScreen("default")
        // Once the scan lock has passed, the dialog is raised again and left to run out; after the
        // full 30 s it closes and the return screen, scan-equ, follows.
        idle(1500)
        scan(WORKER)
        waitFor("take-or-return dialog again") { dialogText() == str(R.string.take_or_return) }
        idle(30_000)
        waitScreen("scan-equ")
        assertNull(dialogText())
    }

    @Test
    fun aDoorForcedOpenRaisesTheAlarmThatOnlyAnAdminBadgePasses() {
        startKiosk()
        waitScreen("default")
        // Forcing door 3 open without a command raises the hard-open alarm and sends a type 14 log
        // for its cell, id 103.
        board.forceOpen(3)
        waitFor("alarm") { alarm()?.contains(str(R.string.hard_open)) == true }
        waitFor("alarm log") { logsOfType(14).any { it.get("cid").asLong == 103L } }
        // A worker badge is ignored while the alarm shows; half a second of real time lets any
        // work from the scan finish before the checks.
        scan(WORKER)
        Thread.sleep(500); idle()
        assertScreen("default")
        assertTrue(alarm() != null)
        // Closing the door ends the alarm by itself; a second forced door is then cleared by the
        // admin badge, which reaches the admin screen.
        board.close(3)
        waitFor("alarm ends") { alarm() == null }
        board.forceOpen(5)
        waitFor("second alarm") { alarm() != null }
        scan(ADMIN)
        waitScreen("admin")
        assertNull(alarm())
    }

    @Test
    fun remoteCommandsFromAndComAreCarriedOut() {
        // The lock-screen setting is on before the start, so the kiosk enters lock-task mode.
        prefs.edit().putBoolean("lock-screen", true).commit()
        startKiosk()
        waitScreen("default")
        waitFor("locked") { locked() }
        scan(WORKER)
        waitScreen("select-action")
        fun count(r: String) = server.requests().count { it == r }
        // Request counts are taken before the commands, so each fetch they cause can be told apart
        // from the loads made at start.
        val cd = count("GET /api/custom-data"); val bl = count("GET /api/block-id/10")
        // The five commands do the following: log uploads the system log, cd-update fetches custom
        // data again, block-update fetches the block again, home returns to the idle screen, and
        // unlock leaves lock-task mode and clears the saved setting.
        for (c in listOf("log", "cd-update", "block-update", "home", "unlock")) server.enqueueCommand(TOOLS, c)
        idle(20_000)
        waitScreen("default")
        waitFor("commands done") { count("GET /api/custom-data") > cd && count("GET /api/block-id/10") > bl && !locked() && !prefs.getBoolean("lock-screen", true) }
        waitFor("system log") { logsOfType(1).any { it.get("body").asString == DcSystemLog.getLogData() } }
        // kill finishes the activity.
        server.enqueueCommand(TOOLS, "kill")
        idle(20_000)
        waitFor("kiosk closed") { activity.isFinishing }
    }

    @Test
    fun thePingLoopMeasuresAndReportsToMonitor() {
        startKiosk()
        waitScreen("default")
        idle(1000)
        waitFor("first report") { server.monitorReports().isNotEmpty() && server.requests().contains("GET /api/get-ping") }
        Thread.sleep(1000); idle() // the measured time reaches the presenter after the reply
        // The ping measured in this loop is what the next report carries, as the number followed
        // by ms.
        val measured = root.testPing
        // Five minutes of clock bring the next monitor report, which also carries the version, the
        // block id and a non-empty list of requests.
        idle(5 * 60_000)
        waitFor("second report") { server.monitorReports().size >= 2 }
        val r = server.monitorReports()[1]
        assertEquals("${measured}ms", r.get("ping").asString)
        assertEquals("4.90.0.807", r.get("ver").asString)
        assertEquals(TOOLS, r.get("block_id").asLong)
        assertTrue(r.getAsJsonArray("requests").size() > 0)
    }

    @Test
    fun writesThatFailOfflineAreSentAgainAndOldOnesDropped() {
        startKiosk()
        waitScreen("default")
        asAdmin()
        click(R.id.llRootLock)
        waitScreen("lock")
        val rv = view<RecyclerView>(R.id.rvLock)
        waitFor("lock list") { rv.adapter?.itemCount == 9 }
        server.setOffline(true)
        // Going offline before the click makes the lock change fail, so it is kept twice over: as
        // a saved URL item tagged [ca] and as a pending update that locks this cell.
        val row = rows(rv).first { !(it.tag as MCell).is_lock }
        val id = (row.tag as MCell).id
        row.performClick()
        waitFor("kept offline") { DcSettings.savedUrlItems.toString().contains("[ca]") }
        assertEquals(listOf(id to true), OfflineCache.getPendingUpdates().toList())
        // A saved item four days old, 4 × 86 400 000 ms, is added beside it.
        DcSettings.addSavedUrlItem(JSONObject().put("bid", 10).put("ltp", 1).put("body", "four days old")
            .put("timestamp", System.currentTimeMillis() - 4 * 86_400_000L))
        server.setOffline(false)
        // The next start of the kiosk sends what was kept.
        controller!!.pause().stop().destroy()
        controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        // On the fresh start, the kept lock change reaches the server and a [ca] log for the cell
        // is sent; both kept lists end up empty, and the four-day-old item is dropped without
        // being sent.
        waitFor("replayed") { server.cell(id).get("is_lock").asInt == 1 && OfflineCache.getPendingUpdates().isEmpty() && DcSettings.savedUrlItems.length() == 0 }
        assertTrue(server.logs().any { it.get("body").asString.startsWith("[ca]") && it.get("cid").asLong == id })
        assertTrue(server.logs().none { it.get("body").asString.contains("four days old") })
    }

    @Test
    fun theSettingsSaveBlockBrightnessLockOffsetPinAndDiagnosticMode() {
        startKiosk()
        waitScreen("default")
        asAdmin()
        click(R.id.llRootSettings)
        waitScreen("settings")
        val sp = view<Spinner>(R.id.spSettingsBlock)
        // The spinner lists the man's three blocks.
        waitFor("the man's blocks") { sp.adapter?.count == 3 }
        // Before any save, the offset is 500 and the brightness is 50.
        assertEquals("500", text(R.id.etSettingsOffset))
        assertEquals(50, view<SeekBar>(R.id.sbSettingsBrightness).progress)
        click(R.id.bSettingsGotoWeb)
        // The web button opens the server's login page.
        assertEquals(server.url() + "login", shadowOf(activity).nextStartedActivity.dataString)
        // Index 1 of the spinner is block 20, which is saved as a string.
        sp.setSelection(1)
        view<SeekBar>(R.id.sbSettingsBrightness).progress = 80
        click(R.id.cbSettingsLock)
        type(R.id.etSettingsOffset, "700")
        type(R.id.etSettingsPin, "4321")
        click(R.id.cbSettingsDiagnostic)
        click(R.id.bSettingsSave)
        waitFor("saved") { toasted(R.string.save_data_complete) }
        assertEquals("20", prefs.getString("block", null))
        assertEquals(80, prefs.getInt("brightness", 0))
        assertEquals(700, prefs.getInt("open-state-offset", 0))
        assertEquals("4321", prefs.getString("pin", null))
        assertTrue(prefs.getBoolean("lock-screen", false) && prefs.getBoolean("is-diagnostic", false))
        idle(1000)
        // The saved brightness is sent to the board.
        waitFor("brightness on the board") { board.brightness() == 80 }
        // Leaving the settings applies the rest: the chosen block loads, lock-task starts, the
        // diagnostic marker shows, and the presenter's private open-state offset, read by
        // reflection, is 700.
        click(R.id.ivSettingsBack)
        waitFor("the chosen block") { root.currentBlock?.id == PRODUCTS }
        waitScreen("default")
        waitFor("locked") { locked() }
        assertTrue(shown(R.id.tvRootDiagnostic))
        assertEquals(700, RootPresenter::class.java.getDeclaredField("openStateOffset").apply { isAccessible = true }.getInt(root))

        // While the lock is on, the web page is refused.
        pin("4321")
        // The new PIN, 4321, now opens the settings.
        waitScreen("settings")
        click(R.id.bSettingsGotoWeb)
        assertTrue(toasted(R.string.error_need_unlock_for_update))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aBlockWithUpdatesOnDownloadsTheNewestBuildAndTheSettingsInstallIt() {
        val builds = Files.createTempDirectory("builds").toFile()
        for (v in listOf("850", "900")) File(builds, "dcu_4.90.0.$v.apk").writeText("apk $v")
        System.setProperty("stub.server.builds", builds.path)
        seed { it.row("blocks", TOOLS).addProperty("apk_updates", 1) }
        startKiosk()
        val apk = File(app().filesDir, "dcu_4.90.0.900.apk")
        // The kiosk asks for updates newer than its build number, 807, and downloads the newest,
        // 900, into its files dir.
        waitFor("the build downloaded") { apk.exists() && apk.readText() == "apk 900" }
        assertTrue(server.requests().contains("GET /api/get-apk-update/807"))
        waitScreen("default")
        asAdmin()
        click(R.id.llRootSettings)
        waitScreen("settings")
        waitFor("update offered") { shown(R.id.bSettingsInstallUpdate) }
        // Install starts the package-installer intent on the downloaded file's content URI.
        click(R.id.bSettingsInstallUpdate)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(FileLoader.getUriForFile(apk.path), install.data)
    }

    @Test
    fun theDebugPanelListsLabelsAndTheLogSheetShowsClearsAndExports() {
        // System logs are switched on so the log sheet has content.
        prefs.edit().putBoolean("system_logs_enabled", true).commit()
        startKiosk()
        waitScreen("default")
        scan(WORKER)
        waitScreen("select-action")
        click(R.id.fabSelectActionExit)
        waitScreen("default")
        // A long press on the logo opens the debug panel, whose rows are tagged with labels: here
        // the worker's badge, then EQ-0002.
        view<View>(R.id.ivMainLogo).performLongClick(); idle()
        val panel = ShadowAlertDialog.getLatestAlertDialog()
        val labels = rows(shadowOf(panel).view as RecyclerView)
        assertEquals(listOf(WORKER, "EQ-0002"), labels.map { it.tag })
        // Tapping a label closes the panel and feeds the label in as a scan.
        labels[0].performClick(); idle()
        assertFalse(panel.isShowing)
        waitScreen("select-action")

        view<View>(R.id.fabSelectActionExit).performClick(); idle()
        view<View>(R.id.ivMainLogo).performLongClick(); idle()
        // The panel's positive button opens the logs sheet fragment, tagged logs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val sheet = (activity.supportFragmentManager.findFragmentByTag("logs") as LogsBottomSheet).requireView()
        val logs = sheet.findViewById<TextView>(R.id.tvLogs)!!
        val newest = logs.text.lines().last { it.isNotBlank() }
        val file = ByteArrayOutputStream()
        val resolver = shadowOf(activity.contentResolver)
        // The export writes through MediaStore, and this registered stream receives the exported
        // bytes so they can be compared with the sheet.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Files.getContentUri("external")}/1"), file)
        sheet.findViewById<View>(R.id.btnExportLogs)!!.performClick()
        assertTrue(ShadowToast.showedToast("Saved to Documents/DeviceLogs"))
        assertTrue(resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("device_logs_"))
        // The export holds the newest line shown; clearing empties the view and leaves the buffer
        // shorter than what was exported.
        assertTrue(file.toString().contains(newest))
        sheet.findViewById<View>(R.id.btnClearLogs)!!.performClick()
        assertEquals("", logs.text.toString())
        assertTrue(LogBuffer.get().length < file.size())
    }

    @Test
    fun withTheLockOnAPowerOnEventLocksTheScreenAMinuteLater() {
        prefs.edit().putBoolean("lock-screen", true).commit()
        startKiosk()
        waitScreen("default")
        waitFor("locked") { locked() }
        // Power disconnected leaves lock-task at once; power connected shows a toast and locks
        // again only after a minute.
        app().sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED)); idle()
        assertFalse(locked())
        app().sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)); idle()
        assertTrue(toasted(R.string.screen_will_lock_after_pause))
        assertFalse(locked())
        // A second power-on within the minute starts it again.
        idle(30_000)
        app().sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)); idle()
        // 45 s after the second power-on, and 75 s after the first, the screen is still unlocked;
        // 16 s more passes a minute from the second power-on and locks it.
        idle(45_000)
        assertFalse(locked())
        idle(16_000)
        assertTrue(locked())
    }

    @Test
    fun aLabelReadByTheCameraReachesTheKioskAsAScan() {
        startKiosk()
        waitScreen("default")
        // The camera permission is granted so that the setup activity goes on to the capture
        // activity.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.fabDefaultBarcode)
        // The barcode button starts SetupScanActivity, which starts BarcodeCaptureActivity for a
        // result and finishes.
        val setup = Robolectric.buildActivity(SetupScanActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle(1000)
        val started = shadowOf(setup.get()).nextStartedActivityForResult.intent
        assertTrue(setup.get().isFinishing)
        val capture = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, started).setup().get()
        val codes = SparseArray<Barcode>().apply { put(0, Barcode().apply { displayValue = WORKER; rawValue = WORKER }) }
        // A detection of the worker's badge finishes the capture with SUCCESS, and the kiosk
        // treats it as a scan, reaching the worker's menu.
        capture.receiveDetections(Detector.Detections(codes, Frame.Metadata(), true)); idle()
        assertTrue(capture.isFinishing)
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(capture).resultCode)
        waitScreen("select-action")
    }
}
