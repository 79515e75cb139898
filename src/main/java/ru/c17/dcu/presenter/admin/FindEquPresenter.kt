package ru.c17.dcu.presenter.admin

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcFilters
import ru.c17.dcu.model.MEquFilter
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.view.fragments.admin.IFindEqu

/**
 * Loads the equipment filter options and searches equipment by type, state and label presence.
 */
class FindEquPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {

    private var view: IFindEqu? = null

    override fun take(v: Any) {
        view = v as IFindEqu

        DcFilters.loadEquFilter(s, object : DcFilters.IEquFilterLoad {
            override fun onEquFilter(filter: MEquFilter?) {
                // Without a filter the form stays unfilled and only a toast is shown.
                if (filter == null) {
                    toast(R.string.error_load_equ_filter)
                    return
                }

                view?.fillFilterData(filter)
            }
        })
    }

    override fun remove() {
        // A search still running is cancelled with the screen's scope, so its progress ends here.
        rootPresenter.setPb(false)
        view = null
    }

    override fun drop() {}

    override fun isAdmin(): Boolean = false

    override fun onClick(id: Int, tag: Any?) {
        if (id == R.id.fabEquFindExit) {
            rootPresenter.showScreen("equ-management", null)
        }
    }

    /**
     * Find equipment data with properties
     * @param typeId - equipment type
     * @param stateId - equipment state
     * @param isLabel - use if filter by label is present
     */
    fun onSearchClick(
        typeId: Long,
        stateId: Long,
        isLabel: Int,
    ) {
        rootPresenter.setPb(true)
        DcEqu.loadEquByFilter(s, typeId, stateId, isLabel, object : DcEqu.IEquLoad {
            override fun onEquLoad(items: ArrayList<MEquipment>) {
                // Results that arrive after the screen was removed are ignored; remove() has
                // switched the progress bar off by then.
                if (view != null) {
                    rootPresenter.setPb(false)
                    if (items.isNotEmpty()) {
                        // Found items go to the list screen as its params. An empty result keeps
                        // this screen and shows a toast.
                        rootPresenter.showScreen("equ-list", items)
                    } else {
                        toast(R.string.equ_with_params_not_found)
                    }
                }
            }
        })
    }
}
