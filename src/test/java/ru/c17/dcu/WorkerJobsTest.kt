package ru.c17.dcu

import android.view.View
import android.view.ViewGroup
import board.Board
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MFailureType
import ru.c17.dcu.model.MMan
import ru.c17.dcu.view.root.RootActivity
import ru.ixdaza.core_settings.LocalSettings
import server.CabinetServer

/** Jobs of workers and masters, each through the app as it starts. */
class WorkerJobsTest : AppTest() {

    /** The stand-in's tables, to seed a case before the kiosk starts. */
    @Suppress("UNCHECKED_CAST")
    private fun rows(table: String) = (CabinetServer::class.java.getDeclaredField("tables").run { isAccessible = true; get(server) }
            as Map<String, MutableMap<Long, JsonObject>>)[table]!!

    private fun row(table: String, id: Long) = rows(table)[id]!!

    /**
     * Numbers stay JSON numbers, and anything else is stored as its string.
     */
    private fun set(table: String, id: Long, vararg kv: Pair<String, Any>) = kv.forEach { (k, v) ->
        if (v is Number) row(table, id).addProperty(k, v) else row(table, id).addProperty(k, v.toString())
    }

    /** A second drill (EQ-0050) in cell 108. */
    private fun addDrill() { rows("equipment")[50] = row("equipment", 1).deepCopy().apply { addProperty("id", 50); addProperty("label", "EQ-0050"); addProperty("cid", 108) } }

    /** The survey kit (6) with its parts (7, 8) on the worker's hands, taken from cell 107. */
    private fun kitOnWorker() = listOf(6L, 7L, 8L).forEach { set("equipment", it, "uid" to 1, "cid" to 0, "ocid" to 107) }

    /**
     * Seeds run after the login is saved and before the board and activity exist, so the kiosk
     * loads the edited rows on its first start; the wait ends once the block and its cells are
     * loaded.
     */
    private fun startWith(block: Long = TOOLS, cells: Int = 9, edit: () -> Unit) {
        saveLogin(block)
        edit()
        board = Board.usb(cells)
        controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        waitFor("cells of the block") { root.cells?.isNotEmpty() == true && root.currentBlock != null }
    }

    /** The kiosk loads the block and its cells again, as the server's block-update command makes it. */
    private fun reloadBlock(cond: () -> Boolean) {
        // Twenty seconds of clock let the command reach the kiosk before cond is polled.
        server.enqueueCommand(TOOLS, "block-update")
        idle(20_000)
        waitFor("the block loaded again", cond = cond)
    }

    /**
     * Starts from the idle screen and idles 1.5 s, so the scan lock left by the last scan has
     * passed.
     */
    private fun badge(label: String, tag: String) { waitScreen("default"); idle(1500); scan(label); waitScreen(tag) }

    /** Clicks the first shown clickable view of the screen whose tag matches [pick]. */
    private fun tap(what: String, id: Int = 0, pick: (Any?) -> Boolean) = waitFor("item $what") {
        // Searches depth first; a match must be shown, have a click listener, carry the given id
        // when one is set, and have a tag that pick accepts.
        fun walk(v: View): View? {
            if (v.isShown && v.hasOnClickListeners() && (id == 0 || v.id == id) && pick(v.tag)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))?.let { return it }
            return null
        }
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .firstNotNullOfOrNull { walk(it) }?.also { it.performClick(); idle() } != null
    }

    private fun tapCell(pos: Int) = tap("cell $pos") { (it as? MCell)?.block_pos == pos }

    /**
     * Unlike a plain visibility check, isShown also needs every parent to be visible.
     */
    private fun shown(id: Int) = view<View>(id).isShown

    private fun equ(id: Long, k: String) = server.equipment(id).get(k).asLong

    private fun str(id: Int) = activity.getString(id)

    /**
     * Matches only the start of the last toast, so a message with details added after it still
     * counts.
     */
    private fun waitToast(id: Int) = waitFor("toast ${str(id)} (last ${lastToast()})") { lastToast()?.startsWith(str(id)) == true }

    private fun openThenClose(pos: Int, then: String = "default") {
        // The door must be open on the board, and the presenter must have seen it open, before it
        // is closed.
        waitFor("door $pos open") { board.isOpen(pos) && root.findCellByBlockPos(pos)?.dst == MCell.DST_OPEN }
        board.close(pos)
        waitScreen(then)
    }

    @Test
    fun workerMenuLeadsWhereThePresenterSays() {
        // custom_return on the block adds the return-for-another-worker item to the menu.
        startWith { set("blocks", TOOLS, "custom_return" to 1) }
        badge(WORKER, "select-action")
        assertTrue(shown(R.id.llSelectActionTake) && shown(R.id.llSelectActionAdd) && shown(R.id.llSelectActionGetOwnItem) && shown(R.id.llReturnForAnotherWorker))
        assertFalse(shown(R.id.llSelectActionOpenAcb) || shown(R.id.llSelectActionQuickOpenCell))
        click(R.id.llSelectActionAdd); waitScreen("scan-equ")
        click(R.id.fabScanEquipmentExit); badge(WORKER, "select-action")
        click(R.id.llSelectActionTake); waitScreen("select-item-worker")
        click(R.id.fabSelectItemWorkerExit); badge(WORKER, "select-action")
        click(R.id.llReturnForAnotherWorker); waitScreen("return-equ")
        click(R.id.fabReturnEquExit); badge(WORKER, "select-action")
        // Each menu item leads to its own screen; exit returns to idle, where the worker scans
        // again.
        click(R.id.fabSelectActionExit); badge(WORKER, "select-action")
        // Getting his own item opens door 5; once it is closed, item 4 is on worker 1 with no
        // cell.
        click(R.id.llSelectActionGetOwnItem); waitScreen("take-item-close")
        openThenClose(5)
        assertEquals(1L, equ(4, "uid")); assertEquals(0L, equ(4, "cid"))
    }

    @Test
    fun itemsOnHandOfOneTypeShowAsOneLineOfTheirCount() {
        // Items 1 and 2, of one drill type, are put on man 2's hands, with their old cells 101 and
        // 102.
        startWith { listOf(1L, 2L).forEach { set("equipment", it, "uid" to 2, "cid" to 0, "ocid" to 100 + it) } }
        badge(MASTER, "select-action"); click(R.id.llSelectActionAdd); waitScreen("scan-equ")
        assertTrue(text(R.id.tvScanEquipmentWorkerHas).contains("Drill Bosch GSR 12 — 2"))
        // The items themselves keep their own counts.
        assertTrue(root.currentMen!!.equOnHand!!.all { it.count == 1 })
    }

    @Test
    fun typesThenCellsThenTheTakeAndItsQuickReopen() {
        startWith { addDrill() }
        badge(MASTER, "select-action")
        click(R.id.llSelectActionTake); waitScreen("select-item-worker")
        // Picking the drill type lists its cells, and cell 8 holds the added drill EQ-0050.
        tap("drill type") { (it as? MCell)?.equipment?.tid == 1L }
        tapCell(8)
        waitScreen("take-item-close")
        waitFor("take of EQ-0050 on the server") { equ(50, "uid") == 2L && equ(50, "cid") == 0L }
        // The take starts a return timer for cell 108 and sends a type 6 log.
        assertTrue(root.getTimeReturnCellTime(108) > 0)
        waitFor("log 6") { logsOfType(6).isNotEmpty() }
        openThenClose(8)
        badge(MASTER, "select-action")
        assertTrue(shown(R.id.llSelectActionQuickOpenCell))
        // Quick open reopens the same cell without a new take: the timer is cleared and there is
        // still only one type 6 log.
        click(R.id.llSelectActionQuickOpenCell); waitScreen("take-item-close")
        openThenClose(8)
        assertEquals(0L, root.getTimeReturnCellTime(108))
        assertEquals(1, logsOfType(6).size)
    }

    @Test
    fun takeManyItemsOfOneType() {
        // With select_equ on the block and drill type 1 in man 6's etypes, that man's badge goes
        // straight to the take-many screen.
        startWith { addDrill(); set("blocks", TOOLS, "select_equ" to 1); set("men", 6, "etypes" to "1") }
        badge(WORKER2, "take-many-items")
        tapCell(1)
        waitFor("EQ-0001 to worker 2") { board.isOpen(1) && equ(1, "uid") == 6L }
        tapCell(8)
        // Each tap opens its door and moves the item to him while the other door is still open;
        // both doors are closed at the end.
        waitFor("EQ-0050 to worker 2") { board.isOpen(8) && equ(50, "uid") == 6L && logsOfType(6).size == 2 }
        board.close(1); board.close(8); waitScreen("default")
    }

    @Test
    fun returnByScanRefusesOthersItemsAndAsksForEachKitPart() {
        startWith { kitOnWorker() }
        badge(WORKER, "select-action")
        click(R.id.llSelectActionAdd); waitScreen("scan-equ")
        assertTrue(text(R.id.tvScanEquipmentWorkerHas).contains("Drill"))
        assertTrue(shown(R.id.ivScanEquipmentQrEqu))
        click(R.id.bScanEquipmentGoNextScreen)
        // An item held by another man is refused with a toast naming the holder.
        scan("EQ-0011"); waitFor("not owner") { lastToast()?.contains("Lebedev") == true }
        // An item already in its cell is refused too, and the two refusals are logged as type 16.
        idle(1500); scan("EQ-0001"); waitToast(R.string.error_equ_return_in_cell)
        waitFor("two logs 16") { logsOfType(16).size == 2 }
        // One part of the kit asks for the next part; the last part leads to the work-status
        // screen for kit 6, with csid 3 on its cell.
        idle(1500); scan("EQ-0007"); waitToast(R.string.scan_part_of_kit)
        idle(1500); scan("INV/0008"); waitScreen("set-work-status-worker")
        val cell = (root.params["set-work-status-worker"] as Array<*>)[0] as MCell
        assertEquals(6L, cell.equipment!!.id)
        assertEquals(3L, cell.csid)
    }

    @Test
    fun returnFindsItsCellByTheBlockAndProjectRules() {
        // Returns go only to an item's own cell; item 10 was taken from cell 203, and the custom
        // data's ret_any_block is set to 2.
        startWith {
            set("blocks", TOOLS, "ret_any_cell" to 0); set("equipment", 10, "uid" to 1, "ocid" to 203)
            (CabinetServer::class.java.getDeclaredField("customData").run { isAccessible = true; get(server) } as JsonObject).addProperty("ret_any_block", "2")
        }
        fun returnScan(label: String) { badge(WORKER, "select-action"); click(R.id.llSelectActionAdd); waitScreen("scan-equ"); scan(label) }
        fun cellOfReturn() = ((root.params["set-work-status-worker"] as Array<*>)[0] as MCell).also { click(R.id.fabSetWorkStatusExit) }
        returnScan("EQ-0002"); waitScreen("set-work-status-worker")
        // EQ-0002 goes back to its own cell, 102.
        assertEquals(102L, cellOfReturn().id)
        // EQ-0010's own cell lies in another block, so the return is refused.
        returnScan("EQ-0010"); waitToast(R.string.error_cell_another_box)
        click(R.id.fabScanEquipmentExit)
        set("blocks", TOOLS, "ret_any_cell" to 1)
        // With ret_any_cell on and the block reloaded, EQ-0010 goes to cell 109 of this block.
        reloadBlock { root.currentBlock!!.ret_any_cell }
        returnScan("EQ-0010"); waitScreen("set-work-status-worker")
        assertEquals(109L, cellOfReturn().id)
        set("cells", 109, "is_lock" to 1)
        // Once 109 is locked, no cell is left, so the return fails and a type 15 log is sent.
        reloadBlock { root.findCellById(109)!!.is_lock }
        returnScan("EQ-0010"); waitToast(R.string.error_cell_not_found)
        waitFor("log 15") { logsOfType(15).isNotEmpty() }
    }

    @Test
    fun workStatusTemporaryOrNotWorkingWithFailureAndKitPart() {
        // The kit is on the worker, its old cell 107 is locked, and returns go only to own cells.
        startWith { kitOnWorker(); set("cells", 107, "is_lock" to 1); set("blocks", TOOLS, "ret_any_cell" to 0) }
        badge(WORKER, "select-action"); click(R.id.llSelectActionAdd); waitScreen("scan-equ")
        // Returning without a label lists the items on hand; this first visit just exits.
        click(R.id.bReturnWithoutLabel); waitScreen("select-item-worker")
        click(R.id.fabSelectItemWorkerExit)
        badge(WORKER, "select-action"); click(R.id.llSelectActionAdd); waitScreen("scan-equ")
        click(R.id.bReturnWithoutLabel); waitScreen("select-item-worker")
        tap("EQ-0002") { (it as? MEquipment)?.id == 2L }; waitScreen("set-work-status-worker")
        // A temporary return puts EQ-0002 back in cell 102 with an fid set.
        click(R.id.clSetWorkStatusSetTempReturn); waitScreen("add-item-close")
        openThenClose(2)
        waitFor("EQ-0002 back for a while") { equ(2, "cid") == 102L && equ(2, "fid") > 0 }
        badge(WORKER, "select-action"); click(R.id.llSelectActionAdd); waitScreen("scan-equ")
        scan("EQ-0007"); idle(1500); scan("INV/0008"); waitScreen("set-work-status-worker")
        // Not working asks for a failure group, then a failure type, then the broken part of the
        // kit.
        click(R.id.clSetWorkStatusSetNotWorking)
        tap("Mechanical") { (it as? MFailureType)?.id == 1L }
        tap("Stuck trigger") { (it as? MFailureType)?.id == 4L }
        tap("the level") { (it as? MEquipment)?.id == 8L }
        waitScreen("add-item-close")
        // The door chosen for the kit is read from the screen's params, at index 1.
        openThenClose((root.params["add-item-close"] as Array<*>)[1] as Int)
        // The kit and its part both end up not working, with failure type 4, and there is one log
        // each of types 7 and 8.
        waitFor("kit not working") { equ(6, "cid") > 0 && equ(6, "is_work") == 0L && equ(6, "ftid") == 4L }
        assertEquals(4L, equ(8, "ftid")); assertEquals(0L, equ(8, "is_work"))
        waitFor("logs 7 and 8") { logsOfType(7).size == 1 && logsOfType(8).size == 1 }
        // The kit's own cell 7 is locked, so it went into another and the log says why.
        assertTrue(logsOfType(8)[0].get("body").asString.contains(activity.getString(R.string.cell_change_after_lock)))
    }

    @Test
    fun putItemInReachesTheServerOrIsKeptForReplay() {
        startKiosk()
        badge(WORKER, "select-action"); click(R.id.llSelectActionAdd); waitScreen("scan-equ")
        scan("EQ-0002"); waitScreen("set-work-status-worker")
        click(R.id.clSetWorkStatusSetWorking); waitScreen("add-item-close")
        waitFor("door 2 open") { board.isOpen(2) }
        // Going offline before the door closes makes the update fail; it is kept and a toast says
        // so, while the server still has the item on worker 1.
        server.setOffline(true)
        board.close(2); waitScreen("default")
        waitToast(R.string.error_update_equ_will_save_cash)
        assertEquals(1L, equ(2, "uid"))
        assertTrue(LocalSettings.DcSettings.savedUrlItems.toString().contains("equipment-update"))
        server.setOffline(false)
        // The restarted kiosk replays the kept update, so the item sits in cell 102 with no holder
        // and a type 7 log is sent.
        controller!!.pause().stop().destroy(); idle()
        controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        waitFor("replay of the return") { equ(2, "cid") == 102L && equ(2, "uid") == 0L }
        waitFor("log 7") { logsOfType(7).isNotEmpty() }
    }

    @Test
    fun diagnosticShowsMenAndItemsTakesOpensReturnsAndTestsDoors() {
        startKiosk()
        // Badge 1005 stays on the idle screen and offers diagnostics.
        badge("1005", "default")
        waitFor("diagnostic offer") { shown(R.id.llDefaultGoDiagnostic) }
        click(R.id.llDefaultGoDiagnostic); waitScreen("diagnostic")
        idle(1500); scan(WORKER)
        // In diagnostics, a badge shows the man and his items.
        waitFor("his items") { text(R.id.tvDiagnosticInfo).contains("Petrov") && view<View>(R.id.rvDiagnostic).isShown }
        idle(1500); scan("EQ-0002")
        // An item scan fetches the item's cell; take stays hidden because the item is held.
        waitFor("his man and cell") { server.requests().any { it.endsWith("/cell-by-id/102") } }
        assertTrue(text(R.id.tvDiagnosticInfo).contains("Petrov") && !shown(R.id.llDiagnosticActionTake))
        tap("open his cell", R.id.bEquCellOpen) { (it as? MEquipment)?.id == 2L }
        openThenClose(2, "diagnostic")
        // The door test opens all nine doors in turn, each closed before the next, and at least
        // ten type 1 logs are sent.
        click(R.id.fabDiagnosticGoDoorTest)
        for (n in 1..9) openThenClose(n, "diagnostic")
        waitFor("door test logs") { logsOfType(1).size >= 10 }
        idle(1500); scan("EQ-0001")
        // A free item can be taken; it goes to man 5, who holds badge 1005.
        waitFor("take of a free item") { shown(R.id.llDiagnosticActionTake) }
        click(R.id.llDiagnosticActionTake); waitScreen("take-item-close")
        openThenClose(1)
        assertEquals(5L, equ(1, "uid"))
        badge("1005", "default"); waitFor("diagnostic offer") { shown(R.id.llDefaultGoDiagnostic) }
        click(R.id.llDefaultGoDiagnostic); waitScreen("diagnostic")
        idle(1500); scan(WORKER)
        // Return from the man's item list leads to the work-status screen.
        tap("return his item", R.id.bEquReturn) { (it as? MEquipment)?.id == 2L }
        waitScreen("set-work-status-worker")
    }

    @Test
    fun masterOfAProductBlockAddsAParcelIntoAMansFreeLinkedCell() {
        // A PRODUCTS block with four cells, where the master gets the product menu.
        startKiosk(PRODUCTS, 4)
        badge(MASTER, "select-action-product-master")
        // Continue work finds no cell for the master.
        click(R.id.llSelectActionProductMasterContinueWork); waitToast(R.string.error_cell_not_found)
        click(R.id.llSelectActionProductMasterAddParcel); waitScreen("add-parcel-master")
        // A parcel for man 6 goes into cell 3, id 203, which the server then marks with cb_state 1
        // and a parcel whose uid_to is 6.
        tap("Egor") { (it as? MMan)?.id == 6L }
        tapCell(3)
        waitScreen("add-item-close")
        openThenClose(3)
        waitFor("parcel for Egor") { server.cell(203).get("cb_state").asInt == 1 && server.cell(203).getAsJsonObject("parcels").get("uid_to").asLong == 6L }
    }

    @Test
    fun linkedCellsOpenForTheirManOnly() {
        // Cell 203 holds parcel 2, sent by man 2 to man 6.
        startWith(PRODUCTS, 4) { set("cells", 203, "cb_state" to 1); rows("parcels")[2] = JsonObject().apply { addProperty("id", 2); addProperty("cid", 203); addProperty("uid", 2); addProperty("uid_to", 6); addProperty("state", 1) } }
        badge(WORKER, "select-linked-cell")
        // The worker is not the recipient, so he is refused.
        tapCell(3); waitToast(R.string.not_your_parcel)
        click(R.id.fabSelectLinkedCellExit)
        badge(WORKER2, "select-linked-cell")
        // Man 6 takes the parcel, which clears cb_state.
        tapCell(3); waitScreen("add-item-close")
        openThenClose(3)
        waitFor("parcel taken") { server.cell(203).get("cb_state").asInt == 0 }
        badge(WORKER, "select-linked-cell")
        // The worker then puts a product into the same cell, recorded as his; man 6 is refused and
        // the door stays shut.
        tapCell(3); waitScreen("add-item-close")
        openThenClose(3)
        waitFor("product of Ivan") { server.cell(203).getAsJsonObject("product")?.get("uid")?.asLong == 1L }
        badge(WORKER2, "select-linked-cell")
        tapCell(3); waitToast(R.string.not_your_product)
        assertFalse(board.isOpen(3))
    }
}
