/*
 * Declares a settings view contract: a block list with an optional selected id, positions for two
 * seek bars, checkbox states set in bulk or by number, lock and diagnostic toggles, a URL to open,
 * and APK update and install paths.
 */
package ru.c17.dcu.view.fragments.admin

import java.util.ArrayList
import ru.c17.dcu.model.MBlock

interface ISettings {

    fun initBlocks(selectedId: Long?, blocks: ArrayList<MBlock>)

    fun initOpenStateOffsetSeekBar(openStateOffset: Int)

    fun updateCheckBoxes(data: Array<Boolean>)

    fun updateCheckBox(number: Int, isOpen: Boolean)

    fun setLockState(isLock: Boolean)

    fun goUrl(url: String)

    fun initBrightnessSeekBar(pos: Int)

    fun installApk(fileName: String)

    fun showUpdateButton(path: String)

    fun setLockScreenCb(isLock: Boolean)

    fun setDiagnosticCb(state: Boolean)

}
