/*
 * Drives the admin screen that places scanned equipment into a preselected cell, which is read
 * from rootPresenter.params["free-scan-equ"]. Scans reach onScan while the presenter is registered
 * as the scanner, from take until remove. Free, working equipment goes straight to updateEqu,
 * which opens the cell door first and then saves the equipment. A kit is held in tempCompItem and
 * tempSelectedCell until every one of its comp_items has been scanned, and progress shows in the
 * count and scanned-items texts. Non-working equipment first goes through the work-status screen,
 * and the choice made there comes back in onClick.
 */
package ru.c17.dcu.presenter

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.admin.IFreeScanEquipment

class FreeScanEquipmentPresenter : AbstractPresenter(), IPresenter {
    private var tempSelectedCell: MCell? = null
    private var view: IFreeScanEquipment? = null
    /**
     * Kit whose parts are being collected. While it is set and has parts, onScan reads each scan
     * as a part label instead of new equipment.
     */
    private var tempCompItem: MEquipment? = null
    /**
     * Running list of scanned names shown in the view. While it still ends with the colon, the
     * next name is joined with a space rather than a comma.
     */
    private var scannedItemsText = str(R.string.will_scan) + ":"


    override fun take(v: Any) {
        view = v as IFreeScanEquipment
        // Registers as the scanner so scan data arrives in onScan; remove unregisters it.
        rootPresenter.setScanner(this)
    }

    override fun drop() {

    }

    override fun remove() {
        removeJobs()
        rootPresenter.removeScanner(this)
        view = null
    }

    /**
     * Shows progress as curCount over the number of parts plus one. For example, a kit with 3
     * comp_items and curCount "2" shows "2/4"; with no kit pending, the total is 1.
     */
    private fun updateCountText(curCount: String) {
        var tempVolume = 0
        if (tempCompItem != null && tempCompItem!!.comp_items != null) tempVolume = tempCompItem!!.comp_items!!.size
        // the kit's main item counts too
        tempVolume += 1
        val volume = "" + tempVolume
        view?.updateCountText(str(R.string.scan_unit) + ": " + curCount + "/" + volume)
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.bFreeScanEquGoConsumable -> rootPresenter.showScreen("select-consumable", rootPresenter.params["free-scan-equ"])
            R.id.bFreeScanEquGoKit -> rootPresenter.showScreen("add-kit", rootPresenter.params["free-scan-equ"])
            R.id.clFreeSetWorkStatusSetWorking -> {
                view?.hideSelectWorkStatusScreen()
                // The tag is cast to the equipment shown on the status screen. For a kit, the
                // working flag goes on comp_main and part scanning starts, but the count text is
                // not refreshed here.
                val equ = tag as MEquipment
                val selCell = rootPresenter.params["free-scan-equ"] as MCell

                if (equ.comp_main == null) {
                    equ.set_work(true)
                    updateEqu(equ, selCell)
                } else {
                    // A second kit cannot start while one is pending; only a toast is shown.
                    if (tempCompItem == null) {
                        tempSelectedCell = selCell
                        tempCompItem = equ
                        tempCompItem!!.comp_main!!.set_work(true)
                        scannedItemsText += if (!scannedItemsText.endsWith(":")) ", " else " "
                        scannedItemsText = scannedItemsText + tempCompItem!!.tname + " " + tempCompItem!!.tmark + " " + tempCompItem!!.tmodel
                        view?.setScanItemsText(scannedItemsText)
                        toast(R.string.scan_part_of_kit)
                    } else {
                        toast("что то не так, сообщите разработчику об этой ситуации")
                    }
                }
            }
            R.id.clFreeSetWorkStatusSetNotWorking -> {
                view?.hideSelectWorkStatusScreen()
                toast(R.string.error_equipment_not_working)
            }
            R.id.fabFreeScanEquExit -> rootPresenter.showScreen("free", null)
        }
    }

    override fun onScan(data: String) {
        // Kit mode needs all of these conditions; otherwise the scan falls back to the base
        // presenter's handling.
        if (tempCompItem != null && tempCompItem!!.comp_items != null && !tempCompItem!!.comp_items!!.isEmpty() && tempCompItem!!.comp_main != null && tempSelectedCell != null) {
            var isUsedOnThisKit = false
            var scanCorrect = false
            // Every part whose label matches is checked. An unmarked one is marked through
            // localProperty and added to the list; an already marked one flags a repeat scan.
            for (item in tempCompItem!!.comp_items!!) {
                if (item.label == data) {
                    if (item.localProperty != true) {
                        scannedItemsText += "\n" + item.tname + " " + item.tmark + " " + item.tmodel
                        item.localProperty = true
                        view?.setScanItemsText(scannedItemsText)
                        scanCorrect = true
                    } else isUsedOnThisKit = true
                }
            }
            // If any matching part was already marked, the repeat toast is shown, even if another
            // matching part was newly marked in this pass.
            if (isUsedOnThisKit) {
                toast(R.string.error_item_also_scan_for_this_kit)
            } else {
                if (!scanCorrect) {
                    toast(R.string.error_need_valid_kit_item)
                } else {
                    var curCount = 0
                    for (item in tempCompItem!!.comp_items!!) {
                        if (item.localProperty == true) {
                            curCount++
                        }
                    }
                    // The main item adds one to the count, so with 3 parts and 2 marked the text
                    // reads "3/4".
                    updateCountText("" + (curCount + 1))
                    // Only when every part is marked is comp_main stored in the kept cell.
                    if (curCount == tempCompItem!!.comp_items!!.size) {
                        updateEqu(tempCompItem!!.comp_main!!, tempSelectedCell!!)
                    } else {
                        toast(R.string.scan_part_of_kit)
                    }
                }
            }
        } else {
            super.onScan(data)
        }
    }

    override fun onEquipmentLoad(equ: MEquipment) {
        // A positive cid means the equipment already sits in a cell, so it is refused. The block
        // name and position are shown when the cell object is present.
        if (equ.cid > 0) {
            if (equ.cell != null) {
                toast(str(R.string.error_equipment_is_in_cell) + " " + str(R.string.block) + " " + equ.cell!!.name + " " + str(R.string.cell_num) + " " + equ.cell!!.block_pos)
            } else {
                toast(R.string.error_equipment_is_in_cell)
            }
        } else if (!equ.is_work()) {
            view?.showSelectWorkStatusScreen(equ)
        } else {
            val selCell = rootPresenter.params["free-scan-equ"] as MCell

            if (equ.comp_main == null) {
                updateEqu(equ, selCell)
            } else {
                // Starts kit mode. The main item counts as 1, and later scans go to the part loop
                // in onScan.
                tempSelectedCell = selCell
                tempCompItem = equ
                scannedItemsText = scannedItemsText + "\n" + tempCompItem!!.tname + " " + tempCompItem!!.tmark + " " + tempCompItem!!.tmodel
                view?.setScanItemsText(scannedItemsText)
                updateCountText("1")
                toast(R.string.scan_part_of_kit)
            }
        }
    }

    private fun updateEqu(equ: MEquipment, cell: MCell) {
        // Nothing is saved unless the door opens; the cell's block_pos identifies the door to
        // openCell.
        rootPresenter.openCell(cell.block_pos, object : CellOpenCallback(cell.block_pos) {
            override fun onCellOpen(res: Boolean, msg: String) {
                if (res) {
                    // Binds the equipment to the cell: cid takes the cell id, while uid and ocid
                    // are zeroed.
                    equ.uid = 0
                    equ.cid = cell.id
                    equ.ocid = 0L

                    DcEqu.updateEquipment(equ, false, rootPresenter.customProjectData.isEnableOrionCardLock(), false, object : DcEqu.IEquipmentUpdate {
                        override fun onEquipmentUpdate(res: Boolean) {
                            if (res) {
                                // After a successful save, the cell holds the equipment, the close
                                // screen opens with the cell position, the LEDs refresh and a log
                                // entry is uploaded.
                                cell.equipment = equ
                                rootPresenter.showScreen("add-item-close-admin", cell.block_pos)
                                rootPresenter.updateLed()
                                // Missing current-user fields become -1 or "???". Label, serial
                                // and inventory links are added only when no kit is pending;
                                // otherwise the kit and all its parts are listed.
                                DcLog.uploadLog(cell.block, rootPresenter.currentMen?.id ?: -1L, equ.tid, equ.id, equ.cid, MCell.RETURN_ITEM_ADMIN, "" +
                                        str(R.string.admin2) + ' ' +
                                        (rootPresenter.currentMen?.mname ?: "???") + ' ' +
                                        (rootPresenter.currentMen?.msurname ?: "???") + ' ' +
                                        str(R.string.label2) + ": " +
                                        DcLog.toMenLinkLabel(rootPresenter.currentMen?.mlabel ?: "???", cell.block, rootPresenter.currentMen?.id ?: -1L) +
                                        ' ' + str(R.string.placed) + ' ' +
                                        equ.tname + ' ' +
                                        DcLog.toCellLink(str(R.string.cell) + ": " + cell.block_pos, cell.id) +
                                        (if (tempCompItem == null) " " + str(R.string.label2) + ": " + DcLog.toEquLabel(equ.label, equ.id) +
                                                " " + str(R.string.serial) + ": " + DcLog.toSerialLink(equ.ser_num) +
                                                " " + str(R.string.inv_num) + ": " + DcLog.toInvNumLink(equ.inv_num) else "") +
                                        " " + str(R.string.block) + ": " + rootPresenter.getBlockStr() + (if (tempCompItem != null) " " + str(R.string.kits) + ": " + AddKitAdminPresenter.getScannedItemsLogStr(ArrayList<MEquipment>().apply { add(tempCompItem!!); addAll(tempCompItem!!.comp_items!!) }) else ""),
                                        MCell.equOnBoxEstateLogDescription, MCell.equOnBoxEstateLogColor, equ.estat_des, equ.estat_color)
                            } else {
                                toast(R.string.update_equipment_error)
                            }
                        }
                    })
                } else {
                    // A failed door opening is logged and the flow returns to the admin screen.
                    uploadLogErrorOpenDoor(cell)
                    rootPresenter.showScreen("admin", null)
                }
            }
        })
    }

    override fun onMenLoad(men: MMan) {

    }

    override fun onChangeCellStates() {

    }
}
