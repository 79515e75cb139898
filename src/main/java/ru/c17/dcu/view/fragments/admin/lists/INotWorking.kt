/*
 * Lets a presenter pass not-working cells and ask to change one's working status.
 */
package ru.c17.dcu.view.fragments.admin.lists

import ru.c17.dcu.model.MCell

interface INotWorking {
    fun showChangeWorkingStatusDialog(cell: MCell)
    fun onItems(items: ArrayList<MCell>)
}
