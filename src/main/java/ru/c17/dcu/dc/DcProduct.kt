/*
 * Sends product create and delete requests to the server and turns JSON product records into model
 * objects. create and delete each run on the IO dispatcher and post a small JSON body with
 * headers(). Each then reports a boolean result to its listener on the Main dispatcher.
 * parseProducts walks an array and keeps only the records that parseProduct accepts, so incomplete
 * entries are silently dropped.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.c17.dcu.model.MCellProduct
import ru.c17.dcu.model.MProduct
import ru.c17.dcu.utils.StringLoader

class DcProduct : DcApi() {

    companion object {

        fun create(s: CoroutineScope, uid: Long, cid: Long, listener: IAction): Job {
            return s.launch(Dispatchers.IO) {
                val url = api() + "/product-create"
                val json = JSONObject()
                json.put("uid", uid)
                json.put("cid", cid)
                val str = StringLoader.postRequest(url, json.toString(), headers())
                // success is reported by the server as "data":true in the response body
                val status = str?.contains("\"data\":true") ?: false
                // The callback runs in a child coroutine on Main, so listeners may touch the UI,
                // and cancelling the returned job also cancels a pending callback.
                launch(Dispatchers.Main) {
                    listener.onAction(status)
                }
            }
        }

        fun delete(s: CoroutineScope, id: Long, listener: IAction): Job {
            return s.launch(Dispatchers.IO) {
                val url = api() + "/product-delete"
                val json = JSONObject()
                json.put("id", id)
                val str = StringLoader.postRequest(url, json.toString(), headers())
                // A null response is reported as false, the same as a body without "data":true.
                val status = str?.contains("\"data\":true") ?: false
                launch(Dispatchers.Main) {
                    listener.onAction(status)
                }
            }
        }

        fun parseProductCell(jObj: JSONObject): MCellProduct? {
            // isNull is true for both a missing key and a JSON null, so a record lacking any of
            // id, cid or uid yields null.
            return if (!jObj.isNull("id") && !jObj.isNull("cid") && !jObj.isNull("uid")) {
                val it = MCellProduct()
                it.id = jObj.getLong("id")
                it.cid = jObj.getLong("cid")
                it.uid = jObj.getLong("uid")
                it
            } else null
        }

        private fun parseProduct(jObj: JSONObject): MProduct? {
            // This also requires block_id and block_name, so a record whose block_name is null is
            // skipped by parseProducts.
            return if (!jObj.isNull("id") && !jObj.isNull("cid") && !jObj.isNull("uid") &&
                !jObj.isNull("block_id") && !jObj.isNull("block_name")) {
                val it = MProduct()
                it.id = jObj.getLong("id")
                it.cid = jObj.getLong("cid")
                it.uid = jObj.getLong("uid")
                it.block_id = jObj.getLong("block_id")
                it.block_name = jObj.getString("block_name")
                it
            } else null
        }

        fun parseProducts(jArr: JSONArray): ArrayList<MProduct> {
            val arr = ArrayList<MProduct>()
            for (i in 0 until jArr.length()) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // parse instead of skipping that element.
                val jObj = jArr.getJSONObject(i)
                val it = parseProduct(jObj)
                if (it != null) {
                    arr.add(it)
                }
            }
            return arr
        }

    }

}
