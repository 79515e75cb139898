/*
 * View contract taking a list of cells to display and an owner flag.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MCell

interface ISelectLinkedCell {
    fun initCells(cellsList: ArrayList<MCell>)
    fun setOwner(isOwner: Boolean)
}
