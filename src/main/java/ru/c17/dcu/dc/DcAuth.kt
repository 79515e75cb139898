/*
 * Logs in by posting the email and password as JSON to the login endpoint on the IO dispatcher,
 * then pulls a token out of the response body. The listener gets the token, or null on any
 * failure, on the main dispatcher. parseToken does the response parsing on its own and can be
 * called without a request.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import ru.c17.dcu.utils.StringLoader

class DcAuth: DcApi() {

    interface IAuthComplete {
        fun onComplete(token: String?)
    }

    companion object {

        fun auth(
            s: CoroutineScope,
            log: String,
            pas: String,
            listener: IAuthComplete
        ): Job {
            return s.launch(Dispatchers.IO) {
                try {
                    val _api = api() + "/login"
                    val requestData = JSONObject()
                    requestData.put("email", log)
                    requestData.put("password", pas)
                    val headers = HashMap<String, String>()
                    headers["Accept"] = "application/json"
                    val str = StringLoader.postRequest(_api, requestData.toString(), headers)
                    val token = parseToken(str)
                    // The callback is launched as a child of the IO coroutine, switching it to the
                    // main dispatcher.
                    launch(Dispatchers.Main) {
                        listener.onComplete(token)
                    }

                } catch (e: Exception) {
                    // A failed request reaches the listener as no token.
                    launch(Dispatchers.Main) {
                        listener.onComplete(null)
                    }
                }
            }
        }

        /**
         * A body like {"data":{"token":"abc"}} gives "abc". A null or empty body, malformed JSON,
         * a non-object data field, or data or token missing or JSON null all give null.
         */
        internal fun parseToken(resp: String?): String? {
            if (!resp.isNullOrEmpty()) {
                try {
                    val mainObject = JSONObject(resp)
                    if (!mainObject.isNull("data")) {
                        val dataObj = mainObject.getJSONObject("data")
                        if (!dataObj.isNull("token")) {
                            return dataObj.getString("token")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }
}
