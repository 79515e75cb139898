/*
 * Links a product to a cell through cid, read by getProductsCellIds.
 */
package ru.c17.dcu.model

class MProduct {
    var id: Long = 0
    var uid: Long = 0
    var cid: Long = 0
    var block_id: Long? = null
    var block_name: String? = null
}
