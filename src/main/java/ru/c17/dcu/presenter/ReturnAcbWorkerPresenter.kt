package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.voltagePercent
import ru.c17.dcu.presenter.TakeOrReturnAcbPresenter.ReturnMode
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.view.fragments.worker.IReturnAcbWorker

class ReturnAcbWorkerPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IScanner, IPresenter {

    private var view: IReturnAcbWorker? = null
    private var trackedCell: MCell? = null
    private var returnMode: ReturnMode = ReturnMode.RETURN_ONLY
    private var closeCheck: Job? = null

    override fun drop() {}

    override fun take(v: Any) {
        view = v as IReturnAcbWorker
        rootPresenter.setScanner(this)

        // The screen params are an array of the tracked cell and the return mode. If either is
        // missing or of the wrong type, the cell is null or the mode is RETURN_ONLY.
        val extras = rootPresenter.params["return-acb-worker"] as? Array<*>
        trackedCell = extras?.get(0) as? MCell
        returnMode = extras?.get(1) as? ReturnMode ?: ReturnMode.RETURN_ONLY

        view?.setText(str(R.string.return_acb).replace("\$\$", trackedCell?.block_pos.toString()))
    }

    override fun onChangeCellStates() {
        val cell = trackedCell ?: return
        if (!cell.isClosed()) return

        // Runs once the tracked cell reports closed. The screen makes one check; the state
        // changes that follow (its own polling among them) start no other.
        if (closeCheck != null) return
        closeCheck = scope.launch {
            debug("ReturnAcbWorkerPresenter ${cell.id}: ${cell.battery?.batteryStatus ?: "null"}")

            var batteryDetected = false
            var acbState = cell.battery?.batteryStatus ?: 0
            var rc = 3

            // Ждём, пока состояние ячейки покажет АКБ (до 3 опросов)
            if (acbState == MCell.BAT_STATUS_CELL_EMPTY) {
                // Polls at most three times, 200 ms apart, so about 600 ms in total. It stops
                // early once the battery status is non-zero.
                while (rc > 0) {
                    rootPresenter.requestStates()
                    delay(200)
                    acbState = cell.battery?.batteryStatus ?: 0
                    if (acbState != MCell.BAT_STATUS_CELL_EMPTY) {
                        batteryDetected = true
                        debug("Battery detected in cell ${cell.block_pos}, status=$acbState")
                    }
                    rc--
                    if (batteryDetected || acbState != MCell.BAT_STATUS_CELL_EMPTY) break
                }
            }

            // A status of 0 after polling means the cell was closed with no battery. That case is
            // logged and the worker returns to the default screen without any update.
            if (!batteryDetected && acbState == MCell.BAT_STATUS_CELL_EMPTY) {
                logClosedWithoutAcb(cell)
                rootPresenter.showScreen("default", null)
                return@launch
            }

            debug("Battery detected in cell ${cell.block_pos}, status=$acbState")
            // The result arrives in the callback. The log entry below is uploaded right away,
            // whether or not the update succeeds.
            DcCell.updateAcbAction(
                s,
                cell,
                false,
                object : DcCell.IAcbUpdate {
                    override fun onAcbUpdate(success: Boolean, message: String?) {
                        if (success) {
                            rootPresenter.updateLed()
                            debug("ACB update successful for cell ${cell.block_pos}")
                        } else {
                            debug("ACB update failed for cell ${cell.block_pos}: $message")
                        }
                    }
                }
            )
            // Records the cell going from old state 0 to new state 3, with operation type 20.
            uploadLogOpenCellAcbMode(
                cell,
                str(R.string.returned_acb),
                MCell.getDescriptionFromState(3),
                MCell.getColorFromState(3),
                MCell.getDescriptionFromState(0),
                MCell.getColorFromState(0),
                MCell.RETURN_ACB_WORKER
            )
            when (returnMode) {
                ReturnMode.RETURN_ONLY -> {
                    rootPresenter.showScreen("default", null)
                }

                ReturnMode.RETURN_AND_TAKE -> {
                    rootPresenter.requestStates()
                    // A null cell list is treated as empty, so the worker goes to the default
                    // screen.
                    val cells = rootPresenter.cells ?: emptyList()
                    val bestCell = findBestChargedCell(cells)
                    if (bestCell == null) {
                        rootPresenter.showScreen("default", null)
                    } else {
                        rootPresenter.openCell(bestCell.block_pos, object : CellOpenCallback(bestCell.block_pos, s) {
                            override fun onCellOpen(res: Boolean, msg: String?) {
                                if (!res) {
                                    uploadLogErrorOpenDoor(bestCell)
                                    rootPresenter.showScreen("default", null)
                                } else {
                                    rootPresenter.showScreen("take-acb-worker", arrayOf(bestCell))
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onClick(id: Int, tag: Any?) {
        if (id == R.id.fabGetAcbAndCloseCellExit) {
            rootPresenter.showScreen("default", null)
        }
    }

    /**
     * Unregistering the scanner stops further onChangeCellStates calls for this presenter.
     */
    override fun remove() {
        view = null
        rootPresenter.removeScanner(this)
    }

    /**
     * Picks the eligible cell with the highest status priority, then the highest voltage percent,
     * then the best health. Cells without a battery, or with status 0 or 11, are skipped. Returns
     * null when nothing qualifies. On a full tie, maxWithOrNull keeps the first cell in list
     * order.
     */
    private fun findBestChargedCell(cells: List<MCell>): MCell? {
        return cells.asSequence()
            .mapNotNull { cell ->
                val battery = cell.battery ?: return@mapNotNull null
                if (!isUsable(cell)) return@mapNotNull null
                Triple(cell, battery, statusPriority(battery.batteryStatus))
            }
            .maxWithOrNull(
                compareBy(
                    { it.third },
                    { it.second.voltagePercent() },
                    { it.second.health }
                )
            )
            ?.first
    }

    /**
     * Ranks status 9 above 8 above 7. Any other status ranks 0 but can still be chosen.
     */
    private fun statusPriority(status: Int): Int {
        return when (status) {
            MCell.BAT_STATUS_CELL_PRECHARGE -> 1
            MCell.BAT_STATUS_CELL_FAST_CHARGE -> 2
            MCell.BAT_STATUS_CELL_FULLY_CHARGED -> 3
            else -> 0
        }
    }

    private fun isUsable(cell: MCell): Boolean {
        val battery = cell.battery ?: return false
        return !cell.is_lock &&
                battery.batteryStatus != MCell.BAT_STATUS_CELL_EMPTY &&
                battery.batteryStatus != MCell.BAT_STATUS_CELL_ERR_TEMP
    }

    private fun logClosedWithoutAcb(cell: MCell) {
        val currentMen = rootPresenter.currentMen
        // With no current user, the id is -1 and the label is "???". The name parts become empty
        // strings.
        val menId = currentMen?.id ?: -1L
        val menLabel = currentMen?.mlabel ?: "???"
        DcLog.uploadLog(
            rootPresenter.s,
            cell.block,
            menId,
            0L,
            0L,
            cell.id,
            MCell.IMPORTANCE_ALERT,
            "${currentMen?.rname ?: ""} " +
                    "${currentMen?.mname ?: ""} " +
                    "${currentMen?.msurname ?: ""} " +
                    "${str(R.string.label2)}: " +
                    "${
                        DcLog.toMenLinkLabel(
                            menLabel,
                            cell.block,
                            menId
                        )
                    } ${str(R.string.closed_cell_without_acb)} " +
                    "${
                        DcLog.toCellLink(
                            str(R.string.cell) + ": " + "${cell.block_pos}",
                            cell.id
                        )
                    }",
            MCell.getDescriptionFromState(0),
            MCell.getColorFromState(0),
            MCell.getDescriptionFromState(0),
            MCell.getColorFromState(0),
            null
        )
    }

    /**
     * Every message goes to LogBuffer. It is shown as a dialog only in diagnostic mode.
     */
    private fun debug(msg: String) {
        LogBuffer.add("ReturnAcbWorker", msg)
        if (rootPresenter.isDiagnosticMode) {
            view?.showDialog(msg)
        }
    }

    fun uploadLogOpenCellAcbMode(
        cell: MCell?, // Ячейка, к которой относится запись
        openText: String, // Текст действия в конце записи
        estat_des: String, // Статус ячейки - описание текущее
        estat_color: String, // Статус ячейки - цвет текущий
        estat_des_old: String, // Старый статус ячейки - описание
        estat_color_old: String, // Старый статус ячейки - цвет
        ltp: Int // Тип операции с Аккумулятором
    ) {
        // A null cell is logged with block and cell id 0.
        val block = cell?.block ?: 0L
        val cellId = cell?.id ?: 0L
        val mname = rootPresenter.currentMen?.mname ?: "???"
        val msurname = rootPresenter.currentMen?.msurname ?: "???"
        val menId = rootPresenter.currentMen?.id ?: -1L
        val menLabel = rootPresenter.currentMen?.mlabel ?: "???"
        val rname = rootPresenter.currentMen?.rname ?: "???"
        DcLog.uploadLog(
            rootPresenter.s,
            block,
            menId,
            0L,
            0L,
            cellId,
            ltp,
            "$rname $mname $msurname ${str(R.string.label2)}: " + "${
                DcLog.toMenLinkLabel(
                    menLabel,
                    block,
                    menId
                )
            } " + "${
                DcLog.toCellLink(
                    str(R.string.cell) + ": " + "${cell?.block_pos}",
                    cellId
                )
            } " + openText,
            estat_des,
            estat_color,
            estat_des_old,
            estat_color_old,
            null
        )
    }
}
