/*
 * View contract for an action-choice screen. Six Boolean flags decide which action buttons show, a
 * quick-open button gets text together with a seconds value, and a list of cells feeds the
 * quick-open choices.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MCell

interface ISelectActionWorker {
    fun changeQuickButtonText(text: String, sec: Int)
    fun initButtonVisibleStates(showTake: Boolean, showAdd: Boolean, showGetOwnItem: Boolean, showOpenAcb: Boolean, showQuickOpenCell: Boolean, showReturnForAnotherWorker: Boolean)
    fun hideTimeReturnButton()
    fun changeSelectActionAddButtonText(text: String)
    fun initQuickOpenCells(cells: List<MCell>)
}
