/*
 * View contract for a start screen that shows status text, can switch to barcode scanning or close
 * the app, and raises dialogs and hides the keyboard. Its take-or-return dialog gets a millisecond
 * timeout and answers through a Boolean callback.
 */
package ru.c17.dcu.view.fragments.worker

import ru.c17.dcu.model.MMan

interface IDefault {
    fun setCellsInfo(cellsInfo: String)
    fun setBlockName(blockName: String)
    fun setTime(timeStr: String)
    fun initVersion(version: String)
    val diagnosticStr: String
    fun closeApp()
    fun startBarCodeScreen()
    fun showNeedOpenDiagnosticDialog(men: MMan)
    fun showPinDialog()
    fun showTakeOrReturnDialog(message: Int, timeoutMillis: Long, callback: (Boolean) -> Unit)
    fun hideKeyBoard()
    fun hideNeedOpenDiagnosticDialog()
}
