/*
 * Plain holder for a product entry's id, cid and uid, each starting at 0.
 */
package ru.c17.dcu.model

class MCellProduct {
    var id:Long = 0
    var cid:Long = 0
    var uid:Long = 0
}
