/*
 * Runs a diagnostic screen and handles its clicks. While a view is attached it is registered with
 * rootPresenter as the scanner. When a man or an equipment item is loaded, it fetches the related
 * equipment, man or cells through DcInfo, then passes the filled model to the view. The door test
 * opens every cell in rootPresenter.cells strictly one after another. Returning equipment chooses
 * a target cell, moves the item into it, and switches to the "set-work-status-worker" screen;
 * refusals are shown as toasts and logged through DcLog.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcInfo
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.dc.DcMan
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.worker.IDiagnostic

class DiagnosticPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {
    /**
     * Set in take and cleared in remove; callbacks use view?., so results that arrive after remove
     * are dropped.
     */
    private var view: IDiagnostic? = null

    override fun take(v: Any) {
        view = v as IDiagnostic
        rootPresenter.setScanner(this)
    }

    override fun drop() {

    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view = null
    }

    /**
     * Each open starts only from the previous one's callback, so doors open one at a time in list
     * order and the chain ends when pos reaches cells.size. With 3 cells it runs pos 0, 1, 2 and
     * stops at 3. A failed open is logged through uploadLogErrorOpenDoor and does not stop the
     * chain.
     */
    private fun openAllDoor(pos: Int, cells: ArrayList<MCell>) {
        if (pos < cells.size) {
            val blockPos = cells[pos].block_pos
            val cell = cells[pos]
            rootPresenter.openCell(object : CellOpenCallback(blockPos, s) {
                override fun onCellOpen(result: Boolean, msg: String?) {
                    toast("open door pos:$pos block_pos:$blockPos result:$result")
                    if (!result) {
                        uploadLogErrorOpenDoor(cell)
                    } else
                        logOpen(cell)
                    openAllDoor(pos + 1, cells)
                }
            })
        }
    }

    /**
     * Uploads a normal-importance entry naming the current man and the opened cell. A missing man
     * gives "???" for the text fields and -1 for the id; a missing block id gives 0.
     */
    private fun logOpen(cell: MCell) {
        val idBlock = rootPresenter.blockId?.toLong() ?: 0L
        val fn = rootPresenter.currentMen?.mname ?: "???"
        val sn = rootPresenter.currentMen?.msurname ?: "???"
        val idWho = rootPresenter.currentMen?.id ?: -1L
        val menLabel = rootPresenter.currentMen?.mlabel ?: "???"
        DcLog.uploadLog(
            rootPresenter.s, idBlock, idWho, 0, 0, cell.id, MCell.IMPORTANCE_NORMAL,
            str(R.string.admin2) + " " +
                    fn + " " +
                    sn + " " + str(R.string.label2) +
                    ": " + DcLog.toMenLinkLabel(menLabel, idBlock, idWho) + " " +
                    str(R.string.open_cell_service) + " " +
                    DcLog.toCellLink(str(R.string.cell2) + ": " + cell.block_pos, cell.id) + " " +
                    str(R.string.block) + " " +
                    rootPresenter.blockStr, "", "", "", ""
        )
    }

    /**
     * Copies the cells into a new list so the chain walks a fixed snapshot; a null or empty list
     * starts nothing.
     */
    private fun openAllDoor() {
        val cells = rootPresenter.cells
        if (cells != null && !cells.isEmpty())
            openAllDoor(0, ArrayList(cells))
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.llDiagnosticActionTake -> beginTakeItemAndCloseCellScreen(s, tag as MCell, false, false)
            R.id.bEquCellOpen -> {
                tag as MEquipment
                // Uses the owner cell id when it is positive, else the current one: ocid 0 and cid
                // 15 looks up cell 15.
                val cell = rootPresenter.findCellById(
                    if (tag.ocid > 0)
                        tag.ocid
                    else
                        tag.cid
                )
                // If no cell matches, nothing happens; unlike the door test, a successful open is
                // not logged here.
                if (cell != null)
                    rootPresenter.openCell(cell.block_pos, object : CellOpenCallback(cell.block_pos, s) {
                        override fun onCellOpen(result: Boolean, msg: String?) {
                            if (!result) {
                                uploadLogErrorOpenDoor(cell)
                            }
                        }
                    })
            }
            R.id.bEquReturn -> {
                tag as MEquipment
                onEquObtain(tag, rootPresenter, false)
            }
            R.id.fabDiagnosticGoDoorTest -> openAllDoor()
            R.id.fabDiagnosticExit -> rootPresenter.showScreen("default", null)
        }
    }

    /**
     * fromCash is ignored; the equipment list is stored on men before the view gets men.
     */
    override fun onMenLoad(men: MMan, fromCash: Boolean) {
        rootPresenter.setPb(true)
        DcInfo.loadEquByMenId(s, men.id, object : DcEqu.IEquLoad {
            override fun onEquLoad(items: ArrayList<MEquipment>) {
                rootPresenter.setPb(false)
                men.equ = items
                view?.setInfo(men)
            }
        })
    }

    /**
     * The first loaded cell becomes old_cell or cell depending on isOldCid; a null or empty result
     * leaves equ unchanged, but the view still receives equ.
     */
    private fun fillCellToEqu(cid: Long, equ: MEquipment, isOldCid: Boolean) {
        rootPresenter.setPb(true)
        DcInfo.loadCellById(s, cid, object : DcCell.ICellLoad {
            override fun onCellsLoad(cells: ArrayList<MCell>?) {
                rootPresenter.setPb(false)
                if (!cells.isNullOrEmpty()) {
                    if (isOldCid) {
                        equ.old_cell = cells[0]
                    } else {
                        equ.cell = cells[0]
                    }
                }
                view?.setInfo(equ)
            }
        })
    }

    /**
     * An item held by a man (uid > 0) loads the man and then its owner cell ocid; an item lying in
     * a cell (cid > 0) loads that cell; any other item is shown as it is.
     */
    override fun onEquipmentLoad(equ: MEquipment) {
        if (equ.uid > 0) {
            rootPresenter.setPb(true)
            DcInfo.loadMenById(s, equ.uid, object : DcMan.IMenLoad {
                override fun onMenLoad(men: MMan?) {
                    rootPresenter.setPb(false)
                    equ.men = men
                    fillCellToEqu(equ.ocid, equ, true)
                }
            })
        } else if (equ.cid > 0)
            fillCellToEqu(equ.cid, equ, false)
        else
            view?.setInfo(equ)
    }


    private fun onEquObtain(equ: MEquipment, rootPresenter: RootPresenter, fromCash: Boolean) {
        var cell: MCell? = null
        var needCloseScreen = false
        val returnBlockStatus = rootPresenter.customProjectData.returnBlockStatus()
        val equBlockId = equ.old_cell?.block
        val currentBlock = rootPresenter.currentBlock
        val isEquFromCurBlock = if (currentBlock != null && equ.old_cell!!.block == currentBlock.id
        ) {
            true
        } else
            false
        val isEquFromStageBlock = rootPresenter.isBlockFromStage(equBlockId)
        // && binds tighter than ||, so status 1 always allows the return, while status 2 allows it
        // only for a block from the stage.
        if (fromCash || isEquFromCurBlock || returnBlockStatus == 1 || returnBlockStatus == 2 && isEquFromStageBlock
        ) {
            //set_work_status
            if (rootPresenter.currentBlock?.ret_any_cell == true) {
            } else {
                var oldCell = rootPresenter.findCellById(equ.ocid)
                // The owner cell is reused only if it is found, empty and unlocked.
                if (oldCell != null && oldCell.equipment == null && !oldCell.is_lock) {
                    cell = oldCell
                } else {
                    toast(R.string.error_owned_cell_is_not_empty)
                    // Set only when the owner cell exists and is locked; it is passed on to the
                    // next screen.
                    needCloseScreen = oldCell != null && oldCell.is_lock
                }
            }
            if (cell == null) {
                // Falls back to the first empty cell, passing true and the item's csid.
                cell = rootPresenter.findFirstEmptyCell(true, equ.csid)
            }
            if (cell == null) {
                toast(R.string.error_cell_not_found)
                onCellNotFound(equ)
            } else {
                // Moves the item from the man to the cell: old_uid keeps the former holder, uid
                // becomes 0, cid points to the new cell and ocid is cleared. The cell gets the
                // item in memory before the status screen opens.
                equ.old_uid = equ.uid
                equ.uid = 0
                equ.cid = cell.id
                equ.ocid = 0
                cell.equipment = equ
                rootPresenter.showScreen("set-work-status-worker", arrayOf(cell, fromCash, needCloseScreen))
            }
        } else {
            // The item belongs to a block this return rule does not allow, so it is refused and
            // logged.
            toast(R.string.error_cell_another_box)
            onEquInAnotherBoxLog(equ)
        }
    }

    /**
     * Logs the failed return with CELL_NOT_FOUND_DIAGNOSTIC, the item's type id, id and cid, its
     * serial, inventory number, type name and label, and the man who tried.
     */
    private fun onCellNotFound(equ: MEquipment) {
        val idBlock = rootPresenter.blockId!!.toLong()
        val idEqu = equ.id
        val cid = equ.cid
        val idWho = rootPresenter.currentMen?.id ?: -1L
        val menLabel = rootPresenter.currentMen?.mlabel ?: "???"
        val fn = rootPresenter.currentMen?.mname ?: "???"
        val sn = rootPresenter.currentMen?.msurname ?: "???"
        DcLog.uploadLog(
            rootPresenter.s, idBlock, idWho, equ.tid, idEqu, cid, MCell.CELL_NOT_FOUND_DIAGNOSTIC,
            str(R.string.men) + " " + fn + " " + sn + " " +
                    str(R.string.label2) + ": " + DcLog.toMenLinkLabel(menLabel, idBlock, idWho) + " " +
                    str(R.string.tried_return_equ_but_cell_not_found) + "  " +
                    str(R.string.serial) + ": " + DcLog.toSerialLink(equ.ser_num) + " " +
                    str(R.string.inv_num) + ": " + DcLog.toInvNumLink(equ.inv_num) + " " +
                    equ.tname + " " +
                    str(R.string.label2) + ": " + DcLog.toEquLabel(equ.label, idEqu) + " " +
                    str(R.string.block) + ": " +
                    rootPresenter.blockStr, "", "", "", ""
        )
    }
}
