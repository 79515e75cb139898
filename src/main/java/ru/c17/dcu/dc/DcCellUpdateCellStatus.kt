package ru.c17.dcu.dc

internal suspend fun updateCellStatus(listener: DcCell.ICellsUpdate, res: Array<Boolean?>) {
    // The listener runs in the caller's context, with no switch to the main thread.
    listener.onCellsUpdate(res)
}
