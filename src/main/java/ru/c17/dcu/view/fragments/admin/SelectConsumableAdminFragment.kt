/*
 * Shows a three-column grid of consumable equipment and, when asked, a dialog for choosing a count
 * of one item and passing it to the presenter. The presenter is bound in onViewCreated and unbound
 * in onDestroyView, and calls back into the fragment through ISelectConsumable. Every click on the
 * exit button comes back to the presenter as a view id and tag.
 */
package ru.c17.dcu.view.fragments.admin

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.SelectConsumablePresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.EquAdapter

class SelectConsumableAdminFragment : Fragment(), View.OnClickListener, ISelectConsumable,
    LogoHost {

    /**
     * The presenter is built with the fragment's lifecycleScope when the fragment is constructed,
     * but it only works with this view between take and remove.
     */
    private val presenter = SelectConsumablePresenter(lifecycleScope)

    companion object {
        const val TAG = "select-consumable"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_consumable, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivSelectConsumableLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.fabSelectConsumableExit).setOnClickListener(this)

        // The presenter is bound only after the view exists, because every callback finds its
        // widgets through view.
        presenter.take(this)
    }

    override fun onDestroyView() {
        // This unbinds the presenter from this view and pairs with take in onViewCreated.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        // The fragment is also handed to EquAdapter, so any clicks the adapter routes here reach
        // the presenter the same way, told apart by id and tag.
        presenter.onClick(v.id, v.tag)
    }

    override fun onConsumableItems(items: ArrayList<MEquipment>) {
        val noItems = view?.findViewById<TextView>(R.id.tvSelectConsumableNoItems)
        val rvItems = view?.findViewById<RecyclerView>(R.id.rvSelectConsumable)
        // An empty list hides the grid and shows the no-items text instead.
        if (items.isEmpty()) {
            rvItems?.visibility = View.GONE
            noItems?.visibility = View.VISIBLE
        } else {
            noItems?.visibility = View.GONE
            rvItems?.visibility = View.VISIBLE
            // Each non-empty call installs a new layout manager and adapter over the given list.
            rvItems?.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
            rvItems?.adapter = EquAdapter(items, false, this)
        }
    }

    override fun showCountScreen(equ: MEquipment) {
        val builderView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_set_count, null)
        builderView.findViewById<TextView>(R.id.tvType).text = equ.tname

        val btnTake = builderView.findViewById<Button>(R.id.btnTake)
        val btnReturn = builderView.findViewById<Button>(R.id.btnReturn)

        // The three pickers are the hundreds, tens and units digits of the count, so the count
        // ranges from 0 to 999.
        val np1 = builderView.findViewById<NumberPicker>(R.id.np1).apply {
            minValue = 0
            maxValue = 9
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }
        val np2 = builderView.findViewById<NumberPicker>(R.id.np2).apply {
            minValue = 0
            maxValue = 9
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }
        val np3 = builderView.findViewById<NumberPicker>(R.id.np3).apply {
            minValue = 0
            maxValue = 9
            // The units digit starts at 1, so the dialog opens showing a count of 001.
            value = 1
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }
        // Because setCancelable is false, only the two buttons close the dialog.
        val dialog = AlertDialog.Builder(requireContext(), R.style.TransparentDialog)
            .setView(builderView)
            .setCancelable(false)
            .create()

        btnTake.setOnClickListener {
            try {
                // The digits are joined as text and parsed. For example, 0, 4 and 7 give "047",
                // which parses to 47.
                val count =
                    Integer.parseInt(np1.value.toString() + np2.value.toString() + np3.value.toString())
                // A count of zero closes the dialog without calling the presenter.
                if (count > 0) {
                    presenter.setConsumable(count, equ)
                }
                dialog.dismiss()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        btnReturn.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
