/*
 * Lets a presenter hand found equipment records to the list screen.
 */
package ru.c17.dcu.view.fragments.admin.lists

import ru.c17.dcu.model.MEquipment

interface IEquList {
    fun setItems(items: ArrayList<MEquipment>)
}
