/*
 * Runs a snake animation on the cell LEDs. Snake segments and food are indices into the block
 * positions sorted ascending. Each tick paints the head yellow, the rest of the body green, the
 * food red and every other cell empty through rootPresenter.customLed. snakeJob allows only one
 * game at a time; stopSnakeGame cancels it and paints every cell empty.
 */
package ru.c17.dcu.utils

import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.c17.dcu.app.app
import ru.c17.dcu.model.MCell
import ru.c17.dcu.usbnew.CellsActivity

// Эффект змейки на подсветке ячеек: змейка ползёт по номерам ячеек и растёт, съедая еду
object SnakeManager {
    var snakeJob: Job? = null

    fun isSnakeRunning() = snakeJob?.isActive == true

    fun stopSnakeGame() {
        snakeJob?.cancel()
        snakeJob = null
        app().rootPresenter.customLed { CellsActivity.EMPTY_COLOR }
    }

    /**
     * One step every 300 ms along the sorted block positions; a snake as long as the block starts
     * again from one cell.
     */
    fun startSnakeGame(cells: List<MCell>) {
        // An empty list, or a second start while a game is running, is ignored.
        if (cells.isEmpty() || isSnakeRunning()) return
        val positions = cells.map { it.block_pos }.sorted()
        // The game runs in GlobalScope, tied to no screen; only stopSnakeGame ends it.
        snakeJob = GlobalScope.launch(Dispatchers.Main) {
            val snake = ArrayDeque(listOf(0))
            var food = Random.nextInt(positions.size)
            while (isActive) {
                // The head wraps around, e.g. with 5 cells a head at index 4 moves to 0.
                val head = (snake.last() + 1) % positions.size
                snake.addLast(head)
                // Without food the tail is dropped, so the length stays the same. Eating grows the
                // snake by one. A snake as long as the block collapses to its head.
                if (head != food) snake.removeFirst()
                else if (snake.size >= positions.size) { snake.clear(); snake.add(head) }
                // New food is drawn only while some index is free. If the snake covers every
                // index, the food keeps its old index.
                while (positions.size > snake.size && food in snake) food = Random.nextInt(positions.size)
                val body = snake.map { positions[it] }
                app().rootPresenter.customLed { cell: MCell ->
                    when (cell.block_pos) {
                        body.last() -> CellsActivity.YELLOW_COLOR
                        in body -> CellsActivity.GREEN_COLOR
                        positions[food] -> CellsActivity.RED_COLOR
                        else -> CellsActivity.EMPTY_COLOR
                    }
                }
                delay(300)
            }
        }
    }
}
