/*
 * Fetches equipment type lists and filtered equipment lists from the server, and sends create, kit
 * and update requests, turning JSON replies into MEquipment objects. Each public call launches on
 * Dispatchers.IO in the caller's scope, builds a URL from api(), calls StringLoader with
 * headers(), parses or checks the reply, then hands the result to a listener on Dispatchers.Main.
 * Type records go through parseETypes and parseEt, and equipment records through parseEqu and
 * parseEquipment; both read the array from dataArr. Write calls judge success by searching the raw
 * reply text, and copy status fields into the passed object. createKit and updateEquipment can
 * also store a failed request body, with its URL under CASH_URL_KEY, through
 * LocalSettings.DcSettings.addSavedUrlItem.
 */
package ru.c17.dcu.dc

import android.graphics.Color
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.utils.StringLoader

class DcEqu : DcApi() {
    /**
     * The loaders below call these callbacks on the main thread, and the lists they pass are built
     * fresh for each call; a list is empty when there is no data array in the reply.
     */
    interface IEquipmentsLoad {
        fun onEquipmentsLoad(items: ArrayList<MEquipment>)
    }
    interface IConsumableLoad {
        fun onConsumableLoad(items: ArrayList<MEquipment>)
    }
    interface IKitsLoad {
        fun onKitsLoad(items: ArrayList<MEquipment>)
    }
    interface IEquLoad {
        fun onEquLoad(items: ArrayList<MEquipment>)
    }
    /**
     * res is true only when the reply text contains the success marker that the calling method
     * looks for.
     */
    interface IEquipmentUpdate {
        fun onEquipmentUpdate(res: Boolean)
    }

    companion object {
        /**
         * GETs /equipment-cons and parses the reply as type records. The returned Job lets the
         * caller cancel; the main-thread launch is a child of it, so cancelling before delivery
         * also drops the callback.
         */
        fun loadConsumableTypes(s: CoroutineScope, listener: IConsumableLoad): Job {
            return s.launch(Dispatchers.IO) {
                val url = api() + "/equipment-cons"
                val resp = StringLoader.getRequest(url, headers())
                val list = parseETypes(resp)
                launch(Dispatchers.Main) {
                    listener.onConsumableLoad(list)
                }
            }
        }
        /**
         * Same flow as loadConsumableTypes, but for /equipment-kits and the IKitsLoad callback.
         */
        fun loadKitTypes(s: CoroutineScope, listener: IKitsLoad): Job {
            return s.launch(Dispatchers.IO) {
                val url = api() + "/equipment-kits"
                val resp = StringLoader.getRequest(url, headers())
                val list = parseETypes(resp)
                launch(Dispatchers.Main) {
                    listener.onKitsLoad(list)
                }
            }
        }
        fun loadEquByFilter(
            s: CoroutineScope,
            equType: Long,
            equState: Long,
            hasLabel: Int,
            listener: IEquLoad
        ): Job {
            return s.launch(Dispatchers.IO) {
                var url = api() + "/equipments/filter"
                val params = ArrayList<String>()
                // equ_type is sent only for a positive equType, so 0 or a negative value means no
                // type filter.
                if(equType>0) params.add("equ_type=$equType")
                // equ_state is added only when equState is below zero.
                if(equState<0) params.add("equ_state=$equState")
                // have_label is always added, so the query after '?' is never empty. For example,
                // equType=5, equState=0 and hasLabel=1 give
                // /equipments/filter?equ_type=5&have_label=1.
                params.add("have_label="+ hasLabel)
                url += "?"+params.joinToString("&")
                val resp = StringLoader.getRequest(url, headers())
                val list = parseEqu(resp)
                // Unlike the other loaders, withContext holds the IO coroutine until the listener
                // has returned.
                withContext(Dispatchers.Main) {
                    listener.onEquLoad(list)
                }
            }
        }

        /**
         * Posts a kit made from the ids in equList plus the kit's tid, cid and id. On success the
         * kit object is changed in place: it may get a server id and status texts.
         */
        fun createKit(
            s: CoroutineScope,
            kit: MEquipment,
            equList: ArrayList<MEquipment>,
            isEnableCashingUrl: Boolean,
            listener: IEquipmentUpdate
        ): Job {
            return s.launch(Dispatchers.IO) {

                val url = api() + "/equ-kit-create"
                val obj = JSONObject()
                val arr = JSONArray()
                equList.forEach {
                    arr.put(it.id)
                }
                obj.put("items", arr)
                obj.put("tid", kit.tid)
                obj.put("cid", kit.cid)
                obj.put("id", kit.id)
                val resp = StringLoader.postRequest(url, obj.toString(), headers())
                // A plain text match, so it only succeeds when the server writes "success":true
                // with no whitespace around the colon.
                var res = resp!= null && resp.contains("\"success\":true")
                if(res){
                    try {
                        val retObj =JSONObject(resp)
                        // When the reply has a non-null data value, that value replaces kit.id.
                        // Any parse error is swallowed and kit.id keeps the value that was sent.
                        if(!retObj.isNull("data")) kit.id = retObj.getLong("data")
                    } catch (e: Exception) {
                    }
                }
                // Only a failed request is stored, and only when caching is on. The stored object
                // is the same body that was sent, with the URL added.
                if (isEnableCashingUrl && !res) {
                    obj.put(CASH_URL_KEY, url)
                    LocalSettings.DcSettings.addSavedUrlItem(obj)
                }

                // The same status copy as updateEquState. All four keys must be present in the
                // info object, because getString throws on a missing key.
                val infoObj = infoObj(resp)
                if (infoObj != null) {
                    kit.estat_des = infoObj.getString("estat_des")
                    kit.estat_color = infoObj.getString("estat_color")
                    kit.estat_des_old = infoObj.getString("estat_des_old")
                    kit.estat_color_old = infoObj.getString("estat_color_old")
                }
                launch(Dispatchers.Main){
                    listener.onEquipmentUpdate(res)
                }
            }
        }
        /**
         * Sends the whole object, serialized with both toJSonObj flags false. Success needs
         * "data":true in the reply text.
         */
        fun createEqu(
            s: CoroutineScope,
            equ: MEquipment,
            listener: IEquipmentUpdate
        ): Job {
            return s.launch(Dispatchers.IO) {
                val url = api() + "/equipment-create"
                val obj = equ.toJSonObj(false, false)
                val resp = StringLoader.postRequest(url, obj.toString(), headers())
                val res = resp!= null && resp.contains("\"data\":true")
                // Runs even when res is false, so status fields change whenever the reply carries
                // an info object.
                updateEquState(equ, resp)
                launch(Dispatchers.Main){
                    listener.onEquipmentUpdate(res)
                }
            }
        }
        /**
         * Uses the same /equipment-create endpoint as createEqu, but sends only tid, cid and count
         * instead of the full serialized object.
         */
        fun addConsToCell(
            s: CoroutineScope,
            count: Int,
            equ: MEquipment,
            listener: IEquipmentUpdate
        ): Job {
            return s.launch(Dispatchers.IO) {
                val url = api() + "/equipment-create"
                val obj = JSONObject()
                obj.put("tid", equ.tid)
                obj.put("cid", equ.cid)
                obj.put("count", count)
                Log.d(">>>addConsToCell", obj.toString())
                val resp = StringLoader.postRequest(url, obj.toString(), headers())
                val res = resp!= null && resp.contains("\"data\":true")
                Log.d(">>>addConsToCell", resp.toString())
                updateEquState(equ, resp)
                launch(Dispatchers.Main){
                    listener.onEquipmentUpdate(res)
                }
            }
        }


        /**
         * The two flags are passed straight to toJSonObj. Consumables also carry their count, and
         * a failed request can be stored when caching is on.
         */
        fun updateEquipment(
            s: CoroutineScope,
            equipment: MEquipment,
            isTemporaryReturn: Boolean,
            isEnableOrionLock: Boolean,
            isEnableCashingUrl: Boolean,
            listener: IEquipmentUpdate
        ): Job {
            return s.launch(Dispatchers.IO) {
                val url = api() + "/equipment-update"
                val obj = equipment.toJSonObj(isTemporaryReturn, isEnableOrionLock)
                if (equipment.is_cons) obj.put("count", equipment.count)
                Log.d(">>>requeeest", obj.toString())
                var resp = StringLoader.postRequest(url, obj.toString(), headers())
                var res = resp!= null && resp.contains("\"data\":true")
                Log.d(">>>requeeest", "req : "+ url)
                // Caching depends only on res, so a null reply from StringLoader is stored the
                // same way as a reply without the marker.
                if (isEnableCashingUrl && !res) {
                    obj.put(CASH_URL_KEY, url)
                    LocalSettings.DcSettings.addSavedUrlItem(obj)
                }
                Log.d(">>>requeeest", "resp "+ resp)
                updateEquState(equipment, resp)

                launch(Dispatchers.Main){
                    listener.onEquipmentUpdate(res)
                }
            }
        }

        /**
         * Copies the current and previous status text and color from the reply's info object into
         * equ. When infoObj yields null, equ is left unchanged.
         */
        internal fun updateEquState(equ: MEquipment, rawResponse: String?){
            val infoObj = infoObj(rawResponse)
            if (infoObj != null) {
                equ.estat_des = infoObj.getString("estat_des")
                equ.estat_color = infoObj.getString("estat_color")
                equ.estat_des_old = infoObj.getString("estat_des_old")
                equ.estat_color_old = infoObj.getString("estat_color_old")
            }
        }



        /**
         * Turns a type record into a template MEquipment. The record's id becomes tid, and
         * instance fields such as id, cid, uid and ocid are zeroed. id, is_cons, is_comp, tname,
         * tmark and tmodel are required: if one is missing, the JSONException is caught and null
         * is returned, so the caller skips the record.
         */
        private fun parseEt(jObj: JSONObject): MEquipment? {
            try {
                val equipment = MEquipment()
                equipment.id = 0
                equipment.tid = jObj.getLong("id")
                equipment.cid = 0
                equipment.uid = 0
                equipment.label = ""
                equipment.description = ""
                equipment.is_work= true
                equipment.is_cons = jObj.getInt("is_cons") == 1
                equipment.is_comp = jObj.getInt("is_comp") == 1
                equipment.tname = jObj.getString("tname")
                equipment.tmark = jObj.getString("tmark")
                equipment.tmodel = jObj.getString("tmodel")
                equipment.ocid = 0

                equipment.created_at = ""
                equipment.updated_at = ""
                if(!jObj.isNull("csid")) equipment.csid = jObj.getLong("csid")
                if(!jObj.isNull("cs_name")) equipment.cs_name = jObj.getString("cs_name")
                if(!jObj.isNull("cs_des")) equipment.cs_des = jObj.getString("cs_des")
                // A non-empty image path is prefixed with storage(). An empty string leaves img at
                // its default.
                if(!jObj.isNull("img")){
                    val strImg = jObj.getString("img")
                    if(strImg.isNotEmpty()) equipment.img = storage() + jObj.getString("img")
                }
                // Kit items are parsed recursively with the same rules. A child that fails to
                // parse returns null and is dropped, and its siblings are kept.
                if(!jObj.isNull("kit_items")) {
                    val arr = jObj.getJSONArray("kit_items")
                    equipment.kit_items = ArrayList()
                    for (i in 0 until arr.length()) {
                        val item = parseEt(arr.getJSONObject(i))
                        if (item != null) equipment.kit_items!!.add(item)
                    }
                }
                return equipment
            } catch (ex: JSONException){
                ex.printStackTrace()
            }

            return null
        }

        /**
         * Returns an empty list when dataArr finds no array, and skips records that parseEt
         * rejects.
         */
        internal fun parseETypes(resp: String?): ArrayList<MEquipment>{
            val arr = dataArr(resp)
            val equipments = ArrayList<MEquipment>()
            if(arr != null){
                for (i in 0 until arr.length()) {
                    val item = parseEt(arr.getJSONObject(i))
                    if(item!=null) equipments.add(item)
                }
            }
            return equipments
        }


        /**
         * The try sits around each element, so one malformed record is logged and skipped while
         * the rest of the list is still returned.
         */
        fun parseEqu(resp: String?): ArrayList<MEquipment>{
            val arr = dataArr(resp)
            val equipments = ArrayList<MEquipment>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    try {
                        val item = parseEquipment(arr.getJSONObject(i))
                        if (item != null) equipments.add(item)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            return equipments
        }


        /**
         * Parses one equipment record. id, tid, cid, uid, label, description, is_work, archive,
         * created_at and updated_at are required, and a missing one makes the whole record null.
         * Every other key is optional and is read only when present and non-null.
         */
        fun parseEquipment(jObj: JSONObject?): MEquipment? {
            if ( jObj == null ) return null
            try {
                val equipment = MEquipment()
                equipment.id = jObj.getLong("id")
                equipment.tid = jObj.getLong("tid")
                equipment.cid = jObj.getLong("cid")
                equipment.uid = jObj.getLong("uid")
                equipment.label = jObj.getString("label")
                equipment.description = jObj.getString("description")
                equipment.is_work = jObj.getInt("is_work") == 1
                equipment.archive = jObj.getInt("archive") == 1
                equipment.created_at = jObj.getString("created_at")
                equipment.updated_at = jObj.getString("updated_at")
                if(!jObj.isNull("tname")) equipment.tname = jObj.getString("tname")
                if(!jObj.isNull("tmark")) equipment.tmark = jObj.getString("tmark")
                if(!jObj.isNull("tmodel")) equipment.tmodel = jObj.getString("tmodel")
                if(!jObj.isNull("is_cons")) equipment.is_cons = jObj.getInt("is_cons") == 1

                if(!jObj.isNull("comp_id")) equipment.comp_id = jObj.getLong("comp_id")
                // Component items and comp_main are parsed recursively with the same rules.
                // Children that fail are dropped without failing the parent.
                if (!jObj.isNull("comp_items")) {
                    equipment.comp_items = ArrayList()
                    val kitArr = jObj.getJSONArray("comp_items")
                    for (itemIdx in 0 until kitArr.length()) {
                        val kitItem = parseEquipment(kitArr.getJSONObject(itemIdx))
                        if(kitItem!=null) equipment.comp_items!!.add(kitItem)
                    }
                }
                if (!jObj.isNull("comp_main")) equipment.comp_main = parseEquipment(jObj.getJSONObject("comp_main"))
                // The server's estat_des and estat_color are stored in the *_old fields. The
                // non-old fields are set later by updateEquState from a write reply.
                if (!jObj.isNull("estat_des")) equipment.estat_des_old = jObj.getString("estat_des")
                if (!jObj.isNull("estat")) equipment.estat = jObj.getInt("estat")
                if (!jObj.isNull("estat_color")) equipment.estat_color_old = jObj.getString("estat_color")

                if(!jObj.isNull("inv_num")) equipment.inv_num = jObj.getString("inv_num")
                if(!jObj.isNull("ser_num")) equipment.ser_num = jObj.getString("ser_num")
                if(!jObj.isNull("ftid")) equipment.ftid = jObj.getLong("ftid")
                if(!jObj.isNull("csid")) equipment.csid = jObj.getLong("csid")
                if(!jObj.isNull("ocid")) equipment.ocid = jObj.getLong("ocid")
                if(!jObj.isNull("cs_name")) equipment.cs_name = jObj.getString("cs_name")
                if(!jObj.isNull("ft_name")) equipment.ft_name = jObj.getString("ft_name")
                if(!jObj.isNull("cs_des")) equipment.cs_des = jObj.getString("cs_des")
                if(!jObj.isNull("img")){
                    val strImg = jObj.getString("img")
                    if(strImg.isNotEmpty()) equipment.img = storage() + jObj.getString("img")
                }
                if(!jObj.isNull("fid")) equipment.fid = jObj.getLong("fid")
                // Ids are appended to equipment.rid in array order. A non-numeric entry throws and
                // makes the whole record null.
                if(!jObj.isNull("rid")){
                    val reagentsArr = jObj.getJSONArray("rid")
                    for (rid in 0 until reagentsArr.length()) {
                        equipment.rid.add(reagentsArr.getLong(rid))
                    }
                }
                if(!jObj.isNull("cell")) equipment.cell = DcCell.parseOneCell(jObj.getJSONObject("cell"))
                if(!jObj.isNull("old_cell")) equipment.old_cell = DcCell.parseOneCell(jObj.getJSONObject("old_cell"))
                if(!jObj.isNull("count")) equipment.count = jObj.getInt("count")
                // Color.parseColor throws IllegalArgumentException on an unknown color string. The
                // local catch keeps that from dropping the record, and color stays at its default.
                if(!jObj.isNull("color")){
                    try {
                        equipment.color = Color.parseColor(jObj.getString("color"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if(!jObj.isNull("block_id")) equipment.block_id = jObj.getLong("block_id")
                if(!jObj.isNull("block_name")) equipment.block_name = jObj.getString("block_name")
                // The JSON key block_descr is stored in block_desc.
                if(!jObj.isNull("block_descr")) equipment.block_desc = jObj.getString("block_descr")
                if(!jObj.isNull("stage_name")) equipment.stage_name = jObj.getString("stage_name")
                if(!jObj.isNull("stage_id")) equipment.stage_id = jObj.getLong("stage_id")
                if(!jObj.isNull("stage_addr")) equipment.stage_addr = jObj.getString("stage_addr")

                if(!jObj.isNull("cell_num")) equipment.cell_num = jObj.getInt("cell_num")
                if(!jObj.isNull("mac")) equipment.mac = jObj.getString("mac")
                if(!jObj.isNull("mark_sid")) equipment.mark_sid = jObj.getLong("mark_sid")
                if(!jObj.isNull("mark_bid")) equipment.mark_bid = jObj.getLong("mark_bid")
                if(!jObj.isNull("priority")) equipment.priority = jObj.getInt("priority")
                if(!jObj.isNull("qr")) equipment.qr = jObj.getString("qr")
                return equipment
            } catch (e: JSONException){
                e.printStackTrace()
            }
            return null
        }

    }
}
