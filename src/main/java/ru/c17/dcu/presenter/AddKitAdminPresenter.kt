/*
 * Runs an admin screen where a kit type is chosen and its member equipment is scanned item by item
 * into a target cell. take registers the presenter as scanner, reads the target cell from
 * rootPresenter.params["free-scan-equ"] and loads kit types into the view; clicking a kit sets
 * selectedKit and switches the label to scan mode. Each scan arrives in onEquipmentLoad, which
 * stores accepted items in scannedEqu by tid until every id from createKitIds is covered. Then the
 * kit and its items are rebound to the cell, the cell is opened, and only after a successful open
 * is the kit saved and logged.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.admin.IAddKit

class AddKitAdminPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {

    /**
     * Accepted items keyed by tid; the keys both reject repeat scans and strike ids from the kit's
     * remaining list.
     */
    private val scannedEqu = HashMap<Long, MEquipment>()
    /**
     * Gains one line per accepted item that does not complete the kit, and is never reset while
     * the presenter lives.
     */
    private var scannedItemsText = "${str(R.string.will_scan)}:"
    /**
     * Set in take; the completion path dereferences it with !!, so take must run before a scan can
     * finish a kit.
     */
    private var selectedCell: MCell? = null
    /**
     * Stays null until the user clicks a kit, and while it is null every scan is ignored.
     */
    private var selectedKit: MEquipment? = null

    private var view: IAddKit? = null

    override fun take(v: Any) {
        view = v as IAddKit

        rootPresenter.setScanner(this)
        // The cast throws if the param is absent or not an MCell.
        selectedCell = rootPresenter.params["free-scan-equ"] as MCell

        DcEqu.loadKitTypes(s, object : DcEqu.IKitsLoad {
            override fun onKitsLoad(items: ArrayList<MEquipment>) {
                if (items.isNotEmpty()) {
                    view?.onKitList(items)
                } else {
                    toast(R.string.kit_types_not_found)
                }
            }
        })
        //  Показываем то что не в режиме сканирования
        view?.setLabelScanMode(false)
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    override fun drop() {
        remove()
    }

    private fun updateCountText() {
        // With three of a five-item kit scanned this shows "3/5"; before a kit is chosen the total
        // is 0.
        val countTotal = (selectedKit?.kit_items?.size ?: 0).toString()
        val countScan = scannedEqu.values.size.toString()
        view?.updateCountText("${str(R.string.scan_unit)}: $countScan/$countTotal")
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabReturnAddKitScreen -> {
                rootPresenter.showScreen("admin", null)
            }
            //  Пользователь выбрал набор, переводим приложение в режим сканирования
            R.id.tvCellItemDes, R.id.cvTaskItem -> {
                selectedKit = tag as MEquipment
                //  Отображаем то что в режиме сканирования
                view?.setLabelScanMode(true)
                updateCountText()
            }
        }
    }

    override fun onEquipmentLoad(equ: MEquipment) {
        // Guards run in order: no kit, kit without items, then an already-scanned tid all return
        // silently, with no toast.
        if (selectedKit == null) {
            return
        }
        if (selectedKit?.kit_items.isNullOrEmpty()) {
            return
        }
        if (scannedEqu.keys.contains(equ.tid)) {
            return
        }
        // A fresh id list is built on every call; for kit ids [10, 11, 12] with 10 and 11 already
        // stored, scanning 12 empties the list and creates the kit.
        var notScannedKitIds = selectedKit!!.createKitIds()
        if (!notScannedKitIds.contains(equ.tid)) {
            toast(R.string.error_kit_not_included_equ)
            return
        }
        // Only items with comp_id 0L are stored; any other value shows the already-in-kit toast
        // and leaves scannedEqu unchanged.
        if (equ.comp_id == 0L) {
            scannedEqu[equ.tid] = equ

            // This strikes every stored tid, including the one just added, so what remains is
            // exactly the unscanned ids.
            for (id in scannedEqu.keys) {
                notScannedKitIds.remove(id)
            }

            //  Если больше не осталось элементов для сканирования
            if (notScannedKitIds.isEmpty()) {
                // The lines are copied from scannedEqu before the fields below are rewritten in
                // place.
                val lines = ArrayList<MEquipment>(scannedEqu.values)

                val cell = selectedCell!!

                //  1.  Заполняем переменные для создания набора
                selectedKit!!.old_uid = selectedKit!!.uid
                selectedKit!!.uid = 0L
                selectedKit!!.cid = cell.id
                selectedKit!!.ocid = 0L

                //  2.  Добавляем набор в ячейку
                cell.equipment = selectedKit

                //  3. Заполняем набор для отображения в координатах нужной ячейки
                for (line in lines) {
                    line.old_uid = line.uid
                    line.uid = 0L
                    line.cid = cell.id
                    line.ocid = 0L
                }

                //  4.  Открываем ячейку
                rootPresenter.openCell(object : CellOpenCallback(cell.block_pos, s) {
                    override fun onCellOpen(res: Boolean, msg: String?) {
                            if (res) {
                                //  Сохраняем набор
                                DcEqu.createKit(
                                    s,
                                    selectedKit!!,
                                    lines,
                                    false,
                                    object : DcEqu.IEquipmentUpdate {
                                        override fun onEquipmentUpdate(res: Boolean) {
                                            if (res) {
                                                // Logging runs only after a successful save, and it
                                                // reads scannedEqu, which still holds the full
                                                // scanned set.
                                                createKitLogging(selectedKit!!, selectedCell!!)
                                                rootPresenter.showScreen("admin", null)
                                            }
                                            else {
                                                // On a failed save the screen stays as it is.
                                                toast(R.string.error_kit_create)
                                            }
                                        }
                                    }
                                )
                            } else {
                                // When the door fails to open, an error log is uploaded for the
                                // cell and the admin screen is shown.
                                selectedCell?.let { uploadLogErrorOpenDoor(it) }

                                rootPresenter.showScreen("admin", null)
                            }
                    }
                })
            }
            //  Иначе продолжаем сканирование
            else {
                scannedItemsText += "\n${equ.tname} ${equ.tmark} ${equ.tmodel}"
                view?.setScanItemsText(scannedItemsText)
                updateCountText()
                toast(R.string.kit_item_add_complete)
            }
        }
        else {
            toast(R.string.error_equ_already_in_kit)
        }
    }

    /**
     * Builds one log comment from the current admin, the kit, the cell and every scanned item,
     * then uploads it with the kit's tid, id and cid; missing admin fields become "???" and a
     * missing admin id becomes -1.
     */
    private fun createKitLogging(equ: MEquipment, cell: MCell) {
        val block = cell.block
        val tid = equ.tid
        val id = equ.id
        val cid = equ.cid

        val adminName = rootPresenter.currentMen?.mname ?: "???"
        val adminSurname = rootPresenter.currentMen?.msurname ?: "???"
        val menId = rootPresenter.currentMen?.id ?: -1L
        val mlabel = rootPresenter.currentMen?.mlabel ?: "???"

        val estatDes = equ.estat_des ?: ""
        val estatColor = equ.estat_color ?: ""
        val estatDesOld = equ.estat_des_old ?: ""
        val estatColorOld = equ.estat_color_old ?: ""

        val cmt = "${str(R.string.admin2)} $adminName $adminSurname" +
                " ${str(R.string.label2)}: ${DcLog.toMenLinkLabel(mlabel, block, menId)}" +
                " ${str(R.string.create_kit)}: ${equ.tname}" +
                " ${DcLog.toCellLink("${str(R.string.cell)}: ${cell.block_pos}", cell.id)}" +
                " ${str(R.string.block)}: ${rootPresenter.blockStr}" +
                " ${str(R.string.kits)}: ${getScannedItemsLogStr(ArrayList(scannedEqu.values))}"

        DcLog.uploadLog(
                rootPresenter.s,
                block,
                menId,
                tid,
                id,
                cid,
                MCell.RETURN_ITEM_ADMIN,
                cmt,
                estatDes,
                estatColor,
                estatDesOld,
                estatColorOld
        )
    }

    companion object {
        /**
         * Each item adds a "<br>"-prefixed entry with its label, serial and inventory links; an
         * empty list yields "".
         */
        fun getScannedItemsLogStr(items: ArrayList<MEquipment>): String {
            var cmt = ""
            for (equ in items) {
                cmt += "<br>${equ.tname}" +
                        " ${str(R.string.label2)}: ${DcLog.toEquLabel(equ.label, equ.id)}" +
                        " ${str(R.string.serial)}: ${DcLog.toSerialLink(equ.ser_num)}" +
                        " ${str(R.string.inv_num)}: ${DcLog.toInvNumLink(equ.inv_num)}"
            }
            return cmt
        }
    }
}
