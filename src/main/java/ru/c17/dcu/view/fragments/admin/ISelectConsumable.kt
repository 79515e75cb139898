/*
 * Declares callbacks for a list of consumable items and a count screen for one MEquipment.
 */
package ru.c17.dcu.view.fragments.admin

import java.util.ArrayList
import ru.c17.dcu.model.MEquipment

interface ISelectConsumable {
    fun showCountScreen(equ: MEquipment)
    fun onConsumableItems(items: ArrayList<MEquipment>)
}
