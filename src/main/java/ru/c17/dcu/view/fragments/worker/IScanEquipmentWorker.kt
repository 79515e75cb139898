/*
 * View contract for the equipment scan screen. It carries text and count updates, a QR image from
 * a URL or a bitmap, and the worker's current equipment list, which may be null. It also passes a
 * countdown as both seconds and a progress value, and a call to hide the progress bar.
 */
package ru.c17.dcu.view.fragments.worker

import android.graphics.Bitmap

import ru.c17.dcu.model.MEquipment

interface IScanEquipmentWorker {
    fun setText(text: String)
    fun setScanItemsText(scanItemsText: String)
    fun updateCountText(countText: String)
    fun setQr(url: String)
    fun showButton()
    fun showQrScreen(qr: Bitmap)
    fun hideQrScreen()
    fun updateWorkerData(equipments: List<MEquipment>?)
    fun hideProgressBar()
    fun updateTimer(secondsRemaining: Int)
    fun updateProgress(progress: Int)
}
