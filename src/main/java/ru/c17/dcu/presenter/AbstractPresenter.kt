package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcInfo
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.utils.CellOpenCallback

/**
 * Base of the screen presenters: the app's RootPresenter, the screen scope, the scan routing
 * (label -> man / equipment through DcInfo.loadType) and the cell actions shared by the screens.
 */
abstract class AbstractPresenter(val s: CoroutineScope) : JobPresenter(), IScanner {
    @JvmField
    val rootPresenter: RootPresenter = app().rootPresenter

    fun getRootPresenter() = rootPresenter

    /**
     * A failed request falls back to a man cached by an earlier scan of the same label.
     */
    override fun onScan(data: String) {
        val orion = rootPresenter.currentBlock?.orion_lab_encode ?: false
        jobs.add(DcInfo.loadType(s, rootPresenter.blockId, data, orion, object : DcInfo.ITypeCombi {
            override fun onTypeData(
                men: MMan?,
                equ: MEquipment?,
                serverOk: Boolean,
                noAnswer: Boolean
            ) {
                if (!serverOk) {
                    val cashed = rootPresenter.dataCash.getMen(data)
                    if (cashed != null) onMenLoad(cashed, true) else onLabelDataNotLoad(data)
                } else if (men != null) {
                    rootPresenter.dataCash.setMen(men)
                    val owned = men.equOnHand ?: ArrayList<MEquipment>().also { men.equOnHand = it }
                    rootPresenter.dataCash.setOwnedEquList(men.mlabel, owned)
                    LocalSettings.DcSettings.editor()
                        .putString("last_scanned_men_label", data).apply()
                    onMenLoad(men, false)
                } else if (equ != null) onEquipmentLoad(equ) else onUnknownLabel(data)
            }
        }))
    }

    open fun onMenLoad(men: MMan, fromCash: Boolean) {}

    open fun onEquipmentLoad(equ: MEquipment) {}

    open fun onUnknownLabel(label: String) = toast(R.string.unknown_label)

    open fun onLabelDataNotLoad(data: String) = toast(R.string.error_no_response)

    open fun isAdmin(): Boolean = rootPresenter.currentMen?.isAdmin() == true

    /**
     * Product block: the man's linked cells and the cells holding his parcels or products.
     */
    open fun onProductBlockMenLoad() {
        val men = rootPresenter.currentMen ?: return
        val cells = rootPresenter.findLinkedCellsByMen(men.id, false)
        val cellIds = (men.parcels?.map { it.cid } ?: emptyList()) + men.getProductsCellIds()
        cellIds.forEach { id ->
            rootPresenter.findCellById(id)?.let { if (it !in cells) cells.add(it) }
        }
        if (cells.isEmpty()) toast(R.string.error_cell_not_found)
        else rootPresenter.showScreen("select-linked-cell", arrayOf(cells))
    }

    /**
     * Opens the cell; a plain take hands its equipment to the current man (log 6), a quick reopen
     * only opens it again. Then the take-item-close screen waits for the door.
     */
    fun beginTakeItemAndCloseCellScreen(
        s: CoroutineScope,
        cell: MCell,
        isQuickOpen: Boolean,
        isOwnItem: Boolean
    ) {
        val men = rootPresenter.currentMen ?: return
        rootPresenter.openCell(cell.block_pos, object : CellOpenCallback(cell.block_pos, s) {
            override fun onCellOpen(res: Boolean, msg: String?) {
                if (!res) {
                    uploadLogErrorOpenDoor(cell)
                    rootPresenter.showScreen("default", null)
                    return
                }
                val equ = cell.equipment
                if (!isQuickOpen && equ != null) {
                    equ.ocid = cell.id
                    equ.cid = 0
                    equ.uid = men.id
                    val orionLock = rootPresenter.customProjectData.isEnableOrionCardLock()
                    DcEqu.updateEquipment(rootPresenter.s, equ, false, orionLock, true,
                        object : DcEqu.IEquipmentUpdate {
                            override fun onEquipmentUpdate(res: Boolean) {
                                if (!res) toast(R.string.error_update_equ_will_save_cash)
                                rootPresenter.dataCash.addOwnedEqu(men.mlabel, equ)
                                cell.equipment = null
                                rootPresenter.updateLed()
                                val cellLink = DcLog.toCellLink(
                                    str(R.string.cell) + ": " + cell.block_pos, cell.id)
                                log(cell.block, cell.id, MCell.TAKE_ITEM_WORKER,
                                    "${str(R.string.toget)} ${equ.tname} $cellLink ${equInfo(equ)}",
                                    equ,
                                    MCell.getEquOnHandEstateLogDescription(),
                                    MCell.getEquOnHandEstateLogColor(),
                                    MCell.getEquOnBoxEstateLogDescription(),
                                    MCell.getEquOnBoxEstateLogColor())
                            }
                        })
                }
                val text = str(R.string.take_item_close).replace("\$\$", cell.block_pos.toString())
                rootPresenter.showScreen("take-item-close",
                    arrayOf(text, cell.block_pos, cell.id, isQuickOpen, isOwnItem, false))
            }
        })
    }

    /**
     * Opens a cell for a parcel; add-item-close then sets its state once the door closes: 1 for a
     * master's parcel to uidTo, otherwise a used cell is emptied and an empty one marked busy.
     */
    fun openCellInParcelMode(
        s: CoroutineScope,
        isMasterOpen: Boolean,
        cell: MCell,
        openText: String,
        parcelMode: Boolean,
        uidTo: Long?
    ) = openCellAndWaitClose(s, cell, arrayOf(openText, cell.block_pos, null, false, null, false,
        parcelMode, isMasterOpen, uidTo))

    /**
     * Opens the man's linked cell (or the cell of his product); into an empty one add-item-close
     * records his product once the door closes.
     */
    fun beginProductModeIfCellLinked(men: MMan?, openText: String, cell: MCell) {
        if (men == null || (!cell.menInLinkedMenList(men.id) && cell.product?.uid != men.id)) {
            toast(R.string.not_your_product)
            return
        }
        openCellAndWaitClose(s, cell, arrayOf(openText, cell.block_pos, null, false, null, false,
            false, false, null, true, cell.product == null))
    }

    /**
     * Opens the cell, then shows add-item-close with these params (see AddItemWorkerPresenter).
     */
    fun openCellAndWaitClose(s: CoroutineScope, cell: MCell, params: Array<Any?>) =
        rootPresenter.openCell(cell.block_pos, object : CellOpenCallback(cell.block_pos, s) {
            override fun onCellOpen(res: Boolean, msg: String?) {
                if (res) {
                    rootPresenter.showScreen("add-item-close", params)
                    return
                }
                uploadLogErrorOpenDoor(cell)
                rootPresenter.showScreen("default", null)
            }
        })

    fun uploadLogOpenCellProductMode(
        cell: MCell,
        openText: String,
        estat_des: String,
        estat_color: String,
        estat_des_old: String,
        estat_color_old: String
    ) = log(cell.block, cell.id, MCell.DOOR_OPEN,
        "${DcLog.toCellLink(str(R.string.cell) + ": " + cell.block_pos, cell.id)} $openText", null,
        estat_des, estat_color, estat_des_old, estat_color_old)

    fun uploadLogErrorOpenDoor(cell: MCell) {
        toast(R.string.open_door_error)
        log(cell.block, cell.id, MCell.IMPORTANCE_ERROR, "${str(R.string.open_door_error)} " +
            DcLog.toCellLink(str(R.string.cell) + ": " + cell.block_pos, cell.id))
    }

    fun onEquInAnotherBoxLog(equ: MEquipment) = log(rootPresenter.currentBlock?.id ?: 0L, equ.ocid,
        MCell.DEVICE_CANNOT_RETURN_BOX,
        "${str(R.string.error_cell_another_box)}: ${equ.tname} ${equInfo(equ)}", equ,
        equ.estat_des ?: "", equ.estat_color ?: "",
        equ.estat_des_old ?: "", equ.estat_color_old ?: "")

    private fun equInfo(equ: MEquipment) =
        "${str(R.string.label2)}: ${DcLog.toEquLabel(equ.label, equ.id)} " +
            "${str(R.string.serial)}: ${DcLog.toSerialLink(equ.ser_num)} " +
            "${str(R.string.inv_num)}: ${DcLog.toInvNumLink(equ.inv_num)}"

    /**
     * Log entry headed by the current man ("???" and id -1 without one) and ended by the block
     * name.
     */
    private fun log(
        bid: Long,
        cid: Long,
        ltp: Int,
        text: String,
        equ: MEquipment? = null,
        des: String = "",
        color: String = "",
        desOld: String = "",
        colorOld: String = ""
    ) {
        val m = rootPresenter.currentMen
        val mid = m?.id ?: -1L
        val who = "${str(if (isAdmin()) R.string.admin2 else R.string.men)} " +
            "${m?.mname ?: "???"} ${m?.msurname ?: "???"} " +
            "${str(R.string.label2)}: ${DcLog.toMenLinkLabel(m?.mlabel ?: "???", bid, mid)}"
        DcLog.uploadLog(rootPresenter.s, bid, mid, equ?.tid ?: 0L, equ?.id ?: 0L, cid, ltp,
            "$who $text ${str(R.string.block)}: ${rootPresenter.blockStr}",
            des, color, desOld, colorOld)
    }
}
