/*
 * Plays a looping animation on the cell lights in which green shapes step across numbered block
 * positions and any fully covered row blinks yellow before going dark. start() launches one
 * main-thread coroutine that walks a fixed list of position sets and repaints every cell through
 * rootPresenter.customLed, passing a function from MCell to colour. stop() cancels that coroutine
 * and blanks all cells. tetrisJob is the only shared state: start() will not launch a second loop
 * while it is active, and isRunning() reads it.
 */
package ru.c17.dcu.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.c17.dcu.app.app
import ru.c17.dcu.model.MCell
import ru.c17.dcu.usbnew.CellsActivity

// Эффект тетриса на подсветке ячеек
object TetrisEffectManager {
    /**
     * Holds the running animation loop; it is null before the first start() and after stop(). A
     * cancelled or finished job stays here until stop() clears it.
     */
    var tetrisJob: Job? = null

    /**
     * False both when no job exists and when the stored job has completed or been cancelled.
     */
    fun isRunning() = tetrisJob?.isActive == true

    /**
     * Cancellation takes effect at the loop's next delay, which throws instead of returning, so
     * the loop's own blanking code is not reached then; the repaint on the next line is what
     * leaves every cell empty.
     */
    fun stop() {
        tetrisJob?.cancel()
        tetrisJob = null
        app().rootPresenter.customLed { CellsActivity.EMPTY_COLOR }
    }

    /**
     * The list is used only for its size: it decides whether to skip the call and whether row
     * detection is on. Lighting goes by each cell's block_pos.
     */
    fun start(cells: List<MCell>) {
        if (cells.isEmpty()) return
        // Prevents two loops repainting the same lights at once; a stopped or finished job does
        // not block a new start.
        if (tetrisJob?.isActive == true) return

        // The colours are read once here and captured by the coroutine, so the whole run uses
        // these values.
        val empty = CellsActivity.EMPTY_COLOR
        val g = CellsActivity.GREEN_COLOR
        val y = CellsActivity.YELLOW_COLOR

        // Row detection needs exactly 46 cells. With any other count fullRows is empty, the
        // completed-row check never matches, and the shapes play without blinking.
        val fullRows: List<List<Int>> = if (cells.size == 46) {
            listOf(
                listOf(1, 2, 3, 4),         // Ряд 1
                listOf(5, 6, 7, 8),         // Ряд 2
                listOf(9, 10, 11),          // Ряд 3
                listOf(12, 13, 14),         // Ряд 4
                listOf(15, 16, 17, 18),     // Ряд 5
                listOf(19, 20, 21, 22),     // Ряд 6
                listOf(23, 24, 25, 26),     // Ряд 7
                listOf(27, 28, 29, 30),     // Ряд 8
                listOf(31, 32, 33, 34),     // Ряд 9
                listOf(35, 36, 37, 38),     // Ряд 10
                listOf(39, 40, 41, 42),     // Ряд 11
                listOf(43, 44, 45, 46)      // Ряд 12
            )
        } else emptyList()

        // Each entry is one frame: the block positions lit green, all other cells dark. Frames
        // play in list order, and values outside a row simply never complete it.
        val patterns = listOf(
            listOf(4),

            listOf(3, 4, 8), listOf(7, 8, 11), listOf(10, 11, 14), listOf(17, 18, 22),
            listOf(21, 22, 26), listOf(22, 26, 25), listOf(26, 29, 30), listOf(33, 34, 30),
            listOf(34, 37, 38), listOf(38, 41, 42), listOf(42, 45, 46), listOf(42, 45, 46, 3, 4),
            listOf(42, 45, 46, 3, 4, 7, 8), listOf(42, 45, 46, 7, 8, 10, 11),
            listOf(42, 45, 46, 10, 11, 13, 14), listOf(42, 45, 46, 17, 18, 21, 22),
            listOf(42, 45, 46, 21, 22, 25, 26), listOf(42, 45, 46, 20, 21, 24, 25),
            listOf(42, 45, 46, 19, 20, 23, 24), listOf(42, 45, 46, 27, 28, 23, 24),
            listOf(42, 45, 46, 27, 28, 31, 32), listOf(42, 45, 46, 31, 32, 35, 36),
            listOf(42, 45, 46, 35, 36, 39, 40), listOf(42, 45, 46, 39, 40, 43, 44),
            listOf(40, 39, 42), listOf(43, 44, 46), listOf(43, 44, 46, 4),
            listOf(43, 44, 46, 4, 8), listOf(43, 44, 46, 8, 11),
            listOf(43, 44, 46, 11, 14), listOf(43, 44, 46, 14, 18),
            listOf(43, 44, 46, 18, 22), listOf(43, 44, 46, 17, 21),
            listOf(43, 44, 46, 25, 21), listOf(43, 44, 46, 25, 29),
            listOf(43, 44, 46, 33, 29), listOf(43, 44, 46, 33, 37),
            listOf(43, 44, 46, 41, 37), listOf(43, 44, 46, 41, 45),

            listOf(41), listOf(45, 4), listOf(45, 4, 8), listOf(45, 4, 8, 11), listOf(45, 8, 11, 14),
            listOf(45, 11, 14, 18), listOf(45, 14, 18, 22), listOf(45, 18, 22, 26),
            listOf(45, 22, 26, 30), listOf(45, 26, 30, 34), listOf(45, 30, 34, 38),
            listOf(45, 34, 38, 42), listOf(45, 38, 42, 46), listOf(45, 38, 42, 46, 3, 4),
            listOf(45, 38, 42, 46, 3, 7, 8), listOf(45, 38, 42, 46, 7, 10, 11),
            listOf(45, 38, 42, 46, 10, 13, 14), listOf(45, 38, 42, 46, 13, 17, 18),
            listOf(45, 38, 42, 46, 17, 21, 22), listOf(45, 38, 42, 46, 21, 25, 26),
            listOf(45, 38, 42, 46, 20, 24, 25), listOf(45, 38, 42, 46, 19, 23, 24),
            listOf(45, 38, 42, 46, 23, 27, 28), listOf(45, 38, 42, 46, 27, 31, 32),
            listOf(45, 38, 42, 46, 31, 35, 36), listOf(45, 38, 42, 46, 35, 39, 40),
            listOf(45, 38, 42, 46, 39, 43, 44), listOf(39, 38, 42), listOf(43, 42, 46),
            listOf(43, 42, 46, 3, 4), listOf(43, 42, 46, 3, 4, 7, 8), listOf(43, 42, 46, 7, 8, 10, 11),
            listOf(43, 42, 46, 10, 11, 13, 14), listOf(43, 42, 46, 13, 14, 17, 18),
            listOf(43, 42, 46, 17, 18, 21, 22), listOf(43, 42, 46, 17, 16, 21, 20),
            listOf(43, 42, 46, 20, 21, 24, 25), listOf(43, 42, 46, 24, 25, 28, 29),
            listOf(43, 42, 46, 28, 29, 32, 33), listOf(43, 42, 46, 32, 33, 36, 37),
            listOf(43, 42, 46, 36, 37, 40, 41), listOf(43, 42, 46, 40, 41, 44, 45),
            listOf(40, 41, 42), listOf(44, 45, 46), listOf(44, 45, 46, 4),
            listOf(44, 45, 46, 8), listOf(44, 45, 46, 11), listOf(44, 45, 46, 14),
            listOf(44, 45, 46, 18), listOf(44, 45, 46, 17), listOf(44, 45, 46, 21),
            listOf(44, 45, 46, 20), listOf(44, 45, 46, 19), listOf(44, 45, 46, 23),
            listOf(44, 45, 46, 27), listOf(44, 45, 46, 31), listOf(44, 45, 46, 35),
            listOf(44, 45, 46, 39), listOf(44, 45, 46, 43), listOf(44, 45, 46, 43),

            listOf(4), listOf(3, 4, 8), listOf(7, 8, 11), listOf(10, 11, 14), listOf(13, 14, 18),
            listOf(17, 18, 22), listOf(16, 17, 21), listOf(20, 21, 25), listOf(21, 24, 25),
            listOf(20, 24, 25), listOf(19, 23, 24), listOf(23, 27, 28), listOf(27, 31, 32),
            listOf(31, 35, 36), listOf(35, 39, 40), listOf(39, 43, 44), listOf(39, 43, 44, 4),
            listOf(39, 43, 44, 4, 8), listOf(39, 43, 44, 8, 11, 14), listOf(39, 43, 44, 11, 14, 18),
            listOf(39, 43, 44, 14, 18, 22), listOf(39, 43, 44, 18, 22, 26), listOf(39, 43, 44, 22, 26, 30),
            listOf(39, 43, 44, 26, 30, 34), listOf(39, 43, 44, 30, 34, 38), listOf(39, 43, 44, 34, 38, 42),
            listOf(39, 43, 44, 38, 42, 46), listOf(39, 43, 44, 38, 42, 46, 3, 4),
            listOf(39, 43, 44, 38, 42, 46, 7, 8), listOf(39, 43, 44, 38, 42, 46, 10, 11),
            listOf(39, 43, 44, 38, 42, 46, 13, 14), listOf(39, 43, 44, 38, 42, 46, 17, 18),
            listOf(39, 43, 44, 38, 42, 46, 21, 22), listOf(39, 43, 44, 38, 42, 46, 20, 21),
            listOf(39, 43, 44, 38, 42, 46, 24, 25), listOf(39, 43, 44, 38, 42, 46, 28, 29),
            listOf(39, 43, 44, 38, 42, 46, 32, 33), listOf(39, 43, 44, 38, 42, 46, 36, 37),
            listOf(39, 43, 44, 38, 42, 46, 40, 41), listOf(43, 44, 38, 46), listOf(43, 44, 46, 42),
            listOf(43, 44, 46, 42, 3, 4), listOf(43, 44, 46, 42, 3, 4, 7, 8),
            listOf(43, 44, 46, 42, 7, 8, 10, 11), listOf(43, 44, 46, 42, 10, 11, 13, 14),
            listOf(43, 44, 46, 42, 13, 14, 17, 18), listOf(43, 44, 46, 42, 17, 18, 21, 22),
            listOf(43, 44, 46, 42, 21, 22, 25, 26), listOf(43, 44, 46, 42, 20, 21, 24, 25),
            listOf(43, 44, 46, 42, 19, 20, 23, 24), listOf(43, 44, 46, 42, 23, 24, 27, 28),
            listOf(43, 44, 46, 42, 27, 28, 31, 32), listOf(43, 44, 46, 42, 31, 32, 35, 36),
            listOf(43, 44, 46, 42, 35, 36, 39, 40), listOf(43, 44, 46, 42, 35, 36, 39, 40, 3, 4),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 3, 7, 8),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 7, 10, 11),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 10, 13, 14),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 13, 17, 18),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 17, 21, 22),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 21, 25, 26),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 21, 22, 25),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 25, 26, 29),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 29, 30, 33),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 33, 34, 37),
            listOf(43, 44, 46, 42, 35, 36, 39, 40, 37, 38, 41), listOf(43, 44, 46),
            listOf(43, 44, 46, 4), listOf(43, 44, 46, 8), listOf(43, 44, 46, 11),
            listOf(43, 44, 46, 14), listOf(43, 44, 46, 18), listOf(43, 44, 46, 22),
            listOf(43, 44, 46, 26), listOf(43, 44, 46, 30), listOf(43, 44, 46, 34),
            listOf(43, 44, 46, 38), listOf(43, 44, 46, 42), listOf(43, 44, 46, 41),
            listOf(43, 44, 46, 45)
        )

        // Runs on the main dispatcher in GlobalScope, so it outlives any screen and ends only
        // through stop().
        tetrisJob = GlobalScope.launch(Dispatchers.Main) {
            while (true) {
                // If cancellation arrives between frames without hitting a delay, this check
                // blanks the cells and ends the coroutine.
                if (!isActive) {
                    app().rootPresenter.customLed { empty }
                    return@launch
                }
                // Without a completed row each frame lasts 1600 ms (800 after drawing, 800 at the
                // end); with one it lasts 4800 ms.
                for (p in patterns) {
                    // Leaves the pattern loop early; the cycle-end pause still runs, and its delay
                    // then throws on cancellation.
                    if (!isActive) break
                    app().rootPresenter.customLed { cell: MCell -> if (p.contains(cell.block_pos)) g else empty }
                    delay(800)
                    // A row counts as complete when every one of its positions is in the frame.
                    // For example, the frame 45, 38, 42, 46, 39, 43, 44 contains all of 43, 44,
                    // 45, 46, so row 12 is complete and only those four cells blink.
                    val completedRows = fullRows.filter { row -> p.containsAll(row) }
                    if (completedRows.isNotEmpty()) {
                        // Several rows can complete at once; their positions are merged so they
                        // blink together.
                        val allBlinkingCells = completedRows.flatten()
                        // Two blinks, each 800 ms yellow and 800 ms back to the plain green frame.
                        repeat(2) {
                            app().rootPresenter.customLed { cell: MCell ->
                                if (cell.block_pos in allBlinkingCells) y else if (p.contains(cell.block_pos)) g else empty
                            }
                            delay(800)
                            app().rootPresenter.customLed { cell: MCell -> if (p.contains(cell.block_pos)) g else empty }
                            delay(800)
                        }
                        // Completed-row cells turn dark while the rest of the frame stays green,
                        // as if the row were cleared; this view lasts through the 800 ms delay
                        // that follows.
                        app().rootPresenter.customLed { cell: MCell ->
                            if (cell.block_pos in allBlinkingCells || !p.contains(cell.block_pos)) empty else g
                        }
                    }
                    delay(800)
                }

                // Пауза перед тем как начать следующий цикл
                app().rootPresenter.customLed { CellsActivity.WHITE_COLOR }
                delay(1100)
                app().rootPresenter.customLed { empty }
                delay(1200)
            }
        }
    }
}
