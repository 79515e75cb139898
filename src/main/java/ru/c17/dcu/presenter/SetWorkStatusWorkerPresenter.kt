package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MFailureType
import ru.c17.dcu.view.fragments.worker.ISetWorkStatus

/**
 * Return of an item: the worker marks it working, temporarily returned or not working (with a
 * failure type, and for a kit the failed component); then its cell opens and add-item-close
 * sends the update once the door closes. Params: [cell holding the item, from cash, own cell
 * locked].
 */
class SetWorkStatusWorkerPresenter(scope: CoroutineScope) : AbstractPresenter(scope),
    IPresenter {
    private var view: ISetWorkStatus? = null
    private var cell: MCell? = null
    private var ownedCellIsLock = false

    override fun take(v: Any) {
        view = v as ISetWorkStatus
        val args = rootPresenter.params["set-work-status-worker"] as Array<*>
        cell = args[0] as MCell
        ownedCellIsLock = args[2] == true
        view?.setTempReturnButtonVisible(rootPresenter.currentBlock?.time_ret == true &&
            !rootPresenter.isLockByTime(false, true))
    }

    override fun remove() {
        view = null
    }

    override fun drop() {}

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.clSetWorkStatusSetWorking -> putItem(false, null)
            R.id.clSetWorkStatusSetTempReturn -> putItem(true, null)
            R.id.clSetWorkStatusSetNotWorking ->
                view?.setSelectErrorMode(true, rootPresenter.dataCash.getFailureType())
        }
    }

    /**
     * Leaving drops the item placed in the cell for this return.
     */
    fun onBackClick() {
        cell?.equipment = null
        rootPresenter.showScreen("default", null)
    }

    fun onBackFromErrorSubListClick(parentId: Long) {
        find(rootPresenter.dataCash.getFailureType(), parentId)?.rangeItems
            ?.let { view?.setSelectErrorMode(true, it) }
    }

    private fun find(items: List<MFailureType>, id: Long): MFailureType? {
        for (i in items) (if (i.id == id) i else find(i.childs, id))?.let { return it }
        return null
    }

    fun onErrorSelect(failure: MFailureType) {
        val equ = cell?.equipment ?: return
        val comps = equ.comp_items
        if (comps.isNullOrEmpty()) putItem(false, failure)
        else view?.showSelectEquKitItems(comps, arrayListOf(failure), equ, cell!!)
    }

    fun onSelectSubItem(
        equipment: MEquipment,
        items: ArrayList<MFailureType>?,
        kitEqu: MEquipment,
        cell: MCell
    ) {
        val failure = items?.firstOrNull() ?: return
        kitEqu.comp_equ_ft = hashMapOf(equipment.id to failure.id)
        putItem(false, failure)
    }

    private fun putItem(isTemporaryReturn: Boolean, failure: MFailureType?) {
        val cell = cell ?: return
        val equ = cell.equipment ?: return
        equ.is_work = failure == null
        equ.ftid = failure?.id ?: 0L
        val text = str(R.string.put_item_close).replace("\$\$", cell.block_pos.toString())
        openCellAndWaitClose(s, cell,
            arrayOf(text, cell.block_pos, equ, isTemporaryReturn, failure, ownedCellIsLock))
    }
}
