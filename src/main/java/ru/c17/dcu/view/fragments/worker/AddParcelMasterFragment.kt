/*
 * Shows a list of men and a two-column grid of cells, both filled by the presenter through
 * IAddParcelMaster callbacks. Views are looked up on each call instead of being kept in fields.
 * Every lookup goes through view?, so a callback arriving with no view does nothing. The exit
 * button, list rows and grid cells all report clicks to this fragment, which passes the view id
 * and tag to the presenter. The presenter is attached in onViewCreated and released in
 * onDestroyView.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MMan
import ru.c17.dcu.presenter.AddParcelMasterPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.CellAdapter
import ru.c17.dcu.view.adapter.MenAdapter

class AddParcelMasterFragment : Fragment(), View.OnClickListener, IAddParcelMaster, LogoHost {
    /**
     * Created at construction with the fragment's lifecycleScope, which outlives individual views.
     */
    private val presenter = AddParcelMasterPresenter(lifecycleScope)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_add_parcel_master, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        val root = view ?: return
        val logo = root.findViewById<View?>(R.id.ivAddParcelMasterLogo) ?: return
        logo.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Инициализация UI
        view.findViewById<View>(R.id.fabAddParcelMasterExit).setOnClickListener(this)

        // Инициализация презентера
        presenter.take(this)
    }

    override fun onDestroyView() {
        // Released before super so it drops the fragment while the views are still present.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View){
        presenter.onClick(v.id, v.tag)
    }

    /**
     * An empty list hides the recycler and shows the no-men text. A non-empty list does the
     * reverse and installs a fresh adapter each time.
     */
    override fun fillMenData(menList: ArrayList<MMan>) {
        val recycler = view?.findViewById<RecyclerView>(R.id.rvAddParcelMenList)
        val noMansText = view?.findViewById<TextView>(R.id.tvAddParcelNoMansText)
        if (menList.isEmpty()) {
            recycler?.visibility = View.GONE
            noMansText?.visibility = View.VISIBLE
        } else {
            recycler?.visibility = View.VISIBLE
            noMansText?.visibility = View.GONE
            recycler?.layoutManager = LinearLayoutManager(context)
            // The fragment is the adapter's click listener, so row taps go through onClick to the
            // presenter.
            recycler?.adapter = MenAdapter(menList, this)
        }
    }

    override fun fillCellData(cellsList: ArrayList<MCell>) {
        val recycler = view?.findViewById<RecyclerView>(R.id.rvAddParcelCellList)
        recycler?.visibility = View.VISIBLE
        // The grid is always made visible here, with no empty-list branch, unlike fillMenData.
        recycler?.setHasFixedSize(true)
        recycler?.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        recycler?.adapter = CellAdapter(cellsList, this, false, false, false, false, false, false)
    }

    companion object {
        /**
         * Tag string for this fragment.
         */
        const val TAG = "add-parcel-master"
    }
}
