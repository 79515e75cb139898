/*
 * Robolectric tests that drive the kiosk app through an admin's jobs on cells, from the first
 * badge scan to the server rows those jobs change. AdminTest builds on the AppTest helpers: it
 * starts the kiosk on a block, brings the admin in past the diagnostic offer, taps views and list
 * rows, and picks popup-menu or spinner entries. It also waits with the fake clock moving, for
 * work that runs on delays. Each AdminJobsTest case may first edit the seed and set preferences,
 * and only then starts the app. It acts through taps and scanned labels, then checks the screen
 * tag, the board's doors and LEDs, the server's equipment, cell and battery rows, and its logs.
 */
package ru.c17.dcu

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import board.Board
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowDialog
import ru.c17.dcu.app.app
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.ElkTreeEffectManager
import ru.c17.dcu.utils.SnakeManager
import ru.c17.dcu.utils.TetrisEffectManager
import ru.c17.dcu.view.root.RootActivity

/** Helpers of the admin job tests: an admin's badge at the idle screen, list taps, dialogs, seed variants. */
abstract class AdminTest : AppTest() {

    /**
     * Builds the kiosk on a block whose board has [cells] doors, then brings the admin in; both
     * defaults give the tools block with 9 cells.
     */
    fun startAdmin(block: Long = TOOLS, cells: Int = 9) {
        startKiosk(block, cells)
        enterAdmin()
    }

    /** The admin's badge at the idle screen; he declines the diagnostic offer. */
    fun enterAdmin() {
        waitScreen("default")
        scan(ADMIN)
        // The admin's badge at the idle screen first raises the diagnostic offer, and the home
        // screen only follows once it is cancelled.
        waitFor("diagnostic offer") { view<View>(R.id.llDefaultDiagnosticDialog).visibility == View.VISIBLE }
        click(R.id.llDefaultCancelDiagnostic)
        waitAdmin()
    }

    /** The admin home with its tiles (those of a tools block come with the counts). */
    fun waitAdmin() {
        waitScreen("admin")
        // Passes at once for any block that is not a tools block, including a null one, since null
        // != true holds. On a tools block it waits until the free tile or the offline label shows,
        // that is, until the counts have arrived or the app has settled on being offline.
        waitFor("tiles") { root.currentBlock?.isToolsBlock() != true || listOf(R.id.llRootFree, R.id.tvOffline).any { view<View>(it).visibility == View.VISIBLE } }
    }

    /** Battery block on the serial route, batteries in the board's chargers as the server has them. */
    fun startBatteryKiosk() {
        // saveLogin resets the server and stores the token, the host and the battery block before
        // the activity reads them.
        saveLogin(BATTERIES)
        board = Board.serial(4, 1, 2, 3, 4)
        // Chargers 1, 2 and 4 hold batteries and charger 3 is left empty, so three batteries are
        // known to the app.
        board.setBattery(1, Board.Battery("BAT-001", 9, 4200))
        board.setBattery(2, Board.Battery("BAT-002", 8, 3800))
        board.setBattery(4, Board.Battery("BAT-003", 7, 3600))
        // The board is set up before the activity is built, in the same order as startKiosk.
        controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        waitFor("cells of the block") { root.cells?.isNotEmpty() == true && root.currentBlock != null }
    }

    /**
     * commit writes synchronously, so a call made before startAdmin is in place when the app
     * starts.
     */
    fun diagnosticMode() = app().getSharedPreferences("set.ini", Context.MODE_PRIVATE).edit().putBoolean("is-diagnostic", true).commit()

    fun str(id: Int): String = activity.getString(id)

    /** A tap on a view the user can see. */
    fun press(id: Int) {
        // Failing the visibility check names the view by its resource entry name, so a hidden
        // button is reported as such rather than as a click with no effect.
        assertEquals("${activity.resources.getResourceEntryName(id)} shown", View.VISIBLE, view<View>(id).visibility)
        click(id)
    }

    /** The tablet's network: with or without internet. */
    fun network(on: Boolean) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // A capability set with the internet flag when [on], an empty one otherwise, is attached
        // to the active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    fun toService() {
        press(R.id.llRootService)
        waitScreen("select-action-admin")
    }

    /** Picks the item of the latest popup menu. */
    fun menu(title: Int) {
        val p = ShadowPopupMenu.getLatestPopupMenu() ?: throw AssertionError("no menu")
        // Compares titles with the string resource; first throws if no item has that title.
        val item = (0 until p.menu.size()).map { p.menu.getItem(it) }.first { it.title == str(title) }
        // Calls the menu's click listener directly, as a tap on the item would.
        shadowOf(p).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** Picks the first entry of a spinner starting with [prefix]. */
    fun select(id: Int, prefix: String) {
        val sp = view<Spinner>(id)
        // first throws when no entry's text starts with [prefix].
        sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it).toString().startsWith(prefix) })
        idle()
    }

    /** Runs the looper with the fake clock moving [step] ms a turn, for coroutine delays, until [cond]. */
    fun waitTicking(what: String, timeoutMs: Long = 20_000, step: Long = 20, cond: () -> Boolean) {
        // The timeout runs on the wall clock, while each turn moves the fake clock by [step] ms.
        // For example, step 100 with a 20 s timeout can move the fake clock far beyond 20 s; the 5
        // ms sleep lets IO threads reach the server.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(step)
            if (cond()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    /**
     * The adapter's holder type is not known here, so the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun holders(rv: Int): List<RecyclerView.ViewHolder> {
        val r = view<RecyclerView>(rv)
        val a = (r.adapter ?: return emptyList()) as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates and binds a new holder for every adapter position rather than reading the
        // laid-out children, so rows that would be off screen are counted too. The holders are
        // never attached to the RecyclerView, and a list with no adapter yields an empty list.
        return (0 until a.itemCount).map { i -> a.createViewHolder(r, a.getItemViewType(i)).also { a.bindViewHolder(it, i) } }
    }

    /** The items a list shows (the tags its rows carry). */
    fun items(rv: Int): List<Any?> = holders(rv).map { it.itemView.tag }

    /**
     * Each row's tag must be an MCell; any other tag throws a cast error.
     */
    fun cells(rv: Int) = items(rv).map { (it as MCell).block_pos }

    /** Taps the row (or its [child] view) whose item matches. */
    fun tap(rv: Int, child: Int = 0, match: (Any?) -> Boolean) {
        // The click goes to a freshly bound holder, so the adapter's click handling must come from
        // binding; a missing [child] view throws.
        val h = holders(rv).firstOrNull { match(it.itemView.tag) } ?: throw AssertionError("no such row in list")
        (if (child == 0) h.itemView else h.itemView.findViewById<View>(child)!!).performClick()
        idle()
    }

    /**
     * Taps the row whose cell has block position [pos]; rows whose tag is not an MCell throw when
     * matched.
     */
    fun tapCell(rv: Int, pos: Int) = tap(rv) { (it as MCell).block_pos == pos }

    /** A view of the latest dialog. */
    fun <T : View> dv(id: Int): T = ShadowDialog.getLatestDialog()!!.findViewById<T>(id)!!

    /**
     * Depth-first search that returns the first TextView whose whole text equals [text], or null
     * when no view in the tree matches.
     */
    fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /** The equipment the server holds, as a JSON object. */
    fun equ(id: Long) = server.equipment(id)!!

    /**
     * A missing key makes get return null, and reading it as a long then throws.
     */
    fun JsonObject.long(k: String) = get(k).asLong

    /** Doors report open on the board and the screen is [tag]. */
    fun waitOpen(n: Int, tag: String) = waitFor("cell $n open and screen $tag (now ${screen()})") { board.isOpen(n) && screen() == tag }
}

/** Admin jobs on cells, each through the app as it starts with an admin's badge. */
class AdminJobsTest : AdminTest() {

    @Test
    fun adminHomeShowsCountsLeadsToEachScreenAndKeepsCachedCountsOffline() {
        startAdmin()
        // The free count is the last to settle, so waiting on it makes the other counts safe to
        // read.
        waitFor("counts") { text(R.id.tvRootFreeCount) == "3" }
        assertEquals(listOf("1", "5", "1"), listOf(text(R.id.tvRootLockCount), text(R.id.tvRootBusyCount), text(R.id.tvRootNotWorkingCount)))
        press(R.id.llRootFree)
        waitFor("free cells of all sizes") { items(R.id.rvFree).isNotEmpty() }
        // The free list shows cells of every size, here positions 2, 8 and 9.
        assertEquals(listOf(2, 8, 9), cells(R.id.rvFree))
        press(R.id.fabFreeExit)
        waitAdmin()
        // Each triple is a tile, the screen tag it opens and the button that leads back.
        for ((tile, tag, back) in listOf(Triple(R.id.llRootBusy, "busy", R.id.bBusyBack),
                Triple(R.id.llRootLock, "lock", R.id.fabLockExit), Triple(R.id.llRootNotWorking, "not-working", R.id.fabNotWorkingExit),
                Triple(R.id.llRootService, "select-action-admin", R.id.fabSelectActionAdminExit))) {
            press(tile)
            waitScreen(tag)
            press(back)
            waitAdmin()
        }
        press(R.id.fabRootExitFromAdmin)
        waitScreen("default")

        // Going offline before the admin enters again makes the home screen build from kept data.
        server.setOffline(true)
        enterAdmin()
        assertEquals(View.VISIBLE, view<View>(R.id.tvOffline).visibility)
        assertEquals("1", text(R.id.tvRootLockCount))
        // INVISIBLE is asserted, not GONE, so the container keeps its space in the layout.
        assertEquals(View.INVISIBLE, view<View>(R.id.llAdminToolsButtonContainer).visibility)
        press(R.id.llRootSettings)
        waitScreen("settings")
    }

    @Test
    fun freeCellsOfTheChosenSizeLeadToPlacingEquipment() {
        // The flag on the tools block's row makes the free screen ask for a cell size first.
        seed { it.row("blocks", TOOLS).addProperty("show_win_sel_sizes", 1) }
        startAdmin()
        press(R.id.llRootFree)
        waitScreen("free")
        waitFor("size dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Picks the size button by its text inside the dialog's container.
        dv<View>(R.id.llSelectCellSizeButtonContainer).withText("M")!!.performClick()
        waitFor("cells of size M") { items(R.id.rvFree).isNotEmpty() }
        assertEquals(listOf(9), cells(R.id.rvFree))
        tapCell(R.id.rvFree, 9)
        waitScreen("free-scan-equ")
        // The screen receives the tapped cell as its parameter, stored under the screen's tag.
        assertEquals(109L, (root.params["free-scan-equ"] as MCell).id)
    }

    /** Opens free-scan-equ on cell [pos] through the free list. */
    fun toFreeScan(pos: Int) {
        startAdmin()
        press(R.id.llRootFree)
        waitFor("free cells") { items(R.id.rvFree).isNotEmpty() }
        tapCell(R.id.rvFree, pos)
        waitScreen("free-scan-equ")
    }

    @Test
    fun aScannedFreeItemGoesIntoTheCellAndTheClosedDoorLeadsBackToAdmin() {
        toFreeScan(8)
        // Item 9 goes into cell 8: the server gets cid 108 and uid 0, a type-5 log is written, and
        // closing the door leads back to admin.
        scan("EQ-0009")
        waitOpen(8, "add-item-close-admin")
        assertEquals(108L, equ(9).long("cid"))
        assertEquals(0L, equ(9).long("uid"))
        waitFor("log of the placing") { logsOfType(5).any { it.get("eid").asLong == 9L } }
        board.close(8)
        waitScreen("admin")
        // The LED colour is read as packed RGB: a zero byte above bit 16 means no red, and a
        // nonzero byte at bits 8-15 means some green; blue is not checked. waitTicking is used
        // because the LED is set after a delay.
        waitTicking("green LED of cell 8") { board.led(8).let { it shr 16 == 0 && it shr 8 and 255 > 0 } }
    }

    @Test
    fun placingRefusesItemsInACellOrArchivedAndAsksTheStatusOfANotWorkingOne() {
        // The seed marks item 10 as not working, so scanning it brings the status question.
        seed { it.row("equipment", 10).addProperty("is_work", 0) }
        toFreeScan(8)
        scan("EQ-0001")
        // Item 1 is already in a cell; the toast is matched by its start because the message
        // carries more text after it.
        waitFor("refusal of an item in a cell") { lastToast()?.startsWith(str(R.string.error_equipment_is_in_cell)) == true }
        idle(1600)
        scan("EQ-0012")
        waitFor("refusal of an archived item") { lastToast() == str(R.string.archived_item_placement_error) }
        // The archived try is logged with type 2, while the item's cid stays 0 and the door stays
        // shut.
        waitFor("log of the archived try") { logsOfType(2).any { it.get("eid").asLong == 12L } }
        assertEquals(0L, equ(12).long("cid"))
        assertFalse(board.isOpen(8))
        idle(1600)
        scan("EQ-0010")
        waitFor("status question") { view<View>(R.id.llFreeWorkStatusContainerRoot).visibility == View.VISIBLE }
        press(R.id.clFreeSetWorkStatusSetWorking)
        waitOpen(8, "add-item-close-admin")
        assertEquals(108L, equ(10).long("cid"))
        // Answering that the item works both places it and sets is_work to 1 on the server.
        assertEquals(1L, equ(10).long("is_work"))
    }

    @Test
    fun aKitIsPlacedOnceAllItsComponentsAreScanned() {
        // Clearing cid for items 6, 7 and 8 frees every part of the kit for placing.
        seed { s -> listOf(6L, 7L, 8L).forEach { s.row("equipment", it).addProperty("cid", 0) } }
        toFreeScan(8)
        scan("EQ-0007")
        waitFor("count of the kit") { text(R.id.tvFreeScanEquItemCountText).endsWith("1/2") }
        idle(1600)
        scan("EQ-0009")
        waitFor("refusal of a foreign item") { lastToast() == str(R.string.error_need_valid_kit_item) }
        idle(1600)
        // The slash in the label goes through KEYCODE_SLASH in scan. The last part completes the
        // kit, and all three items end up in cell 108.
        scan("INV/0008")
        waitOpen(8, "add-item-close-admin")
        assertEquals(listOf(108L, 108L, 108L), listOf(6L, 7L, 8L).map { equ(it).long("cid") })
    }

    @Test
    fun aKitIsMadeFromOneItemPerComponentType() {
        toFreeScan(8)
        press(R.id.bFreeScanEquGoKit)
        waitScreen("add-kit")
        waitFor("kit types") { items(R.id.rvAddKit).isNotEmpty() }
        // A match that is always true taps the first kit type.
        tap(R.id.rvAddKit) { true }
        assertEquals(View.VISIBLE, view<View>(R.id.llAddKitScanContainer).visibility)
        scan("EQ-0001")
        waitFor("refusal of a type not in the kit") { lastToast() == str(R.string.error_kit_not_included_equ) }
        idle(1600)
        scan("EQ-0007")
        waitFor("refusal of a part of another kit") { lastToast() == str(R.string.error_equ_already_in_kit) }
        idle(1600)
        scan("EQ-0009")
        waitFor("first part") { text(R.id.tvReturnEquItemCountText).endsWith("1/2") }
        idle(1600)
        scan("EQ-0010")
        waitOpen(8, "admin")
        val kit = equ(9).long("comp_id")
        // The assembled kit is a new equipment row whose id is above 1000, of type 4 and in cell
        // 108; both parts point at it through comp_id.
        assertTrue(kit > 1000)
        assertEquals(listOf(4L, 108L), listOf(equ(kit).long("tid"), equ(kit).long("cid")))
        assertEquals(kit, equ(10).long("comp_id"))
        waitFor("log of the kit") { logsOfType(5).any { it.get("eid").asLong == kit } }
    }

    @Test
    fun consumablesOfACountFrom1To999GoIntoTheCell() {
        toFreeScan(8)
        press(R.id.bFreeScanEquGoConsumable)
        waitScreen("select-consumable")
        waitFor("consumable types") { items(R.id.rvSelectConsumable).isNotEmpty() }
        tap(R.id.rvSelectConsumable) { true }
        // With all three pickers at 0 the count is 0, which is refused: the door stays shut and
        // the screen stays.
        for (id in listOf(R.id.np1, R.id.np2, R.id.np3)) dv<NumberPicker>(id).value = 0
        dv<View>(R.id.btnTake).performClick()
        idle()
        assertFalse(board.isOpen(8))
        assertEquals("select-consumable", screen())
        tap(R.id.rvSelectConsumable) { true }
        dv<NumberPicker>(R.id.np2).value = 2
        // np2 at 2 and np3 at 5 give the count 25 checked below.
        dv<NumberPicker>(R.id.np3).value = 5
        dv<View>(R.id.btnTake).performClick()
        waitOpen(8, "add-item-close-admin")
        val stock = server.cell(108)!!.getAsJsonObject("equ")
        assertEquals(listOf(3L, 25L), listOf(stock.long("tid"), stock.long("count")))
        waitFor("log of the consumables") { logsOfType(5).any { it.get("cid").asLong == 108L } }
        // With returnToDefaultPeriod set to 100 and a real 200 ms pause before the door closes,
        // the closed door leads to the default screen, not to admin as in the other placing tests.
        app().getSharedPreferences("set.ini", Context.MODE_PRIVATE).edit().putInt("returnToDefaultPeriod", 100).commit()
        Thread.sleep(200)
        board.close(8)
        waitScreen("default")
    }

    @Test
    fun aBusyCellOpensAndItsClosedDoorLeadsBackToAdmin() {
        startAdmin()
        press(R.id.llRootBusy)
        waitFor("busy cells") { items(R.id.rvBusy).isNotEmpty() }
        // Busy cells are positions 1, 3, 5, 6 and 7; opening one names its number in the close
        // message.
        assertEquals(listOf(1, 3, 5, 6, 7), cells(R.id.rvBusy))
        tapCell(R.id.rvBusy, 5)
        waitOpen(5, "get-item-close-admin")
        assertTrue(text(R.id.tvNeedCloseCellMessage).contains("5"))
        board.close(5)
        waitScreen("admin")
    }

    @Test
    fun aTapTogglesTheLockOnTheServerAndOfflineTheChangeIsKeptShownAndSentLater() {
        startAdmin()
        press(R.id.llRootLock)
        waitFor("cells") { items(R.id.rvLock).size == 9 }
        tapCell(R.id.rvLock, 1)
        // The first tap locks cell 1 on the server and writes a type-1 log; the next tap unlocks
        // cell 4, which starts locked.
        waitFor("lock of cell 1") { server.cell(101)!!.long("is_lock") == 1L }
        waitFor("log of the lock") { logsOfType(1).any { it.get("cid").asLong == 101L } }
        tapCell(R.id.rvLock, 4)
        waitFor("unlock of cell 4") { server.cell(104)!!.long("is_lock") == 0L }

        server.setOffline(true)
        tapCell(R.id.rvLock, 2)
        // Offline, the tap shows at once on the row at index 1 (cell 2), and re-entering the lock
        // screen still shows it locked.
        waitFor("cell 2 shown locked") { (items(R.id.rvLock)[1] as MCell).is_lock }
        press(R.id.fabLockExit)
        press(R.id.llRootLock)
        waitFor("cached cells") { items(R.id.rvLock).size == 9 }
        assertTrue((items(R.id.rvLock)[1] as MCell).is_lock)

        server.setOffline(false)
        server.enqueueCommand(TOOLS, "block-update")
        // Back online, a block-update command is queued for the tools block. The wait moves the
        // fake clock for up to 60 s until cell 2 is locked on the server.
        waitTicking("offline lock sent", 60_000) { server.cell(102)!!.long("is_lock") == 1L }
    }

    @Test
    fun confirmingANotWorkingItemSetsItWorkingEvenInALockedCell() {
        // Locking cell 3 shows that confirming the item works even in a locked cell.
        seed { it.row("cells", 103).addProperty("is_lock", 1) }
        startAdmin()
        press(R.id.llRootNotWorking)
        waitFor("not-working cells") { items(R.id.rvNotWorking).isNotEmpty() }
        assertEquals(listOf(3), cells(R.id.rvNotWorking))
        tapCell(R.id.rvNotWorking, 3)
        // The confirm dialog names the not-working item.
        assertTrue(dv<TextView>(R.id.tvDialogMessage).text.contains("Radio Motorola DP4400"))
        dv<View>(R.id.btnTake).performClick()
        waitFor("item 3 working") { equ(3).long("is_work") == 1L }
        waitFor("empty list") { view<View>(R.id.tvNotWorkingNoItems).visibility == View.VISIBLE }
    }

    @Test
    fun serviceMenuLeadsToItsScreensAndHidesNetworkItemsWithoutNetwork() {
        startAdmin()
        network(true)
        toService()
        for ((item, tag, back) in listOf(Triple(R.id.llSelectActionAdminGoEquActionScreen, "equ-management", R.id.fabEquManagementExit),
                Triple(R.id.llSelectActionAdminGoReturnScreen, "return-equ", R.id.fabReturnEquExit))) {
            press(item)
            waitScreen(tag)
            press(back)
            waitScreen("select-action-admin")
        }
        press(R.id.llSelectActionAdminGoCellActionScreen)
        waitScreen("admin-cell-action")
        // The network is cut while inside the cell screen, so the service menu shown on the next
        // entry reflects it.
        network(false)
        press(R.id.fabAdminCellActionExit)
        waitAdmin()
        toService()
        // Without internet only the cell action stays visible; the two other entries are GONE.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(R.id.llSelectActionAdminGoEquActionScreen,
            R.id.llSelectActionAdminGoCellActionScreen, R.id.llSelectActionAdminGoReturnScreen).map { view<View>(it).visibility })
    }

    @Test
    fun cellActionsOpenACellAndAllUnlockedCellsInTurn() {
        // Diagnostic mode is written before the start so the app reads it.
        diagnosticMode()
        startAdmin()
        toService()
        press(R.id.llSelectActionAdminGoCellActionScreen)
        waitScreen("admin-cell-action")
        // Cell 4 is locked, so 8 of the 9 cells are listed.
        waitTicking("unlocked cells") { items(R.id.rvItems).size == 8 }
        tapCell(R.id.rvItems, 2)
        waitFor("cell 2 open") { board.isOpen(2) }
        waitFor("log of the opening") { logsOfType(1).any { it.get("cid").asLong == 102L } }
        board.close(2)
        press(R.id.ivServiceButton)
        menu(R.string.open_all_cells)
        // Cells open one after another on delays, hence the ticking wait of up to 30 s; locked
        // cell 4 stays shut.
        waitTicking("all unlocked cells open", 30_000) { (1..9).all { board.isOpen(it) || it == 4 } }
        assertFalse(board.isOpen(4))
    }

    @Test
    fun inABatteryBlockABatteryTakenOutAtCloseReachesTheServer() {
        startBatteryKiosk()
        enterAdmin()
        press(R.id.llRootService)
        // In the battery block the service tile leads straight to the cell-action screen.
        waitScreen("admin-cell-action")
        // Waits until cell 1 reports status 9 and the list has its 3 rows.
        waitTicking("battery of cell 1") { root.findCellByBlockPos(1)?.battery?.batteryStatus == 9 && items(R.id.rvItems).size == 3 }
        tapCell(R.id.rvItems, 1)
        waitFor("cell 1 open") { board.isOpen(1) }
        board.setBattery(1, null)
        waitFor("empty charger seen") { root.findCellByBlockPos(1)?.battery?.batteryStatus == 0 }
        board.close(1)
        // Emptying the charger while the door is open and then closing it removes the battery of
        // cell 301 on the server and logs the taking with type 1.
        waitTicking("battery taken on the server") { server.batteryInCell(301) == null }
        waitFor("log of the taking") { logsOfType(1).any { it.get("cid").asLong == 301L } }
    }

    @Test
    fun effectsDriveTheBoardsLedsAndStop() {
        // Cell 4 is unlocked, and cells 10 to 46 are added with id 100 plus the position on the
        // tools block, so all 46 LEDs take part.
        seed { s ->
            s.row("cells", 104).addProperty("is_lock", 0)
            for (p in 10..46) s.getAsJsonArray("cells").add(JsonObject().apply {
                addProperty("id", 100L + p); addProperty("block", TOOLS); addProperty("block_pos", p); addProperty("csid", 1) })
        }
        diagnosticMode()
        startAdmin(cells = 46)
        toService()
        press(R.id.llSelectActionAdminGoCellActionScreen)
        // Local helpers: tick moves the clock 100 ms a turn; effect toggles an effect through the
        // service menu; rgb splits a packed colour into red, green and blue.
        fun tick(what: String, cond: () -> Boolean) = waitTicking(what, step = 100, cond = cond)
        fun effect(name: Int) { press(R.id.ivServiceButton); menu(name) }
        fun leds() = (1..46).map { board.led(it) }
        fun rgb(c: Int) = listOf(c shr 16 and 255, c shr 8 and 255, c and 255)
        tick("cells") { items(R.id.rvItems).size == 46 }

        effect(R.string.led_effect)
        // Random colours means no LED is off and not all LEDs are the same.
        tick("random colours") { leds().none { it == 0 } && leds().toSet().size > 1 }
        // Choosing the running effect again stops it before the next one starts.
        effect(R.string.led_effect)
        effect(R.string.russian_flag)
        // Flag check: LED 1 has equal red, green and blue; LED 20 has more blue than red; LED 40
        // has red and no green.
        tick("the flag") { rgb(board.led(1)).toSet().size == 1 && rgb(board.led(20)).let { it[2] > it[0] } && rgb(board.led(40)).let { it[0] > 0 && it[1] == 0 } }
        effect(R.string.russian_flag)
        effect(R.string.snake)
        // The snake's head is an LED with equal nonzero red and green and no blue.
        tick("the snake's head") { leds().any { c -> rgb(c).let { it[0] > 0 && it[0] == it[1] && it[2] == 0 } } }
        effect(R.string.snake)
        // A stopped effect leaves every LED the same nonzero colour.
        tick("snake stopped") { leds().toSet().size == 1 && leds()[0] != 0 }
        for (name in listOf(R.string.tetris, R.string.elk_tree)) {
            effect(name)
            tick("${str(name)} moving") { leds().toSet().size > 1 }
            effect(name)
            tick("${str(name)} stopped") { leds().toSet().size == 1 && leds()[0] != 0 }
        }
        // Exactly five effect starts so far carry the enable text in a type-1 log: random colours,
        // flag, snake, tetris and tree.
        waitFor("a log of each effect") { logsOfType(1).count { it.get("body").asString.contains(str(R.string.enable_led)) } == 5 }
        // An effect chosen while another runs stops it.
        effect(R.string.elk_tree)
        // Each pair is the effect to choose and the check of the effect it must stop: tree, then
        // snake, then tetris, then tree, then random colours.
        for ((name, stopped) in listOf(R.string.snake to ElkTreeEffectManager::isRunning, R.string.tetris to SnakeManager::isSnakeRunning,
                R.string.elk_tree to TetrisEffectManager::isRunning, R.string.led_effect to ElkTreeEffectManager::isRunning)) {
            effect(name)
            assertFalse(str(name), stopped())
        }
        // This first stops random colours; the tree then starts, the flag stops it, and the tree
        // starts once more.
        effect(R.string.led_effect)
        effect(R.string.elk_tree)
        effect(R.string.russian_flag)
        effect(R.string.elk_tree)
        assertTrue("the tree starts again after the flag", ElkTreeEffectManager.isRunning())
        effect(R.string.system_logs)
        assertEquals(str(R.string.system_logs_enabled), lastToast())
        // The system-logs entry shows its toast and turns on the matching setting.
        assertTrue(ru.ixdaza.core_settings.LocalSettings.DcSettings.isSystemLogsEnabled())
    }
}
