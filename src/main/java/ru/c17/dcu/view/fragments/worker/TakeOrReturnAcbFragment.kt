/*
 * Drives a screen with four clickable views (exit, take-and-return, take, return) whose clicks go
 * by view id and tag to a presenter built on the fragment's lifecycleScope. The presenter receives
 * the fragment in onViewCreated and is released in onDestroyView. In between, the fragment carries
 * out showDialog and setLogoVisible for it. It also keeps at most one open message dialog.
 */
package ru.c17.dcu.view.fragments.worker

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ru.c17.dcu.R
import ru.c17.dcu.presenter.TakeOrReturnAcbPresenter
import ru.c17.dcu.view.LogoHost

class TakeOrReturnAcbFragment : Fragment(), View.OnClickListener, ITakeOrReturnAcb,
    LogoHost {

    companion object {
        const val TAG: String = "take-or-return-acb"
    }

    /**
     * Holds the open message dialog so that showDialog or onDestroyView can dismiss it; it stays
     * null until the first showDialog.
     */
    private var dialog: Dialog? = null

    /**
     * It is created when the fragment is constructed. Coroutines it launches in lifecycleScope are
     * cancelled when the fragment's lifecycle is destroyed, not when its view is.
     */
    private val presenter = TakeOrReturnAcbPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.take_or_return_acb, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter gets this fragment before any of the four listeners is registered, so no
        // click can reach it earlier.
        presenter.take(this)
        view.findViewById<View>(R.id.fabTakeOrReturnAcbExit).setOnClickListener(this)
        view.findViewById<View>(R.id.llTakeAndReturn).setOnClickListener(this)
        view.findViewById<View>(R.id.llTake).setOnClickListener(this)
        view.findViewById<View>(R.id.llReturn).setOnClickListener(this)
    }

    override fun onDestroyView() {
        // Releases the presenter first, then closes any open dialog so it does not outlive the
        // view.
        presenter.remove()
        dialog?.dismiss()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        // Passes the id and the tag, which may be null, unchanged; the presenter chooses the
        // action.
        presenter.onClick(v.id, v.tag)
    }

    override fun showDialog(str: String) {
        // Dismissing the previous dialog before the field is replaced keeps at most one dialog
        // showing.
        dialog?.dismiss()
        val dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_message_single_button, null)
        val tvDialogTitle: TextView = dialogView.findViewById(R.id.tvDialogTitle)
        val tvDialogMessage: TextView = dialogView.findViewById(R.id.tvDialogMessage)
        val btnOk: Button = dialogView.findViewById(R.id.btnOk)
        tvDialogTitle.text = getString(R.string.app_name)
        tvDialogMessage.text = str
        // With setCancelable(false), back presses and outside taps are ignored, so only btnOk
        // closes it.
        val dialog: Dialog = AlertDialog.Builder(requireActivity(), R.style.TransparentDialog)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        btnOk.setOnClickListener {
            dialog.dismiss()
        }

        this.dialog = dialog
        dialog.show()
    }

    override fun setLogoVisible(visible: Boolean) {
        // INVISIBLE keeps the logo's layout space. The call does nothing once the view is gone,
        // for example after onDestroyView.
        view?.findViewById<View>(R.id.ivSelectActionLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
