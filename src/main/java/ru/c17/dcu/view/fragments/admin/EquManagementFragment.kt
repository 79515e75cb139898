/*
 * Shows the equipment management screen and forwards its clicks to an EquManagementPresenter that
 * runs on the fragment's lifecycle scope. onViewCreated installs the click listeners and then
 * attaches the presenter with take. onDestroyView detaches it with remove before the view
 * hierarchy is torn down. The presenter can call showAlertUnknownLabel back to offer either
 * creating new equipment for that label or searching the base.
 */
package ru.c17.dcu.view.fragments.admin

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import ru.c17.dcu.R
import ru.c17.dcu.presenter.admin.EquManagementPresenter
import ru.c17.dcu.view.LogoHost

class EquManagementFragment : Fragment(), View.OnClickListener, IEquManagement, LogoHost {

    private val presenter = EquManagementPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_equ_management, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        // Returns silently when the view does not exist yet or is already destroyed; INVISIBLE
        // keeps the logo's space in the layout.
        val logo = view?.findViewById<View>(R.id.ivEquManagementLogo) ?: return
        logo.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabEquManagementExit).setOnClickListener(this)
        view.findViewById<View>(R.id.llEquManagementNewEqu).setOnClickListener(this)
        view.findViewById<View>(R.id.llEquManagementFindInBase).setOnClickListener(this)
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        // The presenter tells the buttons apart by view id; the view's tag is passed along
        // unchanged.
        presenter.onClick(view.id, view.tag)
    }

    override fun showAlertUnknownLabel(label: String) {
        // lateinit lets the button listeners below refer to the dialog, which is only assigned
        // once the builder has the view; no click can arrive before show.
        lateinit var dialog: Dialog
        val dialogView = layoutInflater.inflate(R.layout.dialog_unknown_label, null)
        // The new-equipment button passes the unknown label in place of a tag, while find-in-base
        // passes null.
        dialogView.findViewById<View>(R.id.bUnknownLabelNewEqu).setOnClickListener {
            presenter.onClick(it.id, label)
            dialog.cancel()
        }
        dialogView.findViewById<View>(R.id.bUnknownLabelFindInBase).setOnClickListener {
            presenter.onClick(it.id, null)
            dialog.cancel()
        }
        dialogView.findViewById<View>(R.id.bUnknownLabelBack).setOnClickListener {
            dialog.cancel()
        }
        dialog = AlertDialog.Builder(context).apply {
            setTitle(R.string.app_name)
            setView(dialogView)
            setIcon(R.drawable.dcu_ico2)
            // Not cancelable, so the dialog closes only through its three buttons, each of which
            // cancels it.
            setCancelable(false)
        }.create()
        dialog.show()
    }

    companion object {
        const val TAG = "equ-management"
    }
}
