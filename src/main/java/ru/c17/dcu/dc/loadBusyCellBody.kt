/*
 * Fetches the busy cells for bid, sorts them by block_pos and passes the list to the listener on
 * the main thread.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.StringLoader

internal suspend fun loadBusyCellBody(bid: String, listener:DcCell.ICellLoad) = coroutineScope {
    val res=StringLoader.getRequest(DcApi.api()+"/cell-busy/$bid",DcApi.headers())
    val j= DcCell.parseCell(DcApi.dataArr(res))
    // The sort is in ascending order, and equal positions keep their parsed order; a null parse
    // result skips sorting and reaches the listener as null.
    j?.sortWith ( Comparator { one: MCell, two: MCell ->
        if (one.block_pos<two.block_pos) return@Comparator -1
        if (one.block_pos>two.block_pos) return@Comparator 1
        return@Comparator 0
    })

    LogBuffer.add("loadBusyCell","$res")
    // coroutineScope waits for this child, so the call returns only after the callback has run.
    launch(Dispatchers.Main) { listener.onCellsLoad(j) }
}
