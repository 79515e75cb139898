/*
 * Lets a presenter fill the locked-cells list, refresh one cell and ask about working status.
 */
package ru.c17.dcu.view.fragments.admin.lists

import ru.c17.dcu.model.MCell

interface ILock {
    fun setItems(items: ArrayList<MCell>)
    fun showChangeWorkingStatusDialog(cell: MCell)
    fun updateByCell(cell: MCell)
}
