/*
 * View contract that receives lists of MCell and MMan entries to fill on screen.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MMan

interface IAddParcelMaster {
    fun fillCellData(cellsList: ArrayList<MCell>)
    fun fillMenData(menList: ArrayList<MMan>)
}
