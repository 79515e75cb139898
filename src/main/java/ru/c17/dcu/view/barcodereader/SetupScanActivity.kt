/*
 * Opens the barcode capture screen one second after start, or on a button press, passing the
 * autofocus and flash toggle states. When camera permission is missing it asks for camera and
 * storage access instead. onActivityResult shows the scanned value or an error status for results
 * tagged with RC_BARCODE_CAPTURE and passes other request codes to the superclass.
 */
package ru.c17.dcu.view.barcodereader

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.c17.dcu.R

class SetupScanActivity : AppCompatActivity(), View.OnClickListener {

    private var statusMessage: TextView? = null
    private var barcodeValue: TextView? = null

    private var autoFocus: CompoundButton? = null
    private var useFlash: CompoundButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_barcode)
        statusMessage = findViewById<TextView>(R.id.status_message)
        barcodeValue = findViewById<TextView>(R.id.barcode_value)

        autoFocus = findViewById<CompoundButton>(R.id.auto_focus)
        useFlash = findViewById<CompoundButton>(R.id.use_flash)

        findViewById<View>(R.id.read_barcode).setOnClickListener(this)

        // сканер открывается сам через секунду
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            runBarcodeScreen()
        }
    }

    private fun runBarcodeScreen() {
        if (ActivityCompat.checkSelfPermission(this,
                (Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(this, BarcodeCaptureActivity::class.java)
            // The capture screen receives the toggle states under these keys.
            intent.putExtra("AutoFocus", autoFocus?.isChecked)
            intent.putExtra("UseFlash", useFlash?.isChecked)
            startActivityForResult(intent, RC_BARCODE_CAPTURE)
            // This activity closes right after starting the capture screen.
            finish()
        } else {
            // Both permissions are requested together under PERMISSION_CODE; this activity does
            // not override onRequestPermissionsResult, so after a grant the scan starts only on
            // the next button press.
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA),
                PERMISSION_CODE
            )
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.read_barcode) {
            runBarcodeScreen()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The result carries the Barcode as a parcelable under the key "Barcode"; if
                    // data or the barcode is missing, the screen stays unchanged.
                    val barcode = data.getParcelableExtra<Barcode>("Barcode")
                    if (barcode != null) {
                        statusMessage?.setText(R.string.barcode_success)
                        barcodeValue?.text = barcode.displayValue
                        Log.d(TAG, "Barcode read: " + barcode.displayValue)
                    }
                }
            } else {
                // Any other result code is shown through the barcode_error format with the Play
                // services status name.
                statusMessage?.text = String.format(getString(R.string.barcode_error),
                    CommonStatusCodes.getStatusCodeString(resultCode))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val TAG = "BarcodeMain"
        /**
         * Request code that ties the capture screen's result to onActivityResult.
         */
        private const val RC_BARCODE_CAPTURE = 9001

        /**
         * Public, so other code can match this permission request by its code.
         */
        public const val PERMISSION_CODE: Int = 1001
    }
}
