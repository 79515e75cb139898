/*
 * Holds one equipment record and builds user-facing text and a JSON payload from it. Fields are
 * public mutable vars, and the type name, mark, model and is_cons flag are inherited from
 * MEquType. The display methods join those inherited values with local fields and localized labels
 * from str(R.string...). getLastUpdateSecDelta parses updated_at to measure its age. toJSonObj
 * serializes only a subset of fields, adding caller-supplied flags and the optional comp_equ_ft
 * map.
 */
package ru.c17.dcu.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

import org.json.JSONObject

import ru.c17.dcu.R
import ru.c17.dcu.app.str

class MEquipment : MEquType() {

    var id = 0L
    var mac: String = ""
    var cs_name: String = ""
    var cs_des: String = ""
    var ser_num: String = ""
    var inv_num: String = ""
    var uid = 0L
    var cid = 0L
    var ocid = 0L
    var tid = 0L
    var is_work = false
    var count:Int = 1
    var color: Int? = null
    var block_id : Long? = null
    var block_name: String? = null
    var block_desc: String? = null
    var cell_num : Int? = null
    var men: MMan? = null
    var cell: MCell? = null
    var old_cell: MCell? = null
    var stage_id : Long? = null
    var stage_name: String? = null
    var stage_addr: String? = null
    var old_uid = 0L
    var qr: String? = null
    var mark_sid : Long? = null
    var mark_bid : Long? = null
    var fid = 0L
    var ftid = 0L
    var label: String = ""
    var description: String = ""
    var created_at: String = ""
    var updated_at: String = ""
    var ft_name: String = ""
    /**
     * An empty list makes isRigidFree true, and isRigidMen checks whether a given id is in this
     * list.
     */
    var rid = ArrayList<Long>()

    var estat_des: String? = null
    var estat_des_old: String? = null
    var estat_color: String? = null
    var estat_color_old: String? = null
    var estat: Int? = null

    var archive = false
    var disableByPrioritet = false

    var comp_id = 0L
    var comp_items: ArrayList<MEquipment>? = null
    var comp_main: MEquipment? = null
    var comp_equ_ft: HashMap<Long, Long>? = null

    var localProperty: Any? = null

    fun isRigidFree(): Boolean {
        return rid.isEmpty()
    }

    /**
     * indexOf gives -1 when the id is absent, so this is a linear membership test.
     */
    fun isRigidMen(muid: Long): Boolean {
        return rid.indexOf(muid) >= 0
    }

    /**
     * A zero fid is treated as "no time set".
     */
    fun isNotTimeSet(): Boolean {
        return fid == 0L
    }

    fun toLiteStr(): String {
        return tname + " " + inv_num
    }

    fun toLiteStrNotWorking(): String {
        // A non-empty ft_name is added on a second line, and otherwise the result is exactly
        // toLiteStr().
        return if (ft_name.isNotEmpty()) { tname + " " + inv_num + "\n" + ft_name } else toLiteStr()
    }

    fun toConsStr(): String {
        return "$tname $tmark $tmodel"
    }

    fun getType(): String {
        return tname
    }

    fun toStr(): String {
        var out = "$tname $inv_num \n"
        // The work-state line is added only when is_cons is false, and the first line keeps its
        // trailing " \n" either way.
        if (!is_cons)
            out += "${str(R.string.equipment_state)} ${str(if (is_work) R.string.state_work else R.string.state_not_work)}"
        return out
    }

    fun toLstInfo(): String {
        // Null cell, block or stage values print as empty text after the label, not as "null".
        var out = "${str(R.string.cell)}: ${cell_num ?: ""}\n"
        out += "${str(R.string.block)}: ${block_name ?: ""}\n"
        out += "${str(R.string.stage)}: ${stage_name ?: ""}\n"
        out += "$tname $tmark $tmodel $inv_num"
        return out
    }

    fun toStrInfo(): String {
        var out = "$tname $tmark $tmodel $inv_num"
        // Each optional part is appended on its own line only when its object is non-null.
        men?.let {
            out += "\n${str(R.string.take2)}: ${it.toStr()}"
        }
        cell?.let {
            out += "\n${str(R.string.located)} ${str(R.string.block)}: ${it.name} ${str(R.string.cell_num)} ${it.block_pos}"
        }
        old_cell?.let {
            out += "\n${str(R.string.was)} ${str(R.string.block)}: ${it.name} ${str(R.string.cell_num)} ${it.block_pos}"
        }
        return out
    }

    fun getLastUpdateSecDelta(): Long {
        // Drops everything after the first dot (fractional seconds) and turns the T separator into
        // a space so the string matches the pattern below.
        var str = updated_at.split(".")[0].replace("T", " ")
        // If parse returns null, the time falls back to 0, which yields the full time elapsed
        // since the epoch.
        var sec_up_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str)?.time ?: 0L
        var sec_now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
        // Milliseconds are divided down to whole seconds and truncated, so 90500 ms gives 90.
        return (sec_now - sec_up_at) / 1000
    }

    fun toJSonObj(isTemporaryReturn: Boolean, isEnableOrionLock : Boolean): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("tid", tid)
        json.put("uid", uid)
        json.put("cid", cid)
        json.put("ocid", ocid)
        json.put("label", label)
        json.put("description", description)
        json.put("is_work", is_work)
        json.put("mac", mac)
        json.put("ser_num", ser_num)
        json.put("inv_num", inv_num)
        // A null value passed to JSONObject.put removes the key, so these entries are left out
        // when unset.
        json.put("mark_sid", mark_sid)
        json.put("mark_bid", mark_bid)
        json.put("old_uid", old_uid)
        json.put("ftid", ftid)
        // Both flags are sent as the strings "true" or "false", while is_work above is a JSON
        // boolean.
        json.put("isTemporaryReturn", isTemporaryReturn.toString())
        json.put("isEnableOrionLock", isEnableOrionLock.toString())

        // Added only when the map is non-null, with keys and values both stringified, so 5L→7L
        // becomes "5":"7".
        comp_equ_ft?.let {pairsComp->
            val JSonObjComp = JSONObject()
            for ((id, tid) in pairsComp) {
                JSonObjComp.put(id.toString(), tid.toString())
            }
            json.put("comp_equ_ft", JSonObjComp)
        }

        return json
    }
}
