/*
 * Lists the cells of the current block that hold equipment of one type and lets the worker take
 * the items one by one. take() registers the presenter and calls update(), which shows the
 * progress bar and requests the cells from DcCell. onCellsLoad then hides the progress bar and
 * hands the list to both the view and the root presenter. Tapping a cell opens its door, reassigns
 * that cell's equipment to the current man, and on a successful update records ownership and
 * uploads a log entry. Each cell-state change either returns to the default screen once all cells
 * are closed or reloads the list.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.view.fragments.worker.ITakeManyItemsWorker

class TakeManyItemsWorkerPresenter(val scope: CoroutineScope) : AbstractPresenter(scope),IPresenter,DcCell.ICellLoad {
    private var view: ITakeManyItemsWorker? = null

    override fun take(v: Any) {
        this.view=(v as ITakeManyItemsWorker)
        rootPresenter.setScanner(this)
        update()
    }

    fun update()  {
        rootPresenter.setPb(true)
        // The equipment type id is read from the root params under "take-many-items" and must be a
        // Long. blockId must already be set, or the !! throws.
        val equ_type_id= app().rootPresenter.params["take-many-items"] as Long
        DcCell.loadCellsByEquipmentType(s,rootPresenter.blockId!!,equ_type_id,this)
    }

    override fun remove() { rootPresenter.removeScanner(this); view=null }

    override fun onClick(id: Int, tag: Any?) {
        when(id) {
            R.id.cvTaskItem->{
                val cell= tag as MCell
                // Cells without equipment are ignored, so tapping an empty cell opens nothing.
                if (cell.equipment==null) return
                rootPresenter.openCell(cell.block_pos,object:CellOpenCallback(cell.block_pos,s) {
                    override fun onCellOpen(res: Boolean, msg: String?) {
                        // A failed open is logged and the screen closes without touching the
                        // equipment.
                        if (!res) {
                            uploadLogErrorOpenDoor(cell)
                            rootPresenter.showScreen("default", null)
                            return
                        }
                        val equ = cell.equipment!!
                        // Moves the equipment from the cell to the current man: the cell id is
                        // kept in ocid, cid is cleared and uid is set. currentMen must be present,
                        // or the !! throws.
                        equ.ocid=cell.id
                        equ.cid=0
                        equ.uid= rootPresenter.currentMen!!.id
                        if (equ.is_cons) equ.cid=0
                        // Passes the Orion card lock setting from the project data. The outcome
                        // arrives in onEquipmentUpdate.
                        DcEqu.updateEquipment(this@TakeManyItemsWorkerPresenter.s,equ,false,rootPresenter.customProjectData.isEnableOrionCardLock(),false,object:DcEqu.IEquipmentUpdate{
                            override fun onEquipmentUpdate(res:Boolean) {
                                // On failure only a toast is shown. The door is already open, but
                                // cell.equipment and the owned list stay unchanged.
                                if (!res) toast(R.string.update_equipment_error) else {
                                    val name = rootPresenter.currentMen!!.mlabel
                                    rootPresenter.dataCash.addOwnedEqu(name, equ)
                                    // Clearing the cell's equipment makes a second tap on the same
                                    // card return early at the null check.
                                    cell.equipment = null
                                    val menId = rootPresenter.currentMen?.id ?: -1L
                                    // The entry records the move from the on-box state, passed as
                                    // old, to the on-hand state, passed as new.
                                    DcLog.uploadLog(rootPresenter.s,cell.block,
                                        menId,
                                        equ.tid, equ.id, equ.cid,
                                        MCell.TAKE_ITEM_WORKER,
                                        str(R.string.men) + " " + (rootPresenter.currentMen?.mname ?: "???") + " " +
                                                (rootPresenter.currentMen?.msurname ?: "???") + " " + str(R.string.label2) + ": " + DcLog.toMenLinkLabel(rootPresenter.currentMen?.mlabel ?: "???", cell.block, menId) + " " +
                                                str(R.string.toget) + " " + equ.tname + " " + DcLog.toCellLink(str(R.string.cell) + ": " + cell.block_pos, cell.id) + " " + str(R.string.label2) + ": " + DcLog.toEquLabel(equ.label, equ.id) + " " +
                                                str(R.string.serial) + ": " + DcLog.toSerialLink(equ.ser_num) + " " + str(R.string.inv_num) + ": " + DcLog.toInvNumLink(equ.inv_num) + " " +
                                                str(R.string.block) + ": " + rootPresenter.blockStr,
                                        MCell.getEquOnHandEstateLogDescription(), MCell.getEquOnHandEstateLogColor(), MCell.getEquOnBoxEstateLogDescription(), MCell.getEquOnBoxEstateLogColor()
                                    )
                                }
                            }
                        })
                    }
                })
            }
            R.id.fabTakeManyItemsWorkerExit->{
                rootPresenter.showScreen("default", null)
            }
        }
    }

    override fun onChangeCellStates() {
        // While any cell is still open, each state change reloads the list through update(), and
        // the progress bar is shown again.
        if (rootPresenter.allCellsIsClosed()) rootPresenter.showScreen("default",null) else
            update()
    }

    override fun onCellsLoad(cells: ArrayList<MCell>?) {
        rootPresenter.setPb(false)
        // On a null result the previous list stays on screen and the root cells are not replaced.
        if (cells==null) {
            LogBuffer.add("onCellsLoad TakeManyItemsWorkerPresenter","cells are null")
            toast(R.string.error_cell_data_not_load)
            return
        }
        view?.fillCellData(cells)
        rootPresenter.setCells(cells)
    }

    override fun drop() {}
}
