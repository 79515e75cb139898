/*
 * View contract that lists either cells, with a type-mode flag, or equipment items.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment

interface ISelectItemWorker {
    fun setItems(items: List<MCell>, isTypeMode: Boolean)
    fun setEquipmentItems(items: List<MEquipment>)
}
