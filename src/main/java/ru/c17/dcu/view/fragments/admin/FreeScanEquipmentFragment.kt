/*
 * Runs a scan screen for free equipment. It inflates the layout and sends clicks from the exit,
 * consumable, kit and two work-status buttons to the presenter as a view id and tag. When the
 * presenter calls back through IFreeScanEquipment, it shows the scanned and count texts and shows
 * or hides the work-status panel. The presenter is handed this fragment in onViewCreated and
 * released in onDestroyView, so each view lifecycle gets one take and one remove. Every view
 * lookup goes through view?, so a call while no view exists does nothing.
 */
package ru.c17.dcu.view.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ru.c17.dcu.R
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.admin.FreeScanEquipmentPresenter
import ru.c17.dcu.view.LogoHost

class FreeScanEquipmentFragment : Fragment(), View.OnClickListener, IFreeScanEquipment, LogoHost {

    /**
     * Built at construction with the fragment's lifecycleScope, which lasts until the fragment
     * itself is destroyed, not only its view.
     */
    private val presenter = FreeScanEquipmentPresenter(lifecycleScope)

    companion object{
        const val TAG = "free-scan-equ"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_free_scan_equipment, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        // INVISIBLE keeps the logo's space in the layout, unlike the GONE used to hide the
        // work-status panel.
        view?.findViewById<View>(R.id.ivFreeScanEquLogo)?.visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabFreeScanEquExit).setOnClickListener(this)
        view.findViewById<View>(R.id.bFreeScanEquGoConsumable).setOnClickListener(this)
        view.findViewById<View>(R.id.bFreeScanEquGoKit).setOnClickListener(this)
        view.findViewById<View>(R.id.clFreeSetWorkStatusSetWorking).setOnClickListener(this)
        view.findViewById<View>(R.id.clFreeSetWorkStatusSetNotWorking).setOnClickListener(this)

        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun updateCountText(str: String) {
        view?.findViewById<TextView>(R.id.tvFreeScanEquItemCountText)?.text = str
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    override fun setScanItemsText(str: String) {
        view?.findViewById<TextView>(R.id.tvFreeScanEquScanned)?.text = str
    }

    override fun showSelectWorkStatusScreen(equ: MEquipment) {
        view?.findViewById<View>(R.id.llFreeWorkStatusContainerRoot)?.visibility = View.VISIBLE
        // The equipment is carried on this button's tag, so a later click on it reaches
        // presenter.onClick as v.tag.
        view?.findViewById<View>(R.id.clFreeSetWorkStatusSetWorking)?.tag = equ
    }

    override fun hideSelectWorkStatusScreen() {
        view?.findViewById<View>(R.id.llFreeWorkStatusContainerRoot)?.visibility = View.GONE
    }

}
