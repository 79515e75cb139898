/*
 * Base activity that runs full screen with the screen kept on, hides the system bars each time its
 * window gains focus, and shows app dialogs one at a time. Below API 30 it sets the old
 * systemUiVisibility flags, and from API 30 (R) it uses window insets controllers. One dialog
 * field holds the open dialog: each showMessage dismisses the previous one before showing its own,
 * and onPause dismisses it, so a message does not stay open across a pause.
 */
package ru.c17.dcu.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import ru.c17.dcu.R

abstract class DecorDialogActivity : AppCompatActivity() {
    /**
     * The dialog that was shown last; replaced by each showMessage and dismissed in onPause.
     */
    private var dialog: Dialog? = null

    /**
     * Hides the bars again whenever focus comes back, such as after a dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Before API 30 the IMMERSIVE flag with hidden navigation and status bars lets a swipe
        // bring the bars back; they are hidden again on the next focus gain.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN) // hide status bar
        } else {
            // Lets content draw under the bars, then hides them;
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE shows them briefly on a swipe and hides them
            // again by itself.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val tv = TextView(this)
            WindowInsetsControllerCompat(window, tv).let { controller ->
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * Reverses hideSystemUI: below API 30 only layout flags remain, so the bars show while the
     * layout still extends under them; from API 30 the window fits the system bars again and they
     * are shown.
     */
    private fun showSystemUI() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            val tv = TextView(this)
            WindowInsetsControllerCompat(window, tv).let { controller ->
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    /**
     * The window is set up before super.onCreate: screen kept on and status bar hidden, and from
     * API 30 content is also drawn edge to edge.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            actionBar?.hide()
        } else {
            window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars())
            window.setDecorFitsSystemWindows(false)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        // Dismissing does not call the button listeners, so onOk, onRetry and onExit do not run
        // for a dialog closed by a pause.
        dialog?.dismiss()
    }

    /**
     * Single-button message that replaces any open dialog. It cannot be cancelled, so OK is the
     * only way out: it dismisses, then calls onOk with BUTTON_POSITIVE if onOk is not null.
     */
    protected fun showMessage(msg: String, onOk: DialogInterface.OnClickListener? = null) {
        dialog?.dismiss()
        val dialogBuilder = AlertDialog.Builder(
            this,
            R.style.TransparentDialog
        )
        //получаем и разбираем разметку
        val sheetView =
            LayoutInflater.from(this).inflate(R.layout.dialog_message_single_button, null)
        val tvTitle = sheetView.findViewById<TextView>(R.id.tvDialogTitle)
        val messageText = sheetView.findViewById<TextView>(R.id.tvDialogMessage)
        val btnOk = sheetView.findViewById<Button>(R.id.btnOk)
        //задаём тайтл и мессадж
        tvTitle.text = getString(R.string.app_name)
        messageText.text = msg
        //Получаем диалог-------------------
        //устанавливаем вид в диалоге
        dialogBuilder.setView(sheetView)
        dialogBuilder.setCancelable(false)
        val messageDialog = dialogBuilder.create()
        //назначаем слушатели
        btnOk.setOnClickListener {
            messageDialog.dismiss()
            onOk?.onClick(messageDialog, DialogInterface.BUTTON_POSITIVE)
        }
        dialog = messageDialog
        dialog?.show()
    }

    /**
     * Two-button variant with the same replace-and-no-cancel rules: Retry dismisses and calls
     * onRetry, and the OK button dismisses and calls onExit.
     */
    protected fun showMessage(
        msg: String,
        onRetry: () -> Unit,
        onExit: () -> Unit
    ) {
        dialog?.dismiss()
        val dialogBuilder = AlertDialog.Builder(
            this,
            R.style.TransparentDialog
        )
        //получаем и разбираем разметку
        val sheetView = LayoutInflater.from(this).inflate(R.layout.dialog_message_two_buttons, null)
        val tvTitle = sheetView.findViewById<TextView>(R.id.tvDialogTitle)
        val messageText = sheetView.findViewById<TextView>(R.id.tvDialogMessage)
        val btnRetry = sheetView.findViewById<Button>(R.id.btnRetry)
        val btnOk = sheetView.findViewById<Button>(R.id.btnOk)
        //задаём тайтл и мессадж
        tvTitle.text = getString(R.string.app_name)
        messageText.text = msg
        //Получаем диалог-------------------
        //устанавливаем вид в диалоге
        dialogBuilder.setView(sheetView)
        dialogBuilder.setCancelable(false)
        val messageDialog = dialogBuilder.create()
        //назначаем слушатели
        btnRetry.setOnClickListener {
            // Each handler dismisses before its callback, so a callback that calls showMessage
            // again finds this dialog already closed.
            messageDialog.dismiss()
            onRetry.invoke()
        }
        btnOk.setOnClickListener {
            messageDialog.dismiss()
            onExit.invoke()
        }
        dialog = messageDialog
        dialog?.show()
    }
}
