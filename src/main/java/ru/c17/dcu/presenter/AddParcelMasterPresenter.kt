/*
 * Lets a worker pick a linked person and then open a free cell in parcel mode on that person's
 * behalf. take loads the linked person list on the main dispatcher and fills the view. Picking a
 * person stores it in selectedMen and loads that person's linked cells. Picking a cell opens it
 * only if it is neither busy nor already holding a parcel. selectedMen links the two click steps
 * and is cleared by remove.
 */
package ru.c17.dcu.presenter

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MMan
import ru.c17.dcu.view.fragments.worker.IAddParcelMaster

class AddParcelMasterPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {

    private var selectedMen: MMan? = null
    private var view: IAddParcelMaster? = null

    override fun take(v: Any) {
        view = v as IAddParcelMaster
        // The list is loaded and shown on Main; if remove runs first, view is null and the fill is
        // skipped.
        s.launch(Dispatchers.Main) {
            val menData = rootPresenter.findLinkedManList()

            // Добавляем логи для отладки
            menData.forEach { man ->
                Log.d("LinkedManDebug", "Man ID: ${man.mlabel}")
            }

            view?.fillMenData(menData)
        }
    }

    override fun remove() {
        selectedMen = null
        view = null
    }

    override fun drop() {
        remove()
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.fabAddParcelMasterExit -> {
                rootPresenter.showScreen("default", null)
            }
            // Picking another person replaces selectedMen and refills the cell list.
            R.id.llMenMain -> {
                val man = tag as MMan
                initCells(man)
            }
            R.id.cvTaskItem -> {
                val cell = tag as MCell
                // If no person has been picked yet, the message parts become empty strings and
                // null is passed as the person id.
                if (!cell.isBusy() && !cell.hasParcel()) {
                    val msg = str(R.string.open_cell_parcel_mode).format(
                        selectedMen?.mlabel ?: "",
                        selectedMen?.msurname ?: "",
                        selectedMen?.mname ?: "",
                        selectedMen?.mpatronymic ?: ""
                    )
                    openCellInParcelMode(
                        s,
                        true,
                        cell,
                        msg,
                        true,
                        selectedMen?.id
                    )
                } else {
                    toast(R.string.cell_is_lock_for_parcel)
                }
            }
        }
    }

    private fun initCells(man: MMan) {
        selectedMen = man

        s.launch(Dispatchers.Main) {
            val cellData = rootPresenter.findLinkedCellsByMen(man.id, true)
            view?.fillCellData(cellData)
        }
    }
}
