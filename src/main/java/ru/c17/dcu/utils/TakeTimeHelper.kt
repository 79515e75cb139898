/*
 * Keeps a map from a person's id to an MTakeTimeItem for the cell that person was put into, so
 * other code can ask which cells are waiting and what time is stored for a cell. Adding or
 * removing the current person from rootPresenter cancels the periodic job, changes the map and
 * calls start() again. start() runs a loop on the main dispatcher that drops completed items every
 * 5 s, but only while the current block's ret_any_cell is true. Looking up a person also drops
 * that person's completed item, and close() stops the loop and empties the map.
 */
package ru.c17.dcu.utils

import java.util.ConcurrentModificationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.c17.dcu.model.MTakeTimeItem
import ru.c17.dcu.presenter.RootPresenter

class TakeTimeHelper(val rootPresenter: RootPresenter) {
    companion object {
        const val TAKE_TIME_PERIOD_MS = 20000L
        private const val UPDATE_REPOSITORY_PERIOD_MS = 5000L
    }

    private var job: Job? = null

    //ключ = id человека, значение = ячейка и время, когда его переложили в итем
    private val takeTimeRepository = HashMap<Long, MTakeTimeItem>()

    /**
     * Collects the cell id of each stored item, so a cell held by two people appears twice;
     * completed items still count until something removes them.
     */
    fun getWaitCellId(): List<Long>{
        val result = ArrayList<Long>()
        for (k in takeTimeRepository.keys){
            takeTimeRepository[k]?.let{
                result.add(it.cellId)
            }
        }
        return result
    }

    fun addCurrentMenToTakeTimeRepository(cellId: Long) {
        // With no current person the call does nothing, and the running loop is left as it is.
        val menId = rootPresenter.currentMen?.id ?: return
        job?.cancel()
        // A second add for the same person replaces that person's earlier cell and item.
        takeTimeRepository[menId] = MTakeTimeItem(cellId = cellId)
        start()
    }

    fun removeCurrentMenToTakeTimeRepository() {
        val menId = rootPresenter.currentMen?.id ?: return
        job?.cancel()
        takeTimeRepository.remove(menId)
        start()
    }

    /**
     * Returns null for an unknown id; a completed item is removed here and also reported as null.
     */
    fun getCurrentMenTakeTimeItem(menId: Long): MTakeTimeItem? {
        val item = takeTimeRepository[menId] ?: return null
        if (item.timeComplete()) {
            takeTimeRepository.remove(menId)
            return null
        }
        return item
    }

    fun start() {
        // Cancelling any earlier loop leaves a single cleanup loop, so repeated start() calls do
        // not stack timers.
        job?.cancel()
        job = rootPresenter.s.launch(Dispatchers.Main) {
            while (true) {
                // A ConcurrentModificationException from the scan is only logged, and the loop
                // goes on to the next 5 s tick.
                try {
                    clearCompleteItems()
                } catch (e: ConcurrentModificationException){
                    e.printStackTrace()
                }
                delay(UPDATE_REPOSITORY_PERIOD_MS)
            }
        }
    }

    fun close() {
        job?.cancel()
        takeTimeRepository.clear()
    }

    /**
     * Removes through the entry iterator so removal does not break the iteration; when
     * currentBlock is null or its ret_any_cell is false, nothing is removed whatever the time.
     */
    private fun clearCompleteItems() {
        // Чтобы получить mutable iterator у Map, получаем его на entrySet
        val iterator = takeTimeRepository.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if ((rootPresenter.currentBlock?.ret_any_cell
                    ?: false) && entry.value.timeComplete()
            ) {
                iterator.remove()
            }
        }
    }

    /**
     * Gives the time of the first item found for this cell in the map's iteration order, or 0 when
     * no person holds the cell.
     */
    fun findCellTime(id: Long): Long{
        return takeTimeRepository.values.find {
            it.cellId == id
        }?.time ?: 0
    }

}
