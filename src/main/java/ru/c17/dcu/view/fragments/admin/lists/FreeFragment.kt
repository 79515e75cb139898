/*
 * Shows the block's free cells, supplied by FreePresenter, in a three-column grid, and turns
 * clicks and size-dialog choices into presenter calls. The presenter is attached in onViewCreated
 * and detached in onDestroyView. While it is attached, it fills the grid through setItems and may
 * call showSizeFilter. That opens SelectSizeDialog with this fragment as its callback. A chosen
 * size goes to setFilterSize, and closing the dialog leaves for the admin main screen.
 */
package ru.c17.dcu.view.fragments.admin.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MCellSize
import ru.c17.dcu.presenter.admin.FreePresenter
import ru.c17.dcu.view.adapter.CellAdapter
import ru.c17.dcu.view.custom.SelectSizeDialog

/**
 * Free cells of the block, optionally filtered by a size chosen in SelectSizeDialog.
 */
class FreeFragment : Fragment(), View.OnClickListener, IFree, SelectSizeDialog.ISelectCellSize {
    companion object {
        const val TAG = "free"
    }

    /**
     * Built with the fragment's lifecycleScope, so its coroutines outlive a recreated view but not
     * the fragment.
     */
    private val presenter = FreePresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_free, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabFreeExit).setOnClickListener(this)
        view.findViewById<RecyclerView>(R.id.rvFree).layoutManager = GridLayoutManager(context, 3)
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) = presenter.onClick(v.id, v.tag)

    override fun setItems(items: ArrayList<MCell>) {
        // The view may be null after onDestroyView, and the items are then dropped.
        view?.findViewById<RecyclerView>(R.id.rvFree)?.adapter =
            CellAdapter(items, this, false, false, false, true, false, false)
    }

    override fun showSizeFilter(sizes: ArrayList<MCellSize>) = SelectSizeDialog(requireActivity(), sizes, this).show()

    /**
     * Dismissing the size dialog leaves for the admin main screen rather than staying on the list.
     */
    override fun onCloseDialogClick() = presenter.exitToAdminMainScreen()

    override fun onSelectCellSize(idSize: Long) = presenter.setFilterSize(idSize)
}
