/*
 * Runs admin equipment jobs end to end from the service menu. The jobs are opening or creating a
 * card by label, editing and saving, creating with required fields, the archived-item refusal,
 * searching by type and status, and returning a kit on someone's behalf. toEquManagement brings
 * the app online in the equipment-management screen. mode tells from the visible button whether a
 * card is new, viewed or being edited. Each step waits for the screen, server record or log it
 * expects before going on.
 */
package ru.c17.dcu

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import ru.c17.dcu.model.MEquipment

/** Admin jobs on equipment records and returns, through the service menu. */
class AdminEquipmentJobsTest : AdminTest() {

    private fun toEquManagement() {
        startAdmin()
        network(true)
        toService()
        press(R.id.llSelectActionAdminGoEquActionScreen)
        waitScreen("equ-management")
    }

    /**
     * Ready only once a latest dialog exists and is showing; a null dialog keeps the wait going.
     */
    private fun waitDialog() = waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }

    /**
     * Returns 0 for Create (new card), 1 for Edit (viewing), 2 for Save (editing) and -1 when none
     * is visible. For example, only bEquParamsEdit visible gives 1.
     */
    private fun mode(): Int = listOf(R.id.bEquParamsCreate, R.id.bEquParamsEdit, R.id.bEquParamsSave).indexOfFirst { view<View>(it).visibility == View.VISIBLE }

    @Test
    fun aKnownLabelOpensItsCardAndAnUnknownOneOffersFindOrCreate() {
        toEquManagement()
        scan("EQ-0001")
        waitScreen("equ-params")
        waitFor("card of EQ-0001") { text(R.id.etEquParamsLabel) == "EQ-0001" }
        // A known label opens its card in view mode.
        assertEquals(1, mode())
        press(R.id.fabEquParamsExit)
        waitScreen("equ-management")
        scan("NEW-7")
        // An unknown label shows a dialog offering a search in the base or a new item.
        waitDialog()
        dv<View>(R.id.bUnknownLabelFindInBase).performClick()
        waitScreen("equ-find")
        press(R.id.fabEquFindExit)
        waitScreen("equ-management")
        scan("NEW-7")
        waitDialog()
        dv<View>(R.id.bUnknownLabelNewEqu).performClick()
        waitScreen("equ-params")
        waitFor("new card with the label") { text(R.id.etEquParamsLabel) == "NEW-7" }
        // The new card is prefilled with the scanned label and starts in create mode.
        assertEquals(0, mode())
    }

    @Test
    fun aCardIsEditedAndSavedANewItemIsCreatedAndAnArchivedOneCannotBeEdited() {
        toEquManagement()
        scan("EQ-0001")
        waitScreen("equ-params")
        waitTicking("card with its type") { text(R.id.tvMark) == "Bosch" }
        press(R.id.bEquParamsEdit)
        view<EditText>(R.id.etEquParamsSer).setText("SN-1B")
        press(R.id.bEquParamsSave)
        // Saving writes ser_num on the server, returns to view mode and logs type 18 for item 1.
        waitFor("saved on the server") { equ(1).get("ser_num").asString == "SN-1B" }
        waitFor("view mode") { mode() == 1 }
        waitFor("log of the edit") { logsOfType(18).any { it.get("eid").asLong == 1L } }

        press(R.id.fabEquParamsExit)
        waitScreen("equ-management")
        press(R.id.llEquManagementNewEqu)
        waitScreen("equ-params")
        waitFor("lists") { view<android.widget.Spinner>(R.id.spEquParamsBlock).adapter != null }
        view<EditText>(R.id.etEquParamsLabel).setText("NEW-8")
        press(R.id.bEquParamsCreate)
        // Creating without a type is refused with a toast.
        assertEquals(str(R.string.error_need_set_type), lastToast())
        select(R.id.spEquParamsType, "Radio")
        select(R.id.spEquParamsBlock, "Depot North: Tools")
        press(R.id.bEquParamsCreate)
        waitScreen("equ-management")
        val e = server.equipmentByLabel("NEW-8")!!
        // The chosen type and block are stored as tid 2 and mark_bid TOOLS, with mark_sid 1.
        assertEquals(listOf(2L, TOOLS, 1L), listOf(e.long("tid"), e.long("mark_bid"), e.long("mark_sid")))
        waitFor("log of the creation") { logsOfType(17).any { it.get("body").asString.contains("NEW-8") } }

        scan("EQ-0012")
        waitScreen("equ-params")
        waitFor("card of EQ-0012") { text(R.id.etEquParamsLabel) == "EQ-0012" }
        press(R.id.bEquParamsEdit)
        // Archived EQ-0012 refuses editing and stays in view mode.
        assertEquals(str(R.string.archived_item_editing_error), lastToast())
        assertEquals(1, mode())
    }

    @Test
    fun findingByTypeAndStateListsItemsThatOpenTheirCards() {
        toEquManagement()
        press(R.id.llEquManagementFindInBase)
        waitScreen("equ-find")
        waitFor("filters") { view<View>(R.id.bEquFindSearch).visibility == View.VISIBLE }
        select(R.id.spEquFindType, "Gloves")
        press(R.id.bEquFindSearch)
        // A Gloves search finds nothing, so only a toast appears and the screen stays.
        waitFor("nothing found") { lastToast() == str(R.string.equ_with_params_not_found) }
        // Search and exit are both pressed while the server object's monitor is held, so the
        // screen is left with that search already started. The next wait checks that the progress
        // bar is hidden once the search ends.
        synchronized(server) { press(R.id.bEquFindSearch); press(R.id.fabEquFindExit) }
        waitScreen("equ-management")
        waitFor("no progress once the left search ends") { view<View>(R.id.pbRoot).visibility == View.GONE }
        press(R.id.llEquManagementFindInBase)
        waitScreen("equ-find")
        waitFor("filters") { view<View>(R.id.bEquFindSearch).visibility == View.VISIBLE }
        select(R.id.spEquFindType, "Radio")
        press(R.id.bEquFindSearch)
        waitScreen("equ-list")
        // Type Radio alone lists three items, in this order.
        assertEquals(listOf("EQ-0003", "EQ-0004", "EQ-0011"), items(R.id.rvEquList).map { (it as MEquipment).label })
        press(R.id.fabEquListExit)
        waitScreen("equ-find")
        waitFor("filters") { view<View>(R.id.bEquFindSearch).visibility == View.VISIBLE }
        select(R.id.spEquFindType, "Radio")
        // Adding the status filter narrows the list to EQ-0003.
        select(R.id.spEquFindStatus, "not working")
        press(R.id.bEquFindSearch)
        waitScreen("equ-list")
        assertEquals(listOf("EQ-0003"), items(R.id.rvEquList).map { (it as MEquipment).label })
        // Tapping a row opens its card in view mode.
        tap(R.id.rvEquList) { true }
        waitScreen("equ-params")
        waitFor("card of EQ-0003") { text(R.id.etEquParamsLabel) == "EQ-0003" && mode() == 1 }
        press(R.id.fabEquParamsExit)
        waitScreen("equ-list")
        // Tapping the row's edit icon opens the same card in edit mode.
        tap(R.id.rvEquList, R.id.ivCellItemEdit) { true }
        waitScreen("equ-params")
        waitFor("card of EQ-0003 in edit") { text(R.id.etEquParamsLabel) == "EQ-0003" && mode() == 2 }
    }

    @Test
    fun returnOnBehalfCountsTheScannedPartsOfAKitAndRefusesAnItemInACell() {
        // Items 6, 7 and 8 are seeded out of any cell, held by user 1, with ocid 107.
        seed { s -> listOf(6L, 7L, 8L).forEach { s.row("equipment", it).apply { addProperty("cid", 0); addProperty("uid", 1); addProperty("ocid", 107) } } }
        startAdmin()
        network(true)
        toService()
        press(R.id.llSelectActionAdminGoReturnScreen)
        waitScreen("return-equ")
        scan("EQ-0001")
        // An item that is still in a cell is refused with a toast.
        waitFor("refusal of an item in a cell") { lastToast() == str(R.string.error_equ_return_in_cell) }
        idle(1600)
        scan("EQ-0007")
        // The first kit part counts 1 of 2, and the scanned text contains Tripod.
        waitFor("count 1/2") { text(R.id.tvAdminScanEquItemCountText).endsWith("1/2") }
        assertTrue(text(R.id.tvAdminScanEquScanned).contains("Tripod"))
        idle(1600)
        scan("INV/0008")
        // The second part completes the count and leads to the work-status question.
        waitScreen("set-work-status-worker")
        press(R.id.clSetWorkStatusSetWorking)
        // Marking the kit as working opens cell 7 on the add-item-close screen.
        waitOpen(7, "add-item-close")
        board.close(7)
        // Closing cell 7 puts items 6 and 8 back in cell 107 and clears item 6's user.
        waitFor("kit back in cell 7") { equ(6).long("cid") == 107L && equ(6).long("uid") == 0L && equ(8).long("cid") == 107L }
    }
}
