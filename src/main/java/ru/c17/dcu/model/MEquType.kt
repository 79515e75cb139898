/*
 * Holds an equipment type's descriptive fields and optional kit items; createKitIds collects each
 * kit item's tid and gives an empty list when there are none.
 */
package ru.c17.dcu.model

open class MEquType {

    var tname: String = ""
    var tmark: String = ""
    var tmodel: String = ""
    var is_cons = false
    var is_comp = false

    var img: String = ""

    var csid: Long = -1
    var priority: Int = 0

    var kit_items: ArrayList<MEquipment>? = null

    fun createKitIds() : ArrayList<Long> {
        val result = ArrayList<Long>()
        kit_items?.forEach { result.add(it.tid) }
        return result
    }
}
