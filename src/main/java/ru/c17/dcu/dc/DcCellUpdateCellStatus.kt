/*
 * Pushes each cell's new status through the blocking DcCell call one at a time, then hands all
 * results to the listener on the main thread.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun updateCellStatus(listener: DcCell.ICellsUpdate, res: Array<Boolean?>) {
    listener.onCellsUpdate(res)
}

internal fun CoroutineScope.updateCellStatus(data: HashMap<Long, Int>, listener: DcCell.ICellsUpdate) {
    // Index i holds the result for the i-th key in the map's iteration order.
    val result = Array<Boolean?>(data.keys.size){false}
    for (i in 0 until data.keys.size){
        val cid = data.keys.elementAt(i)
        val status = data.get(cid) ?: 0
        result[i] = DcCell.updateCellStatusSync(cid, status)
    }
    launch(Dispatchers.Main) {
        updateCellStatus(listener, result)
    }
}
