/*
 * Shows locks as a three-column grid of cells, or a "no items" text when the list is empty, and
 * asks for confirmation before a cell's lock state is flipped. The LockPresenter is created when
 * the view is built, attached with take(this) and detached in onDestroyView. Between those calls
 * it drives the screen through setItems, showChangeWorkingStatusDialog and updateByCell. Clicks on
 * the exit button go to presenter.onClick along with the view's id and tag.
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
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.LockPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.CellAdapter

class LockListFragment : Fragment(), OnClickListener, ILock, LogoHost {
    /**
     * Assigned only in onViewCreated, so touching it before then throws. Each new view gets a new
     * presenter.
     */
    lateinit var presenter: LockPresenter

    override fun setLogoVisible(visible: Boolean) {
        // INVISIBLE keeps the logo's space in the layout. If the view is gone, the safe calls make
        // this do nothing.
        view?.findViewById<View?>(R.id.ivLockLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        const val TAG = "lock"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lock, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.fabLockExit).setOnClickListener(this)

        // The presenter must exist before take(this), which binds this fragment as its view.
        presenter = LockPresenter(lifecycleScope)
        presenter.take(this)
    }

    override fun onDestroyView() {
        // Detached before super so the presenter lets go while the view hierarchy still exists.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        // The tag is passed as is and may be null when the clicked view has none.
        presenter.onClick(v.id, v.tag)
    }

    override fun setItems(items: ArrayList<MCell>) {
        // Both lookups are null-safe, so a call that arrives after the view is destroyed changes
        // nothing.
        val emptyText = view?.findViewById<TextView?>(R.id.tvLockNoItems)
        val listView = view?.findViewById<RecyclerView?>(R.id.rvLock)
        if (items.isEmpty()) {
            listView?.visibility = View.GONE
            emptyText?.visibility = View.VISIBLE

        } else {

            emptyText?.visibility = View.GONE
            listView?.visibility = View.VISIBLE

            listView?.setHasFixedSize(true)
            // Three fixed columns, so for example seven cells fill three rows with one cell in the
            // last row.
            listView?.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)

            // A new adapter replaces any previous one on every call. The fragment itself is handed
            // to it.
            val adapter = CellAdapter(items, this, true, true, false, false, false, false)
            listView?.adapter = adapter
        }
    }

    override fun showChangeWorkingStatusDialog(cell: MCell) {
        // Both button listeners capture this flag, so only the first press in either one has any
        // effect.
        var dialogHandled = false // защита от повторных нажатий

        val inflater = LayoutInflater.from(requireContext())
        val dialogView = inflater.inflate(R.layout.dialog_take_or_not, null)

        val title = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        val message = dialogView.findViewById<TextView>(R.id.tvDialogMessage)
        val countdownText = dialogView.findViewById<TextView>(R.id.tvCountdown)
        val btnTake = dialogView.findViewById<Button>(R.id.btnTake)
        val btnReturn = dialogView.findViewById<Button>(R.id.btnReturn)

        title.text = getString(R.string.app_name)
        // The prompt is chosen from the cell's lock state at the moment the dialog is built.
        message.text = if (cell.is_lock) getString(R.string.change_cell_to_unlock)
                       else getString(R.string.change_cell_to_lock)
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
            // Requests the opposite of is_lock as it was when the dialog opened.
            presenter.setCellLockState(cell, !cell.is_lock)
        }

        btnReturn.setOnClickListener {
            if (dialogHandled) return@setOnClickListener
            dialogHandled = true
            dialog.dismiss()
        }

        dialog.show()
        // The default window background is swapped for a transparent one, so only the inflated
        // layout's own background shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun updateByCell(cell: MCell) {
        // This relies on the adapter installed by setItems. A list that was empty gets no adapter.
        val listView = view?.findViewById<RecyclerView?>(R.id.rvLock)
        (listView?.adapter as CellAdapter).updateByCell(cell)
    }
}
