/*
 * Screen fragment that inflates fragment_take_acb_worker, hands itself to a presenter once its
 * view exists, and detaches before the view is torn down. Each click on the exit button reaches
 * the presenter as the view's id and tag. Presenter text lands in a message field, and notices
 * appear as toasts.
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
import ru.c17.dcu.presenter.ReturnAcbWorkerPresenter
import ru.c17.dcu.view.LogoHost

class ReturnAcbWorkerFragment : Fragment(), View.OnClickListener, IReturnAcbWorker, LogoHost {

    /**
     * Uses the fragment's lifecycleScope, which is cancelled when the fragment is destroyed, not
     * merely when its view is.
     */
    private val presenter = ReturnAcbWorkerPresenter(lifecycleScope)
    private lateinit var fabGetAcbAndCloseCellExit: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_take_acb_worker, container, false)
    }

    /**
     * INVISIBLE rather than GONE, so the logo keeps its space in the layout.
     */
    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View?>(R.id.ivGetItemandCloseLogo)?.visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.take(this)

        fabGetAcbAndCloseCellExit = view.findViewById(R.id.fabGetAcbAndCloseCellExit)
        fabGetAcbAndCloseCellExit.setOnClickListener(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    /**
     * Does nothing when no view exists, for example after onDestroyView.
     */
    override fun setText(text: String) {
        view?.findViewById<TextView?>(R.id.tvNeedCloseCellMessage)?.text = text
    }

    override fun showDialog(text: String) {
        toast(text)
    }

    companion object {
        const val TAG = "return-acb-worker"
    }

}
