/*
 * Mutable parcel record. AbstractPresenter reads cid as the id of the cell that holds the parcel.
 */
package ru.c17.dcu.model

class MParcels {
    var id: Long = 0
    var cid: Long = 0
    var uid: Long = 0
    var uid_to: Long = 0
    var state: Int = 0
}
