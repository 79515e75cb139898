/*
 * Synchronously fetches the not-working cells for bid, parses them, logs the raw response, and
 * passes the possibly null list to the listener on the main dispatcher.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.StringLoader

fun loadNotWorkingCell(scope: CoroutineScope, bid: String, listener: DcCell.ICellLoad) {
  val url: String = DcApi.api() + "/cell-nw/" + bid
  val ret: String? = StringLoader.getRequest(url, DcApi.headers())
  val cells = DcCell.parseCell(DcApi.dataArr(ret))
  LogBuffer.add("loadNotWorkingCell", ret.toString())
  scope.launch(Dispatchers.Main) {
    listener.onCellsLoad(cells)
  }
}
