/*
 * Drives an admin screen that lists the current block's unlocked cells. It can open one cell, open
 * all of them in turn, and run LED display effects picked from a dropdown. take registers the
 * presenter as scanner and fills the view; remove unregisters it and drops the view. In ACB
 * blocks, opening a cell saves its battery state. A later state-change notification compares that
 * saved state with the closed cell's fresh state, reports a taken or placed ACB through DcCell and
 * uploads an admin log. Effect toggles keep one DcSettings effect flag on at a time and start or
 * stop the matching effect manager.
 */
package ru.c17.dcu.presenter.admin

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.ixdaza.core_settings.LocalSettings.DcSettings
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.AcbState
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.presenter.IScanner
import ru.c17.dcu.usbnew.CellsActivity
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.utils.ElkTreeEffectManager
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.SnakeManager
import ru.c17.dcu.utils.TetrisEffectManager
import ru.c17.dcu.view.fragments.admin.lists.IAdminCellAction

/**
 * Acts as the root presenter's scanner while attached, so onChangeCellStates is delivered here.
 * All coroutine work runs in the injected scope, which is also handed to the base presenter.
 */
class CellActionAdminPresenter(
    val scope: CoroutineScope,
) : AbstractPresenter(scope), IPresenter, IScanner {
    /**
     * Set in take and cleared in remove. Every use goes through ?., so results that arrive after
     * remove are dropped without touching a view.
     */
    private var view: IAdminCellAction? = null

    /**
     * Snapshot of the not-locked cells, loaded in take. Its size selects the extra menu entries
     * and the flag layout. Its indices are the row positions passed to updateItems, and the
     * effects and "open all" work on this list.
     */
    private val cells = mutableListOf<MCell>()
    private var pollingJob: Job? = null
    /**
     * Written after each comparison in onChangeCellStates and emptied on every take, so it only
     * holds states seen since the screen was last attached.
     */
    private val lastAcbStates = mutableMapOf<Long, AcbState?>()  // Хранение предыдущих состояний

    // ACB adaptation: track cells for state changes
    private val trackedCells = mutableMapOf<Long, AcbState>()  // Cell ID -> ACB state at the moment of opening
    /**
     * Makes onClick ignore every click until the launched open request has been issued.
     */
    private var isClickInProgress = false
    
    // Метод для проверки ACB режима
    private fun isAcbMode(): Boolean = rootPresenter.currentBlock?.isAcbBlock() == true

    // ACB adaptation: handle change cell states notification
    override fun onChangeCellStates() {
        // Outside ACB blocks nothing is tracked, so the notification is ignored.
        if (!isAcbMode()) return
        if (trackedCells.isEmpty()) return
        
        // The comparison runs in a coroutine because it must wait for the state request to be
        // answered before reading cell data.
        scope.launch {
            // Ask for fresh data from all cells
            rootPresenter.requestStates()
            // Fixed wait rather than a reply. States that arrive later than 300 ms are not seen
            // until the next notification.
            delay(300)  // Small wait for states
            
            var hasChanges = false
            // Entries are removed inside the loop, so iterating the live key set would fail.
            val cellsToUpdate = trackedCells.keys.toList()  // Copy to avoid concurrent modification
            
            cellsToUpdate.forEach { cellId ->
                val prevState = trackedCells[cellId] ?: return@forEach
                // Reads the root presenter's live cell list rather than the local snapshot, so
                // battery data reflects the states just requested. A cell missing there stays
                // tracked.
                val cell = rootPresenter.cells?.find { it.id == cellId } ?: return@forEach
                // A cell that is still open keeps its saved state and is checked again on a later
                // notification. Only a closed door settles the result.
                if (!cell.isClosed()) return@forEach  // Not closed yet, skip
                
                // Get current state
                val currentState = cell.battery?.copy()
                
                // Check if ACB status changed
                val prevHasAcb = hasAcb(prevState)
                // Only presence matters. A change between two non-empty statuses gives the same
                // result for both sides and triggers no action.
                val currHasAcb = hasAcb(currentState)
                
                if (prevHasAcb != currHasAcb) {
                    // Example: saved status is BAT_STATUS_CELL_EMPTY and the current state is
                    // null. prevHasAcb is false and currHasAcb is true, so this is reported as an
                    // ACB placed.
                    detectAcbAction(cell, prevState, currentState)
                    hasChanges = true
                }
                
                // Update state
                lastAcbStates[cell.id] = currentState
                // Tracking ends once the closed cell has been compared, whether or not anything
                // changed. Reopening the cell saves a fresh state.
                trackedCells.remove(cellId)  // Stop tracking this cell
            }
            
            if (hasChanges) {
                // Refreshes every row rather than the changed ones, because only cell ids, not row
                // positions, are known here.
                view?.updateItems(cells.indices.toList())
            }
        }
    }

    /**
     * Expects the view to implement IAdminCellAction; any other type fails the cast. Registering
     * as scanner here is undone in remove.
     */
    override fun take(v: Any) {
        view = v as IAdminCellAction
        rootPresenter.setScanner(this)
        scope.launch {
            // Запрашиваем актуальные состояния ячеек
            rootPresenter.requestStates()
            // Gives the requested states time to arrive before the not-locked list is read; the
            // value is a fixed delay, not an acknowledgement.
            delay(500)
            cells.clear()
            val notLockedCells = rootPresenter.getNotLockedCells()
            cells.addAll(notLockedCells)
            lastAcbStates.clear()
            // A copy is handed over, so later changes to cells do not alter the view's list. The
            // ACB flag lets the view choose its item layout.
            view?.setItems(ArrayList(cells), isAcbMode())
            view?.updateItems(cells.indices.toList())
        }
    }

    /**
     * Called only when presence differs. The third argument to updateAcbAction is true for a
     * removal and false for a placement. Logging and the LED refresh happen only when the update
     * reports success. A failure is written to the debug log only.
     */
    private fun detectAcbAction(cell: MCell, previousState: AcbState?, currentState: AcbState?) {
        // Rechecked because the current block may have changed between tracking and the state
        // notification.
        if (!isAcbMode()) return

        val previousAcb = hasAcb(previousState)
        val currentAcb = hasAcb(currentState)
        debug("Cell ${cell.block_pos} previousState=$previousAcb, currentState=$currentAcb")
        when {
            // АКБ вытащили
            previousAcb && !currentAcb -> {
                // Runs in the presenter scope. The callback may fire after remove, in which case
                // only debug output touches the view, and then only through ?.
                DcCell.updateAcbAction(scope, cell, true, object : DcCell.IAcbUpdate {
                    override fun onAcbUpdate(success: Boolean, message: String?) {
                        if (success) {
                            logAdminTookAcb(cell)
                            rootPresenter.updateLed()
                        } else {
                            debug("ACB update failed: $message")
                        }
                        debug("Cell ${cell.block_pos} ACB update: $message")
                    }
                })
            }

            // АКБ поставили
            !previousAcb && currentAcb -> {
                // Same reporting path as a removal, with the flag reversed and the placement log
                // on success.
                DcCell.updateAcbAction(scope, cell, false, object : DcCell.IAcbUpdate {
                    override fun onAcbUpdate(success: Boolean, message: String?) {
                        if (success) {
                            logAdminPlacedAcb(cell)
                            rootPresenter.updateLed()
                        } else {
                            debug("ACB update failed: $message")
                        }
                        debug("Cell ${cell.block_pos} ACB update: $message")
                    }
                })
            }
        }
    }

    // A missing state counts as "ACB present"; only an explicit status 0 means no ACB
    private fun hasAcb(state: AcbState?): Boolean = !(state != null && state.batteryStatus == MCell.BAT_STATUS_CELL_EMPTY)

    /**
     * Cancels and forgets the job held in pollingJob. Safe to call when none is set, because both
     * steps tolerate null.
     */
    fun stopBatteryPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Teardown order: stop any job, unregister as scanner so no more notifications arrive, then
     * drop the view.
     */
    override fun remove() {
        stopBatteryPolling()
        rootPresenter.removeScanner(this)
        view = null
    }

    // ACB adaptation: suspend function that waits for cell open callback
    private suspend fun openCellSuspend(cell: MCell) = suspendCancellableCoroutine<Unit> { cont ->
        val resumed = AtomicBoolean(false)  // protect from double resume
        // Suspends until the open callback fires, so processCells opens cells strictly one after
        // another. The callback's result does not affect resumption; a failed open logs an error
        // and still resumes. Unlike openCell, this path does not save ACB state into trackedCells.
        rootPresenter.openCell(
            cell.block_pos,
            object : CellOpenCallback(cell.block_pos, s) {
                // Logs the open result in every block type, unlike openCell, which logs only
                // outside ACB mode.
                override fun onCellOpen(res: Boolean, msg: String?) {
                    if (!res) uploadLogErrorOpenDoor(cell)
                    else logOpen(cell)
                    
                    // Only the first callback resumes the continuation. A second call would
                    // otherwise throw, because a continuation can be resumed once.
                    if (resumed.compareAndSet(false, true)) {
                        cont.resume(Unit)
                    }
                }
            }
        )
    }

    /**
     * Returns right after issuing the open request; the callback runs later. In ACB blocks no open
     * log is written here, because the result is reported when the closed cell is compared in
     * onChangeCellStates.
     */
    private fun openCell(cell: MCell) {
        // ACB adaptation: track cell state for ACB mode
        if (isAcbMode()) {
            // The state is saved before the door opens, so it is the reference for the later
            // comparison. If copyAcbState gives null, the cell is not tracked and no ACB change is
            // reported for it.
            cell.copyAcbState()?.let { trackedCells[cell.id] = it }
        }
        
        // The root presenter is given the cell's block position, not its id.
        rootPresenter.openCell(
            cell.block_pos,
            object : CellOpenCallback(cell.block_pos, s) {
                // Runs when the root presenter reports the result of the open request.
                override fun onCellOpen(res: Boolean, msg: String?) {
                    // ACB adaptation: only log for non-ACB blocks
                    if (!isAcbMode()) {
                        // A failed open uploads an error log; a successful one uploads the
                        // service-open log.
                        if (!res) uploadLogErrorOpenDoor(cell)
                        else logOpen(cell)
                    }
                }
            }
        )
    }

    /**
     * Routes clicks by view id. For list items, tag must be the clicked MCell.
     */
    override fun onClick(
        id: Int,
        tag: Any?,
    ) {
        // While an item click is being handled, every click is ignored, including exit and the
        // service menu.
        if (isClickInProgress) return

        when (id) {
            // Leaves this screen by asking the root presenter to show the admin screen.
            R.id.fabAdminCellActionExit -> {
                rootPresenter.showScreen("admin", null)
            }
            // Opens the service dropdown with the effect choices.
            R.id.ivServiceButton -> {
                showDropdownMenu()
            }
            // Opens the clicked cell after setting the click guard.
            R.id.cvTaskItem -> {
                // Set before launching, so a second click that lands before the coroutine starts
                // is rejected.
                isClickInProgress = true
                // The coroutine is where the tag is cast to MCell before the cell is opened.
                scope.launch {
                    // A tag that is not an MCell fails this cast.
                    val cell = tag as MCell
                    // openCell does not suspend, so control returns here as soon as the request is
                    // issued.
                    openCell(cell)
                    // Cleared right after the request is issued, not when the door reports its
                    // result.
                    isClickInProgress = false
                }
            }
        }
    }

    /**
     * Builds the menu from the cell count and current DcSettings flags. The tapped label is then
     * matched against the same localized strings, so every menu entry needs a branch whose label
     * matches exactly.
     */
    private fun showDropdownMenu() {
        // These three entries appear for every block size.
        val dropdownList = mutableListOf(str(R.string.open_all_cells), str(R.string.led_effect), str(R.string.system_logs))

        // Добавляем дополнительные режимы для поддерживаемых размеров блока
        val cellCount = cells.size
        // Flag, snake and tetris are offered only for these three cell counts. showRussianFlag has
        // layouts only for these sizes and would draw nothing for others.
        if (cellCount in listOf(34, 46, 56)) {
            dropdownList.add(str(R.string.russian_flag))
            dropdownList.add(str(R.string.snake))
            dropdownList.add(str(R.string.tetris))
        }

        // Elk tree is offered for 46 cells only.
        if (cellCount == 46) {
            dropdownList.add(str(R.string.elk_tree))
        }

        // Определяем активный эффект
        val isLedEnabled = DcSettings.isLedEffectEnabled()
        val isRussiaEnabled = DcSettings.isRussiaEffectEnabled()
        val isSnakeEnabled = DcSettings.isSnakeEffectEnabled()
        val isTetrisEnabled = DcSettings.isTetrisEffectEnabled()
        val isElkTreeEnabled = DcSettings.isElkTreeEffectEnabled()
        // Logs are listed last in the priority order below, so the menu marks them only when no
        // effect flag is on.
        val isSystemLogsEnabled = DcSettings.isSystemLogsEnabled()

        // Picks the first enabled flag in this order. If several flags are on at once, only the
        // earliest is marked.
        val selectedMode = when {
            isLedEnabled -> str(R.string.led_effect)
            isRussiaEnabled -> str(R.string.russian_flag)
            isSnakeEnabled -> str(R.string.snake)
            isTetrisEnabled -> str(R.string.tetris)
            isElkTreeEnabled -> str(R.string.elk_tree)
            isSystemLogsEnabled -> str(R.string.system_logs)
            else -> null // Ничего не выбрано
        }

        // The view calls this lambda with the chosen label.
        view?.showDropdownMenu(dropdownList, selectedMode) { item ->
            when (item) {
                // "Open all" runs in a coroutine because processCells suspends for each cell.
                str(R.string.open_all_cells) -> {
                    scope.launch {
                        // A filter that accepts every cell opens the whole snapshot in list order.
                        processCells { true }
                    }
                }
                // Each effect branch flips its own flag and clears the others, so at most one
                // effect stays enabled.
                str(R.string.led_effect) -> {
                    // Selecting the active effect again turns it off.
                    val newState = !DcSettings.isLedEffectEnabled()
                    DcSettings.setLedEffectEnabled(newState)
                    // Выключаем другие эффекты
                    DcSettings.setSnakeEffectEnabled(false)
                    DcSettings.setRussiaEffectEnabled(false)
                    DcSettings.setTetrisEffectEnabled(false)
                    // All other effect flags are cleared before the new effect is applied.
                    DcSettings.setElkEffectEnabled(false)
                    // Останавливаем все эффекты
                    if (SnakeManager.isSnakeRunning()) SnakeManager.stopSnakeGame()
                    // Stops tetris only if it is currently running.
                    if (TetrisEffectManager.isRunning()) TetrisEffectManager.stop()
                    // Stops the elk tree only if it is currently running.
                    if (ElkTreeEffectManager.isRunning()) ElkTreeEffectManager.stop()
                    // Сразу применяем эффект если включаем
                    if (newState) {
                        // The color lambda picks one of five colors at random on every call.
                        // Turning the effect off does not reset colors here.
                        app().rootPresenter.customLed {
                            listOf(
                                CellsActivity.RED_COLOR,
                                CellsActivity.GREEN_COLOR,
                                CellsActivity.YELLOW_COLOR,
                                CellsActivity.VIOLET_COLOR,
                                CellsActivity.WHITE_COLOR
                            ).random()
                        }
                        // A log is uploaded only when the effect is switched on.
                        logLed(str(R.string.led_effect))
                    }
                }
                // Same toggle pattern as the LED branch, but the result is a static stripe layout.
                str(R.string.russian_flag) -> {
                    // Flips the stored flag for the flag effect.
                    val newState = !DcSettings.isRussiaEffectEnabled()
                    DcSettings.setRussiaEffectEnabled(newState)
                    // Выключаем другие эффекты
                    DcSettings.setSnakeEffectEnabled(false)
                    DcSettings.setLedEffectEnabled(false)
                    DcSettings.setTetrisEffectEnabled(false)
                    // All other effect flags are cleared.
                    DcSettings.setElkEffectEnabled(false)
                    // Останавливаем все эффекты
                    if (SnakeManager.isSnakeRunning()) SnakeManager.stopSnakeGame()
                    if (TetrisEffectManager.isRunning()) TetrisEffectManager.stop()
                    // Stops the elk tree only if it is currently running.
                    if (ElkTreeEffectManager.isRunning()) ElkTreeEffectManager.stop()
                    // Применяем российский флаг
                    if (newState) {
                            // The log entry names the flag effect.
                            logLed(str(R.string.russian_flag))
                            // Запускаем российский флаг (статический, без анимации)
                        showRussianFlag()
                    }
                }
                // Snake is not stopped here; onSnakeEffectToggled stops it when newState is false.
                str(R.string.snake) -> {
                    // Flips the stored snake flag.
                    val newState = !DcSettings.isSnakeEffectEnabled()
                    DcSettings.setSnakeEffectEnabled(newState)
                    // Выключаем другие эффекты
                    DcSettings.setLedEffectEnabled(false)
                    DcSettings.setRussiaEffectEnabled(false)
                    DcSettings.setTetrisEffectEnabled(false)
                    // All other effect flags are cleared.
                    DcSettings.setElkEffectEnabled(false)
                    // Other running animations are stopped before the snake starts.
                    if (TetrisEffectManager.isRunning()) TetrisEffectManager.stop()
                    // Stops the elk tree only if it is currently running.
                    if (ElkTreeEffectManager.isRunning()) ElkTreeEffectManager.stop()
                    // Starts or stops the snake according to the new flag value.
                    onSnakeEffectToggled(newState)
                }
                // Same pattern for tetris; onTetrisEnabled starts or stops it.
                str(R.string.tetris) -> {
                    // Flips the stored tetris flag.
                    val newState = !DcSettings.isTetrisEffectEnabled()
                    DcSettings.setTetrisEffectEnabled(newState)
                    // Выключаем другие
                    DcSettings.setSnakeEffectEnabled(false)
                    DcSettings.setLedEffectEnabled(false)
                    DcSettings.setRussiaEffectEnabled(false)
                    // All other effect flags are cleared.
                    DcSettings.setElkEffectEnabled(false)
                    // Stops the snake only if it is currently running.
                    if (SnakeManager.isSnakeRunning()) SnakeManager.stopSnakeGame()
                    // Stops the elk tree only if it is currently running.
                    if (ElkTreeEffectManager.isRunning()) ElkTreeEffectManager.stop()
                    // Starts or stops tetris according to the new flag value.
                    onTetrisEnabled(newState)
                }
                // Same pattern for the elk tree; onElkTree starts or stops it.
                str(R.string.elk_tree) -> {
                    // Flips the stored elk tree flag.
                    val newState = !DcSettings.isElkTreeEffectEnabled()
                    DcSettings.setElkEffectEnabled(newState)
                    // Выключаем другие эффекты
                    DcSettings.setLedEffectEnabled(false)
                    DcSettings.setRussiaEffectEnabled(false)
                    DcSettings.setSnakeEffectEnabled(false)
                    // All other effect flags are cleared.
                    DcSettings.setTetrisEffectEnabled(false)
                    // Stops the snake only if it is currently running.
                    if (SnakeManager.isSnakeRunning()) SnakeManager.stopSnakeGame()
                    // Stops tetris only if it is currently running.
                    if (TetrisEffectManager.isRunning()) TetrisEffectManager.stop()
                    // Starts or stops the elk tree according to the new flag value.
                    onElkTree(newState)
                }
                // The logs toggle is separate from the effects and leaves the effect flags alone.
                str(R.string.system_logs) -> {
                    // Flips the stored system-logs flag.
                    val newState = !DcSettings.isSystemLogsEnabled()
                    // The new value is stored before the toast is shown.
                    DcSettings.setSystemLogsEnabled(newState)
                    // Only switching logs on gives feedback; switching them off is silent.
                    if (newState) {
                        // Включаем системные логи и показываем сообщение
                        toast(str(R.string.system_logs_enabled))
                        // The LogBuffer entry records that logs were switched on from this menu.
                        LogBuffer.add("SystemMenu", "System logs enabled via dropdown menu")
                    }
                }
            }
        }
    }

    /**
     * Colors are set per row, and stripes are split by row count rather than cell count. total / 3
     * rows go to each stripe, in order white, blue, red. Example with 34 cells: 6 rows, third = 2,
     * so rows 0–1 are white, 2–3 blue and 4–5 red. That is 10 white, 12 blue and 12 red cells.
     */
    private fun showRussianFlag() {
        // No cells means no layout to draw.
        if (cells.isEmpty()) return

        // Трёхцветный флаг в зависимости от количества ячеек
        // Для каждого режима разбиваем ячейки на 3 равные горизонтальные полосы

        val rows: List<List<Int>> = when (cells.size) {
            // Layout for the 34-cell block, listed row by row as block positions.
            34 -> listOf(
                // Белая полоса (верхняя треть - 2 ряда)
                listOf(1, 2, 3, 4, 5, 6),
                listOf(7, 8, 9, 10),
                // Синяя полоса (средняя треть - 2 ряда)
                listOf(11, 12, 13, 14, 15, 16),
                listOf(17, 18, 19, 20, 21, 22),
                // Красная полоса (нижняя треть - 2 ряда)
                listOf(23, 24, 25, 26, 27, 28),
                listOf(29, 30, 31, 32, 33, 34)
            )

            // Example with 46 cells: 12 rows and third = 4. Rows 0–3 (14 cells) are white, 4–7
            // blue and 8–11 red.
            46 -> listOf(
                // Белая полоса (верхняя треть - 4 ряда)
                listOf(1, 2, 3, 4),
                listOf(5, 6, 7, 8),
                listOf(9, 10, 11),
                listOf(12, 13, 14),
                // Синяя полоса (средняя треть - 4 ряда)
                listOf(15, 16, 17, 18),
                listOf(19, 20, 21, 22),
                listOf(23, 24, 25, 26),
                listOf(27, 28, 29, 30),
                // Красная полоса (нижняя треть - 4 ряда)
                listOf(31, 32, 33, 34),
                listOf(35, 36, 37, 38),
                listOf(39, 40, 41, 42),
                listOf(43, 44, 45, 46)
            )

            // Example with 56 cells: 15 rows and third = 5. Rows 0–4 (16 cells) are white, 5–9
            // blue and 10–14 red.
            56 -> listOf(
                // Белая полоса (верхняя треть - 5 рядов)
                listOf(1, 2, 3, 4),
                listOf(5, 6, 7, 8),
                listOf(9, 10, 11, 12),
                listOf(13, 14),
                listOf(15, 16),
                // Синяя полоса (средняя треть - 5 рядов)
                listOf(17, 18, 19, 20),
                listOf(21, 22, 23, 24),
                listOf(25, 26, 27, 28),
                listOf(29, 30, 31, 32),
                listOf(33, 34, 35, 36),
                // Красная полоса (нижняя треть - 5 рядов)
                listOf(37, 38, 39, 40),
                listOf(41, 42, 43, 44),
                listOf(45, 46, 47, 48),
                listOf(49, 50, 51, 52),
                listOf(53, 54, 55, 56)
            )

            else -> emptyList()
        }

        // Other cell counts have no layout, so the LEDs are left as they are.
        if (rows.isEmpty()) return
        
        // Назначаем цвета для каждого ряда
        val rowColors = mutableListOf<Int>()
        // Number of rows in the chosen layout.
        val total = rows.size
        // Integer division; the last stripe also takes any leftover rows.
        val third = total / 3
        
        // Assigns a color to each row by its index.
        for (i in 0 until total) {
            // Rows before third are white, rows before twice third are blue, and the rest are red.
            val color = when {
                // Rows before third form the white stripe.
                i < third -> CellsActivity.WHITE_COLOR      // Белая полоса
                // Rows from third up to twice third form the blue stripe.
                i < third * 2 -> CellsActivity.BLUE_COLOR   // Синяя полоса
                else -> CellsActivity.RED_COLOR             // Красная полоса
            }
            // One color per row, in row order.
            rowColors.add(color)
        }

        // Создаем GPIO-маппинг
        val gpioColorMap = rows.flatMapIndexed { rowIndex, gpioList ->
            gpioList.mapNotNull { gpioNum ->
                cells.find { it.block_pos == gpioNum }?.let { cell ->
                    cell.block_pos to rowColors[rowIndex]
                }
            }
        }.toMap()

        // Any cell not found in the layout gets EMPTY_COLOR. A position listed in the layout but
        // missing from cells is left out of the map.
        app().rootPresenter.customLed { cell ->
            gpioColorMap[cell.block_pos] ?: CellsActivity.EMPTY_COLOR
        }
    }

    /**
     * Starts the snake on the current cell snapshot. When disabling, the flag is written false
     * again and the game is stopped even if it was not running.
     */
    fun onSnakeEffectToggled(enable: Boolean) {
        // Enabling logs the effect before starting it.
        if (enable) {
            // The log names the snake effect.
            logLed(str(R.string.snake))
            // The snake runs on the current cell snapshot.
            SnakeManager.startSnakeGame(cells)
        } else {
            // Writes the flag false again; the caller has already stored the new value.
            DcSettings.setSnakeEffectEnabled(enable)
            // Stops the snake game.
            SnakeManager.stopSnakeGame()
        }
    }

    /**
     * Same shape as onSnakeEffectToggled, for tetris.
     */
    fun onTetrisEnabled(enable: Boolean) {
        // Enabling logs the effect before starting it.
        if (enable) {
            // The log names the tetris effect.
            logLed(str(R.string.tetris))
            // Tetris runs on the current cell snapshot.
            TetrisEffectManager.start(cells)
        } else {
            // Writes the flag false; the caller has already stored the new value.
            DcSettings.setTetrisEffectEnabled(false)
            // Stops tetris.
            TetrisEffectManager.stop()
        }
    }

    /**
     * Same shape again, for the elk tree.
     */
    fun onElkTree(enable: Boolean) {
        // Enabling logs the effect before starting it.
        if (enable) {
            // The log names the elk tree effect.
            logLed(str(R.string.elk_tree))
            // The elk tree runs on the current cell snapshot.
            ElkTreeEffectManager.start(cells)
        } else {
            // Writes the flag false; the caller has already stored the new value.
            DcSettings.setElkEffectEnabled(false)
            // Stops the elk tree.
            ElkTreeEffectManager.stop()
        }
    }

    // ACB adaptation: suspend version that waits for each cell to open before next
    suspend fun processCells(filter: (MCell) -> Boolean) {
        // Filtering copies the list, so changes to cells during the run do not affect which cells
        // are opened.
        val filteredCells = cells.filter(filter)
        
        // With an empty result nothing is opened and the function returns at once.
        filteredCells.forEach { cell ->
            openCellSuspend(cell)
            // Also runs after the last cell. With n cells the run lasts at least n × 500 ms plus
            // each door's callback time. Cancelling the scope stops it at the next suspension
            // point.
            delay(500)  // Small pause between opening cells
        }
    }

    /**
     * Uploads an admin log naming the enabled effect. A missing block id becomes 0, and a missing
     * admin becomes "???" with id -1, so the upload always goes out.
     */
    private fun logLed(text: String) {
        // A missing block id is sent as 0.
        val bId = rootPresenter.blockId?.toLong() ?: 0
        // A missing admin is written as "???".
        val admName = rootPresenter.currentMen?.mname ?: "???"
        val admSName = rootPresenter.currentMen?.msurname ?: "???"
        // A missing admin is sent with id -1.
        val admId = rootPresenter.currentMen?.id ?: -1
        val menLabel = rootPresenter.currentMen?.mlabel ?: "???"
        // The cell id argument is 0 because the entry concerns the whole block, not one cell.
        DcLog.uploadLog(
            rootPresenter.s,
            bId,
            admId,
            0,
            0,
            0,
            MCell.IMPORTANCE_NORMAL,
            str(R.string.admin2) + " " +
                admName + " " +
                admSName + " " +
                str(R.string.label2) + ": " +
                DcLog.toMenLinkLabel(menLabel, bId, admId) + " " +
                str(R.string.enable_led) + ": " +
                text + ". " +
                str(R.string.block) + " " +
                rootPresenter.blockStr,
            "",
            "",
            "",
            ""
        )
    }

    /**
     * Unlike logLed, nothing is uploaded when blockId is null. The two state description and color
     * pairs are in the opposite order to those in logAdminTookAcb.
     */
    private fun logAdminPlacedAcb(cell: MCell) {
        rootPresenter.blockId?.let{ strId->
            val bId = strId.toLong()
            // A missing admin is sent with id -1.
            val admId = rootPresenter.currentMen?.id ?: -1
            val admName = rootPresenter.currentMen?.mname ?: "???"
            val admSName = rootPresenter.currentMen?.msurname ?: "???"
            val menLabel = rootPresenter.currentMen?.mlabel ?: "???"
            // The entry is tied to the cell by its id.
            DcLog.uploadLog(
                s,
                bId,
                admId,
                0,
                0,
                cell.id,
                MCell.IMPORTANCE_NORMAL,
                admName + " " +
                    admSName + " " +
                    str(R.string.label2) + ": " +
                    DcLog.toMenLinkLabel(menLabel, bId, admId) + " " +
                    DcLog.toCellLink(str(R.string.cell) + ": " + cell.block_pos, cell.id) + " " +
                    str(R.string.returned_acb),
                MCell.getDescriptionFromState(3),
                MCell.getColorFromState(3),
                MCell.getDescriptionFromState(0),
                MCell.getColorFromState(0)
            )
        }
    }

    /**
     * Same shape as logAdminPlacedAcb, but with empty state fields and the closed-without-ACB
     * text.
     */
    private fun logAdminClosedWithoutAcb(cell: MCell) {
        rootPresenter.blockId?.let { strId ->
            val bId = strId.toLong()
            // A missing admin is sent with id -1.
            val admId = rootPresenter.currentMen?.id ?: -1
            val admName = rootPresenter.currentMen?.mname ?: "???"
            val admSName = rootPresenter.currentMen?.msurname ?: "???"
            val menLabel = rootPresenter.currentMen?.mlabel ?: "???"
            // Uploads the closed-without-ACB entry with empty state fields.
            DcLog.uploadLog(
                s,
                bId,
                admId,
                0,
                0,
                cell.id,
                MCell.IMPORTANCE_NORMAL,
                admName + " " +
                    admSName + " " +
                    str(R.string.label2) + ": " +
                    DcLog.toMenLinkLabel(menLabel, bId, admId) + " " +
                    DcLog.toCellLink(str(R.string.cell) + ": " + cell.block_pos, cell.id) + " " +
                    str(R.string.closed_cell_without_acb),
                "",
                "",
                "",
                ""
            )
        }
    }

    /**
     * Reads currentMen once, so all fields come from the same admin even if the current user
     * changes during the call.
     */
    private fun logAdminTookAcb(cell: MCell) {
        rootPresenter.blockId?.let{ strId ->
            val bId = strId.toLong()
            val currentMen = rootPresenter.currentMen
            // A missing admin is sent with id -1.
            val admId = currentMen?.id ?: -1
            val admName = currentMen?.mname ?: "???"
            val admSName = currentMen?.msurname ?: "???"
            val menLabel = currentMen?.mlabel ?: "???"
            // The entry is tied to the cell by its id.
            DcLog.uploadLog(
                s,
                bId,
                admId,
                0,
                0,
                cell.id,
                MCell.IMPORTANCE_NORMAL,
                admName + " " +
                    admSName + " " +
                        str(R.string.label2) + ": " +
                    DcLog.toMenLinkLabel(menLabel, bId, admId) + " " +
                    DcLog.toCellLink(str(R.string.cell) + ": " + cell.block_pos, cell.id) + " " +
                    str(R.string.took_acb),
                MCell.getDescriptionFromState(0),
                MCell.getColorFromState(0),
                MCell.getDescriptionFromState(3),
                MCell.getColorFromState(3)
            )
        }
    }

    /**
     * Every message goes to LogBuffer. In diagnostic mode it is also shown as a toast, if a view
     * is still attached.
     */
    private fun debug(msg: String) {
        // Every message is written to LogBuffer under this screen's tag.
        LogBuffer.add("CellActionAdmin", msg)
        
        // Диагностический режим через rootPresenter
        if (rootPresenter.isDiagnosticMode) {
            // Shown only in diagnostic mode, and only while a view is attached.
            view?.showToast(msg)
        }
    }

    /**
     * Service-open log for a single cell, with the same null fallbacks as logLed. It is called
     * from open callbacks, so it may run after remove.
     */
    private fun logOpen(cell: MCell) {
        // A missing block id is sent as 0.
        val bId = rootPresenter.blockId?.toLong() ?: 0
        // A missing admin is written as "???".
        val admName = rootPresenter.currentMen?.mname ?: "???"
        val admSName = rootPresenter.currentMen?.msurname ?: "???"
        // A missing admin is sent with id -1.
        val admId = rootPresenter.currentMen?.id ?: -1
        val menLabel = rootPresenter.currentMen?.mlabel ?: "???"
        // The entry is tied to the cell by its id.
        DcLog.uploadLog(
            rootPresenter.s,
            bId,
            admId,
            0,
            0,
            cell.id,
            MCell.IMPORTANCE_NORMAL,
            str(R.string.admin2) + " " +
                admName + " " +
                admSName + " " +
                str(R.string.label2) + ": " +
                DcLog.toMenLinkLabel(menLabel, bId, admId) + " " +
                str(R.string.open_cell_service) + " " +
                DcLog.toCellLink(str(R.string.cell2) + ": " + cell.block_pos, cell.id) + " " +
                str(R.string.block) + " " +
                rootPresenter.blockStr,
            "",
            "",
            "",
            ""
        )
    }

    /**
     * Nothing to release here; cleanup is done in remove.
     */
    override fun drop() {}
}
