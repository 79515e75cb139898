/*
 * View contract that receives one list of cells to fill on screen.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MCell

interface ITakeManyItemsWorker {
    fun fillCellData(cellsList: ArrayList<MCell>)
}
