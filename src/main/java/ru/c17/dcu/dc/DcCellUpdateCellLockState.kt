/*
 * Posts a lock or unlock request for one cell id and reports on the main thread whether the server
 * answered with "data":true.
 */
package ru.c17.dcu.dc

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.c17.dcu.utils.StringLoader

internal fun CoroutineScope.updateCellLockState(id: Long, isLock: Boolean, listener: DcCell.ICellUpdate) {
    try {
        val url = DcApi.api() + "/cell-lock"
        val json = JSONObject()
        json.put("id", id)
        json.put("is_lock", isLock)
        val raw = json.toString()
        val res = StringLoader.postRequest(url, raw, DcApi.headers())
        // A null response or any other body text gives false.
        val success = res?.contains("\"data\":true", false) == true
        Log.d(">>>updateCellLockState", success.toString())
        launch(Dispatchers.Main) {
            listener.onCellUpdate(success)
        }
    } catch(e: Exception) {
        launch(Dispatchers.Main) {
            listener.onCellUpdate(false)
        }
    }
}
