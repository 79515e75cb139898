/*
 * Handles one return at a time. A first scan of a plain item places it at once. A first scan of a
 * kit item is stored in kitItem, and every later scan must be one of its components, each accepted
 * once through scanned. When all components are in, the kit's main item becomes the returned
 * object, carrying the parts, and goes to placeItem. Nothing here resets kitItem, scanned or
 * scannedText.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.view.fragments.admin.IReturnEquipment

/**
 * Return of someone else's item: a scanned item on hand (a kit: all its parts) goes back to its
 * own free cell or the first free one, through set-work-status-worker.
 */
class ReturnEquipmentAdminPresenter(scope: CoroutineScope) : AbstractPresenter(scope),
    IPresenter {
    private var view: IReturnEquipment? = null
    private var kitItem: MEquipment? = null
    private val scanned = HashSet<Long>()
    private var scannedText = "${str(R.string.will_scan)}:"

    override fun take(v: Any) {
        view = v as IReturnEquipment
        rootPresenter.setScanner(this)
        view?.setScanItemsText(scannedText)
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    override fun drop() {}

    override fun onClick(id: Int, tag: Any?) {
        if (id == R.id.fabReturnEquExit)
            rootPresenter.showScreen(if (isAdmin()) "select-action-admin" else "default", null)
    }

    override fun onEquipmentLoad(equ: MEquipment) {
        val kit = kitItem
        if (kit == null) {
            // uid <= 0: the item is on no one's hand, so there is nothing to return.
            if (equ.uid <= 0) {
                toast(R.string.error_equ_return_in_cell)
                return
            }
            val status = rootPresenter.customProjectData.returnBlockStatus()
            val block = equ.old_cell?.block
            // Status 1 accepts any block, and status 2 accepts blocks of the same stage. Otherwise
            // the item's old cell must be in this block. Example: status 0 with the old cell in
            // block 5 while this block is 3 is refused and logged.
            if (block != rootPresenter.currentBlock?.id && status != 1 &&
                (status != 2 || !rootPresenter.isBlockFromStage(block))) {
                toast(R.string.error_cell_another_box)
                onEquInAnotherBoxLog(equ)
                return
            }
            // Only an item with both a main item and a non-empty component list is treated as a
            // kit.
            if (equ.comp_main == null || equ.comp_items.isNullOrEmpty()) {
                placeItem(equ, equ)
                return
            }
            kitItem = equ
        } else if (kit.comp_items!!.none { it.id == equ.id }) {
            toast(R.string.error_need_valid_kit_item)
            return
        } else if (!scanned.add(equ.id)) {
            toast(R.string.error_item_also_scan_for_this_kit)
            return
        }
        val item = kitItem!!
        val comps = item.comp_items!!
        scannedText += "\n${equ.tname} ${equ.tmark} ${equ.tmodel}"
        view?.setScanItemsText(scannedText)
        // The count includes the first kit scan: a kit with 3 components shows 1/4 after the first
        // scan and 4/4 when done.
        view?.updateCountText("${str(R.string.scan_unit)}: ${scanned.size + 1}/${comps.size + 1}")
        // Placement waits until every component id has been scanned once.
        if (scanned.size < comps.size) {
            toast(R.string.scan_part_of_kit)
            return
        }
        val main = item.comp_main!!
        // The main item's comp_items becomes the components plus the first scanned item.
        main.comp_items = ArrayList(comps + item)
        placeItem(main, item)
    }

    /**
     * The item's own cell when it is free and unlocked, else the first free cell.
     */
    private fun placeItem(equ: MEquipment, scannedItem: MEquipment) {
        val own = rootPresenter.findCellById(scannedItem.ocid)
        // The item's own cell is found by ocid.
        val cell = if (own != null && own.isEmpty() && !own.is_lock) own
        else rootPresenter.findFirstEmptyCell(true, scannedItem.csid)
        if (cell == null) {
            toast(R.string.error_cell_not_found)
            return
        }
        // The item is detached from its holder (kept in old_uid) and assigned to the target cell.
        // It is also set on the cell, because set-work-status-worker reads the item from
        // params[0].
        equ.old_uid = scannedItem.uid
        equ.uid = 0
        equ.cid = cell.id
        equ.ocid = 0
        cell.equipment = equ
        // The third param is true only when the item's own cell exists and is locked.
        rootPresenter.showScreen("set-work-status-worker",
            arrayOf(cell, false, own?.is_lock == true))
    }
}
