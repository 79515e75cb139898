/*
 * Shows a return-equipment scan screen. Its one exit button sends clicks to the presenter as a
 * view id and tag. The presenter writes the scanned-item and count texts back through
 * IReturnEquipment. It receives this fragment in onViewCreated and is released in onDestroyView
 * before the superclass call. Text updates go through view?, so they are dropped while no view
 * exists.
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
import ru.c17.dcu.presenter.ReturnEquipmentAdminPresenter
import ru.c17.dcu.view.LogoHost

class ReturnEquipmentFragment : Fragment(), View.OnClickListener, IReturnEquipment, LogoHost {

    /**
     * Uses the fragment's lifecycleScope, which outlives each view, hence the view? lookups below.
     */
    private val presenter = ReturnEquipmentAdminPresenter(lifecycleScope)

    companion object {
        const val TAG = "return-equ"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_return_equipment, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivReturnEquLogo)?.visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabReturnEquExit).setOnClickListener(this)
        presenter.take(this)
    }

    override fun setScanItemsText(str: String) {
        view?.findViewById<TextView>(R.id.tvAdminScanEquScanned)?.text = str
    }

    override fun updateCountText(str: String) {
        view?.findViewById<TextView>(R.id.tvAdminScanEquItemCountText)?.text = str
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }
}
