package ru.c17.dcu

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.c17.dcu.app.app
import ru.c17.dcu.dc.DcApi
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MMan
import ru.c17.dcu.model.MTakeTimeItem
import ru.c17.dcu.utils.OfflineCache
import ru.c17.dcu.utils.OrionEncoder
import java.util.Calendar

/** The rules the jobs rest on, run inside the App that the manifest creates. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    // Nothing listens there: the LED colour uploads that setCells makes fail at once, on this machine.
    @Before
    fun localHost() = DcApi.setToken("http://127.0.0.1:9/", "")

    @Test
    fun labelsAreEncodedByTheBlockAlgorithm() {
        // With the block's default algorithm, the decimal label comes back unchanged.
        val block = MBlock()
        val label = "305419896" // 0x12345678
        assertEquals(label, block.encodeLabel(label))
        block.encode_alg = 1
        // Algorithm 1 turns the number into a ten-digit string, and gives an empty string, not an
        // error, for a label that is not a number.
        assertEquals("0003430008", block.encodeLabel(label))
        assertEquals("", block.encodeLabel("abc"))
        block.encode_alg = 2
        // Algorithm 2 keeps the low 16 bits as decimal: 0x12345678 masked with 0xFFFF is 0x5678,
        // which is 22136.
        assertEquals("22136", block.encodeLabel(label))
        block.encode_alg = 3
        // Algorithm 3 writes the number as eight zero-padded lower-case hex digits, while
        // OrionEncoder gives six: 255 becomes 000000ff and 0000ff, and 0x12345678 keeps only its
        // low three bytes, 345678.
        assertEquals("000000ff", block.encodeLabel("255"))
        assertEquals("0000ff", OrionEncoder.encode("255"))
        assertEquals("345678", OrionEncoder.encode(label))
        // A label that is not a number gives null from OrionEncoder.
        assertNull(OrionEncoder.encode("x1"))
    }

    @Test
    fun workRestLocksOnlyItsActionInsideItsInterval() {
        val now = Calendar.getInstance()
        val h = now.get(Calendar.HOUR_OF_DAY)
        // hm builds an HH:00 string relative to the current hour and wraps through 24, so h - 1 at
        // hour 0 gives 23:00 and h + 1 at hour 23 gives 00:00.
        fun hm(hour: Int) = "%02d:00".format((hour + 24) % 24)
        val block = MBlock()
        assertFalse(block.isLockByTime(true, false))
        // Entries read type#start#end; a type 1 interval that covers now locks when the first flag
        // is true, and not when it is false.
        block.initWorkRest("1#${hm(h)}#${hm(h + 1)}")
        assertTrue(block.isLockByTime(true, false))
        assertFalse(block.isLockByTime(false, false))
        // Entries are split on spaces; the malformed second entry is skipped rather than failing
        // the parse, and an interval starting two hours ahead does not lock now.
        val later = MBlock().apply { initWorkRest("0#${hm(h + 2)}#${hm(h + 3)} bad#entry") }
        assertFalse(later.isLockByTime(true, false))
        // An interval that wraps past midnight covers the hours on both sides of it.
        val wrap = MBlock().apply { initWorkRest("2#${hm(h - 1)}#${hm(h - 2)}") }
        // Type 2 locks with the first flag false; from h - 1 to h - 2 the interval runs for all
        // but one hour of the day, so now lies inside it.
        assertTrue(wrap.isLockByTime(false, false))
        // Type 4 locks through the second flag, with the first flag false.
        assertTrue(MBlock().apply { initWorkRest("4#${hm(h)}#${hm(h + 1)}") }.isLockByTime(false, true))
    }

    @Test
    fun doorStatesFromTheBoardMapToCellStates() {
        // The board reports door states as codes 0 to 3, plus 0xEE for a failed opening, and each
        // code maps to one DST constant.
        assertEquals(MCell.DST_CLOSE, MCell.usbStateToDst(0))
        assertEquals(MCell.DST_OPEN, MCell.usbStateToDst(1))
        assertEquals(MCell.DST_OPEN_HARD, MCell.usbStateToDst(2))
        assertEquals(MCell.DST_OPENING, MCell.usbStateToDst(3))
        assertEquals(MCell.DST_OPENING_ERROR, MCell.usbStateToDst(0xEE))

        val rp = app().rootPresenter
        rp.setCells(arrayListOf(cell(1, 11), cell(2, 12)), true)
        shadowOf(Looper.getMainLooper()).idle()
        // The state arrays are indexed by position minus one, so index 0 opens the cell at
        // position 1; the method returns true when any state changed.
        assertTrue(rp.onChangeCellStatesFromUsb(arrayOf(MCell.DST_OPEN, MCell.DST_CLOSE), arrayOf(null, null)))
        assertEquals(MCell.DST_OPEN, rp.findCellByBlockPos(1)!!.dst)
        assertFalse(rp.allCellsIsClosed())
        // Feeding the same states a second time reports no change.
        assertFalse(rp.onChangeCellStatesFromUsb(arrayOf(MCell.DST_OPEN, MCell.DST_CLOSE), arrayOf(null, null)))
    }

    @Test
    fun bookedCellsAreSkippedUntilTheBookingExpires() {
        val rp = app().rootPresenter
        rp.setCells(arrayListOf(cell(1, 21)), true)
        shadowOf(Looper.getMainLooper()).idle()
        // Bookings are made for the current man, so one must be set first.
        rp.currentMen = MMan().apply { id = 7 }
        assertEquals(21L, rp.findFirstEmptyCell(false, null)?.id)
        // Booking cell 21 for the current man hides it from the empty-cell search until the
        // booking is removed.
        rp.addCurrentMenToTakeTimeRepository(21)
        assertEquals(listOf(21L), rp.getCurrentMenTakeTimeCells().map { it.id })
        assertNull(rp.findFirstEmptyCell(false, null))
        rp.removeCurrentMenToTakeTimeRepository()
        assertEquals(21L, rp.findFirstEmptyCell(false, null)?.id)
        // A booking stamped 21 seconds ago counts as complete, while one made now with the default
        // stamp does not.
        assertTrue(MTakeTimeItem(1, System.currentTimeMillis() - 21_000).timeComplete())
        assertFalse(MTakeTimeItem(1).timeComplete())
    }

    @Test
    fun offlineLockChangesKeepOneEntryPerCell() {
        // Lock changes are keyed by cell id: the later false for cell 5 replaces the earlier true,
        // which leaves one entry for 5 and one for 50.
        OfflineCache.savePendingLockUpdate(5, true)
        OfflineCache.savePendingLockUpdate(50, true)
        OfflineCache.savePendingLockUpdate(5, false)
        OfflineCache.saveLocalCellOverride(5, false)
        assertEquals(setOf(5L to false, 50L to true), OfflineCache.getPendingUpdates().toSet())
        assertEquals(false, OfflineCache.getLocalCellOverride(5))
        // Removing a cell's update clears both its pending change and its local override.
        OfflineCache.removeUpdate(5)
        assertEquals(listOf(50L to true), OfflineCache.getPendingUpdates())
        assertNull(OfflineCache.getLocalCellOverride(5))
    }

    /**
     * Test cells start closed, with the given id and block position.
     */
    private fun cell(pos: Int, id: Long) = MCell().apply { this.id = id; block_pos = pos; dst = MCell.DST_CLOSE }
}
