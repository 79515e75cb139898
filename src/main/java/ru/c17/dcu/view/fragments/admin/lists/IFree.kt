/*
 * Lets a presenter set the free cells and ask for a size filter.
 */
package ru.c17.dcu.view.fragments.admin.lists

import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MCellSize

interface IFree {
    fun setItems(items: ArrayList<MCell>)
    fun showSizeFilter(sizes: ArrayList<MCellSize>)
}
