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
    interface IInfoLoad {
        fun onInfo(info: MInfo?)
    }

    interface ICellLoad {
        fun onCellsLoad(cells: ArrayList<MCell>)
    }

    interface ICellUpdate {
        fun onCellUpdate(res: Boolean)
    }

    interface ICellsUpdate {
        fun onCellsUpdate(res: Array<Boolean?>)
    }

    interface IAcbUpdate {
        fun onAcbUpdate(success: Boolean, message: String = "")
    }

    companion object {
        fun loadAdminInfo(s: CoroutineScope, bid: String, listener: IInfoLoad): Job =
            s.launch(Dispatchers.IO) {
                // After a successful parse the result is written to the cache, so the cache holds
                // the last good reply. An empty reply, a null parse or any exception falls back to
                // that cached copy. Info is null when nothing is cached.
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
                // This is launched as a child of the IO job, so cancelling the returned Job also
                // cancels delivery.
                launch(Dispatchers.Main) { listener.onInfo(info) }
            }

        fun loadFreeCell(s: CoroutineScope, bid: String, csid: Long, returnToAnyCell: Boolean, listener: ICellLoad): Job =
            s.launch(Dispatchers.IO) {
                // bid is added to the query as is, so it must already be URL-safe. any=1 is only
                // appended when returnToAnyCell is true.
                var url = api() + "/free-cell?block=" + bid + "&csid=" + csid
                if (returnToAnyCell) url += "&any=1"
                val resp = StringLoader.getRequest(url, headers())
                val lst = parseCell(dataArr(resp))
                // No callback is made when the reply has no data array. An empty list is still
                // delivered.
                launch(Dispatchers.Main) { lst?.let { listener.onCellsLoad(it) } }
            }

        fun loadNotWorkingCell(s: CoroutineScope, bid: String, listener: ICellLoad): Job =
            s.launch(Dispatchers.IO) {
                val resp = StringLoader.getRequest(api() + "/cells?has_battery=1&block=" + bid, headers())
                val lst = parseCell(dataArr(resp))
                launch(Dispatchers.Main) { lst?.let { listener.onCellsLoad(it) } }
            }

        fun loadCellsByEquipmentType(s: CoroutineScope, bid: String, tid: Long, listener: ICellLoad): Job =
            s.launch(Dispatchers.IO) {
                val url = api() + "/cells?has_battery=1&block=" + bid + "&type=" + tid
                val resp = StringLoader.getRequest(url, headers())
                val lst = parseCell(dataArr(resp))
                launch(Dispatchers.Main) { lst?.let { listener.onCellsLoad(it) } }
            }

        fun loadCells(scope: CoroutineScope, bid: String, listener: ICellLoad): Job =
            scope.launch(Dispatchers.IO) {
                val resp = StringLoader.getRequest(api() + "/cells?has_battery=1&block=" + bid, headers())
                val lst = parseCell(dataArr(resp))
                launch(Dispatchers.Main) { lst?.let { listener.onCellsLoad(it) } }
            }

        fun loadBusyCell(s: CoroutineScope, bid: String, listener: ICellLoad): Job =
            s.launch(Dispatchers.IO) {
                val resp = StringLoader.getRequest(api() + "/cells?has_battery=1&is_busy=1&block=" + bid, headers())
                val lst = parseCell(dataArr(resp))
                if (lst != null) launch(Dispatchers.Main) { listener.onCellsLoad(lst) }
            }

        fun loadEquipmentByMen(s: CoroutineScope, uid: Long, listener: DcEqu.IEquipmentsLoad) {
            s.launch(Dispatchers.IO) {
                val resp = StringLoader.getRequest(api() + "/equipments?men_uid=$uid", headers())
                EquipmentLoader(DcCell(), listener).setData(resp).run()
            }
        }

        /**
         * Synchronous. It is used by the offline replay, which calls it from IO coroutines.
         */
        internal fun updateCellStatusSync(id: Long, dst: Int): Boolean {
            val s = api() + "/cell-state"
            val jb = JSONObject()
            jb.put("id", id)
            jb.put("dst", dst)
            val p = jb.toString()
            val r = StringLoader.postRequest(s, p, headers())
            // Checks for the exact text `"data":true` in the raw reply, without parsing JSON. This
            // call blocks, so it must run off the main thread.
            return r?.contains("\"data\":true") == true
        }

        fun updateCellStatus(s: CoroutineScope, data: HashMap<Long, Int>, listener: ICellsUpdate) {
            s.launch(Dispatchers.IO) {
                val s1 = api() + "/cells/upd/dst"
                // Results are indexed by the HashMap's iteration order, not by insertion order. A
                // caller can only match a result to its id by iterating the same unmodified map.
                // An empty map still delivers an empty array.
                val res = arrayOfNulls<Boolean>(data.size)
                var i = 0
                for ((id, dst) in data) {
                    val jb = JSONObject()
                    jb.put("id", id)
                    jb.put("dst", dst)
                    val p = jb.toString()
                    val r = StringLoader.postRequest(s1, p, headers())
                    res[i] = r?.contains("\"data\":true") == true
                    i++
                }
                launch(Dispatchers.Main) {
                    listener.onCellsUpdate(res)
                }
            }
        }

        fun updateAcbAction(s: CoroutineScope, cell: MCell, isTake: Boolean, listener: IAcbUpdate): Job =
            s.launch(Dispatchers.IO) {
                var success = false
                var message = ""
                val s1 = api() + "/battery/action"
                val jb = JSONObject()
                // The stored temperature is divided by 10 and then shifted by 273.15. For example,
                // 2981 becomes 298.1 and then 24.95. A value of zero or below is sent as 0 rather
                // than as a negative number.
                val temp = (cell.battery!!.temperature / 10.0).let { if (it <= 0) 0 else it - 273.15 }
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
                jb.put("status", cell.battery!!.batteryStatus)
                jb.put("voltage", cell.battery!!.voltage)
                jb.put("temperature", temp)
                jb.put("current_voltage", cell.battery!!.currentVoltage)
                jb.put("current_current", cell.battery!!.currentCurrent)
                jb.put("max_charging_voltage", cell.battery!!.maxChargingVoltage)
                jb.put("max_charging_current", cell.battery!!.maxChargingCurrent)
                jb.put("serial_number", cell.battery!!.serial ?: "")
                jb.put("percent", voltagePercent(cell.battery!!))
                val p = jb.toString()
                val r = StringLoader.postRequest(s1, p, headers())
                // A null reply leaves success false and the message empty.
                if (r != null) {
                    val ro = JSONObject(r)
                    if (ro.optBoolean("success", false) == true) {
                        success = true
                        message = ro.optString("message", "Success")
                    } else {
                        success = false
                        message = ro.optString("error", "Error: No message")
                    }
                }
                // Every failure, including a missing reply, is queued so syncOfflineUpdates can
                // replay it later.
                if (!success) {
                    OfflineCache.addToOfflineUpdates(cell.id, isTake)
                }
                launch(Dispatchers.Main) { listener.onAcbUpdate(success, message) }
            }

        /**
         * Отправить данные о батареях для списка ячеек
         * @param cells список ячеек, содержащих данные о батареях
         * @param isTake true если батарея взята из ячейки, false если возвращена
         * @return true если хотя бы одна запись создана или обновлена
         */
        @Throws(JSONException::class)
        fun updateAcbActions(cells: List<MCell>, isTake: Boolean): Boolean {
            if (cells.isEmpty()) return false
            val s = api() + "/batteries/update"
            val items = JSONArray()
            for (cell in cells) {
                if (cell.battery == null) continue
                // Uses the same conversion as the single-cell update: 2981 becomes 24.95, and zero
                // or below is sent as 0.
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
                jb.put("status", cell.battery!!.batteryStatus)
                jb.put("voltage", cell.battery!!.voltage)
                jb.put("temperature", temp)
                jb.put("current_voltage", cell.battery!!.currentVoltage)
                jb.put("current_current", cell.battery!!.currentCurrent)
                jb.put("max_charging_voltage", cell.battery!!.maxChargingVoltage)
                jb.put("max_charging_current", cell.battery!!.maxChargingCurrent)
                jb.put("serial_number", cell.battery!!.serial ?: "")
                jb.put("percent", voltagePercent(cell.battery!!))
                items.put(jb)
            }
            if (items.length() == 0) return false
            val payload = JSONObject()
            payload.put("items", items)
            val p = payload.toString()
            val r = StringLoader.postRequest(s, p, headers())
            if (r != null) {
                try {
                    val ro = JSONObject(r)
                    // True if the server created or updated at least one record. A reply that is
                    // not JSON counts as false.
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
            s.launch(Dispatchers.IO) {
                val s = api() + "/cell-state"
                val jb = JSONObject()
                jb.put("id", id)
                val r = StringLoader.postRequest(s, jb.toString(), headers())
                // Success only needs the reply to contain a `"data":` key; its value is not
                // checked. A failed request stores is_lock in the offline cache.
                val isSuccess = r?.contains("\"data\":") == true
                if (!isSuccess) {
                    // Офлайн режим - сохраняем изменение
                    OfflineCache.addCellStateUpdate(id, is_lock)
                }
                launch(Dispatchers.Main) {
                    listener.onCellUpdate(isSuccess)
                }
            }
        }

        fun syncOfflineUpdates(s: CoroutineScope) {
            val updates = OfflineCache.getPendingUpdates()
            if (updates.isEmpty()) return
            // Every pending id is replayed with dst 0, whatever was stored for it. Each replay
            // runs in its own coroutine. An id leaves the cache only after its request succeeds,
            // so failed ones are retried on the next call.
            for ((id, _) in updates) {
                // Попытка синхронизировать каждое изменение
                s.launch(Dispatchers.IO) {
                    val success = updateCellStatusSync(id, 0)
                    if (success) {
                        OfflineCache.removeFromOfflineUpdates(id)
                    }
                }
            }
        }


        fun updateCellColors(s: CoroutineScope, cells: ArrayList<MCell>, listener: DcApi.IAction?) {
            s.launch(Dispatchers.IO) {
                var success = false
                val s1 = api() + "/cells/upd/style"
                for (cell in cells) {
                    val jb = JSONObject()
                    jb.put("id", cell.id)
                    jb.put("cid", cell.id)
                    jb.put("bgc", cell.bgc)
                    jb.put("borderc", cell.borderc)
                    jb.put("textc", cell.textc)
                    val p = jb.toString()
                    val r = StringLoader.postRequest(s1, p, headers())
                    // True if at least one cell's reply contains `"data":1`. An empty list reports
                    // false.
                    if (r?.contains("\"data\":1") == true) success = true
                }
                launch(Dispatchers.Main) {
                    listener?.onAction(success)
                }
            }
        }

        @Throws(JSONException::class)
        internal fun parseInfo(resp: String?): MInfo? {
            val obj = dataObj(resp) ?: return null
            return MInfo().also {
                // All four keys are required. A missing key throws JSONException, which
                // loadAdminInfo catches before falling back to the cache.
                it.lock = obj.getInt("lock")
                it.busy = obj.getInt("busy")
                it.free = obj.getInt("free")
                it.notWorking = obj.getInt("notWorking")
            }
        }

        /**
         * A null array gives an empty list. Entries that fail to parse are skipped, not fatal.
         */
        internal fun parseEquipment(jArr: JSONArray?): ArrayList<MEquipment> {
            val equipments = ArrayList<MEquipment>()
            if (jArr == null) return equipments
            for (i in 0 until jArr.length()) {
                try {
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
                // The keys id, block_pos, block, dst, created_at, updated_at and is_lock are
                // required. If any is missing, the whole cell becomes null.
                m.id = jObj.getLong("id")
                m.org_id = jObj.optInt("org_id", 0)
                m.block_pos = jObj.getInt("block_pos")
                m.block = jObj.getLong("block")
                m.dst = jObj.getInt("dst")
                // isNull is true both for an absent key and for JSON null, so either one leaves
                // the field at its default.
                if (!jObj.isNull("name")) m.name = jObj.getString("name")
                if (!jObj.isNull("csid")) m.csid = jObj.getLong("csid")
                if (!jObj.isNull("cs_name")) m.cs_name = jObj.getString("cs_name")
                if (!jObj.isNull("cs_des")) m.cs_des = jObj.getString("cs_des")
                if (!jObj.isNull("cb_state")) m.cb_state = jObj.getInt("cb_state")
                if (!jObj.isNull("type")) m.type = jObj.getInt("type")
                m.created_at = jObj.getString("created_at")
                m.updated_at = jObj.getString("updated_at")
                m.loaded_at = if (!jObj.isNull("loaded_at")) jObj.getString("loaded_at") else null
                m._lock = jObj.getInt("is_lock") == 1
                if (!jObj.isNull("is_busy")) m._busy = jObj.getInt("is_busy") == 1
                if (!jObj.isNull("is_reserved")) m._reserved = jObj.getInt("is_reserved") == 1
                if (!jObj.isNull("equ")) m.setEquipment(DcEqu.parseEquipment(jObj.getJSONObject("equ")))
                if (!jObj.isNull("battery")) {
                    val bo = jObj.getJSONObject("battery")
                    // Battery fields that are missing default to 0. The temperature is read as a
                    // double and truncated to Int.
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
                if (!jObj.isNull("men")) m.setMen(DcMan.parseMan(jObj.getJSONObject("men")))
                if (!jObj.isNull("product")) m.product = DcProduct.parseProductCell(jObj.getJSONObject("product"))
                if (!jObj.isNull("parcels")) m.parcels = DcParcel.parseParcel(jObj.getJSONObject("parcels"))
                if (!jObj.isNull("men_cell_links")) {
                    val menLinks = jObj.getJSONArray("men_cell_links")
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
            // Returns null, not an empty list, so the loaders can skip their callback.
            if (jArr == null) return null
            val lst = ArrayList<MCell>()
            for (i in 0 until jArr.length()) {
                // Cells that fail to parse are dropped. An element that is not an object makes
                // getJSONObject throw, and parseCell does not catch it.
                parseOneCell(jArr.getJSONObject(i))?.let { lst.add(it) }
            }
            return lst
        }
    }
}
