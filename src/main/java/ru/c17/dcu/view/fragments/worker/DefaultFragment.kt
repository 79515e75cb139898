/*
 * Shows the main worker screen and turns the presenter's calls into changes on its views.
 * onViewCreated binds the views, builds a DefaultPresenter from the host activity and attaches the
 * fragment with presenter.take(this); onDestroyView detaches it with remove() and closes any open
 * take-or-return dialog. Clicks on the bound views pass the view id and tag to presenter.onClick,
 * so tags set here travel back with the click. PIN entry from the Enter key or the go button goes
 * through onPinAction. setTime and setBlockName use fields set in onViewCreated, so the presenter
 * must not call them before it.
 */
package ru.c17.dcu.view.fragments.worker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.c17.dcu.R
import ru.c17.dcu.model.MMan
import ru.c17.dcu.presenter.DefaultPresenter
import ru.c17.dcu.usbnew.ControllerCellsProvider
import ru.c17.dcu.view.LogoHost
import ru.c17.dcu.view.root.RootActivity

class DefaultFragment : Fragment(), View.OnClickListener, IDefault, LogoHost {
    companion object {
        const val TAG = "default"
    }

    lateinit var presenter: DefaultPresenter

    private lateinit var etDefaultPin: EditText
    // The take-or-return dialog while it may still be showing; dismissed with the view.
    private var takeOrReturnDialog: AlertDialog? = null

    private lateinit var tvDefaultCurrentBlockName: TextView

    private lateinit var tvDefaultTime: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_default, container, false)

    /**
     * Shows a non-cancelable dialog with take and return buttons and a seconds countdown. The
     * local actionTaken flag is shared by both button listeners and the countdown coroutine, so
     * the callback runs at most once: true for take, false for return or timeout.
     */
    override fun showTakeOrReturnDialog(
        message: Int,
        timeoutMillis: Long,
        callback: (Boolean) -> Unit
    ) {
        var actionTaken = false

        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_take_or_not, null)

        val title = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvDialogMessage)
        val countdown = dialogView.findViewById<TextView>(R.id.tvCountdown)
        val btnTake = dialogView.findViewById<Button>(R.id.btnTake)
        val btnReturn = dialogView.findViewById<Button>(R.id.btnReturn)

        title.text = getString(R.string.app_name)
        tvMessage.setText(message)

        val dialog = AlertDialog.Builder(requireContext(), R.style.TransparentDialog)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        takeOrReturnDialog = dialog

        btnTake.setOnClickListener {
            if (!actionTaken) {
                actionTaken = true
                dialog.dismiss()
                callback(true)
            }
        }

        btnReturn.setOnClickListener {
            if (!actionTaken) {
                actionTaken = true
                dialog.dismiss()
                callback(false)
            }
        }

        dialog.show()

        // прозрачный фон
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // обратный отсчёт в рамках lifecycleScope
        viewLifecycleOwner.lifecycleScope.launch {
            // The timeout is cut to whole seconds, so 15500 ms gives 15 ticks. Any value under
            // 1000 gives 0: the loop is skipped and the just-shown dialog is dismissed at once
            // with callback(false).
            var secondsLeft = (timeoutMillis / 1000).toInt()
            // The loop also ends when a button sets actionTaken or the dialog is no longer
            // showing. The coroutine runs in the view's lifecycle scope, so destroying the view
            // cancels it without calling the callback.
            while (secondsLeft > 0 && dialog.isShowing && !actionTaken) {
                countdown.text = getString(R.string.auto_closing_in, secondsLeft)
                delay(1000)
                secondsLeft--
            }
            if (!actionTaken && dialog.isShowing) {
                actionTaken = true
                dialog.dismiss()
                callback(false) // таймаут = возврат
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.ivMainLogo).setOnClickListener(this)
        view.findViewById<View>(R.id.llDefaultGoDiagnostic).setOnClickListener(this)
        view.findViewById<View>(R.id.llDefaultCancelDiagnostic).setOnClickListener(this)
        view.findViewById<View>(R.id.ivMainLogo).setOnClickListener(this)
        view.findViewById<View>(R.id.fabDefaultBarcode).setOnClickListener(this)

        tvDefaultCurrentBlockName = view.findViewById(R.id.tvDefaultCurrentBlockName)
        tvDefaultTime = view.findViewById(R.id.tvDefaultTime)

        etDefaultPin = view.findViewById(R.id.etDefaultPin)
        // Only Enter is consumed; other keys return false and reach the EditText as usual.
        etDefaultPin.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter comes as a key-down and a key-up; the PIN is taken once.
                if (event.action == KeyEvent.ACTION_DOWN) onPinAction()
                true
            } else {
                false
            }
        }

        val activity = requireActivity()
        // The host activity must implement ControllerCellsProvider, or this cast throws
        // ClassCastException.
        val controllerCellsProvider = activity as ControllerCellsProvider
        // The presenter gets the fragment's lifecycleScope, not the view's, so its coroutines are
        // not cancelled with the view; remove() in onDestroyView detaches it.
        presenter =
            DefaultPresenter(lifecycleScope, controllerCellsProvider)

        view.findViewById<View>(R.id.llDefaultCancelPin).setOnClickListener {
            hideKeyBoard()
            view.findViewById<View>(R.id.llDefaultPinDialog).visibility = View.GONE
        }

        view.findViewById<View>(R.id.llDefaultGoPinAuth).setOnClickListener {
            onPinAction()
        }

        // A long press on the logo opens the debug panel; this needs a RootActivity host.
        view.findViewById<View>(R.id.ivMainLogo)?.setOnLongClickListener {
            (this@DefaultFragment.activity as RootActivity).initDebugPanel()
            true
        }

        presenter.take(this)
    }
    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.ivMainLogo)?.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The text is trimmed, so " 1234 " reaches the presenter as "1234". The field is cleared
     * before the presenter gets the value, and the PIN panel is hidden afterwards.
     */
    private fun onPinAction() {
        hideKeyBoard()
        val pin = etDefaultPin.text.toString().trim()
        etDefaultPin.setText("")
        presenter.onSetPin(pin)
        view?.findViewById<View>(R.id.llDefaultPinDialog)?.visibility =
            View.GONE
    }

    override fun onDestroyView() {
        // The presenter is detached first, then the dialog is closed, before the view is torn down
        // by super.
        presenter.remove()
        takeOrReturnDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    override fun initVersion(v: String) {
        view?.findViewById<TextView>(R.id.tvDefaultVersion)?.text = v
    }

    /**
     * The person is stored as the tag of both diagnostic buttons, so either click hands it to
     * presenter.onClick with the button id.
     */
    override fun showNeedOpenDiagnosticDialog(men: MMan) {
        view?.findViewById<View>(R.id.llDefaultDiagnosticDialog)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llDefaultGoDiagnostic)?.tag = men
        view?.findViewById<View>(R.id.llDefaultCancelDiagnostic)?.tag = men
    }

    override fun hideNeedOpenDiagnosticDialog() {
        view?.findViewById<View>(R.id.llDefaultDiagnosticDialog)?.visibility = View.GONE
    }

    override fun showPinDialog() {
        view?.findViewById<EditText>(R.id.etDefaultPin)?.setText("")
        view?.findViewById<View>(R.id.llDefaultPinDialog)?.visibility = View.VISIBLE
    }

    /**
     * Works only when some view in the activity has focus; that view's window token is used to
     * hide the soft keyboard.
     */
    override fun hideKeyBoard() {
        val activity = activity
        val currentFocus = activity?.currentFocus
        if (currentFocus != null) {
            val imm = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    /**
     * Builds a one-line status such as "activity: ok, activityIsResumed=true,
     * activityIsLocked=false, activityNeedLock=false", or "activity: null" when detached. A
     * non-null activity must be a RootActivity.
     */
    override val diagnosticStr: String get() {
        var result = "activity: "
        val activity = activity
        if (activity != null) {
            result += "ok"
            val rootActivity = activity as RootActivity
            result += ", activityIsResumed=" + rootActivity.activityIsResumed
            result += ", activityIsLocked=" + rootActivity.activityIsLocked
            result += ", activityNeedLock=" + rootActivity.activityNeedLock
        } else {
            result += "null"
        }
        return result
    }

    override fun closeApp() {
        (activity as RootActivity).close()
    }

    override fun startBarCodeScreen() {
        (activity as RootActivity).startBarcodeCamera()
    }

    override fun setCellsInfo(str: String) {
        view?.findViewById<TextView>(R.id.tvDefaultCellsInfo)?.text = str
    }

    /**
     * Uses a lateinit field, so a call before onViewCreated throws
     * UninitializedPropertyAccessException; setBlockName below has the same rule.
     */
    override fun setTime(timeStr: String) {
        tvDefaultTime.text = timeStr
    }

    override fun setBlockName(blockName: String) {
        tvDefaultCurrentBlockName.text = blockName
    }
}
