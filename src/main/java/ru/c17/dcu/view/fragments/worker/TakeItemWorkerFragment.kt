/*
 * Shows a message for taking an item and closing the cell, and relays the exit tap to
 * TakeItemWorkerPresenter. The exit button is cached in a lateinit field in onViewCreated before
 * the presenter is attached, so calls made during take can already use it. The presenter sets the
 * message text and decides through hideBackButton whether the exit button is shown. hideBackButton
 * reads the field without a check, so it must not run before onViewCreated; an earlier call throws
 * UninitializedPropertyAccessException.
 */
package ru.c17.dcu.view.fragments.worker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import ru.c17.dcu.R
import ru.c17.dcu.presenter.TakeItemWorkerPresenter
import ru.c17.dcu.view.LogoHost

class TakeItemWorkerFragment : Fragment(), View.OnClickListener, ITakeItemWorker, LogoHost {
    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivGetItemandCloseLogo)?.visibility = if(visible) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        const val TAG = "take-item-close"
    }

    private val presenter = TakeItemWorkerPresenter(lifecycleScope)
    /**
     * Reassigned on every new view, so it always points at the current layout's button.
     */
    private lateinit var fabGetItemAndCloseCellExit: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_get_item_and_close_cell, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fabGetItemAndCloseCellExit = view.findViewById(R.id.fabGetItemAndCloseCellExit)
        fabGetItemAndCloseCellExit.setOnClickListener (this)
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id,v.tag )
    }

    override fun setText(text: String) {
        view?.findViewById<TextView>(R.id.tvNeedCloseCellMessage)?.text =text
    }

    override fun hideBackButton(isDiagnostic: Boolean) {
        // true shows the button and false removes it with GONE, so hideBackButton(false) hides it
        // and hideBackButton(true) shows it.
        if(isDiagnostic)
            fabGetItemAndCloseCellExit.visibility = View.VISIBLE
        else
            fabGetItemAndCloseCellExit.visibility = View.GONE

    }
}
