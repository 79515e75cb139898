/*
 * Lists cells whose equipment is marked as not working, in a three-column grid, and shows a "no
 * items" text when there are none. A confirmation dialog lets the user set a cell back to working.
 * The presenter is created together with the fragment and bound with take(this) each time a view
 * is created. It is unbound in onDestroyView, and in between it feeds the screen through onItems
 * and showChangeWorkingStatusDialog.
 */
package ru.c17.dcu.view.fragments.admin.lists

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.NotWorkingPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.CellAdapter

class NotWorkingListFragment : Fragment(), OnClickListener, INotWorking, LogoHost {
    /**
     * Built at construction time with the fragment's lifecycleScope, not the view's. One instance
     * therefore outlives view recreation and is re-bound on each onViewCreated.
     */
    private val presenter = NotWorkingPresenter(lifecycleScope)

    override fun setLogoVisible(visible: Boolean) {
        // INVISIBLE rather than GONE, so the layout keeps its space. If there is no view, this
        // does nothing.
        view?.findViewById<View?>(R.id.ivNotWorkingLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        const val TAG = "not-working"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_not_working, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.fabNotWorkingExit).setOnClickListener(this)

        // Binding happens only after the exit button's listener is in place.
        presenter.take(this)
    }

    override fun onDestroyView() {
        // Unbinding comes before super, while the view still exists.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        // The view's tag is forwarded unchanged and can be null.
        presenter.onClick(v.id, v.tag)
    }
    override fun showChangeWorkingStatusDialog(cell: MCell) {
        // Shared by both button listeners, so only the first press is acted on.
        var dialogHandled = false // защита от повторных нажатий

        val inflater = LayoutInflater.from(requireContext())
        val dialogView = inflater.inflate(R.layout.dialog_take_or_not, null)

        val title = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        val message = dialogView.findViewById<TextView>(R.id.tvDialogMessage)
        val countdownText = dialogView.findViewById<TextView>(R.id.tvCountdown)
        val btnTake = dialogView.findViewById<Button>(R.id.btnTake)
        val btnReturn = dialogView.findViewById<Button>(R.id.btnReturn)

        title.text = getString(R.string.app_name)
        // Every "##" in the template is replaced with the cell's equipment text.
        message.text = str(R.string.change_equ_status_is_working)
            .replace("##", cell.getEquText())
        countdownText.visibility = View.GONE

        btnTake.text = getString(R.string.ok)
        btnReturn.text = getString(R.string.cancel_no)

        val dialog = AlertDialog.Builder(requireContext(), R.style.TransparentDialog)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        btnTake.setOnClickListener {
            if (dialogHandled) return@setOnClickListener
            dialogHandled = true
            dialog.dismiss()
            // The status is always set to true. From this screen, equipment can only be marked as
            // working again.
            presenter.setWorkingEquStatus(cell, true)
        }

        btnReturn.setOnClickListener {
            if (dialogHandled) return@setOnClickListener
            dialogHandled = true
            dialog.dismiss()
        }

        dialog.show()
        // Applied after show(), once the window exists. A missing window is skipped.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onItems(items: ArrayList<MCell>) {
        // The lookups are nullable, so calls made after the view is destroyed are ignored.
        val emptyText = view?.findViewById<TextView?>(R.id.tvNotWorkingNoItems)
        val listView = view?.findViewById<RecyclerView?>(R.id.rvNotWorking)
        // An empty list hides the grid and shows the placeholder text. The old adapter is left
        // attached.
        if (items.isEmpty()) {
            listView?.visibility = View.GONE
            emptyText?.visibility = View.VISIBLE

        } else {

            emptyText?.visibility = View.GONE
            listView?.visibility = View.VISIBLE

            listView?.setHasFixedSize(true)
            listView?.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)

            // Each call builds a new adapter from the list. The flag pattern differs from the lock
            // screen's.
            val adapter = CellAdapter(items, this, false, false, true, false, false, false)
            listView?.adapter = adapter
        }
    }

}
