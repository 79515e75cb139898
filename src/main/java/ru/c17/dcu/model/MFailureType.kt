/*
 * Describes a failure type that has a parent id, child entries and an optional range list.
 */
package ru.c17.dcu.model

class MFailureType {
    var id = 0L
    var parent_id = 0L
    var name = ""

    var type = -1
    var childs = ArrayList<MFailureType>()

    var rangeItems: ArrayList<MFailureType>? = null

    /**
     * A zero parent_id marks a top-level entry.
     */
    fun isRootElement(): Boolean {
        return parent_id == 0L
    }
}
