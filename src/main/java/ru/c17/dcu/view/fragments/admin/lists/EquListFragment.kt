/*
 * Shows equipment records supplied by EquListPresenter in a vertical list and sends every click
 * back to that presenter. The presenter is attached in onViewCreated and detached in
 * onDestroyView. The exit button and the list adapter both use this fragment as their click
 * listener. onClick passes the view id and tag on unchanged, so the presenter alone decides what a
 * tap does.
 */
package ru.c17.dcu.view.fragments.admin.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.admin.EquListPresenter
import ru.c17.dcu.view.adapter.EquListAdapter

/**
 * Equipment found by the search screen; a row opens it in the equipment editor.
 */
class EquListFragment : Fragment(), View.OnClickListener, IEquList {
    companion object {
        const val TAG = "equ-list"
    }

    /**
     * Built with the fragment's lifecycleScope rather than the view's, so its coroutines are tied
     * to the fragment and not to each recreated view.
     */
    private val presenter = EquListPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_equ_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabEquListExit).setOnClickListener(this)
        view.findViewById<RecyclerView>(R.id.rvEquList).layoutManager = LinearLayoutManager(context)
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) = presenter.onClick(v.id, v.tag)

    override fun setItems(items: ArrayList<MEquipment>) {
        // After onDestroyView the view is null, and the items are then dropped without error.
        view?.findViewById<RecyclerView>(R.id.rvEquList)?.adapter = EquListAdapter(items, this)
    }
}
