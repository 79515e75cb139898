/*
 * Supplies the controller's cell structures as an array on request.
 */
package ru.c17.dcu.usbnew

import com.k17.boxlibusbttyio.cells_structure

interface ControllerCellsProvider {
    fun getControllerCells(): Array<cells_structure>
}
