/*
 * Drives the worker's action-choice screen from a six-slot array in rootPresenter.params under
 * "select-action". Slot 0 holds take cells, slot 1 equipment to add, slot 2 own-item cells, slot 3
 * the argument for the acb screen, slot 4 quick-open cells, and slot 5 a flag. take binds the view
 * and registers as the scanner. It then sets button visibility from which slots are filled and may
 * start a countdown on the quick button. onClick reads the same array to route each button. remove
 * unregisters the scanner and clears the view, after which view calls from running coroutines do
 * nothing.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.utils.TakeTimeHelper
import ru.c17.dcu.view.fragments.worker.ISelectActionWorker

/**
 * Presenter для работы экрана выбора действий у рабочего
 */
class SelectActionWorkerPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter,
    IScanner {
    /**
     * Every call through this field uses ?., so nothing reaches the view once remove has cleared
     * it.
     */
    var view: ISelectActionWorker? = null

    override fun take(v: Any) {
        this.view = v as ISelectActionWorker
        rootPresenter.setScanner(this)

        // Runs on Main so view calls happen on the UI thread; params must already hold
        // "select-action", or the cast fails.
        s.launch(Dispatchers.Main) {
            val data = rootPresenter.params["select-action"] as Array<*>

            // Slot 5 is tested with != false, so null still shows its button; only an explicit
            // false hides it.
            this@SelectActionWorkerPresenter.view?.initButtonVisibleStates(
                data[0] != null,
                data[1] != null,
                data[2] != null,
                data[3] != null,
                data[4] != null,
                data[5] != false
            )

            val equipments = data[1] as ArrayList<MEquipment>?

            val stackEquipments = HashMap<Long, ArrayList<MEquipment>>()

            // Groups the equipment by tid, keeping input order inside each group.
            if (equipments != null && equipments.isNotEmpty()) {
                for (equipment in equipments) {
                    if (!stackEquipments.containsKey(equipment.tid)) {
                        stackEquipments[equipment.tid] = ArrayList()
                    }
                    stackEquipments[equipment.tid]!!.add(equipment)
                }

                // The count is added only for more than one item; with three, the add text gets a
                // new line reading "( 3 " plus the st string and " )".
                if (equipments.size > 1) {
                    this@SelectActionWorkerPresenter.view?.changeSelectActionAddButtonText(
                        app().getString(R.string.add_equipment_action) + "\n( " + equipments.size + " " + app().getText(
                            R.string.st
                        ) + " )"
                    )
                }
            }

            if (data[4] != null) {
                val cells = data[4] as List<MCell>
                // The label is the block position only for a single cell; with several, the
                // countdown shows no position.
                val quickLabel = if (cells.size == 1) cells[0].block_pos.toString() else ""
                // The countdown follows the first cell's return time, and a value of zero or less
                // means no countdown.
                val quickTimeForHiddenButton = rootPresenter.getTimeReturnCellTime(cells[0].id)
                if (quickTimeForHiddenButton > 0) {
                    s.launch(Dispatchers.Main) {
                        // Seconds left in the take period: if now is return time +
                        // TAKE_TIME_PERIOD_MS - 4500, this gives 4500 / 1000 = 4.
                        var seconds =
                            (quickTimeForHiddenButton + TakeTimeHelper.TAKE_TIME_PERIOD_MS - System.currentTimeMillis()) / 1000
                        // Stops once less than a full second remains, and the button is then
                        // hidden.
                        while (seconds > 0) {
                            this@SelectActionWorkerPresenter.view?.changeQuickButtonText(
                                quickLabel,
                                seconds.toInt()
                            )
                            delay(1000)
                            // Worked out again from the clock on each tick rather than counted
                            // down, so delay drift does not build up.
                            seconds =
                                (quickTimeForHiddenButton + TakeTimeHelper.TAKE_TIME_PERIOD_MS - System.currentTimeMillis()) / 1000
                        }
                        this@SelectActionWorkerPresenter.view?.hideTimeReturnButton()
                    }
                }
            }
        }
    }

    override fun remove() {
        // Отписываемся от сканера и убираем ссылку на вид
        rootPresenter.removeScanner(this)

        view = null
    }

    /**
     * Does nothing; scanner and view cleanup happen only in remove.
     */
    override fun drop() {}

    override fun onClick(id: Int, tag: Any?) {
        // Read again on each click, so it must still be in params while the screen is shown.
        val data = rootPresenter.params["select-action"] as Array<Any?>

        when (id) {
            R.id.fabSelectActionExit -> rootPresenter.showScreen(
                "default",
                null
            )

            R.id.llSelectActionTake -> {
                val cells = data[0] as ArrayList<MCell>?

                if (cells != null && cells.isNotEmpty()) {
                    // One cell is taken at once, and more than one opens the selection screen; the
                    // trailing flag is true only for own items from slot 2.
                    if (cells.size == 1) {
                        beginTakeItemAndCloseCellScreen(s, cells[0], false, false)
                    }

                    if (cells.size > 1) {
                        rootPresenter.showScreen("select-item-worker", arrayOf(cells, false))
                    }
                }
            }

            // A single quick cell is taken at once with the third argument true; several are
            // handed to the view to choose from.
            R.id.llSelectActionQuickOpenCell ->

                if ((data[4] as List<MCell>).size == 1) {
                    beginTakeItemAndCloseCellScreen(s, (data[4] as List<MCell>)[0], true, false)
                } else {
                    this.view?.initQuickOpenCells((data[4] as List<MCell>))
                }


            R.id.llSelectActionGetOwnItem -> {
                val cells = data[2] as ArrayList<MCell>?

                if (cells != null && cells.isNotEmpty()) {
                    if (cells.size == 1) {
                        beginTakeItemAndCloseCellScreen(s, cells[0], false, true)
                    }

                    if (cells.size > 1) {
                        rootPresenter.showScreen("select-item-worker", arrayOf(cells, true))
                    }
                }
            }

            R.id.llSelectActionOpenAcb -> {
                val args = arrayOfNulls<Any>(1)
                // The same slot as data[3], wrapped in a one-element array for the acb screen.
                args[0] = (rootPresenter.params["select-action"] as Array<*>)[3]
                rootPresenter.showScreen("acb", args)
            }

            R.id.llSelectActionAdd -> {
                // currentMen must be set here, since it is read with !!; the screen gets the
                // worker's name and surname joined by a space, the slot 1 equipment and false.
                if (data[1] != null) {
                    rootPresenter.showScreen(
                        "scan-equ",
                        arrayOf(
                            rootPresenter.currentMen!!.mname + " " + rootPresenter.currentMen!!.msurname,
                            data[1],
                            false
                        )
                    )
                }
            }

            R.id.llReturnForAnotherWorker -> {
                // Opens the return screen with no arguments.
                rootPresenter.showScreen("return-equ", null)
            }
        }
    }
}
