/*
 * Lets an admin put scanned equipment into the free cell stored earlier in
 * rootPresenter.params["free-scan-equ"]. The presenter registers itself as the scanner in take and
 * unregisters in remove. An item delivered to onEquipmentLoad is checked, and a plain item goes
 * straight to updateEqu. For a kit part (comp_main set), the kit state is kept in tempCompItem and
 * tempSelectedCell, and later onScan calls tick off comp_items by label until all are scanned.
 * Then updateEqu opens the cell, saves the kit's main item to the server and uploads an action
 * log.
 */
package ru.c17.dcu.presenter.admin

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.AddKitAdminPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.admin.IFreeScanEquipment

class FreeScanEquipmentPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {

    private var view: IFreeScanEquipment? = null

    /**
     * Running list of scanned items shown to the user; the trailing ":" of the initial text is
     * what onClick tests to choose between " " and ", " as the separator.
     */
    private var scannedItemsText = "${str(R.string.will_scan)}:"

    private var _tempCompItem: MEquipment? = null
    /**
     * Kit currently being collected; non-null switches onScan into kit mode and changes which
     * details updateEqu writes to the log.
     */
    var tempCompItem: MEquipment?
        get() = _tempCompItem
        private set(item) {
            _tempCompItem = item
        }

    private var _tempSelectedCell: MCell? = null
    /**
     * Cell chosen for the kit, captured together with tempCompItem so onScan can place the kit
     * without reading params again.
     */
    private var tempSelectedCell: MCell?
        get() = _tempSelectedCell
        set(cell) {
            _tempSelectedCell = cell
        }

    override fun take(v: Any) {
        view = v as IFreeScanEquipment

        rootPresenter.setScanner(this)
    }

    override fun drop() {
    }

    override fun remove() {
        rootPresenter.removeScanner(this)

        view = null
    }

    /**
     * The total is the kit's comp_items plus the item that started the kit, e.g. 3 comp_items give
     * "curCount/4"; without a kit the total is 1.
     */
    private fun updateCountText(curCount: String) {
        var countAll = 1
        if (tempCompItem != null && tempCompItem?.comp_items != null) {
            countAll = tempCompItem?.comp_items?.size!! + 1
        }

        val mainText = "${str(R.string.scan_unit)}: $curCount/${countAll}"
        view?.updateCountText(mainText)
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabFreeScanEquExit ->
                rootPresenter.showScreen("free", null)
            R.id.bFreeScanEquGoKit -> {
                val selectedCell = rootPresenter.params["free-scan-equ"]
                rootPresenter.showScreen("add-kit", selectedCell)
            }
            R.id.bFreeScanEquGoConsumable -> {
                val selectedCell = rootPresenter.params["free-scan-equ"]
                rootPresenter.showScreen("select-consumable", selectedCell)
            }
            // Admin confirmed a non-working item should count as working: a plain item is marked
            // and placed at once, while a kit part marks its comp_main as working and starts kit
            // collection instead of placing anything.
            R.id.clFreeSetWorkStatusSetWorking -> {
                view?.hideSelectWorkStatusScreen()
                val item = tag as MEquipment

                val selectedCell = rootPresenter.params["free-scan-equ"] as MCell

                Log.d("EquDesOld", item.estat_des_old.toString())

                if (item.comp_main == null) {
                    item.is_work = true
                    updateEqu(item, selectedCell)
                } else if (tempCompItem == null) {
                    tempSelectedCell = selectedCell
                    tempCompItem = item

                    item.comp_main?.is_work = true

                    tempCompItem?.let {
                        scannedItemsText += if (scannedItemsText.endsWith(":")) {
                            " "
                        } else {
                            ", "
                        }

                        scannedItemsText += "${it.tname} ${it.tmark} ${it.tmodel}"
                    }

                    view?.setScanItemsText(scannedItemsText)

                    toast(R.string.scan_part_of_kit)
                } else {
                    toast("что то не так, сообщите разработчику об этой ситуации")
                }
            }
            R.id.clFreeSetWorkStatusSetNotWorking -> {
                view?.hideSelectWorkStatusScreen()
                toast(R.string.error_equipment_not_working)
            }
        }
    }

    override fun onScan(data: String) {
        // Local copies let the null checks smart-cast; if any piece of kit state is missing, the
        // scan is handled by the base presenter as an ordinary scan.
        val temp = tempCompItem
        val compList = temp?.comp_items
        val compMain = temp?.comp_main
        val selectedCell = tempSelectedCell
        if (temp == null || compList.isNullOrEmpty() || compMain == null || selectedCell == null) {
            super.onScan(data)
            return
        }

        var isValidData = false
        var alreadyScanned = false

        // Every comp item whose label equals the scan is examined, and localProperty == true marks
        // it as already collected for this kit.
        compList.forEach { item ->
            if (item.label == data) {
                if (item.localProperty != true) {
                    isValidData = true
                    scannedItemsText += "\n" + item.tname + " " + item.tmark + " " + item.tmodel
                    item.localProperty = true
                    view?.setScanItemsText(scannedItemsText)
                } else {
                    alreadyScanned = true
                }
            }
        }

        // The already-scanned check runs before the validity check, so its message wins when both
        // flags are set.
        if (alreadyScanned) {
            toast(R.string.error_item_also_scan_for_this_kit)
            return
        }

        if (!isValidData) {
            toast(R.string.error_need_valid_kit_item)
            return
        }

        // Counts collected parts; the displayed value adds 1 for the item that started the kit,
        // e.g. 2 of 3 parts collected shows "3/4".
        var count = 0
        compList.forEach { item ->
            if (item.localProperty == true) count++
        }

        updateCountText((count + 1).toString())

        // Once every part is collected, the kit's comp_main is what gets placed, not the item
        // scanned first.
        if (count == compList.size) {
            updateEqu(compMain, selectedCell)
        } else {
            toast(R.string.scan_part_of_kit)
        }
    }

    /**
     * Checks run in a fixed order: already in a cell, archived, not working, kit part, and only a
     * plain working item reaches updateEqu directly.
     */
    override fun onEquipmentLoad(equ: MEquipment) {
        val selectedCell = rootPresenter.params["free-scan-equ"] as MCell

        // проверяем, что оборудование ещё не лежит в другой ячейке
        if (equ.cid > 0) {
            val cell = equ.cell
            if (cell != null) {
                toast(str(R.string.error_equipment_is_in_cell) + " " + str(R.string.block) + " " + cell.name + " " + str(R.string.cell_num) + " " + cell.block_pos)
            } else {
                toast(R.string.error_equipment_is_in_cell)
            }
            return
        }

        if (equ.archive) {
            toast(R.string.archived_item_placement_error)
            onArchivedItemScanned(equ, selectedCell)
            return
        }

        // Placement waits for the admin's choice on the work-status screen, which comes back
        // through onClick.
        if (!equ.is_work) {
            view?.showSelectWorkStatusScreen(equ)
            return
        }

        if (equ.comp_main == null) {
            updateEqu(equ, selectedCell)
        } else {
            // First scanned kit part: its own scan counts as 1 of the total, and its parts must
            // now be scanned through onScan.
            tempSelectedCell = selectedCell
            tempCompItem = equ
            scannedItemsText += "\n" + equ.tname + " " + equ.tmark + " " + equ.tmodel
            view?.setScanItemsText(scannedItemsText)
            updateCountText("1")
            toast(R.string.scan_part_of_kit)
        }
    }

    /**
     * The cell door is opened before any data changes; equipment fields, the cell's equipment and
     * the log are only touched after the door opens and then after the server update succeeds.
     */
    private fun updateEqu(equ: MEquipment, cell: MCell) {
        rootPresenter.openCell(cell.block_pos,
            object : CellOpenCallback(cell.block_pos, s) {
                override fun onCellOpen(res: Boolean, msg: String?) {
                    // A failed door opening is logged and the admin is sent back to the admin
                    // screen without changing the equipment.
                    if (!res) {
                        uploadLogErrorOpenDoor(cell)
                        rootPresenter.showScreen("admin", null)
                        return
                    }

                    // Binds the item to this cell and clears uid and ocid before sending it with
                    // DcEqu.updateEquipment.
                    equ.uid = 0
                    equ.cid = cell.id
                    equ.ocid = 0

                    Log.d("EquDesOld", equ.estat_des_old.toString())

                    DcEqu.updateEquipment(
                        s, equ, false, rootPresenter.customProjectData.isEnableOrionCardLock(), false,
                        object : DcEqu.IEquipmentUpdate {
                            override fun onEquipmentUpdate(res: Boolean) {
                                if (!res) {
                                    toast(R.string.update_equipment_error)
                                    return
                                }

                                // Keeps the local cell in step with the server only after a
                                // successful update.
                                cell.equipment = equ

                                rootPresenter.showScreen("add-item-close-admin", cell.block_pos)

                                // Records when the cell action started and refreshes the LEDs for
                                // the open cell.
                                rootPresenter.cellActionStartTime = System.currentTimeMillis()
                                rootPresenter.updateLed()

                                // запись в лог действия
                                val block = cell.block
                                val tid = equ.tid
                                val eid = equ.id
                                val cid = equ.cid
                                // When no current user is set, the log uses "???" for text fields
                                // and -1 for the user id.
                                val mname = rootPresenter.currentMen?.mname ?: "???"
                                val msur = rootPresenter.currentMen?.msurname ?: "???"
                                val logmid = rootPresenter.currentMen?.id ?: -1L
                                val mlabel = rootPresenter.currentMen?.mlabel ?: "???"

                                // The new status comes from MCell's fixed "in box" values, while
                                // the old status is taken from the equipment.
                                val estatDes = MCell.getEquOnBoxEstateLogDescription()
                                val estatCol = MCell.getEquOnBoxEstateLogColor()
                                val estatDesOld = equ.estat_des_old ?: ""
                                val estatColOld = equ.estat_color_old ?: ""

                                var msg =
                                    "${str(R.string.admin2)} $mname $msur ${str(R.string.label2)}: ${
                                        DcLog.toMenLinkLabel(
                                            mlabel,
                                            block,
                                            logmid
                                        )
                                    } ${str(R.string.placed)} ${equ.tname} ${
                                        DcLog.toCellLink(
                                            str(R.string.cell) + ": " + cell.block_pos,
                                            cell.id
                                        )
                                    }"

                                // Label, serial and inventory number are written only for a single
                                // item; in kit mode the kit list below is appended instead.
                                if (tempCompItem == null) {
                                    msg += " ${str(R.string.label2)}: ${
                                        DcLog.toEquLabel(
                                            equ.label,
                                            eid
                                        )
                                    } ${str(R.string.serial)}: ${
                                        DcLog.toSerialLink(equ.ser_num)
                                    } ${str(R.string.inv_num)}: ${DcLog.toInvNumLink(equ.inv_num)}"
                                }

                                msg += " ${str(R.string.block)}: ${rootPresenter.blockStr}"

                                tempCompItem?.let {
                                    // The kit list logged is the first scanned item followed by
                                    // all of its comp_items.
                                    it.comp_items?.let { list ->
                                        val logList = ArrayList<MEquipment>()
                                        logList.add(it)
                                        logList.addAll(list)

                                        msg += " ${str(R.string.kits)}: ${
                                            AddKitAdminPresenter.getScannedItemsLogStr(
                                                logList
                                            )
                                        }"
                                    }
                                }

                                DcLog.uploadLog(
                                    rootPresenter.s,
                                    block,
                                    logmid,
                                    tid,
                                    eid,
                                    cid,
                                    MCell.RETURN_ITEM_ADMIN,
                                    msg,
                                    estatDes,
                                    estatCol,
                                    estatDesOld,
                                    estatColOld
                                )
                            }
                        }
                    )
                }
            }
        )
    }

    /**
     * Writes an error-level log entry for an attempt to place an archived item; it does not open a
     * cell or change the item. From onEquipmentLoad it is reached only when cid is not positive.
     */
    fun onArchivedItemScanned(equ: MEquipment, cell: MCell) {
        // запись в лог действия
        val block = cell.block
        val tid = equ.tid
        val eid = equ.id
        val cid = equ.cid
        val mname = rootPresenter.currentMen?.mname ?: "???"
        val msur = rootPresenter.currentMen?.msurname ?: "???"
        val logmid = rootPresenter.currentMen?.id ?: -1L
        val mlabel = rootPresenter.currentMen?.mlabel ?: "???"

        val estatDes = equ.estat_des ?: ""
        val estatCol = equ.estat_color ?: ""
        val estatDesOld = equ.estat_des_old ?: ""
        val estatColOld = equ.estat_color_old ?: ""

        val msg =
            "${str(R.string.admin2)} $mname $msur ${str(R.string.label2)}: ${
                DcLog.toMenLinkLabel(
                    mlabel,
                    block,
                    logmid
                )
            } ${str(R.string.admin_tried_to_place_archived)} ${equ.tname} ${str(R.string.label2)}: ${
                DcLog.toEquLabel(
                    equ.label,
                    eid
                )
            } ${str(R.string.serial)}: ${DcLog.toSerialLink(equ.ser_num)} ${str(R.string.inv_num)}: ${
                DcLog.toInvNumLink(equ.inv_num)
            } ${str(R.string.block)}: ${rootPresenter.blockStr}"

        DcLog.uploadLog(
            rootPresenter.s,
            block,
            logmid,
            tid,
            eid,
            cid,
            MCell.IMPORTANCE_ERROR,
            msg,
            estatDes,
            estatCol,
            estatDesOld,
            estatColOld
        )
    }
}
