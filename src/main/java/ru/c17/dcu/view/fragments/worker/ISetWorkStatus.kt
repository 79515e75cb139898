/*
 * View contract for setting an item's status. It switches error-selection mode with its failure
 * types, shows kit component items with failure types for one kit and its cell, and toggles a
 * temporary-return button.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MFailureType

interface ISetWorkStatus {
    fun setSelectErrorMode(isError: Boolean, errorTypes: ArrayList<MFailureType>)
    fun showSelectEquKitItems(compItems: ArrayList<MEquipment>, items: ArrayList<MFailureType>, kitEqu: MEquipment, cell: MCell)
    fun setTempReturnButtonVisible(isVisible: Boolean)
}
