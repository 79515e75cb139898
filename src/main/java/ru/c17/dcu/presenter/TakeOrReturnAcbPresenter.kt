package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.voltagePercent
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.worker.ITakeOrReturnAcb

class TakeOrReturnAcbPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {
    private var view: ITakeOrReturnAcb? = null

    override fun take(v: Any) {
        view = v as ITakeOrReturnAcb
        getRootPresenter().requestStates()

        // через 15 секунд возвращаемся на главный экран
        s.launch(Dispatchers.Main) {
            delay(15000L)
            getRootPresenter().showScreen("default", null)
        }
    }

    override fun remove() {
        view = null
    }

    // ═══════════════════════════════════════════════════════════════
    // Выбор лучшей ячейки с АКБ
    // Алгоритм оценки: приоритет статуса > процент вольтажа > здоровье АКБ
    // - Статус: 9 приоритетнее 8, 8 приоритетнее 7, остальные ниже
    // - Вольтаж: чем выше процент, тем лучше
    // - Здоровье (health): дополнительный критерий при равном статусе и вольтаже
    // ═══════════════════════════════════════════════════════════════

    /**
     * Находит лучшую ячейку с готовой к выдаче АКБ
     *
     * критерии (по приоритету):
     * 1. Приоритет статуса (9 > 8 > 7 > остальные)
     * 2. Процент вольтажа - чем больше, тем лучше
     * 3. Здоровье (health) - дополнительный критерий
     *
     * @param cells список ячеек для оценки
     * @return лучшая ячейка или null если нет подходящих
     */
    private fun findBestChargedCell(cells: List<MCell>): MCell? {
        // Cells with no battery or with status 0 or 11 are dropped. Ranking is by status priority
        // first, then voltage percent, then health. A status 9 battery at 40% beats a status 8
        // battery at 95%. On a full tie, maxWithOrNull keeps the earliest cell in list order.
        return cells.asSequence()
            .mapNotNull { cell ->
                val battery = cell.battery ?: return@mapNotNull null
                if (!isUsable(cell)) return@mapNotNull null

                Triple(cell, battery, statusPriority(battery.batteryStatus))
            }
            .maxWithOrNull(compareBy(
                { it.third },      // приоритет статуса
                { it.second.voltagePercent() },  // процент вольтажа
                { it.second.health }           // здоровье АКБ
            ))
            ?.first
    }

    /**
     * Проверяет, готова ли АКБ к выдаче
     * Исключаем статусы 0 (пусто) и 11
     */
    private fun isUsable(cell: MCell): Boolean {
        val battery = cell.battery ?: return false
        // A locked cell is never chosen. Any other status passes, including values statusPriority
        // does not list. Those rank with priority 0.
        return !cell.is_lock &&
               battery.batteryStatus != MCell.BAT_STATUS_CELL_EMPTY &&
               battery.batteryStatus != MCell.BAT_STATUS_CELL_ERR_TEMP
    }

    /**
     * Приоритет статуса для сортировки
     * Чем выше число - тем лучше
     */
    private fun statusPriority(status: Int): Int {
        // Maps status to a rank: 9 -> 3, 8 -> 2, 7 -> 1, anything else -> 0. Only the relative
        // order matters to the comparator.
        return when (status)  {
            MCell.BAT_STATUS_CELL_FULLY_CHARGED -> 3
            MCell.BAT_STATUS_CELL_FAST_CHARGE -> 2
            MCell.BAT_STATUS_CELL_PRECHARGE -> 1
            else -> 0
        }
    }

    private fun takeNewAcb() {
        val cells = getRootPresenter().cells
        // A null cell list is treated as empty, which ends in the error dialog below.
        val best = findBestChargedCell(cells ?: emptyList())

        if (best == null) {
            showNoFreeCellsError(str(R.string.all_cells_are_free_error))
            return
        }

        getRootPresenter().openCell(best.block_pos, object : CellOpenCallback(best.block_pos, s) {
            override fun onCellOpen(res: Boolean, msg: String?) {
                if (!res) {
                    // A failed door opening is logged for that cell, and the user is sent back to
                    // the default screen.
                    uploadLogErrorOpenDoor(best)
                    getRootPresenter().showScreen("default", null)
                } else {
                    getRootPresenter().showScreen("take-acb-worker", arrayOf(best))
                }
            }
        })
    }

    // ═══════════════════════════════════════════════════════════════
    // ВОЗВРАТ АКБ
    // ═══════════════════════════════════════════════════════════════

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.llTakeAndReturn -> returnAndTakeAcb()
            R.id.llTake -> takeNewAcb()
            R.id.llReturn -> returnOnlyAcb()
            R.id.fabTakeOrReturnAcbExit -> getRootPresenter().showScreen("default", null)
            else -> {}
        }
    }

    /**
     * Только вернуть АКБ
     */
    private fun returnOnlyAcb() {
        startReturnFlow(ReturnMode.RETURN_ONLY)
    }

    /**
     * Вернуть и взять АКБ
     */
    private fun returnAndTakeAcb() {
        startReturnFlow(ReturnMode.RETURN_AND_TAKE)
    }

    /**
     * Режим возврата АКБ
     */
    enum class ReturnMode {
        RETURN_ONLY,         // Только вернуть
        RETURN_AND_TAKE      // Вернуть и взять
    }

    /**
     * Общий поток возврата АКБ
     * @param mode режим возврата (RETURN_ONLY/RETURN_AND_TAKE)
     */
    private fun startReturnFlow(mode: ReturnMode) {
        val cells = getRootPresenter().cells ?: emptyList()
        // The safe call makes a cell with no battery object fail the == 0 test, so only unlocked
        // cells whose battery reports status 0 count as free. The first match in list order is
        // used.
        val free = cells.firstOrNull { cell ->
            !cell.is_lock &&
            cell.battery?.batteryStatus == MCell.BAT_STATUS_CELL_EMPTY
        }

        if (free == null) {
            showNoFreeCellsError(str(R.string.no_empty_cells_for_acb))
            return
        }

        getRootPresenter().openCell(free.block_pos, object : CellOpenCallback(free.block_pos, s) {
            override fun onCellOpen(res: Boolean, msg: String?) {
                if (!res) {
                    uploadLogErrorOpenDoor(free)
                    getRootPresenter().showScreen("default", null)
                } else {
                    // Both modes open the same screen. The mode travels as the second array
                    // element so that screen can tell them apart.
                    when (mode) {
                        ReturnMode.RETURN_ONLY -> getRootPresenter().showScreen("return-acb-worker", arrayOf(free, mode))
                        ReturnMode.RETURN_AND_TAKE -> getRootPresenter().showScreen("return-acb-worker", arrayOf(free, mode))
                    }
                }
            }
        })
    }

    /**
     * Помощник общего вывода ошибки, если нет подходящих ячеек, с отправкой лога
     */
    private fun showNoFreeCellsError(message: String) {
        // The dialog is shown first, then the event is logged with code 19. A missing block id is
        // sent as 0 and a missing user as -1. The message parameter ends the log text.
        view?.showDialog(message)
        val men = getRootPresenter().currentMen
        val blockId = getRootPresenter().blockId
        DcLog.uploadLog(
            getRootPresenter().s,
            blockId?.toLong() ?: 0L,
            men?.id ?: -1L,
            0L,
            0L,
            0L,
            MCell.TAKE_ACB_WORKER,
            "${str(R.string.men)} ${men?.mname ?: ""} ${men?.msurname ?: ""} ${str(R.string.label2)}: ${DcLog.toMenLinkLabel(men?.mlabel ?: "", blockId?.toLong() ?: 0L, men?.id ?: -1L)} ${str(R.string.cant_take)} ${str(R.string.block)} : ${getRootPresenter().blockStr} $message",
            "",
            "",
            "",
            ""
        )
    }

    override fun drop() {

    }
}
