/*
 * Holds one block's settings and exposes helpers that read them. The block comes with a schedule
 * string that initWorkRest parses into MWorkRest rules, and isLockByTime later checks those rules
 * against the current local time. encodeLabel turns a decimal label into a different form chosen
 * by encode_alg, and getSettingsInfo lists the settings as text for display. createStage wraps the
 * block in a new MStage, using st_id, sname and adr.
 */
package ru.c17.dcu.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.c17.dcu.R
import ru.c17.dcu.app.str

class MBlock {
    var id: Long = 0
    var st_id: Long = 0
    var name = ""
    var description = ""
    var cell_count = 0
    var btype = 0
    var qr: String? = null
    var selected = false
    var pin = ""
    var work_rest = arrayListOf<MWorkRest>()
    var used = false
    var open_confirm = false
    var show_win_sel_sizes = true
    var time_ret = true
    var orion_lab_encode = false
    var ret_any_cell = true
    var open_confirm_timer = 0
    var encode_alg = 0
    var selectEquOneType = false
    var custom_return = false
    var ret_without_label = false
    var anonymous_issuing = true
    var checkAppUpdEnable = true

    var created_at = ""
    var updated_at = ""

    /**
     * The current time is reduced to seconds since midnight, to the minute. For example, 14:30
     * gives 14*3600 + 30*60 = 52200. The block is locked if any rule reports a lock, and never
     * locked when there are no rules.
     */
    fun isLockByTime(isTakeAction: Boolean, isTempReturn: Boolean): Boolean {
        if (work_rest.isEmpty())
            return false
        val curTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val curTimeArr = curTime.split(":")
        val offset = curTimeArr[0].toLong() * 3600 + curTimeArr[1].toLong() * 60
        work_rest.forEach {
            if (it.isLockByTime(isTakeAction, isTempReturn, offset))
                return true
        }
        return false
    }

    /**
     * Expects entries separated by spaces, each as day#HH:MM#HH:MM. For example, "1#08:00#17:30"
     * gives day 1, 28800 and 63000. An entry that does not split into exactly three parts is
     * skipped, and a number that will not parse is logged and skipped. Rules are appended without
     * clearing, so calling this twice duplicates them.
     */
    fun initWorkRest(wr_arr_str: String) {
        if (wr_arr_str.isNotEmpty()) {
            val arrStr = wr_arr_str.split(" ")
            arrStr.forEach {
                val wr_arr = it.split("#")
                if (wr_arr.size == 3) {
                    try {
                        val day_idx = Integer.parseInt(wr_arr[0])
                        val offset_begin: Long
                        run {
                            val el_arr = wr_arr[1].split(":")
                            offset_begin = el_arr[0].toLong() * 3600 + el_arr[1].toLong() * 60
                        }
                        val offset_end: Long
                        run {
                            val el_arr = wr_arr[2].split(":")
                            offset_end = el_arr[0].toLong() * 3600 + el_arr[1].toLong() * 60
                        }
                        val wr = MWorkRest(day_idx, offset_begin, offset_end)
                        work_rest.add(wr)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Selected takes precedence over used, and a block that is neither is reported as free.
     */
    fun status() = when {
        selected -> R.string.block_status_current
        used -> R.string.block_status_used
        else -> R.string.block_status_free
    }

    /**
     * Uses the same precedence as status(), so the colour matches the status text.
     */
    fun statusColor() = if (selected) 0xFFFF00FF.toInt() else if (used) 0xFF00FF00.toInt() else 0xFFFFFFFF.toInt()

    fun isAcbBlock() = btype == 2

    fun isTransportBlock() = btype == 3

    fun isProductBlock() = btype == 1

    fun isToolsBlock() = btype == 0

    /**
     * The stage holds this block itself, not a copy, and takes its name and address from sname and
     * adr.
     */
    fun createStage() : MStage {
        val mst = MStage()
        mst.id = st_id
        mst.name = sname
        mst.adr = adr
        mst.blocks.add(this)

        return mst
    }

    /**
     * Pads the hex form with leading zeros to eight characters, so "1a" becomes "0000001a". A
     * label that will not parse throws to the caller.
     */
    private fun encodeLabelFor8Byte(label: String): String {
        var hexLabel = Integer.toHexString(Integer.parseInt(label))
        while (hexLabel.length < 8)
            hexLabel = "0$hexLabel"
        if (hexLabel.length > 8) {
            hexLabel = hexLabel.substring(hexLabel.length - 8)
        }
        return hexLabel
    }

    /**
     * Keeps only the last len hex digits and converts them back to decimal. For example,
     * "305419896" is 12345678 in hex; with len 6 this keeps 345678, which is 3430008, padded to
     * "0003430008". A parse failure returns an empty string.
     */
    private fun encodeLabelForByte(label: String, len: Int, fillZeroFor10sym: Boolean): String {
        try {
            val hexLabel = Integer.toHexString(Integer.parseInt(label))
            val sliced = if (hexLabel.length > len) hexLabel.substring(hexLabel.length - len) else hexLabel
            val res = Integer.decode("0x$sliced").toString()
            return if (fillZeroFor10sym) res.padStart(10, '0') else res
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Unknown encode_alg values fall back to the unchanged label, as 0 does.
     */
    fun encodeLabel(lab: String) = when (encode_alg) {
        0 -> lab
        1 -> encodeLabelForByte(lab, 6, true)
        2 -> encodeLabelForByte(lab, 4, false)
        3 -> encodeLabelFor8Byte(lab)
        else -> lab
    }

    private fun getLabelEncodeDes() = when (encode_alg) {
        0 -> str(R.string.no)
        1 -> str(R.string.take_last_6_byte_label)
        2 -> str(R.string.take_last_4_byte_label)
        3 -> str(R.string.take_last_8_byte_label)
        else -> str(R.string.no)
    }

    /**
     * Each setting is placed on its own line as a localized name followed by yes/no or a value.
     */
    fun getSettingsInfo(): String {
        return "PIN: " + pin + "\n" +
                str(R.string.show_size_filter) + ": " + (if (show_win_sel_sizes) str(R.string.yes) else str(R.string.no)) + "\n" +
                str(R.string.temporary_return) + ": " + (if (time_ret) str(R.string.yes) else str(R.string.no)) + "\n" +
                str(R.string.use_orion_encode) + ": " + (if (orion_lab_encode) str(R.string.yes) else str(R.string.no)) + "\n" +
                str(R.string.encode_alg) + ": " + getLabelEncodeDes() + "\n" +
                str(R.string.return_to_any_free_cell) + ": " + (if (ret_any_cell) str(R.string.yes) else str(R.string.no)) + "\n" +
                str(R.string.diagnostic_mode)
    }

    var sname = ""
    var adr = ""
}
