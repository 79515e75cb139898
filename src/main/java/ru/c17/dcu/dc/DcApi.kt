/*
 * Keeps process-wide HTTP settings and helpers in a companion object. A mutable host is the base
 * for the api, storage, manual and login URLs. A bearer token and a selected block id feed the
 * request headers. JSON helpers extract the data or info section from a response string. It also
 * resends queued log requests stored in local settings and keeps only those that fail again.
 * setToken has to run before the URLs and headers reflect the logged-in host and token.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.utils.StringLoader

open class DcApi {

    interface IAction { fun onAction(obj: Any? = null) }
    interface ILogSavedUploadComplete { fun onLogSavedUploadComplete(obj: Any? = null) }

    companion object {
        const val CASH_PREFIX = "[ca]"
        /**
         * Key under which each queued item remembers its target URL; it is stripped before sending
         * and restored on failure.
         */
        const val CASH_URL_KEY = "cash-url-xxx"

        /**
         * These helpers read HOST at call time, so their results change after setToken.
         */
        fun api():String {
            return HOST + "api";
        }
        fun storage():String {
            return HOST + "storage/";
        }
        fun manualUrl():String {
            return HOST + "manual";
        }
        fun loginUrl():String {
            return HOST + "login";
        }

        /**
         * Paths are appended without a separator, so HOST must end with a slash.
         */
        var HOST:String = "http://203.0.113.10/"
        private var token: String? = null

        private var selectedBlockId: Long? = null
        fun setBlockId(bid: Long) { selectedBlockId = bid }

        fun setToken(host: String, t: String) {
            HOST = host
            token = t
        }
        /**
         * Builds a fresh map on each call. bid is added only after setBlockId, and Authorization
         * only for a non-null, non-empty token; token abc gives "Bearer abc".
         */
        fun headers(): HashMap<String, String> {
            val headers = HashMap<String, String>()
            headers["Accept"] = "application/json"

            val bid = selectedBlockId
            if (bid != null) { headers["bid"] = bid.toString() }

            if (token != null && token?.isEmpty() == false) {
                headers["Authorization"] = "Bearer $token"
            }
            return headers
        }

        /**
         * Runs on IO in the caller's scope. Saved items up to three days old are posted. Successes
         * are counted and dropped, and failures are kept with their URL. The stored list is then
         * overwritten with the failures alone, so expired items vanish too. The listener always
         * receives the success count on Main, which is 0 when nothing was saved.
         */
        fun uploadCashUrlItems(s: CoroutineScope, listener: ILogSavedUploadComplete) {
            s.launch(Dispatchers.IO) {
                val savedItems = LocalSettings.DcSettings.savedUrlItems
                val now = System.currentTimeMillis()
                var completes = 0
                val itemsToReplace = ArrayList<JSONObject>()

                if (savedItems.length() > 0) {
                    // Int arithmetic: 3*24*60*60*1000 = 259,200,000 fits in an Int and is widened
                    // when compared with the Long difference.
                    val threeDaysInMs = 3 * 24 * 60 * 60 * 1000
                    for (i in 0 until savedItems.length()) {
                        val item = savedItems.getJSONObject(i)
                        // A missing timestamp reads as 0, which puts the item far past three days,
                        // so it is discarded.
                        val timestamp = item.optLong("timestamp", 0)
                        // items older than three days are dropped
                        if (now - timestamp <= threeDaysInMs) {
                            // Items without a stored URL fall back to the api log endpoint.
                            val url = if (item.isNull(CASH_URL_KEY)) api() + "/log" else item.getString(CASH_URL_KEY)
                            item.remove(CASH_URL_KEY)

                            if (item.isNull("mid") == false) {
                                val mid = item.getLong("mid")
                                // Negative mid values are sent as 0.
                                if (mid < 0) item.put("mid", 0)
                            }

                            val xItem = JSONObject()

                            item.keys().forEach { if (it != "timestamp") xItem.put(it, item[it]) } // "timestamp" is not sent

                            val xResult = StringLoader.postRequest(url, xItem.toString(), headers())
                            // Success is recognised only when the raw text contains "data":true
                            // with no space. A null result or any other reply keeps the item for a
                            // later retry.
                            if (xResult != null && xResult.contains("\"data\":true")) {
                                completes++
                            } else {
                                item.put(CASH_URL_KEY, url)
                                itemsToReplace.add(item)
                            }
                        }
                    }

                    // Create a new JSONArray from itemsToReplace
                    val refreshedArray = JSONArray()
                    itemsToReplace.forEach { refreshedArray.put(it) }

                    // Replace old data with the refreshed array
                    LocalSettings.DcSettings.setSavedUrlItems(refreshedArray)
                }

                // Launched as a child of the IO coroutine, so the callback runs on the main thread
                // after the upload loop.
                launch(context = Dispatchers.Main) {
                    listener.onLogSavedUploadComplete(completes)
                }
            }
        }



        /**
         * dataArr, dataObj and infoObj return null for null input, malformed JSON, or an absent or
         * null key. A value of the wrong type makes the getter throw JSONException, which also
         * yields null.
         */
        fun dataArr(resp: String?): JSONArray? {
            if (resp == null) return null
            try {
                val js = JSONObject(resp)
                return if (js.isNull("data")) return null else js.getJSONArray("data")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
        fun dataObj(resp: String?): JSONObject? {
            if (resp == null) return null
            try {
                val js = JSONObject(resp)
                return if (js.isNull("data")) return null else js.getJSONObject("data")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
        fun infoObj(resp: String?): JSONObject? {
            if (resp == null) return null
            try {
                val js = JSONObject(resp)
                return if (js.isNull("info")) return null else js.getJSONObject("info")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }

    }
}
