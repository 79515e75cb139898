/*
 * Drives the whole app under Robolectric against a test board and server to check battery-cell
 * jobs. The tests cover LED colours per charge state, the take-or-return menu and its timeout,
 * taking, returning, and the refusals when nothing fits. startSerial seeds a login, builds a
 * serial board with chargers in the first cells and starts RootActivity. It then waits until every
 * cell is loaded closed on the idle screen. Each test scans a worker badge and waits for the
 * charger data to reach the cells. It then acts on the board and checks screens, opened doors,
 * server records and logs by type.
 */
package ru.c17.dcu

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import board.Board
import board.Board.Battery
import com.k17.boxlibusbttyio.BoxChangerClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.view.root.RootActivity

/**
 * Battery (ACB) jobs, each through the app as it starts with the board on the serial route,
 * the only one that carries charger data. All tests share one sandbox config: comm1 loads in one class loader only.
 */
class AcbJobsTest : AppTest() {

    /** startKiosk with Board.serial: block [block], [cells] cells, [bats] in charger cells 1..bats.size. */
    fun startSerial(vararg bats: Battery?, block: Long = BATTERIES, cells: Int = 4) {
        saveLogin(block)
        // Charger cell numbers run from 1 to bats.size; for example, three batteries give chargers
        // in cells 1, 2 and 3. A null entry leaves its charger empty.
        board = Board.serial(cells, *IntArray(bats.size) { it + 1 })
        bats.forEachIndexed { i, b -> board.setBattery(i + 1, b) }
        controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        // Fails early when the serial device is missing, because charger data comes only over that
        // route.
        assertTrue("serial route (is /dev/ttyMCU still there?)", BoxChangerClass.TTY != null)
        // Every cell of the block must be loaded and closed before a test acts.
        waitFor("cells of the block") { root.cells?.size == cells && root.cells!!.all { it.dst == MCell.DST_CLOSE } }
        waitScreen("default")
    }

    /** The seed's batteries: BAT-001 fully charged in cell 1, BAT-002 charging in 2, 3 empty, BAT-003 in locked 4. */
    fun startSeed() = startSerial(Battery("BAT-001", 9, 4200), Battery("BAT-002", 8, 3800), null, Battery("BAT-003", 7, 3600))

    /** Waits while the fake clock runs on (coroutine delays, the LED blink tick). */
    fun waitTicking(what: String, cond: () -> Boolean) = waitFor(what) { idle(100); cond() }

    /** A worker badges in; the menu asks the board for fresh charger data. */
    fun menu() {
        scan(WORKER)
        // Lets 1600 ms of fake time pass before the menu is awaited.
        idle(1600)
        waitScreen("take-or-return-acb")
        // Each cell's battery status must equal the board's status for that position, or 0 where
        // the board holds no battery.
        waitFor("charger data") { root.cells!!.all { it.battery?.batteryStatus == (board.battery(it.block_pos)?.status ?: 0) } }
    }

    /** The cell's colour on the board (at the default brightness 50) and in cell-color-update. */
    fun assertLed(n: Int, hex: String, cellId: Long = 300L + n) {
        // Example for #00FF00: c is 0x00FF00, and only byte 1 is non-zero. 255*50/100 gives 127,
        // so lit is 0x007F00. Each byte is scaled on its own and put back in place.
        val c = hex.substring(1).toInt(16)
        val lit = (0..2).sumOf { ((c shr 8 * it and 255) * 50 / 100) shl 8 * it }
        // cellId defaults to 300 plus the position, so cell 1 is 301, matching the ids used with
        // batteryInCell.
        waitTicking("led $n $hex") { board.led(n) == lit && server.cellColor(cellId) == hex }
    }

    fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDialogMessage)!!.text.toString()

    @Test
    fun takeOrReturnMenuGivesTheBestChargedBatteryAndTimesOut() {
        startSeed()
        assertLed(1, "#00FF00")
        assertLed(2, "#3D2ED1")
        assertLed(4, "#EB7407")
        menu()
        // Fifteen seconds idle on the menu must fall back to the default screen.
        idle(15_000)
        assertScreen("default")
        menu()
        click(R.id.llTake)
        waitScreen("take-acb-worker")
        // Take opens cell 1, which holds the fully charged battery of the seed, and not cell 2
        // with the charging one.
        assertTrue(board.isOpen(1))
        assertFalse(board.isOpen(2))
    }

    @Test
    fun takeOrReturnMenuRefusesWhenNoBatteryIsFitAndNoCellIsEmpty() {
        // The only charged battery is in locked cell 4.
        startSerial(Battery("BAT-001", 11, 4200), Battery("BAT-002", 11, 3800), Battery("BAT-004", 11, 3700), Battery("BAT-003", 9, 4200))
        menu()
        click(R.id.llTake)
        // Both refusals show a dialog and open no door, and the screen stays on the menu until it
        // times out.
        assertEquals(activity.getString(R.string.all_cells_are_free_error), dialogText())
        click(R.id.llReturn)
        assertEquals(activity.getString(R.string.no_empty_cells_for_acb), dialogText())
        // Each refusal writes one log of type 19.
        waitFor("logs") { logsOfType(19).size == 2 }
        assertTrue((1..4).none { board.isOpen(it) })
        assertScreen("take-or-return-acb")
        idle(15_000)
        assertScreen("default")
        assertFalse("the refusal goes with its screen", ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun takeAcbWorkerLogsALeftBatteryAndUpdatesATakenOne() {
        startSeed()
        menu()
        click(R.id.llTake)
        waitScreen("take-acb-worker")
        // The prompt's $$ placeholder is replaced by the number of the opened cell.
        assertEquals(activity.getString(R.string.take_acb).replace("\$\$", "1"), text(R.id.tvNeedCloseCellMessage))
        board.close(1)
        // Closing with the battery still inside logs type 3 and returns to the idle screen, and
        // the server keeps BAT-001 in cell 301.
        waitTicking("battery left") { screen() == "default" && logsOfType(3).isNotEmpty() }
        settle()
        assertEquals(1, logsOfType(3).size)
        assertEquals("BAT-001", server.batteryInCell(301)!!.get("serial_number").asString)

        menu()
        click(R.id.llTake)
        waitScreen("take-acb-worker")
        val colorUpdates = server.requests().count { it.contains("cell-color-update") }
        // Removing the battery before closing counts as a take: the server unlinks it (cid 0) and
        // the cell's status becomes empty.
        board.setBattery(1, null)
        board.close(1)
        waitTicking("battery taken") { screen() == "default" && server.batteryInCell(301) == null }
        assertEquals(0L, server.batteries().first { it.get("serial_number").asString == "BAT-001" }.get("cid").asLong)
        waitFor("log") { logsOfType(19).isNotEmpty() }
        assertEquals(MCell.BAT_STATUS_CELL_EMPTY, root.findCellByBlockPos(1)!!.battery!!.batteryStatus)
        // Counting cell-color-update requests before the take shows that a new one was sent after
        // it.
        waitFor("leds updated") { server.requests().count { it.contains("cell-color-update") } > colorUpdates }
        assertLed(1, "#00FF00")
    }

    @Test
    fun returnAcbWorkerLogsAnEmptyCloseThenRecordsAReturnAndOpensTheBestCell() {
        startSeed()
        menu()
        click(R.id.llReturn)
        waitScreen("return-acb-worker")
        // Return opens cell 3, the only empty cell in the seed.
        assertTrue(board.isOpen(3))
        assertEquals(activity.getString(R.string.return_acb).replace("\$\$", "3"), text(R.id.tvNeedCloseCellMessage))
        board.close(3)
        // Closing the return cell without a battery logs type 3 and records no battery for 303.
        waitTicking("closed without battery") { screen() == "default" && logsOfType(3).isNotEmpty() }
        assertNull(server.batteryInCell(303))

        menu()
        click(R.id.llTakeAndReturn)
        waitScreen("return-acb-worker")
        // A battery put in before closing is recorded with its serial and status, and
        // take-and-return then opens cell 1 for the take.
        board.setBattery(3, Battery("BAT-004", MCell.BAT_STATUS_CELL_INIT_FAIL, 3700))
        board.close(3)
        waitTicking("returned") { screen() == "take-acb-worker" }
        assertTrue(board.isOpen(1))
        waitFor("log") { logsOfType(20).isNotEmpty() }
        settle()
        assertEquals(1, logsOfType(20).size)
        val bat = server.batteryInCell(303)!!
        assertEquals("BAT-004", bat.get("serial_number").asString)
        assertEquals(MCell.BAT_STATUS_CELL_INIT_FAIL, bat.get("status").asInt)
        assertLed(3, "#FF0000")
    }

    @Test
    fun acbCellsOfAToolBlockOpenTheChosenCell() {
        // Marks cells 106 and 108 with type 1; they then appear as positions 6 and 8 in the list.
        seed { s -> listOf(106L, 108L).forEach { s.row("cells", it).addProperty("type", 1) } }
        startSerial(block = TOOLS, cells = 9)
        scan(WORKER)
        idle(1600)
        waitScreen("select-action")
        click(R.id.llSelectActionOpenAcb)
        waitScreen("acb")
        val rv = view<RecyclerView>(R.id.rvAcb)
        @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each row is made by creating and binding a holder directly, so the MCell tags are read
        // without laying out the list.
        val rows = (0 until a.itemCount).map { a.createViewHolder(rv, 0).also { h -> a.bindViewHolder(h, it) }.itemView }
        assertEquals(listOf(6, 8), rows.map { (it.tag as MCell).block_pos })
        rows[1].performClick()
        // Choosing the second row opens cell 8 and writes exactly one log of type 10.
        waitFor("cell 8 open") { board.isOpen(8) && logsOfType(10).size == 1 }
        assertTrue(text(R.id.tvAcbTakeItem).endsWith(" 8"))
        // After the choice the list is hidden, and the message ends with the cell number.
        assertEquals(View.GONE, view<View>(R.id.rvAcb).visibility)
        board.close(8)
        waitFor("idle screen") { screen() == "default" }
    }
}
