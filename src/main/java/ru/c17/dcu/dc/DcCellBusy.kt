/*
 * Builds a JSON body with uid, optional uid_to, cid and state, POSTs it to the cell-busy-update
 * endpoint on the IO dispatcher, and reports success to the listener on the main dispatcher.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.c17.dcu.utils.StringLoader

class DcCellBusy : DcApi() {

    companion object {

        fun updateState(s: CoroutineScope, uid: Long, uid_to: Long?, cid: Long, state: Int, listener: IAction) = s.launch(Dispatchers.IO) {
            val url = api() + "/cell-busy-update"

            val json = JSONObject()
            json.put("uid", uid)
            // When uid_to is null the key is left out of the body entirely instead of being sent
            // as JSON null.
            if (uid_to != null) json.put("uid_to", uid_to)
            json.put("cid", cid)
            json.put("state", state)
            val body = json.toString()
            // Success is a plain text match on "data":true in the response, so a null response
            // from a failed request gives false.
            val res = StringLoader.postRequest(url, body, headers()).let { res -> res?.contains("\"data\":true") == true }

            launch(Dispatchers.Main) { listener.onAction(res) }
        }

    }

}
