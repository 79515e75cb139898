/*
 * Lists selectable items for a worker in a three-column grid, filling one RecyclerView either with
 * cells through TypeAdapter or with equipment through EquipmentAdapter. Taps reaching onClick go
 * to SelectItemWorkerPresenter as a view id and tag. The presenter is attached by take in
 * onViewCreated and detached by remove before the view is destroyed, and in between it fills the
 * grid through the ISelectItemWorker callbacks.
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
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.SelectItemWorkerPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.EquipmentAdapter
import ru.c17.dcu.view.adapter.TypeAdapter

class SelectItemWorkerFragment : Fragment(),
    View.OnClickListener,
    ISelectItemWorker,
    LogoHost {

    companion object {
        const val TAG = "select-item-worker"
    }

    private val presenter = SelectItemWorkerPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_item_worker, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivLogog)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabSelectItemWorkerExit).setOnClickListener(this)
        presenter.take(this)
    }

    override fun onDestroyView() {
        // Detaching before super.onDestroyView keeps the presenter from reaching a destroyed view.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    /**
     * Replaces the adapter and layout manager on each call, so whichever of setItems and
     * setEquipmentItems ran last decides what the grid shows; isTypeMode is passed on to
     * TypeAdapter unchanged.
     */
    override fun setItems(items: List<MCell>, isTypeMode: Boolean) {
        view?.findViewById<RecyclerView>(R.id.rvSelectItemWorker)?.apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this@SelectItemWorkerFragment.context, 3, RecyclerView.VERTICAL, false)
            adapter = TypeAdapter(items, isTypeMode, this@SelectItemWorkerFragment)
        }
    }

    override fun setEquipmentItems(items: List<MEquipment>) {
        view?.findViewById<RecyclerView>(R.id.rvSelectItemWorker)?.apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this@SelectItemWorkerFragment.context, 3, RecyclerView.VERTICAL, false)
            adapter = EquipmentAdapter(items, this@SelectItemWorkerFragment)
        }
    }

}
