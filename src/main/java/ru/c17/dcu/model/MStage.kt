/*
 * A stage counts as selected when any of its blocks is selected.
 */
package ru.c17.dcu.model

class MStage {
    var id: Long = 0
    var adr: String = ""
    var name: String = ""
    val blocks = ArrayList<MBlock>()

    fun isSelected() = blocks.find { it.selected } != null
}
