/*
 * Shows a worker screen with three work-status buttons and a picker for failure types, and passes
 * the user's choices to SetWorkStatusWorkerPresenter. The status buttons send their view id and
 * tag to the presenter through onClick. The presenter drives the screen through the ISetWorkStatus
 * methods. setSelectErrorMode swaps the button rows for a three-column grid of failure types, and
 * the exit button walks back up that tree. showSelectEquKitItems opens a dialog with a horizontal
 * row of equipment tiles. The presenter is attached in onViewCreated after the listeners are
 * wired, and detached in onDestroyView.
 */
package ru.c17.dcu.view.fragments.worker

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.ContextThemeWrapper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import ru.c17.dcu.R
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MFailureType
import ru.c17.dcu.presenter.SetWorkStatusWorkerPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.FailureTypeAdapter

class SetWorkStatusWorkerFragment : Fragment(), View.OnClickListener , ISetWorkStatus, LogoHost {
    override fun setLogoVisible(visible: Boolean) {
        // INVISIBLE keeps the logo's space in the layout. The safe call makes this a no-op while
        // the fragment has no view.
        view?.findViewById<View>(R.id.clSetWorkStatusLogo)?.visibility = if(visible) View.VISIBLE else View.INVISIBLE
    }

    companion object {

        const val TAG = "set-work-status-worker"
    }

    /**
     * Built once with the fragment, so the same presenter instance is bound to each new view
     * through take and remove.
     */
    private val presenter = SetWorkStatusWorkerPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_set_work_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three status buttons share onClick, so the presenter tells them apart by view id.
        view.findViewById<View>(R.id.clSetWorkStatusSetWorking).setOnClickListener(this)
        view.findViewById<View>(R.id.clSetWorkStatusSetTempReturn).setOnClickListener(this)
        view.findViewById<View>(R.id.clSetWorkStatusSetNotWorking).setOnClickListener(this)
        // What back means depends on what is on screen: the failure grid is handled here first,
        // and otherwise the presenter decides.
        view.findViewById<View>(R.id.fabSetWorkStatusExit).setOnClickListener {
            val rv = view.findViewById<RecyclerView>(R.id.rvSetWorkStatus)
            if (rv.visibility == View.VISIBLE) {
                // The cast relies on the adapter installed by setSelectErrorMode.
                val adapter = rv.adapter as FailureTypeAdapter
                if (adapter.itemCount > 0) {
                    // The shown level is judged by its first item. At root level, leaving the grid
                    // just restores the button rows without asking the presenter. Otherwise the
                    // presenter is given that item's parent_id to go up one level, so a list of
                    // children with parent_id 5 calls onBackFromErrorSubListClick(5).
                    if(adapter.items[0].isRootElement()){
                        view.findViewById<View>(R.id.llSetWorkStatusContainer1)?.visibility = View.VISIBLE
                        view.findViewById<View>(R.id.llSetWorkStatusContainer2)?.visibility = View.VISIBLE
                        rv.visibility = View.GONE
                    } else
                        presenter.onBackFromErrorSubListClick(adapter.items[0].parent_id)
                } else {
                    // An empty grid is treated like a hidden one and becomes an ordinary back
                    // action.
                    presenter.onBackClick()
                }
            } else {
                presenter.onBackClick()
            }
        }
        // Attached only after every listener above is set.
        presenter.take(this)
    }

    override fun onDestroyView() {
        // The presenter is detached before super, while the view is still in place.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        // The tag is forwarded as is and may be null for buttons that carry none.
        presenter.onClick(v.id,v.tag )
    }

    override fun setTempReturnButtonVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so the other buttons close the gap.
        view?.findViewById<View>(R.id.clSetWorkStatusSetTempReturn)?.visibility = if(isVisible) View.VISIBLE else  View.GONE
    }

    /**
     * errorMode true hides both button rows and shows the grid, and false does the reverse. Every
     * call installs a new layout manager and a new adapter, even when the grid ends up hidden.
     */
    override fun setSelectErrorMode(errorMode: Boolean, items: ArrayList<MFailureType>) {
        view?.findViewById<View>(R.id.llSetWorkStatusContainer1)?.visibility =  if (!errorMode) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.llSetWorkStatusContainer2)?.visibility = if (!errorMode) View.VISIBLE else View.GONE
        view?.findViewById<RecyclerView>(R.id.rvSetWorkStatus)?.visibility = if (errorMode) View.VISIBLE else View.GONE
        view?.findViewById<RecyclerView>(R.id.rvSetWorkStatus)?.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
        // The cast expects the clicked view's tag to hold the MFailureType. An entry with children
        // redraws the grid one level down with those children. A leaf is the final choice and goes
        // to the presenter.
        view?.findViewById<RecyclerView>(R.id.rvSetWorkStatus)?.adapter = FailureTypeAdapter(items) {
            val failureType = it.tag as MFailureType
            if (failureType.childs.isEmpty() ) {
                presenter.onErrorSelect(failureType)
            } else {
                setSelectErrorMode(true, failureType.childs)
            }
        }
    }

    override fun showSelectEquKitItems(compItems: java.util.ArrayList<MEquipment>, items: ArrayList<MFailureType>, kitEqu: MEquipment, cell : MCell) {
        // Kept outside the builder chain so tile clicks can close the dialog. It is set right
        // after create, before any tile can be tapped.
        var dialog: android.app.AlertDialog? = null
        HorizontalScrollView(requireContext()).apply {
            isHorizontalScrollBarEnabled = true
            scrollBarStyle = HorizontalScrollView.SCROLLBARS_INSIDE_OVERLAY
            isHorizontalFadingEdgeEnabled = false
            setPadding(10, 10, 10, 10)
            LinearLayout(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
            }.also { linearLayout ->
                val size =
                    (requireContext().resources.getDimension(R.dimen.pad340)).toInt()
                val margin = (requireContext().resources.getDimension(R.dimen.pad16)).toInt()

                compItems.forEach { equipment ->
                    equipment.localProperty = items

                    TextView(requireContext()).also { btn ->
                        btn.text =
                            "${equipment.tname}\n${equipment.tmark}\n${equipment.tmodel}\n${equipment.label}"
                        btn.setBackgroundResource(R.drawable.style_bcgr4)
                        btn.tag = equipment
                        btn.setTextColor(Color.WHITE)
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, requireContext().resources.getDimension(R.dimen.textSize20))
                        btn.gravity = Gravity.CENTER
                        btn.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        val itemBtn = LinearLayout.LayoutParams(size, size).apply {
                            setMargins(margin, margin, margin, margin)
                        }
                        btn.setPadding(margin, margin, margin, margin)
                        linearLayout.addView(btn, itemBtn)
                        btn.setOnClickListener {
                            // The dialog is closed first, then the presenter gets the tapped
                            // equipment together with the kit, cell and failure list given to this
                            // call.
                            dialog?.cancel()
                            presenter.onSelectSubItem(equipment, items,kitEqu,cell)
                        }
                    }
                }
            }.also {
                addView(it)
            }
        }.also { horizontalScrollView ->
            AlertDialog.Builder(ContextThemeWrapper(context, android.R.style.Theme_Material_Dialog))
                .setTitle(R.string.select_not_working_component)
                .setView(horizontalScrollView).setCancelable(true).create().also {
                    dialog = it
                }.also {
                    // The window size is set once the dialog is shown and its window exists.
                    it.setOnShowListener {
                        // The dialog takes 70% of the screen width, for example 756 px on a 1080
                        // px wide display.
                        val width = (requireContext().resources.displayMetrics.widthPixels * 0.7).toInt()
                        val height = (requireContext().resources.displayMetrics.heightPixels * 0.5).toInt()
                        dialog?.window?.setLayout(width, minOf(ViewGroup.LayoutParams.WRAP_CONTENT, height))
                    }
                }.show()
        }
    }
}
