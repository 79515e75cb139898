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
import ru.c17.dcu.app.app
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcCell
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.adapter.CellAdapter

/**
 * Busy cells of the block. Tapping one opens it and leads to the take-and-close screen.
 */
class BusyFragment : Fragment(), View.OnClickListener, DcCell.ICellLoad {
    companion object {
        const val TAG = "busy"
    }

    private val rootPresenter get() = app().rootPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_busy, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.bBusyBack).setOnClickListener { rootPresenter.showScreen("admin", null) }
        view.findViewById<RecyclerView>(R.id.rvBusy).layoutManager = GridLayoutManager(context, 3)
        rootPresenter.blockId?.let {
            rootPresenter.setPb(true)
            DcCell.loadBusyCell(viewLifecycleOwner.lifecycleScope, it, this)
        }
    }

    override fun onCellsLoad(cells: ArrayList<MCell>?) {
        rootPresenter.setPb(false)
        if (cells == null) toast(R.string.error_cell_data_not_load)
        else view?.findViewById<RecyclerView>(R.id.rvBusy)?.adapter =
            CellAdapter(cells, this, false, true, false, false, false, false, isOpenedFromBusyScreen = true)
    }

    override fun onClick(v: View) {
        val cell = v.tag as MCell
        rootPresenter.openCell(object : CellOpenCallback(cell.block_pos, viewLifecycleOwner.lifecycleScope) {
            override fun onCellOpen(res: Boolean, msg: String?) {
                if (!res) return toast(R.string.cell_open_status_error)
                rootPresenter.cellActionStartTime = System.currentTimeMillis()
                rootPresenter.showScreen("get-item-close-admin",
                    arrayOf(getString(R.string.take_item_and_close_cell).replace("$$", "${cell.block_pos}"), cell.block_pos))
            }
        })
    }
}
