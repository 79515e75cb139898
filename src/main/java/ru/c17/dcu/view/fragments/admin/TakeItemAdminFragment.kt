/*
 * Shows a message supplied by the presenter, together with an exit button that the presenter can
 * show or hide. The presenter is bound in onViewCreated, unbound in onDestroyView, and receives
 * the exit button's clicks as an id and tag.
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
import ru.c17.dcu.presenter.TakeItemAdminPresenter
import ru.c17.dcu.view.LogoHost

class TakeItemAdminFragment : Fragment(), View.OnClickListener, ITakeItemAdmin, LogoHost {

    /**
     * This field is assigned in onViewCreated. If hideBackBtn runs before that, it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fabGetItemAndCloseCellAdminExit: View

    companion object {
        const val TAG = "get-item-close-admin"
    }

    private val presenter = TakeItemAdminPresenter(lifecycleScope)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_get_item_and_close_cell_admin, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivLogoMain)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fabGetItemAndCloseCellAdminExit = view.findViewById(R.id.fabGetItemAndCloseCellAdminExit)
        fabGetItemAndCloseCellAdminExit.setOnClickListener(this)

        // The presenter is bound only after the exit button field is assigned, so its calls to
        // hideBackBtn find the field set.
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    override fun setText(text: String) {
        // When there is no view, the text is silently dropped.
        view?.findViewById<TextView>(R.id.tvNeedCloseCellMessage)?.text = text
    }

    /**
     * The button is shown when isDiagnostic is true and removed from the layout with GONE
     * otherwise.
     */
    override fun hideBackBtn(isDiagnostic: Boolean) {
        if (isDiagnostic)
            fabGetItemAndCloseCellAdminExit.visibility = View.VISIBLE
        else
            fabGetItemAndCloseCellAdminExit.visibility = View.GONE
    }
}
