/*
 * Declares the view methods FreeScanEquipmentFragment implements: two status texts, plus showing
 * and hiding the work-status screen for one MEquipment.
 */
package ru.c17.dcu.view.fragments.admin

import ru.c17.dcu.model.MEquipment

interface IFreeScanEquipment {

    fun updateCountText(str: String)

    fun setScanItemsText(str: String)

    fun showSelectWorkStatusScreen(equ: MEquipment)

    fun hideSelectWorkStatusScreen()
}
