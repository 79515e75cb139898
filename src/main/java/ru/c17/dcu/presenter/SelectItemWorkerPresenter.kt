/*
 * Lets a worker pick an item from a list built out of the root presenter's "select-item-worker"
 * array: index 0 holds the items, index 1 a flag passed on when taking, and index 2 marks a
 * return. For a take, cells are grouped by equipment type, and the mode field records whether the
 * list shows types or one type's cells, so clicks and the exit button act on the right kind of
 * tag. For a return, the list holds equipment, and a click places it into an allowed cell before
 * the work status screen.
 */
package ru.c17.dcu.presenter

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.view.fragments.worker.ISelectItemWorker

class SelectItemWorkerPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {
    private var view: ISelectItemWorker? = null
    /**
     * Set in take, changed by clicks and exit; onClick reads it to decide what a tapped tag is.
     */
    private var mode: ShowItemsMode = ShowItemsMode.TYPES
    /**
     * True while a launched item click is handled, so further item taps are ignored until it
     * finishes.
     */
    private var isProcessingClick = false
    override fun take(v: Any) {
        view = v as ISelectItemWorker

        val params = rootPresenter.params["select-item-worker"] as Array<*>
        // getOrNull with == true treats a short array or a non-Boolean entry as a normal take.
        val isReturn = params.getOrNull(2) == true

        if (isReturn) {
            mode = ShowItemsMode.RETURN_WO_LABEL
            @Suppress("UNCHECKED_CAST")
            val cellItems2 = params[0] as ArrayList<MEquipment>
            view?.setEquipmentItems(cellItems2)
            return
        }

        val cellItems = (params[0] as? ArrayList<*>)?.filterIsInstance<MCell>() ?: emptyList()
        val items = getTypes()
        // Example: cells of types 5, 5 and 7 give two types and the type list; cells all of type 5
        // skip that list and show those cells at once.
        if (items.size == 1) {
            mode = ShowItemsMode.ONE_TYPE_ITEMS
            val mCell = items.first()
            val tid = mCell.equipment?.tid ?: return

            view?.setItems(getCellsByType(tid), false)
        } else {
            mode = ShowItemsMode.TYPES
            view?.setItems(items, true)
        }
    }

    /**
     * Re-reads the parameter array on each call, keeps cells whose equipment type equals typeId
     * and orders them by block_pos; cells without equipment never match.
     */
    private fun getCellsByType(typeId: Long): List<MCell> {
        val params = rootPresenter.params["select-item-worker"] as Array<*>
        val cellsFilter =  (params[0] as? ArrayList<*>)?.filterIsInstance<MCell>() ?: emptyList()
        Log.d("TSD_DEBUG", "Filtering by typeId=$typeId")
        return cellsFilter.filter { cell ->
            val match = cell.equipment?.tid != null && typeId == cell.equipment?.tid
            if (match) Log.d("TSD_DEBUG", "Matched Cell id=${cell.id}, worker=${cell.men?.id}")
            match
        }.sortedBy { it.block_pos }
    }

    /**
     * Keeps the first cell met for each type as its representative and skips cells without
     * equipment; tids 5, 7, 5 give two entries, tid 5 keeping the first cell. The result follows
     * HashMap iteration order, not input order.
     */
    private fun getTypes(): List<MCell> {
        val params = rootPresenter.params["select-item-worker"] as Array<*>
        val cellItems = (params[0] as? ArrayList<*>)?.filterIsInstance<MCell>() ?: emptyList()
        val typeMap = HashMap<Long, MCell>()

        for (cell in cellItems) {
            val tid = cell.equipment?.tid ?: continue
            if (!typeMap.containsKey(tid)) {
                Log.d("TSD_DEBUG", "Type added tid=$tid, worker=${cell.men?.id}")
                typeMap[tid] = cell
            }
        }
        return typeMap.values.toList()
    }

    override fun remove() {
        view = null
    }

    override fun drop() {}

    /**
     * With more than one matching cell the worker picks among them; otherwise the only cell is
     * taken straight away.
     */
    private fun onTypeItemClick(typeId: Long, isTakeTimeReturnedDevice: Boolean) {
        val items = getCellsByType(typeId)
        if (items.size > 1) {
            mode = ShowItemsMode.ONE_TYPE_ITEMS
            view?.setItems(items, false)
        } else {
            beginTakeItemAndCloseCellScreen(s, items[0], false, isTakeTimeReturnedDevice)
        }
    }

    override fun onClick(id: Int, tag: Any?) {
        // Распаковываем флаг
        val params = rootPresenter.params["select-item-worker"] as Array<*>
        // Anything but a Boolean true at index 1 counts as false.
        val isTakeTimeReturnedDevice = params.getOrNull(1) == true

        when (id) {
            R.id.cvTaskItem, R.id.tvCellItemDes -> {
                if (isProcessingClick) return
                isProcessingClick = true

                // The mode is read when the coroutine runs, and the guard clears only after the
                // chosen action returns.
                scope.launch {
                    when (mode) {
                        ShowItemsMode.TYPES -> {
                            val cell = tag as? MCell
                            // A tag that is not an MCell or has no equipment falls back to type id
                            // 0.
                            val tid = cell?.equipment?.tid ?: 0L
                            onTypeItemClick(tid, isTakeTimeReturnedDevice)
                        }
                        ShowItemsMode.RETURN_WO_LABEL -> {
                            val equ = tag as MEquipment

                            onEquObtain(equ, false)
                        }
                        ShowItemsMode.ONE_TYPE_ITEMS -> {
                            beginTakeItemAndCloseCellScreen(s, tag as MCell, false, isTakeTimeReturnedDevice)
                        }
                    }
                    isProcessingClick = false
                }
            }
            R.id.fabSelectItemWorkerExit -> {
                val types = getTypes()
                // Going back to types only makes sense from one type's items when the type list
                // was not skipped. With one type, or from the types or a return, exit leaves the
                // screen.
                if (mode == ShowItemsMode.ONE_TYPE_ITEMS && types.size != 1) {
                    mode = ShowItemsMode.TYPES
                    view?.setItems(getTypes(), true)
                } else {
                    rootPresenter.showScreen("default", null)
                }
            }
        }
    }
    /**
     * TYPES lists one cell per type, ONE_TYPE_ITEMS the cells of one type, RETURN_WO_LABEL
     * equipment being returned.
     */
    enum class ShowItemsMode {
        TYPES,
        ONE_TYPE_ITEMS,
        RETURN_WO_LABEL
    }

    /**
     * Chooses the cell that receives returned equipment and hands it to the work status screen;
     * does nothing once the view is gone.
     */
    private fun onEquObtain(equ: MEquipment, fromCash: Boolean) {
        if (view == null) return

        val returnBlockStatus = rootPresenter.customProjectData.returnBlockStatus()
        val old_block = equ.old_cell?.block
        val currentBlockId = rootPresenter.currentBlock?.id
        val isInCurrentBlock = !fromCash && old_block == currentBlockId
        val isInStageBlock = !fromCash && rootPresenter.isBlockFromStage(old_block)
        val allowEmptyReturn = fromCash || isInCurrentBlock || returnBlockStatus == 1
        // This holds when fromCash is set, the old cell's block is the current block,
        // returnBlockStatus is 1, or it is 2 and the old block is a stage block; otherwise the
        // return is refused and logged.
        val allowNotEmptyReturn = allowEmptyReturn || (returnBlockStatus == 2 && isInStageBlock)

        if (!allowNotEmptyReturn) {
            toast(R.string.error_cell_another_box)
            onEquInAnotherBoxLog(equ)
            return
        }

        var cell: MCell?
        var ownedCellIsLock = false

        // With ret_any_cell true the owned cell is ignored and the first empty cell is used.
        if (rootPresenter.currentBlock?.ret_any_cell == true) {
            cell = null
        } else {
            // Otherwise the return goes on only if the old block is both the current block and a
            // stage block; an occupied or locked owned cell then falls back to an empty one,
            // remembering whether it was locked.
            cell = rootPresenter.findCellById(equ.ocid)

            if (!isInCurrentBlock) {
                toast(R.string.error_cell_another_box)
                onEquInAnotherBoxLog(equ)
                return
            }

            if (isInStageBlock) {
                if (cell?.equipment == null && cell?.is_lock == false) {
                    // нет действий, все отлично
                }
                else {
                    toast(R.string.error_owned_cell_is_not_empty)
                    ownedCellIsLock = cell?.is_lock == true
                    cell = null
                }
            }
            else {
                toast(R.string.error_cell_another_box)
                onEquInAnotherBoxLog(equ)
                return
            }
        }
        if (cell == null) {
            // Fallback search for an empty cell, passing equ.csid.
            cell = rootPresenter.findFirstEmptyCell(true, equ.csid)
        }
        if (cell == null) {
            toast(R.string.error_cell_not_found)
            return
        }

        // uid moves to old_uid and is zeroed, ocid is cleared and cid points at the chosen cell.
        equ.old_uid = equ.uid
        equ.uid = 0
        equ.cid = cell.id
        equ.ocid = 0

        cell.equipment = equ

        // The next screen receives the cell, fromCash and whether the owned cell was locked, in
        // that order.
        rootPresenter.showScreen("set-work-status-worker", arrayOf(cell, fromCash, ownedCellIsLock))
    }

}
