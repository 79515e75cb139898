/*
 * Drives the admin action menu and its inline password prompt. Menu clicks go to the presenter as
 * a view id and tag, and the password panel replaces the menu when the presenter calls
 * showPasswordDialog. On confirm, the typed text is trimmed and sent to
 * presenter.onPasswordAction, then the field is cleared. Cancel clears the field without calling
 * the presenter. After the presenter is attached, updateOffline runs with the context, and
 * showOfflineMode hides the equipment and return entries but keeps the cell and exit ones.
 */
package ru.c17.dcu.view.fragments.admin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ru.c17.dcu.R
import ru.c17.dcu.presenter.admin.SelectActionAdminPresenter
import ru.c17.dcu.view.LogoHost

class SelectActionAdminFragment : Fragment(), View.OnClickListener, ISelectActionAdmin,
    LogoHost {

    private val presenter = SelectActionAdminPresenter(lifecycleScope)

    /**
     * Set in onViewCreated. hideKeyBoard and changeDialogContainerState both read it, so calling
     * either one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var etSelectActionPassword: EditText

    companion object {
        const val TAG = "select-action-admin"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_action_admin, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivSelectActionAdminLogo)?.visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.llSelectActionAdminGoCellActionScreen)
            .setOnClickListener(this)
        view.findViewById<View>(R.id.llSelectActionAdminGoEquActionScreen)
            .setOnClickListener(this)
        view.findViewById<View>(R.id.llSelectActionAdminGoReturnScreen).setOnClickListener(this)
        view.findViewById<View>(R.id.fabSelectActionAdminExit).setOnClickListener(this)
        etSelectActionPassword = view.findViewById(R.id.etSelectActionPassword)
        view.findViewById<View>(R.id.llSelectActionPasswordAuth).setOnClickListener {
            hideKeyBoard()
            changeDialogContainerState(false)
            // The text is read here before setText clears it; swapping the two steps would send an
            // empty string.
            presenter.onPasswordAction(etSelectActionPassword.text.toString().trim())
            etSelectActionPassword.setText("")
        }
        view.findViewById<View>(R.id.llSelectActionPasswordCancel).setOnClickListener {
            hideKeyBoard()
            changeDialogContainerState(false)
            etSelectActionPassword.setText("")
        }
        presenter.take(this)
        // Called only after take(this), and skipped if context is null.
        context?.let {
            presenter.updateOffline(it)
        }
    }

    override fun hideKeyBoard() {
        // With no activity the cast gives null and hiding is skipped; flag 0 asks for no special
        // hide behavior.
        val inputManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputManager?.hideSoftInputFromWindow(etSelectActionPassword.windowToken, 0)
    }

    override fun showOfflineMode() {
        view?.findViewById<View>(R.id.llSelectActionAdminGoCellActionScreen)
            ?.setOnClickListener(this)
        view?.findViewById<View>(R.id.fabSelectActionAdminExit)?.setOnClickListener(this)
        // Both disabled and GONE, so these entries neither show nor take clicks.
        view?.findViewById<View>(R.id.llSelectActionAdminGoEquActionScreen)?.apply {
            isEnabled = false
            visibility = View.GONE
        }
        view?.findViewById<View>(R.id.llSelectActionAdminGoReturnScreen)?.apply {
            isEnabled = false
            visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    /**
     * true shows the password panel in place of the action menu and focuses the field; false
     * restores the menu. Each branch sets both containers, so after a call only one of them is
     * visible.
     */
    private fun changeDialogContainerState(dState: Boolean) {
        if (dState) {
            view?.findViewById<View>(R.id.llSelectActionPasswordDialog)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.llSelectActionAdminActionRoot)?.visibility = View.GONE
            etSelectActionPassword.requestFocus()
        } else {
            view?.findViewById<View>(R.id.llSelectActionPasswordDialog)?.visibility = View.GONE
            view?.findViewById<View>(R.id.llSelectActionAdminActionRoot)?.visibility = View.VISIBLE
        }
    }

    override fun showPasswordDialog() {
        changeDialogContainerState(true)
    }

}
