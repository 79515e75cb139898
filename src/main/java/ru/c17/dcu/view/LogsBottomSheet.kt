/*
 * Bottom sheet that shows the text held by LogBuffer, lets the user clear it, and exports it
 * through MediaStore as a plain text file in the shared Documents/DeviceLogs folder. onViewCreated
 * fills in the text and wires the buttons; onStart then fixes the sheet at 60% of the screen
 * height, fully expanded and not draggable. The text is read only once, when the view is created,
 * so entries added later appear only when the sheet is opened again.
 */
package ru.c17.dcu.view

import android.content.ContentValues
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.c17.dcu.R
import ru.c17.dcu.utils.LogBuffer

class LogsBottomSheet : BottomSheetDialogFragment() {

    /**
     * Set in onViewCreated, so scrollToBottom and the clear button rely on that having run first.
     */
    private lateinit var tvLogs: TextView
    private lateinit var scrollView: ScrollView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_logs, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The sheet container exists only after super.onStart has shown the dialog; a dialog of
        // another type or a missing container leaves the default size.
        val dialog = dialog as? BottomSheetDialog ?: return
        val bottomSheet = dialog.findViewById<View>(
            R.id.design_bottom_sheet
        ) ?: return

        val behavior = BottomSheetBehavior.from(bottomSheet)

        val screenHeight = resources.displayMetrics.heightPixels
        // A 2000 px tall display gives a 1200 px sheet; toInt drops any fraction.
        val targetHeight = (screenHeight * 0.60).toInt()

        bottomSheet.layoutParams.height = targetHeight

        // Expanded, with no collapsed state and no dragging, so the sheet stays at the set height
        // and cannot be swiped down.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
        behavior.isDraggable = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvLogs = view.findViewById(R.id.tvLogs)
        scrollView = view.findViewById(R.id.scrollLogs)
        val btnClear = view.findViewById<Button>(R.id.btnClearLogs)
        val btnExport = view.findViewById<Button>(R.id.btnExportLogs)
        val btnClose = view.findViewById<ImageView>(R.id.btnCloseLogs)

        tvLogs.text = LogBuffer.get()
        scrollToBottom()

        btnClear.setOnClickListener {
            // Clears the shared buffer and not just the view, so a later export finds it empty.
            LogBuffer.clear()
            tvLogs.text = ""
        }

        btnExport.setOnClickListener {
            exportLogs()
        }

        btnClose.setOnClickListener {
            dismiss()
        }
    }

    private fun exportLogs() {
        val context = requireContext()
        val logs = LogBuffer.get()

        // An empty buffer creates no file in MediaStore at all.
        if (logs.isEmpty()) {
            Toast.makeText(context, "Logs empty", Toast.LENGTH_SHORT).show()
            return
        }

        // The name carries the local time down to the second, so exports at least a second apart
        // get different names.
        val fileName =
            "device_logs_${
                SimpleDateFormat(
                    "yyyy-MM-dd_HH-mm-ss",
                    Locale.getDefault()
                ).format(Date())
            }.txt"

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            // RELATIVE_PATH is a MediaStore column from API 29 on; it places the file under
            // Documents/DeviceLogs.
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOCUMENTS + "/DeviceLogs"
            )
        }

        val resolver = context.contentResolver
        // insert returns null when the provider cannot create the entry; that case is reported and
        // nothing is written.
        val uri = resolver.insert(
            MediaStore.Files.getContentUri("external"),
            values
        )

        if (uri == null) {
            Toast.makeText(context, "Export failed", Toast.LENGTH_SHORT).show()
            return
        }

        // A stream that cannot be opened or written fails the export, and its empty entry goes.
        val written = try {
            // openOutputStream may return null, and use closes the stream; written is true only
            // when a stream was opened and the write ended without an IOException.
            resolver.openOutputStream(uri)?.use {
                // toByteArray encodes with UTF-8.
                it.write(logs.toByteArray())
            } != null
        } catch (e: IOException) {
            false
        }
        if (!written) {
            resolver.delete(uri, null, null)
            Toast.makeText(context, "Export failed", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(
            context,
            "Saved to Documents/DeviceLogs",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun scrollToBottom() {
        // Posted so the scroll runs after layout has measured the new text; before that the full
        // height is not known.
        scrollView.post {
            scrollView.fullScroll(View.FOCUS_DOWN)
        }
    }
}
