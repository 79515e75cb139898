/*
 * Reports a failed Acb update, naming the cell by block_pos.
 */
package ru.c17.dcu.dc

import ru.c17.dcu.model.MCell

fun reportNoBattery(listener: DcCell.IAcbUpdate, cell: MCell) {
  listener.onAcbUpdate(false, "No battery detected in cell " + cell.block_pos)
}
