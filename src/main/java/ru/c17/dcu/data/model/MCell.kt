/*
 * Mutable data record in which every property has a default, so an instance can be built with no
 * arguments.
 */
package ru.c17.dcu.data.model

import java.util.ArrayList

/**
 * Generated equality, hashing and copy cover all properties, including linkedMenLst.
 */
data class MCell(
    var id: Long = -1,
    var block_pos: Int = -1,
    var block: Long = -1,
    var dst: Int = -1,
    var name: String = "",
    var csid: Long = -1,
    var cs_name: String = "",
    var cs_des: String = "",
    var created_at: String = "",
    var updated_at: String = "",
    var type: Int = 0,
    var cb_state: Int = 0,
    var is_lock: Boolean = false,
    var equipment: MEquipment? = null,
    var men: MMan? = null,
    var product: MProduct? = null,
    var linkedMenLst: ArrayList<MMan> = ArrayList()
)
