/*
 * View contract with two setInfo overloads, one for MMan and one for MEquipment.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan

interface IDiagnostic {
    fun setInfo(men: MMan)
    fun setInfo(equ: MEquipment)
}
