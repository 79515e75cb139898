/*
 * Shows a modal dialog that lists the given cell sizes as buttons and reports the user's choice or
 * the close press to the listener. show() inflates the layout, fills its button container with
 * rows of two buttons, and only then builds and shows the AlertDialog. The click handlers read the
 * dialog field when clicked, not when created, so they dismiss the dialog that show() creates
 * afterwards. Each show() call inflates a fresh view and replaces the stored dialog.
 */
package ru.c17.dcu.view.custom

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import ru.c17.dcu.R
import ru.c17.dcu.model.MCellSize

class SelectSizeDialog(
    val act: Activity,
    val items: ArrayList<MCellSize>,
    val listener: ISelectCellSize
) {

    /**
     * Null until show() first builds the dialog; the close and size handlers use a safe call on
     * it.
     */
    private var dialog: Dialog? = null

    fun show() {
        val dialogView = act
            .layoutInflater
            .inflate(R.layout.dialog_select_cell_size, null)

        val llButtonContainer = dialogView.findViewById<LinearLayout>(R.id.llSelectCellSizeButtonContainer)
        dialogView.findViewById<Button>(R.id.bSelectCellSizeCloseDialog).let { button ->
            button.setOnClickListener {
                dialog?.dismiss()
                // The listener is notified after dismissing here, but a size button notifies
                // before dismissing.
                listener.onCloseDialogClick()
            }
        }

        // Buttons are laid out two per row
        var lineLayout: LinearLayout? = null
        // Three sizes give row A with two buttons, then row B with one. With no sizes, only the
        // close button is shown.
        for (size in items) {

            if (lineLayout == null) {
                lineLayout = LinearLayout(llButtonContainer.context)
                lineLayout.orientation = LinearLayout.HORIZONTAL
                val linearLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)

                llButtonContainer.addView(lineLayout, linearLayoutParams)
            }

            val button = Button(llButtonContainer.context)
            button.text = size.name
            // The id travels in the tag, so the handler reads it from the clicked view rather than
            // capturing the loop variable.
            button.tag = size.id
            button.setTextColor(llButtonContainer.context.resources.getColor(R.color.black,null))
            button.setBackgroundResource(R.drawable.style_bcgr2)

            val buttonParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            // Both buttons in a row get equal weight, so they split the row in half. A lone last
            // button fills its row.
            buttonParams.weight = 10f
            buttonParams.setMargins(DEFAULT_PAD, DEFAULT_PAD, DEFAULT_PAD, DEFAULT_PAD)
            button.layoutParams = buttonParams

            button.setPadding(DEFAULT_PAD, DEFAULT_PAD, DEFAULT_PAD, DEFAULT_PAD)

            button.setOnClickListener {
                val idSize = it.tag as Long
                listener.onSelectCellSize(idSize)
                dialog?.dismiss()
            }
            lineLayout.addView(button)

            // Resetting after two children makes the next size start a new row.
            if (lineLayout.childCount == 2) { lineLayout = null }

        }

        val dialogBuilder = AlertDialog.Builder(act).setView(dialogView)
        // A non-cancelable dialog is not closed by back or by an outside tap, only by the close
        // button or a size button.
        dialogBuilder.setCancelable(false)
        dialog = dialogBuilder.create()
        dialog?.show()
    }

    interface ISelectCellSize {
        fun onCloseDialogClick()
        fun onSelectCellSize(idSize: Long)
    }

    companion object {
        private const val DEFAULT_PAD = 16
    }
}
