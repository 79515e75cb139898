/*
 * Shows a full-screen camera preview and feeds its frames to a Play Services barcode detector that
 * calls receiveDetections on this activity. The camera starts once the preview surface exists and
 * stops when the surface is destroyed. onDestroy drops the presenter and releases the camera. Each
 * detection hops to the UI thread, sets the result and hands the text to BarcodeScanPresenter.
 * close() finishes the activity.
 */
package ru.c17.dcu.view.barcodereader

import android.content.Intent
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException
import ru.c17.dcu.presenter.BarcodeScanPresenter

/**
 * Camera preview that reads the first barcode, returns it as the "Barcode" extra with
 * CommonStatusCodes.SUCCESS and hands its text to the presenter. "UseFlash" is not applied:
 * CameraSource has no flash setting.
 */
class BarcodeCaptureActivity : AppCompatActivity(), IBarCodeCapture, SurfaceHolder.Callback,
    Detector.Processor<Barcode> {

    private val presenter = BarcodeScanPresenter()
    private lateinit var cameraSource: CameraSource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        setContentView(preview)
        val detector = BarcodeDetector.Builder(this).build()
        detector.setProcessor(this)
        // Autofocus comes from the "AutoFocus" extra and is off when the extra is absent.
        cameraSource = CameraSource.Builder(this, detector)
            .setAutoFocusEnabled(intent.getBooleanExtra("AutoFocus", false)).build()
        preview.holder.addCallback(this)
        presenter.take(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // If the camera cannot start, the result is ERROR and the activity closes.
            cameraSource.start(holder)
        } catch (e: IOException) {
            setResult(CommonStatusCodes.ERROR)
            finish()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) = cameraSource.stop()

    override fun receiveDetections(detections: Detector.Detections<Barcode>) {
        // This runs on the detector's thread. Empty detections are ignored, and only the first
        // barcode is used.
        val barcode = detections.detectedItems.takeIf { it.size() > 0 }?.valueAt(0) ?: return
        runOnUiThread {
            // Detections queued after finishing has begun are dropped, so the result is not set
            // again.
            if (isFinishing) return@runOnUiThread
            setResult(CommonStatusCodes.SUCCESS, Intent().putExtra("Barcode", barcode))
            presenter.onTextDetect(barcode.displayValue)
        }
    }

    override fun release() {}

    override fun close() = finish()

    override fun onDestroy() {
        presenter.drop()
        cameraSource.release()
        super.onDestroy()
    }
}
