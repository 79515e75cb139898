/*
 * Fragment for the admin add-kit screen that renders what an AddKitAdminPresenter tells it and
 * sends every click back to that presenter with the clicked view's id and tag. The screen switches
 * between a scan mode, which shows the scan container and count text, and a list mode, which shows
 * the equipment grid. Presenter binding runs from onViewCreated to onDestroyView. Every update
 * method looks views up through the nullable view, so a call without a view does nothing.
 */
package ru.c17.dcu.view.fragments.admin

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
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.AddKitAdminPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.EquAdapter

class AddKitAdminFragment : Fragment(), View.OnClickListener, IAddKit, LogoHost {

    /**
     * Built at construction with the fragment's lifecycleScope, before the view exists.
     */
    private val presenter = AddKitAdminPresenter(lifecycleScope)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_kit_admin, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivAddKitLogo)?.apply {
            visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.fabReturnAddKitScreen)
            .setOnClickListener(this)
        presenter.take(this)
    }

    override fun onDestroyView() {
        // Detaches the presenter before the view is torn down.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    override fun updateCountText(str: String) {
        view?.findViewById<TextView>(R.id.tvReturnEquItemCountText)
            ?.setText(str)
    }

    override fun onKitList(items: ArrayList<MEquipment>) {
        // Each call installs a new three-column grid and a new adapter over the given list, and
        // forces the list visible.
        view?.findViewById<RecyclerView>(R.id.rvAddKit)?.let {
            it.visibility = View.VISIBLE
            it.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
            // The fragment itself is passed to the adapter.
            it.adapter = EquAdapter(items, false, this)
        }
    }

    override fun setLabelScanMode(visible: Boolean) {
        // Scan container and count text follow the flag, and the list takes the opposite state.
        // For example, true shows the scan container and count text and hides the grid.
        view?.findViewById<View>(R.id.llAddKitScanContainer)?.apply {
            visibility = if (visible) View.VISIBLE else View.GONE
        }
        view?.findViewById<RecyclerView>(R.id.rvAddKit)?.apply {
            visibility = if (!visible) View.VISIBLE else View.GONE
        }
        view?.findViewById<TextView>(R.id.tvReturnEquItemCountText)?.apply {
            visibility = if (!visible) View.GONE else View.VISIBLE
        }
    }

    override fun setScanItemsText(str: String) {
        // Null-safe lookup makes this a no-op when the view is gone.
        view?.findViewById<TextView>(R.id.tvAddKitScanItems)
            ?.setText(str)
    }

    companion object {
        const val TAG = "add-kit"
    }
}
