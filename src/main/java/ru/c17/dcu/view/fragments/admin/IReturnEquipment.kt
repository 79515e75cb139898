/*
 * Declares the two text setters ReturnEquipmentFragment implements for scanned items and the item
 * count.
 */
package ru.c17.dcu.view.fragments.admin

interface IReturnEquipment {

    fun updateCountText(str: String)

    fun setScanItemsText(str: String)

}
