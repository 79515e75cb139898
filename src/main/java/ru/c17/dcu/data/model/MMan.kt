/*
 * Holds one record as a mutable Kotlin data class: ids, flags, name parts, timestamps and
 * equipment and product collections, all with defaults so it can be built without arguments.
 */
package ru.c17.dcu.data.model

/**
 * Equality and hash cover every field, selectedInAdapter and the mutable collections included, so
 * changing one alters the hash of an instance kept in a hashed set or map; etypes and equTimeRet
 * start empty, while the other collections start null.
 */
data class MMan(
    var mbu_bind: Boolean = false,
    var is_admin: Boolean = false,
    var id: Long = 0,
    var rid: Long = 0,
    var perm_index: Int = 0,
    var role_lim_items: Int = 1,
    var more_one_type: Boolean = false,
    var is_local_admin: Boolean = false,
    var report_defects: Boolean = true,
    var can_dia: Int = 0,
    var mlabel: String = "",
    var rname: String = "",
    var mname: String = "",
    var msurname: String = "",
    var mpatronymic: String = "",

    var en_items: String = "",

    var created_at: String = "",
    var updated_at: String = "",

    var etypes: ArrayList<Long> = ArrayList(),
    var rigits: ArrayList<MEquipment>? = null,
    var equ: ArrayList<MEquipment>? = null,
    var products: ArrayList<MProduct>? = null,


    var allowedEtypes: MutableMap<Long, Int>? = null,

    var equOnHand: ArrayList<MEquipment>? = null,

    var qrMan: String? = null,

    var equTimeRet: HashMap<Long, MEquipment> = HashMap(),

    var selectedInAdapter: Boolean = false

)
