/*
 * Keeps the last five ping values, read from the third element of the response array, and sets the
 * presenter's testPing to their whole-number mean.
 */
package ru.c17.dcu.presenter

import android.util.Log
import ru.c17.dcu.dc.DcApi

/**
 * Обработчик результатов ping samples
 */
class PingAction(
    private val listPing: ArrayList<Long>,
    private val presenter: RootPresenter
) : DcApi.IAction {
    override fun onAction(obj: Any?) {
        try {
            val response = obj as Array<*>
            val v = response[2] as Long
            if (listPing.size >= 5) {
                listPing.removeAt(0)
            }
            listPing.add(v)
            val sum = listPing.sum()
            // Long division: samples 10, 20 and 25 give 55 / 3 = 18.
            presenter.testPing = (sum / listPing.size)
        } catch (e: Exception) {
            Log.e("PingTask", "Error processing ping data", e)
        }
    }
}
