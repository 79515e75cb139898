/*
 * Drives the admin flow for placing a consumable into a cell: it loads consumable types into the
 * view, lets the admin pick one and a count, then opens the cell and records the placement. Taking
 * a view registers the presenter as the root scanner and starts the load, whose result comes back
 * through onConsumableLoad; remove undoes both. setConsumable reads its target cell from the root
 * presenter's "select-consumable" parameter, which must hold an MCell before it is called.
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
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.admin.ISelectConsumable

class SelectConsumablePresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter, IScanner, DcEqu.IConsumableLoad {
    private var view: ISelectConsumable? = null
    override fun take(v: Any) {
        view = v as ISelectConsumable
        rootPresenter.setScanner(this)
        update()
    }

    /**
     * Turns the progress bar on before the asynchronous load; onConsumableLoad turns it off and
     * reaches the view null-safely, since remove may have cleared it by then.
     */
    fun update() {
        rootPresenter.setPb(true)
        DcEqu.loadConsumableTypes(s, this)
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    override fun drop() {}
    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabSelectConsumableExit -> {
                rootPresenter.showScreen("admin", null)
            }
            // The tag of a clicked item must be the MEquipment it shows, or the cast throws.
            R.id.cvTaskItem -> {
                view?.showCountScreen(tag as MEquipment)
            }
        }
    }

    override fun onConsumableLoad(items: ArrayList<MEquipment>) {
        rootPresenter.setPb(false)
        view?.onConsumableItems(items)
    }

    fun setConsumable(count: Int, equ: MEquipment) {
        val cell = rootPresenter.params["select-consumable"] as MCell
        // The door is opened first; equ is linked to the cell and passed to DcEqu.addConsToCell
        // only after the open reports success.
        rootPresenter.openCell(cell.block_pos, object : CellOpenCallback((cell.block_pos), s) {
            override fun onCellOpen(res: Boolean, msg: String?) {
                // A failed open logs the door error and returns to the admin screen without
                // changing equ or the cell.
                if (!res) {
                    uploadLogErrorOpenDoor(cell)
                    rootPresenter.showScreen("admin", null)
                    return
                }
                // cid is set before addConsToCell so the update carries the target cell id, and it
                // stays set even if that update fails.
                equ.cid = cell.id
                rootPresenter.setPb(true)
                DcEqu.addConsToCell(s, count, equ, object : DcEqu.IEquipmentUpdate {
                    override fun onEquipmentUpdate(res: Boolean) {
                        rootPresenter.setPb(false)
                        // Only a successful update attaches equ to the cell locally, moves to the
                        // close screen for this block position, stamps the action start time and
                        // refreshes the LEDs.
                        if (res) {
                            cell.equipment = equ
                            rootPresenter.showScreen("add-item-close-admin", cell.block_pos)
                            rootPresenter.cellActionStartTime = System.currentTimeMillis()
                            rootPresenter.updateLed()
                            // The message joins the admin's name, surname and label, the
                            // consumable type, a cell link, the block and the count; a missing
                            // admin field shows as "???" and a missing admin id as -1.
                            DcLog.uploadLog(
                                rootPresenter.s,
                                cell.block,
                                rootPresenter.currentMen?.id ?: -1L,
                                equ.tid,
                                equ.id,
                                equ.cid,
                                MCell.RETURN_ITEM_ADMIN,
                                str(R.string.admin2) + " " +
                                        (rootPresenter.currentMen?.mname
                                                ?: "???") + " " +
                                        (rootPresenter.currentMen?.msurname
                                                ?: "???") + " " + str(R.string.label2) + ": " +
                                        DcLog.toMenLinkLabel(rootPresenter.currentMen?.mlabel
                                                ?: "???", cell.block, rootPresenter.currentMen?.id ?: -1L) + " " +
                                        str(R.string.placed) + " " + str(R.string.consumable) + " " +
                                        equ.tname + " " + DcLog.toCellLink(
                                    str(R.string.cell) + ": " +
                                            cell.block_pos, cell.id) +
                                        " " + str(R.string.block) + ": " + rootPresenter.blockStr + " " +
                                        str(R.string.count) + ": " + count,
                                equ.estat_des ?: "",
                                equ.estat_color ?: "",
                                equ.estat_des_old ?: "",
                                equ.estat_color_old ?: "")

                        } else {
                            toast(R.string.update_equipment_error)
                        }
                    }
                })
            }
        })
    }

}
