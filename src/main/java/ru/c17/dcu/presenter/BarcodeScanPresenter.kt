/*
 * Passes detected barcode text to the root presenter and closes the scanner view, which is held
 * only between take() and remove().
 */
package ru.c17.dcu.presenter

import ru.c17.dcu.app.app
import ru.c17.dcu.view.barcodereader.IBarCodeCapture

class BarcodeScanPresenter() : IPresenter {

    var view : IBarCodeCapture? = null

    override fun take(v: Any) {
        view = v as IBarCodeCapture?
    }

    override fun remove() {
        view = null
    }

    override fun drop() {
        remove()
    }

    override fun onClick(id: Int, tag: Any?) {}

    fun onTextDetect(text: String) {
        app().rootPresenter.onFieldTextChange(text)
        view?.close()
    }
}
