/*
 * View contract for filling cell lists, text for one cell, and back-button visibility.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MCell

interface IAcb {
    fun fillCellData(cellsList: List<MCell>)
    fun hideBackButton(isDiagnostic: Boolean)
    fun fillTakeAcbTextData(cell: MCell)
}
