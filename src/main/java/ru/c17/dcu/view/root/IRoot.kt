/*
 * Declares what the root activity exposes beyond IActView: switching fragments by tag, closing and
 * hard-open dialogs, brightness, logo visibility, opening cells, LED colours, diagnostic mode and
 * lock state.
 */
package ru.c17.dcu.view.root

import java.util.HashMap
import ru.c17.dcu.view.IActView

interface IRoot : IActView {

    fun showFragment(tag: String)

    fun hideKeyBoard()

    fun showClosingDialog(message: String, onOk: (() -> Unit)? = null)

    fun showBlockNotInitDialog()

    fun setBrightness(pos: Int)

    fun updateLogoVisibility(show: Boolean?)

    fun openCell(number: Int)

    fun showHardOpenDialog(number: Int)

    fun hideHardOpenDialog()

    fun setLedColors(colors: HashMap<Int, Int>)

    fun changeDiagnosticMode(isDiagnostic: Boolean)

    fun requestCellStates()

    fun setLockState(isLock: Boolean)

    fun updateDebugLabelList()

}
