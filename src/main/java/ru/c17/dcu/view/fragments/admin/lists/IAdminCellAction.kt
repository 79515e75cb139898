/*
 * Lets a presenter fill and refresh the admin cell list, offer a dropdown of options and report
 * through toasts.
 */
package ru.c17.dcu.view.fragments.admin.lists

import ru.c17.dcu.model.MCell

interface IAdminCellAction {
    fun setItems(items: ArrayList<MCell>, isAcbMode: Boolean = false)
    fun updateItems(items: List<Int> = emptyList())
    fun showDropdownMenu(options: List<String>, activeOption: String?, onOptionSelected: (String) -> Unit)
    fun updateByCell(cell: MCell)
    fun showToast(string: String)
}
