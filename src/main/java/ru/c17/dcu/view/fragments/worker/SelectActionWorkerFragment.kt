/*
 * Drives the worker's main action screen of six tappable rows and an exit button, all sending
 * their view id and tag to SelectActionWorkerPresenter. The presenter is attached with take after
 * the listeners exist and detached with remove before the view goes. Meanwhile it calls back
 * through ISelectActionWorker to choose the visible rows, relabel the add and quick-open rows, or
 * swap the rows for a cell grid. Every callback except initQuickOpenCells drops the call when
 * there is no view.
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
import ru.c17.dcu.presenter.SelectActionWorkerPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.CellAdapter

class SelectActionWorkerFragment :
    Fragment(),
    View.OnClickListener,
    ISelectActionWorker,
    LogoHost {
    companion object {
        const val TAG = "select-action"
    }

    private val presenter = SelectActionWorkerPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_select_action, container, false)

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivSelectActionLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.llSelectActionTake).setOnClickListener(this)
        view.findViewById<View>(R.id.llSelectActionAdd).setOnClickListener(this)
        view.findViewById<View>(R.id.llSelectActionGetOwnItem).setOnClickListener(this)
        view.findViewById<View>(R.id.llSelectActionOpenAcb).setOnClickListener(this)
        view.findViewById<View>(R.id.llSelectActionQuickOpenCell).setOnClickListener(this)
        view.findViewById<View>(R.id.fabSelectActionExit).setOnClickListener(this)
        view.findViewById<View>(R.id.llReturnForAnotherWorker).setOnClickListener(this)
        presenter.take(this)
    }

    override fun onDestroyView() {
        // Detach before super.onDestroyView so the presenter is let go while the view still
        // exists.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    /**
     * GONE removes a hidden row from the layout so the others close up, unlike the logo's
     * INVISIBLE; each flag drives exactly one row.
     */
    override fun initButtonVisibleStates(showTake: Boolean, showAdd: Boolean, showGetOwnItem: Boolean, showOpenAcb: Boolean, showQuickOpenCell: Boolean, showReturnForAnotherWorker: Boolean) {
        view?.findViewById<View>(R.id.llSelectActionTake)?.visibility = if (showTake) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.llSelectActionAdd)?.visibility = if (showAdd) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.llSelectActionGetOwnItem)?.visibility = if (showGetOwnItem) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.llSelectActionOpenAcb)?.visibility = if (showOpenAcb) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.llSelectActionQuickOpenCell)?.visibility = if (showQuickOpenCell) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.llReturnForAnotherWorker)?.visibility = if (showReturnForAnotherWorker) View.VISIBLE else View.GONE
    }

    override fun changeSelectActionAddButtonText(text: String) {
        view?.findViewById<TextView>(R.id.tvSelectActionAdd)?.text = text
    }

    override fun changeQuickButtonText(text: String, sec: Int) {
        // Builds the label from the quick_open_text resource with every ## replaced by text, then
        // a space, the left string, a space, sec and a literal c. For example, text 12 and sec 30
        // give that resource with 12 in place of ##, followed by the left string and 30c.
        val qot = str(R.string.quick_open_text).replace("##", text) + " " + getString(R.string.left) + " " + sec + "c"
        view?.findViewById<TextView>(R.id.tvSelectActionQuickOpenCellText)?.text = qot
    }

    override fun initQuickOpenCells(cells: List<MCell>) {
        // Hides the button block and shows the cell grid in its place; requireView throws
        // IllegalStateException when there is no view, unlike the null-safe lookups around it.
        view?.findViewById<View>(R.id.tvSelectActionButtonsContainer)?.visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvSelectActionCells).apply {
            visibility = View.VISIBLE
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this@SelectActionWorkerFragment.context, 3, RecyclerView.VERTICAL, false)
            adapter = CellAdapter(cells, this@SelectActionWorkerFragment, false, false, false, false, false, false)
        }
    }

    /**
     * Same effect as passing showQuickOpenCell false to initButtonVisibleStates, but leaves the
     * other rows as they are.
     */
    override fun hideTimeReturnButton() {
        view?.findViewById<View>(R.id.llSelectActionQuickOpenCell)?.visibility = View.GONE
    }

}
