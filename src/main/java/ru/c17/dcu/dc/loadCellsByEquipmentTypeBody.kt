/*
 * Fetches the cells for bid that match equipment type tid, sorts them by block_pos and passes them
 * to the listener on the main thread.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.StringLoader

internal suspend fun loadCellsByEquipmentTypeBody(bid: String,tid: Long, listener:DcCell.ICellLoad) = coroutineScope {
    val res=StringLoader.getRequest(DcApi.api()+"/cell-etype/$bid/$tid",DcApi.headers())
    val j= DcCell.parseCell(DcApi.dataArr(res))
    // The sort is in ascending order; a null parse result is passed on unsorted as null.
    j?.sortWith ( Comparator { one: MCell, two: MCell ->
        if (one.block_pos<two.block_pos) return@Comparator -1
        if (one.block_pos>two.block_pos) return@Comparator 1
        return@Comparator 0
    })
    LogBuffer.add("loadCellsByEquipmentType","$res")

    launch(Dispatchers.Main) { listener.onCellsLoad(j) }
}
