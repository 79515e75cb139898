/*
 * Sends each cell's target colour, keyed by the cell id as a string and wrapped in a "data"
 * object, to the colour update endpoint, then reports success to the listener on the main thread.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.StringLoader

internal fun CoroutineScope.updateCellColors(cells: ArrayList<MCell>, listener: DcApi.IAction?) {
    val url = DcApi.api() + "/cell-color-update"

    val json = JSONObject().apply {
        for (cell in cells) {
            put(cell.id.toString(), cell.getDstColorHex())
        }
    }
    val map = JSONObject()
    map.put("data", json)

    val res = StringLoader.postRequest(url, map.toString(), DcApi.headers())
    // Success needs the exact text "data":true with no space in the response, and a null response
    // counts as failure.
    val success = res?.contains("\"data\":true", false) == true
    launch(Dispatchers.Main) {
        listener?.onAction(success)
    }
}
