/*
 * Fetches person, equipment, cell and project-setting data from the server API and measures or
 * reports connection quality. Each loader runs on Dispatchers.IO inside the caller's scope and
 * hands its result to a listener on Dispatchers.Main. URLs and headers come from api() and
 * headers(). Responses are unwrapped with dataArr, dataObj or infoObj before DcMan, DcEqu or
 * DcCell parse them. NetMetrics.traces is shared state: uploadPingData drains it under a lock and
 * puts the batch back if building or sending the report throws. getDbm reads cellular signal
 * strength and falls back to Wi-Fi RSSI.
 */
package ru.c17.dcu.dc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MCustomProjectData
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.model.NetMetrics
import ru.c17.dcu.model.PingTrace
import ru.c17.dcu.utils.OrionEncoder
import ru.c17.dcu.utils.StringLoader

/**
 * Declares no instance members; all work goes through the companion functions below.
 */
class DcInfo : DcApi() {
    /**
     * Receives the merged project settings from loadProjectCustomData, on the main thread.
     */
    interface ICustomProjectData { fun onCustomProjectData(data: MCustomProjectData) }
    /**
     * Shared callback for the type lookups. serverOk is true when the response yielded a data
     * array. noAnswer is true when no response body came back, so both false means the server
     * replied without usable data.
     */
    interface ITypeCombi {
        fun onTypeData(men: MMan?, equ: MEquipment?, serverOk: Boolean, noAnswer: Boolean)
    }

    companion object {
        /**
         * Looks up a scanned label, adding bid as an extra path segment when it is non-null. Man
         * and equipment are parsed only when the data array has exactly two entries, so [manObj,
         * null] gives a man and a null equipment, while a one-element array gives neither.
         */
        fun loadType(
            s: CoroutineScope,
            bid: String?,
            label: String,
            useOrionEncode: Boolean,
            listener: ITypeCombi
        ): Job = s.launch(Dispatchers.IO) {
                // Slashes become @ before URL-encoding so the label stays one path segment; "A/B
                // 1" becomes A%40B+1, since URLEncoder also escapes @ and turns spaces into +.
                val encodedSn = java.net.URLEncoder.encode(
                    label.replace("/", "@"),
                    java.nio.charset.StandardCharsets.UTF_8.name()
                )
                var req = "${api()}/type/$encodedSn"
                if (bid != null) {
                    req = "$req/$bid"
                }
                // The OrionLab entry is added only when useOrionEncode is set and
                // OrionEncoder.encode returns non-null; otherwise the request goes out without it.
                val orionHeaders = headers()
                if (useOrionEncode) {
                    val enc = OrionEncoder.encode(label)
                    if (enc != null) {
                        orionHeaders["OrionLab"] = enc
                    }
                }
                val json = StringLoader.getRequest(req, orionHeaders)
                val arr = dataArr(json)
                val men = if (arr != null && arr.length() == 2 && !arr.isNull(0)) {
                        DcMan.parseMan(arr.getJSONObject(0))
                } else null
                val equ = if (arr != null && arr.length() == 2 && !arr.isNull(1)) {
                        DcEqu.parseEquipment(arr.getJSONObject(1))
                } else null
                // The callback is a child of this job, so cancelling the returned Job before it
                // runs also drops the listener call.
                launch(Dispatchers.Main) {
                    listener.onTypeData(men, equ, arr != null, json == null)
                }
            }

        /**
         * Same request as loadType, but it accepts any non-empty array, reads only its first
         * entry, and always reports equipment as null.
         */
        fun loadManQrInfo(
            s: CoroutineScope,
            bid: String?,
            label: String,
            useOrionEncode: Boolean,
            listener: ITypeCombi
        ): Job = s.launch(Dispatchers.IO) {
                val encodedSn = java.net.URLEncoder.encode(
                    label.replace("/", "@"),
                    java.nio.charset.StandardCharsets.UTF_8.name()
                )
                var req = "${api()}/type/$encodedSn"
                if (bid != null) {
                    req = "$req/$bid"
                }
                val orionHeaders = headers()
                if (useOrionEncode) {
                    val enc = OrionEncoder.encode(label)
                    if (enc != null) {
                        orionHeaders["OrionLab"] = enc
                    }
                }
                val json = StringLoader.getRequest(req, orionHeaders)
                Log.d("loadMan", "$json")
                val arr = dataArr(json)
                val men = if (arr != null && arr.length() > 0 && !arr.isNull(0)) {
                        DcMan.parseMan(arr.getJSONObject(0))
                } else null
                launch(Dispatchers.Main) {
                    listener.onTypeData(men, null, arr != null, json == null)
                }
            }

        /**
         * Same as loadType except that the encoded label gets a primary| or secondary| prefix
         * chosen by man; for example, label X with man=true requests .../type/primary|X.
         */
        fun loadTypeQR(
            man: Boolean,
            s: CoroutineScope,
            bid: String?,
            label: String,
            useOrionEncode: Boolean,
            listener: ITypeCombi
        ): Job = s.launch(Dispatchers.IO) {
                val encodedSn = java.net.URLEncoder.encode(
                    label.replace("/", "@"),
                    java.nio.charset.StandardCharsets.UTF_8.name()
                )
                // The prefix is joined after encoding, so its | character is not escaped.
                val prefix = if (man) "primary|" else "secondary|"
                var req = "${api()}/type/$prefix$encodedSn"
                if (bid != null) {
                    req = "$req/$bid"
                }
                val orionHeaders = headers()
                if (useOrionEncode) {
                    val enc = OrionEncoder.encode(label)
                    if (enc != null) {
                        orionHeaders["OrionLab"] = enc
                    }
                }
                val json = StringLoader.getRequest(req, orionHeaders)
                val arr = dataArr(json)
                val men = if (arr != null && arr.length() == 2 && !arr.isNull(0)) {
                        DcMan.parseMan(arr.getJSONObject(0))
                } else null
                val equ = if (arr != null && arr.length() == 2 && !arr.isNull(1)) {
                        DcEqu.parseEquipment(arr.getJSONObject(1))
                } else null
                launch(Dispatchers.Main) {
                    listener.onTypeData(men, equ, arr != null, json == null)
                }
            }

        /**
         * The listener gets a one-element list, or null when parseOneCell yields nothing, never an
         * empty list.
         */
        fun loadCellById(s: CoroutineScope, id: Long, listener: DcCell.ICellLoad): Job {
            return s.launch(Dispatchers.IO) {
                val req = "${api()}/cell-by-id/$id"
                val json = StringLoader.getRequest(req, headers())
                val objData = DcCell.parseOneCell(dataObj(json))
                val data = if (objData == null) null else arrayListOf(objData)

                launch(Dispatchers.Main) {
                    listener.onCellsLoad(data)
                }
            }
        }

        /**
         * Fetches one person by id and passes the parse result of the unwrapped data object to the
         * listener on the main thread.
         */
        fun loadMenById(s: CoroutineScope, id: Long, listener: DcMan.IMenLoad): Job =
            s.launch(Dispatchers.IO) {
                val req = "${api()}/man-by-id/$id"
                val json = StringLoader.getRequest(req, headers())
                val data = DcMan.parseMan(dataObj(json))

                launch(Dispatchers.Main) {
                    listener.onMenLoad(data)
                }
            }

        /**
         * Unlike the other loaders, DcEqu.parseEqu is given the raw response string rather than an
         * unwrapped object or array.
         */
        fun loadEquByMenId(s: CoroutineScope, id: Long, listener: DcEqu.IEquLoad): Job =
            s.launch(Dispatchers.IO) {
                val req = "${api()}/type-men-info/$id"
                val json = StringLoader.getRequest(req, headers())
                val data = DcEqu.parseEqu(json)

                launch(Dispatchers.Main) {
                    listener.onEquLoad(data)
                }
            }

        /**
         * Builds settings from the data array, then overlays server time and the brand flag from
         * the info object. The listener always gets a non-null object, with no array items when
         * the response has no data array.
         */
        fun loadProjectCustomData(s: CoroutineScope, listener: ICustomProjectData): Job =
            s.launch(Dispatchers.IO) {
                val req = "${api()}/custom-data"
                val json = StringLoader.getRequest(req, headers())
                val data = parseCustomProjectData(dataArr(json))

                val info = infoObj(json)
                if (info != null) {
                    if (!info.isNull("time")) {
                        data.initServerTime(info.getLong("time"))
                    }
                    val subs = info.optJSONObject("subscriptions")
                    if (subs != null && !subs.isNull("customize_brand")) {
                        // Written after the array items, so this flag replaces an item with the
                        // same label; the Boolean is stored as the string "true" or "false".
                        data.items["customize_brand"] = subs.getBoolean("customize_brand").toString()
                    }
                }

                launch(Dispatchers.Main) {
                    listener.onCustomProjectData(data)
                }
            }

        /**
         * Pings the default get-ping endpoint through the general overload below.
         */
        fun loadPingData(s: CoroutineScope, listener: IAction): Job {
            val ping = "${api()}/get-ping"
            return loadPingData(s, ping, listener)
        }

        /**
         * Elapsed time is wall-clock time around the whole getRequest call. This request is sent
         * without the headers() map.
         */
        fun loadPingData(s: CoroutineScope, req: String, listener: IAction): Job =
            s.launch(Dispatchers.IO) {
                val started = System.currentTimeMillis()
                val json = StringLoader.getRequest(req)
                val ping = System.currentTimeMillis() - started
                // Success requires the literal text "data":true with no space after the colon; a
                // null body or any other formatting counts as failure.
                val ok = !(json == null || !json.contains("\"data\":true"))

                // Example: ok with 120 ms gives the localized success text followed by res:true
                // ping:120ms.
                var result = "res:$ok ping:${ping}ms"
                result = if (ok) "${str(R.string.sever_connection_ok)} $result"
                else "${str(R.string.error_sever_connection)} $result"

                launch(Dispatchers.Main) {
                    // The listener receives the message String, the ok Boolean and the ping Long,
                    // in that order.
                    listener.onAction(arrayOf(result, ok, ping))
                }
            }

        /**
         * Posts pending request traces, signal strength and the caller's stage, block and version
         * details to the monitor endpoint. Nothing is sent when no traces are pending.
         */
        fun uploadPingData(
            s: CoroutineScope,
            ping: Long,
            version: String,
            stageId: Long,
            blockId: Long,
            lastCheck: String
        ) {
            s.launch(Dispatchers.IO) {
                var reqList = listOf<PingTrace>()
                // Snapshot and clear happen under one lock, so a trace added concurrently lands
                // either in this batch or in the list left for the next call.
                synchronized(NetMetrics.traces) {
                    if (NetMetrics.traces.isEmpty()) {
                        // Leaves the whole coroutine, not just the synchronized block.
                        return@launch
                    }
                    reqList = NetMetrics.traces.toList()
                    NetMetrics.traces.clear()
                }
                try {
                    val data = JSONObject()
                    val arr = JSONArray()
                    for (trace in reqList) {
                        val o = JSONObject()
                        o.put("ray_id", trace.rayId)
                        o.put("requested_at", trace.sentAt)
                        o.put("responsed_at", trace.receivedAt)
                        arr.put(o)
                    }

                    // getDbm can return null, which produces the text "null dBm".
                    data.put("dbm", "${getDbm()} dBm")
                    data.put("requests", arr)
                    data.put("ping", "${ping}ms")
                    data.put("ver", version)
                    data.put("stage_id", stageId)
                    data.put("block_id", blockId)
                    data.put("last_check", lastCheck)

                    val req = "${api()}/monitor"
                    StringLoader.postRequest(req, data.toString(), headers())
                    Log.d("uploadPingData", data.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                    synchronized(NetMetrics.traces) {
                        NetMetrics.traces.addAll(reqList)
                    }
                }
            }

        }

        /**
         * Needs ACCESS_FINE_LOCATION; without it the result is null before any service is queried.
         */
        fun getDbm(): Int? {
            val permission = ContextCompat.checkSelfPermission(
                app(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Log.e("DBM", "No permission")
                return null
            }

            val tm = app().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val cellInfos = tm.getAllCellInfo()
            // Takes the first LTE, GSM, WCDMA or NR entry and skips other cell types. When no
            // entry matches, the Wi-Fi reading is used instead.
            if (cellInfos != null && !cellInfos.isEmpty()) {
                for (info in cellInfos) {
                    val dbm = when (info) {
                        is CellInfoLte -> info.cellSignalStrength.dbm
                        is CellInfoGsm -> info.cellSignalStrength.dbm
                        is CellInfoWcdma -> info.cellSignalStrength.dbm
                        is CellInfoNr -> info.cellSignalStrength.dbm
                        else -> null
                    }
                    if (dbm != null) {
                        Log.d("DBM", "Cellular dbm: $dbm")
                        return dbm
                    }
                }
            }

            val wm =
                app().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // A null connectionInfo makes the result null.
            val info = wm.connectionInfo
            val dbm = info?.rssi
            Log.d("DBM", "WiFi dbm: $dbm")
            return dbm
        }

        /**
         * Turns an array of {label, data} objects into the settings map. Entries with an empty
         * label or value are skipped, and a repeated label keeps the last value. A missing key
         * makes getString throw JSONException, which is not caught here.
         */
        internal fun parseCustomProjectData(jArr: JSONArray?): MCustomProjectData {
            val data = MCustomProjectData()
            if (jArr != null) {
                for (i in 0..<jArr.length()) {
                    val o = jArr.getJSONObject(i)
                    val label = o.getString("label")
                    val `val` = o.getString("data")
                    if (!label.isEmpty() && !`val`.isEmpty()) {
                        data.items[label] = `val`
                    }
                }
            }
            return data
        }

        /**
         * Рекурсивно "распаковывает" JSONObject в плоскую структуру.
         * Вложенные ключи объединяются через нижнее подчёркивание.
         * JSONArray сохраняется целиком (как JSON-строка).
         */
        private fun flattenJsonObject(
            json: JSONObject,
            prefix: String,
            map: HashMap<String, String>
        ) {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.get(key) // может быть Object, Array, String, Number, Boolean, JSONObject.NULL
                // Example: prefix p and {"a":{"b":1},"c":[1,2]} give p_a_b = "1" and p_c =
                // "[1,2]". An empty prefix still adds the underscore, so key a becomes _a. An
                // equal full key overwrites the earlier map entry.
                val fullKey = "${prefix}_$key"

                when (value) {
                    is JSONObject -> {
                        // Рекурсивно обрабатываем вложенный объект
                        flattenJsonObject(value, fullKey, map)
                    }

                    is JSONArray -> {
                        // Сохраняем массив как строку
                        map[fullKey] = value.toString()
                    }

                    else -> {
                        // Для всех остальных типов: String, Number, Boolean, JSONObject.NULL
                        // Преобразуем в строку (JSONObject.NULL → "null")
                        map[fullKey] = value.toString()
                    }
                }
            }
        }
    }
}
