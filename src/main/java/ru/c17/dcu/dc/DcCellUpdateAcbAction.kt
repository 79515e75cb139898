/*
 * Posts a snapshot of a cell's battery to the battery update endpoint and reports the outcome to
 * an optional listener on the main thread. A cell without a battery is reported as such and
 * nothing is sent. A failed request becomes a network error report; otherwise the listener gets a
 * message, or null when the response body holds a "data" object.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.voltagePercent
import ru.c17.dcu.utils.StringLoader

internal suspend fun updateAcbAction(cell: MCell, listener: DcCell.IAcbUpdate?, isTake: Boolean) {
    val battery = cell.battery
    if (battery == null) {
        withContext(Dispatchers.Main) {
            listener?.let { reportNoBattery(it, cell) }
        }
        return
    }

    val url = DcApi.api() + "/battery/update"
    // Reported in tenths of a kelvin, sent in degrees Celsius
    val temperature = battery.temperature / 10.0
    // Non-positive readings are saved as 0 instead of being converted; for example, a raw 2981
    // becomes 298.1 K and then about 24.95 °C.
    val temperatureToSave = if (temperature <= 0) 0 else (temperature - 273.15)
    val json = JSONObject()
    // isTake picks the field that carries the cell id: taking sends the id as ocid with cid 0,
    // otherwise as cid with ocid 0.
    json.put("cid", if (isTake) 0L else cell.id)
    json.put("ocid", if (isTake) cell.id else 0L)
    json.put("status", battery.batteryStatus)
    json.put("voltage", battery.voltage)
    json.put("temperature", temperatureToSave)
    json.put("current_voltage", battery.currentVoltage)
    json.put("current_current", battery.currentCurrent)
    json.put("max_charging_voltage", battery.maxChargingVoltage)
    json.put("max_charging_current", battery.maxChargingCurrent)
    // Strip leading and trailing NUL characters
    json.put("serial_number", battery.serial?.trim { it <= '\u0000' } ?: "")
    json.put("percent", battery.voltagePercent())
    // Any exception from the request is printed and turned into null, so it is reported as a
    // network error below.
    val res = try {
        StringLoader.postRequestWithCode(url, json.toString(), DcApi.headers())
    } catch(e: Exception) {
        e.printStackTrace()
        null
    }

    if (res == null) {
        withContext(Dispatchers.Main) {
            listener?.let { reportNetworkError(it) }
        }
        return
    }
    // The error stays null only when the body parses and contains a "data" object; a parse
    // exception becomes a message.
    val error = try {
        val data = JSONObject(res.body).optJSONObject("data")
        if (data == null) {
            "Server returned invalid response: $res"
        } else {
            null
        }
    } catch (e: Exception) {
        "Failed to parse server response: ${e.message}"
    }
    withContext(Dispatchers.Main) {
        listener?.let { reportAcbMessage(it, error) }
    }
}
