/*
 * Shows diagnostic details either for one equipment item or for a person and their equipment list.
 * The presenter is made when the fragment is constructed, attached in onViewCreated and detached
 * in onDestroyView. Clicks on the exit, door-test and take views pass their id and tag to
 * presenter.onClick. The take view's tag is the equipment's cell, set by setInfo(MEquipment). Both
 * setInfo overloads build a new layout manager and adapter on each call.
 */
package ru.c17.dcu.view.fragments.worker

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.presenter.DiagnosticPresenter
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.adapter.EquDiagnosticAdapter

class DiagnosticFragment : Fragment(), View.OnClickListener, IDiagnostic, LogoHost {
    companion object {
        const val TAG = "diagnostic"
    }

    /**
     * Set in onViewCreated; either setInfo call made before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvDiagnosticInfo: TextView

    /**
     * Built at construction with the fragment's lifecycleScope, so one presenter outlives each
     * view it is attached to.
     */
    private val presenter = DiagnosticPresenter(lifecycleScope)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(
            R.layout.fragment_diagnostic,
            container,
            false
        )

    /**
     * INVISIBLE keeps the logo's space in the layout.
     */
    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivDiagnosticLogo)?.visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.fabDiagnosticExit).setOnClickListener(this)
        view.findViewById<View>(R.id.fabDiagnosticGoDoorTest).setOnClickListener(this)
        view.findViewById<View>(R.id.llDiagnosticActionTake).setOnClickListener(this)

        tvDiagnosticInfo = view.findViewById(R.id.tvDiagnosticInfo)

        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    /**
     * When the equipment has a person, the take action is hidden and the person's text is shown.
     * Otherwise the text is cleared and the take action is shown, tagged with the equipment's cell
     * for the presenter.
     */
    override fun setInfo(equ: MEquipment) {
        val llActions = view?.findViewById<View>(R.id.llDiagnosticActionTake)
        if (equ.men != null) {
            llActions?.visibility = View.GONE
            tvDiagnosticInfo.text = equ.men?.toStr()
            tvDiagnosticInfo.gravity = Gravity.NO_GRAVITY
            tvDiagnosticInfo.gravity = Gravity.CENTER_HORIZONTAL
        } else {
            tvDiagnosticInfo.text = ""
            llActions?.visibility = View.VISIBLE
            llActions?.tag = equ.cell
        }
        val rvDiagnostic = getView()?.findViewById<RecyclerView>(R.id.rvDiagnostic)
        if (rvDiagnostic != null) {
            rvDiagnostic.visibility = View.VISIBLE
            rvDiagnostic.layoutManager = LinearLayoutManager(context)
            // The list always shows exactly one row, this equipment item.
            val equList = arrayListOf<MEquipment>()
            equList.add(equ)
            val adapter = EquDiagnosticAdapter(equList, this)
            rvDiagnostic.adapter = adapter
        }
    }

    override fun setInfo(men: MMan) {
        val llActions = view?.findViewById<View>(R.id.llDiagnosticActionTake)
        llActions?.visibility = View.GONE
        val rvDiagnostic = getView()?.findViewById<RecyclerView>(R.id.rvDiagnostic)
        val equ = men.equ
        // The list is shown only when the person has at least one equipment item; a null or empty
        // list hides it.
        if (rvDiagnostic != null && (equ != null && !equ.isEmpty())) {
            rvDiagnostic.visibility = View.VISIBLE
            rvDiagnostic.layoutManager = LinearLayoutManager(context)
            val adapter = EquDiagnosticAdapter(equ, this)
            rvDiagnostic.adapter = adapter
        } else if (rvDiagnostic != null) {
            rvDiagnostic.visibility = View.GONE
        }
        tvDiagnosticInfo.text = men.toStr()
        tvDiagnosticInfo.gravity = Gravity.NO_GRAVITY
        tvDiagnosticInfo.gravity = Gravity.CENTER_HORIZONTAL
    }
}
