/*
 * Shows a message and an exit button for the step of taking the acb, and relays taps to
 * TakeAcbPresenter. The presenter is built with lifecycleScope, attached in onViewCreated, and
 * detached in onDestroyView before super. Here it is attached before the exit listener is set.
 * Taps reach the presenter as view id plus tag. The presenter writes the message through setText
 * and shows text as a toast through showDialog.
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
import ru.c17.dcu.app.toast
import ru.c17.dcu.presenter.TakeAcbPresenter
import ru.c17.dcu.view.LogoHost

class TakeAcbFragment : Fragment(), View.OnClickListener, ITakeAcb, LogoHost {
    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivGetItemandCloseLogo)?.visibility = if(visible) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        const val TAG = "take-acb-worker"
    }

    private val presenter = TakeAcbPresenter(lifecycleScope)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.take(this)
        view.findViewById<View>(R.id.fabGetAcbAndCloseCellExit).setOnClickListener (this)

    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_take_acb_worker, container, false)
    }

    override fun setText(str: String) {
        // A no-op when the fragment has no view.
        view?.findViewById<TextView>(R.id.tvNeedCloseCellMessage)?.text =  str
    }

    override fun showDialog(str: String) {
        toast(str)
    }


}
