/*
 * Mutable record of an id, name and des, with id defaulting to -1L.
 */
package ru.c17.dcu.model

data class MCellSize(
    var id: Long = -1L,
    var name: String = "",
    var des: String = ""
) {}
