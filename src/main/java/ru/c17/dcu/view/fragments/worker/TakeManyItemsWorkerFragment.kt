/*
 * Shows a grid of cells for taking several items, filled by TakeManyItemsWorkerPresenter through
 * fillCellData. The presenter is attached in onViewCreated after the exit listener is set, and
 * detached in onDestroyView before super. The fragment is also the click listener it hands to
 * CellAdapter, so cell taps and the exit button both go through onClick. The presenter tells them
 * apart by view id and tag. Each fillCellData call replaces both the layout manager and the
 * adapter with new ones for the given list.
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

import java.util.ArrayList

import ru.c17.dcu.R
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.TakeManyItemsWorkerPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.CellAdapter

class TakeManyItemsWorkerFragment : Fragment(), View.OnClickListener, ITakeManyItemsWorker, LogoHost {
    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivLogo)?.visibility = if(visible) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        const val TAG = "take-many-items"
    }

    private val presenter = TakeManyItemsWorkerPresenter(lifecycleScope)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_take_many_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabTakeManyItemsWorkerExit).setOnClickListener(this)
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    override fun fillCellData(cells: ArrayList<MCell>) {
        // The RecyclerView is looked up each time, and every step is a no-op when the fragment has
        // no view.
        view?.findViewById<RecyclerView>(R.id.rvTakeManyItemsWorker)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.rvTakeManyItemsWorker)?.layoutManager =
            GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
        // Passing this makes onClick the handler for cell taps too; the boolean arguments are
        // passed as they stand.
        view?.findViewById<RecyclerView>(R.id.rvTakeManyItemsWorker)?.adapter =
            CellAdapter(cells, this, false, false, false, false, false, false)

    }
}
