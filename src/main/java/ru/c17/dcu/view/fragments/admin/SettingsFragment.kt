/*
 * Edits the kiosk's local settings. DcSettings.loadSettingsData fills data, a positional array of
 * stored values, and sets the PIN field from slot 6. The presenter fills the block spinner,
 * brightness, offset and checkboxes through the ISettings callbacks. save rebuilds the full
 * argument list for presenter.saveSettingsData, taking edited values from the controls and the
 * rest from data by index.
 */
package ru.c17.dcu.view.fragments.admin

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ru.c17.dcu.R
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.presenter.SettingsPresenter
import ru.c17.dcu.utils.FileLoader
import ru.ixdaza.core_settings.LocalSettings.DcSettings

/**
 * Local settings of the kiosk. Stored slots without a control here are saved back unchanged.
 */
class SettingsFragment : Fragment(), View.OnClickListener, ISettings {
    companion object {
        const val TAG = "settings"
    }

    /**
     * The presenter uses the fragment's lifecycleScope, which outlives the view.
     */
    private val presenter = SettingsPresenter(lifecycleScope)
    private var blocks = ArrayList<MBlock>()
    private var data: Array<Any?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for (id in intArrayOf(R.id.ivSettingsBack, R.id.bSettingsGotoWeb, R.id.bSettingsInstallUpdate))
            view.findViewById<View>(id).setOnClickListener(this)
        view.findViewById<View>(R.id.bSettingsSave).setOnClickListener { save() }
        val cbDiagnostic = view.findViewById<CheckBox>(R.id.cbSettingsDiagnostic)
        // The diagnostic checkbox takes effect on click, not on Save.
        cbDiagnostic.setOnClickListener { presenter.onChangeDiagnosticState(cbDiagnostic.isChecked) }
        // The load is tied to the view's lifecycle.
        DcSettings.loadSettingsData(viewLifecycleOwner.lifecycleScope, object : DcSettings.ISettingsData {
            override fun onSettingsData(data: Array<Any?>) {
                this@SettingsFragment.data = data
                view.findViewById<EditText>(R.id.etSettingsPin).setText(data[6] as String?)
            }
        })
        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) = presenter.onClick(v.id, v.tag)

    private fun save() {
        // Save does nothing until the stored data has loaded.
        val d = data ?: return
        val v = requireView()
        // If the block list is empty, getOrNull returns null and the stored block id and name
        // (slots 0 and 1) are kept.
        val block = blocks.getOrNull(v.findViewById<Spinner>(R.id.spSettingsBlock).selectedItemPosition)
        presenter.saveSettingsData(
            block?.id?.toString() ?: d[0] as String?, block?.name ?: d[1] as String? ?: "", d[2] as Boolean, d[3] as Boolean,
            v.findViewById<SeekBar>(R.id.sbSettingsBrightness).progress, v.findViewById<CheckBox>(R.id.cbSettingsLock).isChecked,
            v.findViewById<EditText>(R.id.etSettingsPin).text.toString(), d[7] as Boolean,
            v.findViewById<EditText>(R.id.etSettingsOffset).text.toString().toIntOrNull() ?: d[8] as Int,
            d[9] as Boolean, d[10] as Boolean, d[11] as Int
        )
    }

    override fun initBlocks(selectedId: Long?, blocks: ArrayList<MBlock>) {
        this.blocks = blocks
        val sp = view?.findViewById<Spinner>(R.id.spSettingsBlock) ?: return
        sp.adapter = ArrayAdapter(requireContext(), R.layout.item_spinner2, blocks.map { it.name })
        // A selected id not in the list gives index -1, which is coerced to 0, the first block.
        sp.setSelection(blocks.indexOfFirst { it.id == selectedId }.coerceAtLeast(0))
    }

    override fun initOpenStateOffsetSeekBar(openStateOffset: Int) {
        view?.findViewById<EditText>(R.id.etSettingsOffset)?.setText(openStateOffset.toString())
    }

    /**
     * The checkbox update callbacks do nothing on this screen.
     */
    override fun updateCheckBoxes(data: Array<Boolean>) {}

    override fun updateCheckBox(number: Int, isOpen: Boolean) {}

    override fun setLockState(isLock: Boolean) = setLockScreenCb(isLock)

    override fun goUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    override fun initBrightnessSeekBar(pos: Int) {
        view?.findViewById<SeekBar>(R.id.sbSettingsBrightness)?.progress = pos
    }

    /**
     * The APK is opened through a content URI with read permission granted to the installer.
     */
    override fun installApk(fileName: String) = startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(FileLoader.getUriForFile(fileName), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )

    override fun showUpdateButton(path: String) {
        // The file path is kept as the button's tag, and onClick passes it to the presenter.
        view?.findViewById<View>(R.id.bSettingsInstallUpdate)?.apply { tag = path; visibility = View.VISIBLE }
    }

    override fun setLockScreenCb(isLock: Boolean) {
        view?.findViewById<CheckBox>(R.id.cbSettingsLock)?.isChecked = isLock
    }

    override fun setDiagnosticCb(state: Boolean) {
        view?.findViewById<CheckBox>(R.id.cbSettingsDiagnostic)?.isChecked = state
    }
}
