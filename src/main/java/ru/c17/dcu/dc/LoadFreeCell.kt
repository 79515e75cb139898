/*
 * Synchronously requests the free cells for bid, parses them, keeps only those with a matching
 * csid when one is given, and delivers the result to the listener on the main dispatcher.
 */
package ru.c17.dcu.dc

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.StringLoader

fun loadFreeCell(
  scope: CoroutineScope,
  returnToAnyCell: Boolean,
  bid: String,
  csid: Long,
  listener: DcCell.ICellLoad
) {
  val cellPath = if (returnToAnyCell) "/cell-free/" else "/cell-free-owned/"
  val ret = StringLoader.getRequest(DcApi.api() + cellPath + bid, DcApi.headers())
  Log.d("free", ret.toString())
  var cells: ArrayList<MCell>? = DcCell.parseCell(DcApi.dataArr(ret))
  // csid == -1 means no cell-size filter
  if (!cells.isNullOrEmpty() && csid != -1L) {
    // Filtering is skipped when cells is null or empty, so the listener can receive null.
    cells = cells.filterTo(ArrayList()) { it.csid == csid }
  }
  LogBuffer.add("loadFreeCell", ret.toString())
  scope.launch(Dispatchers.Main) {
    listener.onCellsLoad(cells)
  }
}
