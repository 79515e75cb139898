/*
 * Shows either a two-column grid of cells or one text line naming the cell position to take an
 * item from, switching between them as the presenter calls fillCellData or fillTakeAcbTextData.
 * The layout is inflated in onCreateView and its views are looked up in onViewCreated. The
 * fragment then hands itself to the presenter, and the exit button and cell clicks are forwarded
 * to it. onDestroyView releases the presenter before the view goes, so the lateinit view fields
 * are only valid between those two callbacks.
 */
package ru.c17.dcu.view.fragments.worker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MCell
import ru.c17.dcu.presenter.AcbPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.CellAdapter

class AcbFragment : Fragment(), IAcb, View.OnClickListener, LogoHost {
    /**
     * Built when the fragment is constructed, with the fragment's own lifecycleScope rather than
     * the view's.
     */
    private val presenter = AcbPresenter(lifecycleScope)
    private lateinit var rvAcb: RecyclerView
    private lateinit var tvAcbTakeItem: TextView
    private lateinit var fabAcbExit: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_acb, container, false)
    }

    /**
     * Each call replaces the layout manager and adapter, so the grid is rebuilt from the given
     * list.
     */
    override fun fillCellData(cellsList: List<MCell>) {
        rvAcb.visibility = View.VISIBLE
        tvAcbTakeItem.visibility = View.GONE

        rvAcb.setHasFixedSize(true)
        rvAcb.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        // The fragment is passed as the adapter's click listener, so cell taps reach onClick with
        // that cell view's id and tag.
        rvAcb.adapter =
            CellAdapter(cellsList, this, false, false, false, false, true, false)
    }

    override fun fillTakeAcbTextData(cell: MCell) {
        rvAcb.visibility = View.GONE
        tvAcbTakeItem.visibility = View.VISIBLE

        // For example, a cell whose block_pos is 5 yields the resource string followed by " 5".
        val takeText = str(R.string.take_acb_from_cell) + " " + cell.block_pos

        tvAcbTakeItem.text = takeText
    }

    /**
     * The button is shown only when isDiagnostic is true and hidden otherwise.
     */
    override fun hideBackButton(isDiagnostic: Boolean) {
        if (!isDiagnostic)
            fabAcbExit.visibility = View.GONE
        else
            fabAcbExit.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are assigned before presenter.take, so any callback the presenter makes during
        // take finds the lateinit fields set.
        rvAcb = view.findViewById(R.id.rvAcb)
        tvAcbTakeItem = view.findViewById(R.id.tvAcbTakeItem)
        fabAcbExit = view.findViewById(R.id.fabAcbExit)
        presenter.take(this)
        this.fabAcbExit.setOnClickListener(this)
    }

    override fun onDestroyView() {
        // The presenter is released before super, while the views still exist.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View){
        presenter.onClick(v.id, v.tag)

    }

    override fun setLogoVisible(visible: Boolean) {
        // Returns quietly when there is no view yet or the layout lacks the logo; INVISIBLE keeps
        // the logo's space in the layout.
        val root = view ?: return
        val logo = root.findViewById<View?>(R.id.ivAcbLogo) ?: return
        logo.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        const val TAG = "acb"
    }
}
