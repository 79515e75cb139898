package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MCell

/**
 * View contract for the action-selection screen.
 */
interface ISelectActionWorker {
    fun changeQuickButtonText(text: String, sec: Int)
    /**
     * Six flags taken by position, so every caller must keep the same order.
     */
    fun initButtonVisibleStates(bSt1: Boolean, bSt2: Boolean, bSt3: Boolean, bSt4: Boolean, bSt5: Boolean, bst6: Boolean)
    fun hideTimeReturnButton()
    fun changeSelectActionAddButtonText(text: String)
    fun initQuickOpenCells(cells: List<MCell>)
}
