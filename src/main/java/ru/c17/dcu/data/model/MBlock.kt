/*
 * Holds one machine's settings and display data, linked to its station through st_id. Every field
 * is mutable and has a default, so an instance can be created empty and filled in afterwards.
 */
package ru.c17.dcu.data.model

/**
 * Data class equality and hashCode include every constructor field, even selected and used, so
 * changing them changes equality.
 */
data class MBlock (
    var st_id: Long = 0, //stations id
    var id: Long = 0,//machine id

    var cell_count: Int = 0,
    var btype: Int = 0,
    var name: String = "",
    var description: String = "",
    var work_rest: ArrayList<MWorkRest> = arrayListOf(),

    var pin:String = "",
    var show_win_sel_sizes: Boolean = true,
    var time_ret: Boolean = true,
    var orion_lab_encode: Boolean = false,
    var ret_any_cell: Boolean = false,
    var selectEquOneType: Boolean = false,
    var encode_alg:Int = 0,
    var checkAppUpdEnable: Boolean = false,

    var created_at: String = "",
    var updated_at: String = "",
    var sname: String = "",
    var adr: String = "",

    var used: Boolean = false,
    var selected:Boolean = false,
    var qr:String? = null
) {

}
