/*
 * Holds one equipment record as a mutable data class: ids default to 0, text to empty strings,
 * optional location and marking fields to null. A record can group others through comp_items and
 * point back via comp_main, with count defaulting to 1.
 */
package ru.c17.dcu.data.model

/**
 * color, men, cell, old_cell and qr have no defaults, so every construction must pass them.
 * Generated equals and hashCode cover all properties, nested lists included, so changing a var
 * breaks hash-based lookups.
 */
data class MEquipment(

    var id: Long = 0,
    var tid: Long = 0,
    var uid: Long = 0,
    var cid: Long = 0,
    var ocid: Long = 0,
    var ftid: Long = 0,
    var fid: Long = 0,
    var mac: String = "",

    var cs_name: String = "",
    var cs_des: String = "",
    var ser_num: String = "",
    var inv_num: String = "",

    var block_id: Long? = null,
    var block_name: String? = null,
    var block_desc: String? = null,

    var stage_id: Long? = null,
    var stage_name: String? = null,
    var stage_addr: String? = null,

    var cell_num: Int? = null,

    var mark_sid: Long? = null,
    var mark_bid: Long? = null,

    var count: Int = 1,

    var rid: ArrayList<Long> = arrayListOf(),
    var comp_id: Long = 0,
    var comp_items: ArrayList<MEquipment>? = null,
    var comp_main: MEquipment? = null,
    var comp_equ_ft: HashMap<Long, Long>? = null,

    var is_work: Boolean = false,

    var label: String = "",
    var description: String = "",
    var created_at: String = "",
    var updated_at: String = "",

    var ft_name: String = "",
    var estat_des: String = "",
    var estat_color: String = "",
    var estat_des_old: String = "",
    var estat_color_old: String = "",
    var color: Int?,
    var men: MMan?,

    var cell: MCell?,
    var old_cell: MCell?,

    var old_uid: Long = 0,
    var disableByPrioritet: Boolean = false,
    var qr: String?,

    var localProperty: Any? = null
)
