/*
 * Loads and updates cells, their admin counts and their batteries, and turns server JSON into
 * cell, equipment and info models. Most companion entry points start a coroutine on Dispatchers.IO
 * and hand the work to package-level functions or *Body helpers, which report through the listener
 * interfaces declared here. Admin info is written to OfflineCache after a successful parse and
 * read back from it when the request or the parse fails. parseCell and parseOneCell feed the
 * loaders, and they call DcEqu, DcMan, DcProduct and DcParcel for nested objects.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.c17.dcu.model.AcbState
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MInfo
import ru.c17.dcu.model.voltagePercent
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.OfflineCache
import ru.c17.dcu.utils.StringLoader
import org.json.JSONException

class DcCell : DcApi() {
    /**
     * Each listener interface is a single-method callback that receives one load or update result.
     */
    interface IInfoLoad {
        fun onInfo(info: MInfo?)
    }

    interface ICellLoad {
        fun onCellsLoad(cells: ArrayList<MCell>?)
    }

    interface ICellUpdate {
        fun onCellUpdate(res: Boolean)
    }

    interface ICellsUpdate {
        fun onCellsUpdate(res: Array<Boolean?>)
    }

    interface IAcbUpdate {
        fun onAcbUpdate(success: Boolean, message: String? = "")
    }

    companion object {
        fun loadAdminInfo(s: CoroutineScope, bid: String, listener: IInfoLoad): Job =
            s.launch(Dispatchers.IO) {
                // A parsed result is cached and returned. A null parse or any exception falls back
                // to the cached copy for this bid, which may itself be null.
                val info: MInfo? = try {
                    val url = api() + "/cell-info/$bid"
                    val resp = StringLoader.getRequest(url, headers())
                    val parsed = parseInfo(resp)
                    if (parsed != null) {
                        OfflineCache.cacheParsedInfo(parsed, bid)
                        parsed
                    } else {
                        OfflineCache.loadCachedInfo(bid)
                    }
                } catch (e: Exception) {
                    OfflineCache.loadCachedInfo(bid)
                }
                LogBuffer.add("loadAdminInfo", info.toString())
                // The callback runs on Main as a child of the IO job, so cancelling the returned
                // Job before this point also drops the callback.
                launch(Dispatchers.Main) { listener.onInfo(info) }
            }

        fun loadFreeCell(s: CoroutineScope, bid: String, csid: Long, returnToAnyCell: Boolean, listener: ICellLoad): Job =
            s.launch(Dispatchers.IO) { ru.c17.dcu.dc.loadFreeCell(this, returnToAnyCell, bid, csid, listener) }

        fun loadNotWorkingCell(s: CoroutineScope, bid: String, listener: ICellLoad): Job =
            s.launch(Dispatchers.IO) { ru.c17.dcu.dc.loadNotWorkingCell(this, bid, listener) }

        fun loadCellsByEquipmentType(s: CoroutineScope, bid: String, tid: Long, listener: ICellLoad): Job =
            s.launch(Dispatchers.IO) { loadCellsByEquipmentTypeBody(bid, tid, listener) }

        fun loadCells(scope: CoroutineScope, bid: String, listener: ICellLoad): Job =
            scope.launch(Dispatchers.IO) { loadCellsBody(bid, listener) }

        fun loadBusyCell(s: CoroutineScope, bid: String, listener: ICellLoad): Job =
            s.launch(Dispatchers.IO) { loadBusyCellBody(bid, listener) }

        /**
         * Unlike its sibling loaders, this one returns no Job, so the caller cannot cancel or join
         * it.
         */
        fun loadEquipmentByMen(s: CoroutineScope, uid: Long, listener: DcEqu.IEquipmentsLoad) {
            s.launch(Dispatchers.IO) { loadEquipmentByMenBody(uid, listener) }
        }

        /**
         * Synchronous. It is used by the door-state upload (updateCellStatus), which calls it from IO coroutines.
         */
        internal fun updateCellStatusSync(id: Long, dst: Int): Boolean {
            val s = api() + "/cell-state"
            val jb = JSONObject()
            jb.put("id", id)
            jb.put("dst", dst)
            val p = jb.toString()
            val r = StringLoader.postRequest(s, p, headers())
            // Success only when the raw body contains the exact text "data":true with no
            // whitespace; a null response or any other formatting yields false.
            return r?.contains("\"data\":true") == true
        }

        fun updateCellStatus(s: CoroutineScope, data: HashMap<Long, Int>, listener: ICellsUpdate) {
            // This two-argument call resolves to another overload, not back into this method.
            s.launch(Dispatchers.IO) { updateCellStatus(data, listener) }
        }

        fun updateAcbAction(s: CoroutineScope, cell: MCell, isTake: Boolean, listener: IAcbUpdate): Job =
            s.launch(Dispatchers.IO) { ru.c17.dcu.dc.updateAcbAction(cell, listener, isTake) }

        /**
         * Отправить данные о батареях для списка ячеек
         * @param cells список ячеек, содержащих данные о батареях
         * @param isTake true если батарея взята из ячейки, false если возвращена
         * @return true если хотя бы одна запись создана или обновлена
         */
        @Throws(JSONException::class)
        fun updateAcbActions(cells: List<MCell>, isTake: Boolean): Boolean {
            // An empty list returns false without sending a request.
            if (cells.isEmpty()) return false
            val s = api() + "/batteries/update"
            val items = JSONArray()
            for (cell in cells) {
                // Cells without a battery are skipped, and if all of them are, the check after the
                // loop returns false without a request.
                if (cell.battery == null) continue
                // The raw value is treated as tenths of a kelvin: 2981 becomes 298.1 − 273.15 ≈
                // 24.95. A raw value of zero or less is sent as 0.
                val temp = (cell.battery!!.temperature / 10.0).let { if (it <= 0) 0 else it - 273.15 }
                val jb = JSONObject()
                // Определяем, кого перемещаем и откуда
                if (isTake) {
                    // Патрон берется из ячейки: cid=0, ocid=ID ячейки
                    jb.put("cid", 0L)
                    jb.put("ocid", cell.id)
                } else {
                    // Патрон добавляется в ячейку: cid=ID ячейки, ocid=0
                    jb.put("cid", cell.id)
                    jb.put("ocid", 0L)
                }
                // Battery fields are copied unchanged; a null serial is sent as an empty string.
                jb.put("status", cell.battery!!.batteryStatus)
                jb.put("voltage", cell.battery!!.voltage)
                jb.put("temperature", temp)
                jb.put("current_voltage", cell.battery!!.currentVoltage)
                jb.put("current_current", cell.battery!!.currentCurrent)
                jb.put("max_charging_voltage", cell.battery!!.maxChargingVoltage)
                jb.put("max_charging_current", cell.battery!!.maxChargingCurrent)
                jb.put("serial_number", cell.battery!!.serial ?: "")
                jb.put("percent", cell.battery!!.voltagePercent())
                items.put(jb)
            }
            if (items.length() == 0) return false
            val payload = JSONObject()
            payload.put("items", items)
            val p = payload.toString()
            val r = StringLoader.postRequest(s, p, headers())
            // Success means the server reports at least one created or updated record. A null
            // body, an unparseable body or missing counts all give false.
            if (r != null) {
                try {
                    val ro = JSONObject(r)
                    val success = ro.optInt("created_count", 0) > 0 ||
                                   ro.optInt("updated_count", 0) > 0
                    return success
                } catch (e: Exception) {
                    return false
                }
            }
            return false
        }

        fun updateCellLockState(s: CoroutineScope, id: Long, is_lock: Boolean, listener: ICellUpdate) {
            // Delegates to the three-argument overload on IO; the result arrives through the
            // listener.
            s.launch(Dispatchers.IO) { updateCellLockState(id, is_lock, listener) }
        }

        /**
         * Replays each pending offline lock change; an id leaves the cache once the server confirms it.
         */
        fun syncOfflineUpdates(s: CoroutineScope) {
            // Each pending entry gets its own coroutine, so replays are not ordered relative to
            // each other.
            for ((id, isLock) in OfflineCache.getPendingUpdates()) {
                s.launch(Dispatchers.IO) { ru.c17.dcu.dc.syncOfflineUpdates(id, isLock) }
            }
        }

        fun updateCellColors(s: CoroutineScope, cells: ArrayList<MCell>, listener: DcApi.IAction?) {
            // Delegates to the two-argument overload on IO; the listener may be null.
            s.launch(Dispatchers.IO) { updateCellColors(cells, listener) }
        }

        @Throws(JSONException::class)
        internal fun parseInfo(resp: String?): MInfo? {
            // Returns null when dataObj yields no object. All four counts are required, and a
            // missing one throws JSONException, which loadAdminInfo catches before falling back to
            // the cache.
            val obj = dataObj(resp) ?: return null
            return MInfo().also {
                it.lock = obj.getInt("lock")
                it.busy = obj.getInt("busy")
                it.free = obj.getInt("free")
                it.notWorking = obj.getInt("notWorking")
            }
        }

        internal fun parseEquipment(jArr: JSONArray?): ArrayList<MEquipment> {
            val equipments = ArrayList<MEquipment>()
            // A null array gives an empty list, whereas parseCell returns null in that case.
            if (jArr == null) return equipments
            for (i in 0 until jArr.length()) {
                try {
                    // A malformed element is logged and skipped, and a null result is dropped, so
                    // the list can be shorter than the array.
                    DcEqu.parseEquipment(jArr.getJSONObject(i))?.let { equipments.add(it) }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return equipments
        }

        fun parseOneCell(jObj: JSONObject?): MCell? {
            if (jObj == null) return null
            return try {
                val m = MCell()
                // Keys read with get* (id, block_pos, block, dst, created_at, updated_at, is_lock)
                // are required, and a missing one turns the whole cell into null. Keys behind an
                // isNull guard may be absent or JSON null and then keep the MCell defaults.
                m.id = jObj.getLong("id")
                m.org_id = jObj.optInt("org_id", 0)
                m.block_pos = jObj.getInt("block_pos")
                m.block = jObj.getLong("block")
                m.dst = jObj.getInt("dst")
                if (!jObj.isNull("name")) m.name = jObj.getString("name")
                if (!jObj.isNull("csid")) m.csid = jObj.getLong("csid")
                if (!jObj.isNull("cs_name")) m.cs_name = jObj.getString("cs_name")
                if (!jObj.isNull("cs_des")) m.cs_des = jObj.getString("cs_des")
                if (!jObj.isNull("cb_state")) m.cb_state = jObj.getInt("cb_state")
                if (!jObj.isNull("type")) m.type = jObj.getInt("type")
                m.created_at = jObj.getString("created_at")
                m.updated_at = jObj.getString("updated_at")
                m.loaded_at = if (!jObj.isNull("loaded_at")) jObj.getString("loaded_at") else null
                // Only the integer 1 means locked; any other value, such as 2, gives false.
                m.is_lock = jObj.getInt("is_lock") == 1
                if (!jObj.isNull("is_busy")) m.is_busy = jObj.getInt("is_busy") == 1
                if (!jObj.isNull("is_reserved")) m.is_reserved = jObj.getInt("is_reserved") == 1
                if (!jObj.isNull("equ")) m.equipment = DcEqu.parseEquipment(jObj.getJSONObject("equ"))
                if (!jObj.isNull("battery")) {
                    val bo = jObj.getJSONObject("battery")
                    // Missing battery fields default to 0. The temperature is truncated toward
                    // zero but stays in the raw unit that updateAcbActions divides by 10.
                    val status = bo.optInt("status", 0)
                    val voltage = bo.optInt("voltage", 0)
                    val currentVoltage = bo.optInt("current_voltage", 0)
                    val currentCurrent = bo.optInt("current_current", 0)
                    val maxChargingVoltage = bo.optInt("max_charging_voltage", 0)
                    val maxChargingCurrent = bo.optInt("max_charging_current", 0)
                    val tempKelvin = bo.optDouble("temperature", 0.0).toInt()
                    val serial = bo.optString("serial_number", "")
                    m.battery = AcbState(
                        status,
                        voltage,
                        currentVoltage,
                        currentCurrent,
                        maxChargingVoltage,
                        maxChargingCurrent,
                        tempKelvin,
                        0,
                        serial
                    )
                }
                if (!jObj.isNull("men")) m.men = DcMan.parseMan(jObj.getJSONObject("men"))
                if (!jObj.isNull("product")) m.product = DcProduct.parseProductCell(jObj.getJSONObject("product"))
                if (!jObj.isNull("parcels")) m.parcels = DcParcel.parseParcel(jObj.getJSONObject("parcels"))
                if (!jObj.isNull("men_cell_links")) {
                    val menLinks = jObj.getJSONArray("men_cell_links")
                    // A link that parses to null is skipped, but a non-object element throws and
                    // discards the whole cell.
                    for (i in 0 until menLinks.length()) {
                        val man = DcMan.parseMan(menLinks.getJSONObject(i))
                        man?.let { m.linkedMenLst.add(it) }
                    }
                }
                m
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }

        internal fun parseCell(jArr: JSONArray?): ArrayList<MCell>? {
            // A null array gives null, not an empty list.
            if (jArr == null) return null
            val lst = ArrayList<MCell>()
            for (i in 0 until jArr.length()) {
                // getJSONObject sits outside parseOneCell's try, so a non-object element throws
                // JSONException out of parseCell. Cells that parse to null are dropped.
                parseOneCell(jArr.getJSONObject(i))?.let { lst.add(it) }
            }
            return lst
        }
    }
}
