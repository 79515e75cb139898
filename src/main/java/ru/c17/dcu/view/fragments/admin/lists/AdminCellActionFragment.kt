/*
 * Shows the cells in a three-column grid through a CellAdapter that is reused across updates, and
 * lets the presenter refresh single positions or cells. In diagnostic mode it also offers a
 * service button whose popup menu lists options from the presenter. The presenter is bound in
 * onViewCreated, and onDestroyView unbinds it and drops the popup and adapter. Clicks on the exit
 * and service buttons reach the presenter as an id and tag.
 */
package ru.c17.dcu.view.fragments.admin.lists

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.admin.CellActionAdminPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.CellAdapter

class AdminCellActionFragment : Fragment(), View.OnClickListener, IAdminCellAction,
    LogoHost {

    /**
     * This stays null until the first non-empty setItems call for the current view. updateByCell
     * does nothing while it is null.
     */
    private var adapter: CellAdapter? = null
    /**
     * The popup is kept so that onDestroyView can dismiss it.
     */
    private var popupMenu: PopupMenu? = null

    companion object {
        const val TAG = "admin-cell-action"
    }

    private val presenter = CellActionAdminPresenter(lifecycleScope)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_cell_action, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivAdminCellActionLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.fabAdminCellActionExit).setOnClickListener(this)
        val serviceButton = view.findViewById<View>(R.id.ivServiceButton)
        // Diagnostic mode is read only once, when the view is created. A later change shows or
        // hides the service button only after the view is recreated.
        if (app().rootPresenter.isDiagnosticMode) {
            serviceButton.visibility = View.VISIBLE
            serviceButton.isClickable = true
            serviceButton.setOnClickListener(this)
        } else {
            serviceButton.visibility = View.GONE
        }


        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        // Dismissing here keeps the popup from staying on screen after its anchor view is gone.
        popupMenu?.dismiss()
        popupMenu = null
        // A new view gets a new adapter, attached to its own list.
        adapter = null
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    override fun setItems(items: ArrayList<MCell>, isAcbMode: Boolean) {
        val noItems = view?.findViewById<TextView>(R.id.tvNoItems)
        val rvItems = view?.findViewById<RecyclerView>(R.id.rvItems)

        Log.d(TAG, isAcbMode.toString())
        if (items.isEmpty()) {
            rvItems?.visibility = View.GONE
            noItems?.visibility = View.VISIBLE
        } else {
            noItems?.visibility = View.GONE
            rvItems?.visibility = View.VISIBLE
            rvItems?.setHasFixedSize(true)
            rvItems?.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
            // On the first non-empty call, the adapter is built over a copy of the list, so later
            // changes to the caller's list do not reach it. This is the only place isAcbMode is
            // read.
            if (adapter == null) {
                rvItems?.setHasFixedSize(true)
                rvItems?.layoutManager =
                    GridLayoutManager(context, 3)
                adapter = CellAdapter(
                    ArrayList(items),
                    this, false, false, false, false, false, false, isAcbBlock = isAcbMode
                ).apply {
                    rvItems?.adapter = this
                }
            } else {
                // Later calls pass only the items, so a different isAcbMode value has no effect.
                adapter!!.setItems(items)
            }
        }
    }

    /**
     * Each number is taken as an adapter position and rebound. For example, [0, 5] refreshes
     * positions 0 and 5. Nothing happens when there is no list or no adapter.
     */
    override fun updateItems(items: List<@JvmSuppressWildcards Int>) {
        view?.findViewById<RecyclerView>(R.id.rvItems)?.let { rv ->
            rv.adapter?.let { adapter ->
                items.forEach {
                    adapter.notifyItemChanged(it)
                }
            }
        }
    }

    override fun showDropdownMenu(
        options: List<@JvmSuppressWildcards String>,
        activeOption: String?,
        onOptionSelected: (String) -> Unit
    ) {
        // requireView throws if the view is gone. Each call builds a new popup and replaces the
        // stored reference.
        val iv = requireView().findViewById<View>(R.id.ivServiceButton)
        popupMenu = PopupMenu(requireContext(), iv)

        options.forEach { option ->
            val menuItem = popupMenu?.menu?.add(option)

            // Only these named options become checkable, and one is checked when its title equals
            // activeOption. All other options are plain items.
            if (option == str(R.string.led_effect)
                || option == str(R.string.russian_flag)
                || option == str(R.string.snake)
                || option == str(R.string.tetris)
                || option == str(R.string.elk_tree)
                || option == str(
                    R.string.system_logs
                )
            ) {
                menuItem?.isCheckable = true
                menuItem?.isChecked = option == activeOption
            }
        }
        // A blank title is swallowed without calling onOptionSelected. Any other title is passed
        // back as a string, and returning true in both cases marks the click as handled.
        popupMenu?.setOnMenuItemClickListener { item ->
            if (item.title.toString().isBlank()) {
                return@setOnMenuItemClickListener true
            } else {
                onOptionSelected.invoke(item.title.toString())
                return@setOnMenuItemClickListener true
            }
        }
        popupMenu?.show()
    }

    override fun updateByCell(cell: MCell) {
        adapter?.updateByCell(cell)
    }

    override fun showToast(string: String) {
        toast(string)
    }
}
