/*
 * Mutable data holder with three Long identifiers, each defaulting to zero.
 */
package ru.c17.dcu.data.model

data class MProduct(
    var id: Long = 0L,
    var cid: Long = 0L,
    var uid: Long = 0L,
)
