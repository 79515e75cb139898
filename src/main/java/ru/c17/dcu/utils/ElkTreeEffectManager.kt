/*
 * Runs a looping LED animation on one global coroutine. start paints fixed block positions yellow,
 * bark or green, while six other positions cross-fade through a five-colour palette. stop cancels
 * the loop and resets the LEDs to the empty colour. elkJob is the shared state, and start does
 * nothing while it is active, so only one animation runs at a time.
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

object ElkTreeEffectManager {

    var elkJob: Job? = null
    val random = Random(System.currentTimeMillis())

    fun isRunning(): Boolean = elkJob?.isActive == true

    fun stop() {
        elkJob?.cancel()
        elkJob = null
        // Cancelling alone would leave the last frame lit, so the LEDs are cleared explicitly.
        app().rootPresenter.customLed { CellsActivity.EMPTY_COLOR }
    }

    fun start(cells: List<MCell>) {
        if (cells.isEmpty()) return
        if (elkJob?.isActive == true) return

        val star = 4
        val treeLog = listOf(42, 46)
        val greenCells = listOf(11, 13, 14, 18, 21, 25, 26, 30, 32, 34, 35, 36, 37, 38, 41, 42)
        val difLamps = listOf(8, 17, 22, 24, 29, 33)
        val difColors = listOf(
            CellsActivity.RED_COLOR,
            CellsActivity.BLUE_COLOR,
            CellsActivity.YELLOW_COLOR,
            CellsActivity.ORANGE_COLOR,
            CellsActivity.VIOLET_COLOR
        )

        elkJob = GlobalScope.launch(Dispatchers.Main) {
            var cycle = 0
            while (isActive) {
                // Frames 0..25 fade each dynamic lamp from its current colour to the next one
                for (frame in 0..25) {
                    if (!isActive) break
                    // t steps 0, 0.04 … 1, so one fade is 26 frames of about 60 ms, roughly 1.6 s.
                    val t = frame / 25f
                    app().rootPresenter.customLed { cell: MCell ->
                        when {
                            cell.block_pos == star -> CellsActivity.YELLOW_COLOR
                            cell.block_pos in treeLog -> CellsActivity.TREE_BARK_COLOR
                            cell.block_pos in greenCells -> CellsActivity.GREEN_COLOR
                            cell.block_pos in difLamps -> {
                                val idx = difLamps.indexOf(cell.block_pos)
                                // Each lamp is offset by its index, so at cycle 0 lamp 8 fades red
                                // to blue while lamp 17 fades blue to yellow.
                                val from = difColors[(cycle + idx) % difColors.size]
                                val to = difColors[(cycle + idx + 1) % difColors.size]
                                lerpColor(from, to, t)
                            }
                            else -> CellsActivity.EMPTY_COLOR
                        }
                    }
                    delay(60)
                }
                // Frame 25 already shows the target colour, so the next cycle starts each lamp
                // where it ended.
                cycle++
            }
        }
    }
}
