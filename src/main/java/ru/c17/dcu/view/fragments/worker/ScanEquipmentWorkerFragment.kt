/*
 * Shows the equipment scan screen: a main block with scanned-item text, counts and the worker's
 * assigned equipment, plus a QR block that replaces it on demand. The exit, next-screen and
 * return-without-label buttons share one click handler that forwards each view's id and tag to a
 * presenter. The fragment hands itself to that presenter as the view only after all widgets are
 * bound. A spinner shows from the start until it is hidden or the QR block appears, and a
 * countdown is drawn as seconds text plus an animated circular indicator.
 */
package ru.c17.dcu.view.fragments.worker

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator

import ru.c17.dcu.R
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.ScanEquipmentWorkerPresenter
import ru.c17.dcu.view.LogoHost

class ScanEquipmentWorkerFragment : Fragment(), View.OnClickListener, IScanEquipmentWorker, LogoHost {

    /**
     * Gets the fragment's lifecycleScope, which is cancelled on fragment destruction rather than
     * view destruction.
     */
    private val presenter: ScanEquipmentWorkerPresenter = ScanEquipmentWorkerPresenter(lifecycleScope)
    /**
     * These lateinit widgets are assigned in onViewCreated. Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var llScanEquipmentMainBlock: LinearLayout
    private lateinit var llScanEquipmentQrBlock: LinearLayout
    private lateinit var bScanEquipmentGoNextScreen: Button
    private lateinit var bReturnWithoutLabel: Button
    private lateinit var progressTimer: CircularProgressIndicator
    private lateinit var timerText: TextView
    private lateinit var circularProgressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_equipment, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        view?.findViewById<View?>(R.id.ivScanEquipmentLogoImage)?.visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.fabScanEquipmentExit).setOnClickListener(this)
        llScanEquipmentMainBlock = view.findViewById(R.id.llScanEquipmentMainBlock)
        llScanEquipmentQrBlock = view.findViewById(R.id.llScanEquipmentQrBlock)
        bScanEquipmentGoNextScreen = view.findViewById(R.id.bScanEquipmentGoNextScreen)
        progressTimer = view.findViewById(R.id.progressTimer)
        timerText = view.findViewById(R.id.tvTimer)
        circularProgressBar = view.findViewById(R.id.circularProgressBar)
        bReturnWithoutLabel = view.findViewById(R.id.bReturnWithoutLabel)
        // The spinner starts visible and stays so until hideProgressBar or showQrScreen hides it.
        circularProgressBar.visibility = View.VISIBLE

        bScanEquipmentGoNextScreen.setOnClickListener(this)
        bReturnWithoutLabel.setOnClickListener(this)
        // Called last, so any view method run during or after take finds every lateinit field
        // already assigned.
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    /**
     * Prepends rather than replaces, so the newest text comes first. For example, existing "A" and
     * incoming "B" give "B,\nA".
     */
    override fun setText(text: String) {
        val tvScanEquipment: TextView? = view?.findViewById(R.id.tvScanEquipment)
        tvScanEquipment?.let { tv ->
            tv.text = "$text,\n${tv.text}"
        }
    }

    override fun setScanItemsText(scanItemsText: String) {
        view?.findViewById<TextView?>(R.id.tvScanEquipmentScanned)?.text = scanItemsText
    }

    override fun updateCountText(countText: String) {
        view?.findViewById<TextView?>(R.id.tvScanEquipmentItemCountText)?.text = countText
    }

    /**
     * requireView throws IllegalStateException when there is no view. Glide loads the URL
     * asynchronously into the image view.
     */
    override fun setQr(url: String) {
        val ivScanEquipmentQrBlock = requireView().findViewById<ImageView>(R.id.ivScanEquipmentQrBlock)
        ivScanEquipmentQrBlock.visibility = View.VISIBLE
        Glide.with(requireContext())
            .load(url)
            .into(ivScanEquipmentQrBlock)
    }

    override fun showButton() {
        bReturnWithoutLabel.visibility = View.VISIBLE
    }

    /**
     * Swaps the main block for the QR block and hides the spinner, then shows the given bitmap.
     */
    override fun showQrScreen(qr: Bitmap) {
        llScanEquipmentQrBlock.visibility = View.VISIBLE
        llScanEquipmentMainBlock.visibility = View.GONE
        circularProgressBar.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivScanEquipmentQrEqu).setImageBitmap(qr)
    }

    /**
     * A null list shows the no-equipment string. An empty list yields no groups, so the
     * assigned-equipment string is filled with empty text.
     */
    override fun updateWorkerData(equipments: List<MEquipment>?) {
        val tvScanEquipmentWorkerHas = requireView().findViewById<TextView>(R.id.tvScanEquipmentWorkerHas)
        if(equipments == null) {
            tvScanEquipmentWorkerHas.text = getString(R.string.no_equipment)
            return
        }
        // Sum counts of items with the same name, mark and model
        val aggregated = equipments
            .groupBy { Triple(it.tname, it.tmark, it.tmodel) }
            .values.map {
                // The first element of each group stands for it, with the group's total, e.g.
                // counts 2 and 3 under one triple give 5. The items themselves are left as they are.
                it.first() to it.sumOf { equipment -> equipment.count }
            }
        // groupBy keeps keys in first-seen order, so groups display in the order they first
        // appear. Only three are shown: five groups give three lines plus " ..." after the third.
        val displayText = aggregated.take(3).joinToString("\n") {
            getString(R.string.equipment_display, it.first.tname, it.first.tmark, it.first.tmodel, it.second)
        } + if (aggregated.size > 3) " ..." else ""
        tvScanEquipmentWorkerHas.text = getString(R.string.assigned_equipment, displayText)
    }

    /**
     * Leaves the spinner as it is; only the two blocks swap back.
     */
    override fun hideQrScreen() {
        llScanEquipmentQrBlock.visibility = View.GONE
        llScanEquipmentMainBlock.visibility = View.VISIBLE
    }

    override fun hideProgressBar() {
        circularProgressBar.visibility = View.GONE
    }

    override fun updateTimer(secondsRemaining: Int) {
        timerText.text = secondsRemaining.toString()
    }

    /**
     * The countdown is cancelled when the fragment itself is destroyed, after super.onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.cancelCountdown()
    }

    override fun updateProgress(progress: Int) {
        progressTimer.clearAnimation()

        // Starts from the bar's current value, so a call made mid-animation continues from
        // wherever the bar is. For example, going from 40 to 30 steps the bar down over 180 ms.
        val start = progressTimer.progress
        val end = progress

        ValueAnimator.ofInt(start, end).apply {
            duration = 180
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Int
                progressTimer.progress = value
            }
        }.start()
    }

    companion object {

        /**
         * Tag string this fragment exposes through its companion object.
         */
        const val TAG = "scan-equ"

    }

}
