/*
 * Shows a grid of linked cells for the worker to pick from and passes every tap reaching onClick
 * to SelectLinkedCellPresenter as a view id and tag. The presenter is attached in onViewCreated
 * and detached in onDestroyView, and in between it fills the grid through initCells and reports
 * ownership through setOwner.
 */
package ru.c17.dcu.view.fragments.worker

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
import ru.c17.dcu.presenter.SelectLinkedCellPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.CellAdapter

class SelectLinkedCellFragment : Fragment(),
    View.OnClickListener,
    ISelectLinkedCell,
    LogoHost {

    companion object {
        const val TAG = "select-linked-cell"
    }

    /**
     * Set only by setOwner, stored as passed.
     */
    private var isOwner = false
    private val presenter = SelectLinkedCellPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_linked_cell, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivSelectLinkedCellLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabSelectLinkedCellExit).setOnClickListener(this)
        presenter.take(this)
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView, while the view still exists.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    /**
     * Makes the grid VISIBLE and rebuilds its three-column layout and CellAdapter on each call,
     * replacing any earlier list; with no view the call does nothing.
     */
    override fun initCells(cells: ArrayList<MCell>) {
        view?.findViewById<RecyclerView>(R.id.rvSelectLinkedCellList)?.apply {
            visibility = View.VISIBLE
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this@SelectLinkedCellFragment.context, 3, RecyclerView.VERTICAL, false)
            adapter = CellAdapter(cells, this@SelectLinkedCellFragment, false, false, false, false, false, false)
        }
    }

    /**
     * Only records the flag and never touches the view, so it can be called before the view
     * exists.
     */
    override fun setOwner(isOwner: Boolean) {
        this.isOwner = isOwner
    }
}
