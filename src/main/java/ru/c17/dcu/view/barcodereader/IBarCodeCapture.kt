/*
 * One call that asks a barcode capture screen to close.
 */
package ru.c17.dcu.view.barcodereader

interface IBarCodeCapture {
    fun close()
}
