/*
 * Shows a screen with an add-parcel row, a continue-work row and an exit button, and hands every
 * tap to a SelectActionProductMasterPresenter bound to the fragment's lifecycleScope. The
 * presenter gets this fragment through take once the listeners are set, and loses it through
 * remove while the view still exists, so it only sees the fragment between onViewCreated and
 * onDestroyView.
 */
package ru.c17.dcu.view.fragments.worker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ru.c17.dcu.R
import ru.c17.dcu.presenter.SelectActionProductMasterPresenter
import ru.c17.dcu.view.LogoHost

class SelectActionProductMasterFragment : Fragment(),
    View.OnClickListener,
    ISelectActionProductMaster,
    LogoHost {
    companion object {
        const val TAG = "select-action-product-master"
    }

    private val presenter = SelectActionProductMasterPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_action_product_master, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        // INVISIBLE keeps the logo's space in the layout, so toggling it never shifts the rows;
        // with no view the call does nothing.
        view?.findViewById<View>(R.id.ivSelectActionProductMasterLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabSelectActionProductMasterExit).setOnClickListener(this)
        view.findViewById<View>(R.id.llSelectActionProductMasterAddParcel).setOnClickListener(this)
        view.findViewById<View>(R.id.llSelectActionProductMasterContinueWork).setOnClickListener(this)
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

}
