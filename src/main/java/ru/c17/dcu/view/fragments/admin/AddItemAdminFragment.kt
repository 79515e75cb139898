/*
 * Fragment for the admin add-item and close-cell screen that forwards every click to an
 * AddItemAdminPresenter and exposes small view changes the presenter can call. The presenter is
 * bound in onViewCreated and released in onDestroyView, so calls into the view interface belong
 * between those two points.
 */
package ru.c17.dcu.view.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ru.c17.dcu.R
import ru.c17.dcu.presenter.AddItemAdminPresenter
import ru.c17.dcu.view.LogoHost

class AddItemAdminFragment : Fragment(), View.OnClickListener, IAddItemAdmin, LogoHost {

    /**
     * Set in onViewCreated; calling hideBackButton before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fabAddItemAndCloseCellAdminExit: View
    /**
     * Created with the fragment and given its lifecycleScope, before any view exists.
     */
    private val presenter = AddItemAdminPresenter(lifecycleScope)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_add_item_and_close_cell_admin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fabAddItemAndCloseCellAdminExit = view.findViewById(R.id.fabAddItemAndCloseCellAdminExit)

        fabAddItemAndCloseCellAdminExit
            .setOnClickListener(this)
        presenter.take(this)
    }

    override fun setLogoVisible(visible: Boolean) {
        // INVISIBLE keeps the logo's space in the layout, so toggling it does not shift other
        // views.
        view?.findViewById<View>(R.id.ivLogo)?.apply {
            visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onDestroyView() {
        // Released before super so the presenter drops the view while it still exists.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        // Passes the view's id and tag, so the presenter can tell buttons apart without holding
        // view references.
        presenter.onClick(v.id, v.tag)
    }

    override fun hideBackButton(isDiagnostic: Boolean) {
        // The exit button is shown only when isDiagnostic is true and removed from layout
        // otherwise.
        if (isDiagnostic) fabAddItemAndCloseCellAdminExit.visibility = View.VISIBLE
        else fabAddItemAndCloseCellAdminExit.visibility = View.GONE
    }
    companion object {
        const val TAG = "add-item-close-admin"
    }
}
