/*
 * Declares one view callback that receives an MEquFilter to fill in.
 */
package ru.c17.dcu.view.fragments.admin

import ru.c17.dcu.model.MEquFilter

interface IFindEqu {
    fun fillFilterData(filter: MEquFilter)
}
