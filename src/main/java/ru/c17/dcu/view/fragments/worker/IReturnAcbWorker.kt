/*
 * View contract for setting a message text and showing a second text to the user.
 */
package ru.c17.dcu.view.fragments.worker

interface IReturnAcbWorker {
    fun setText(text: String)
    fun showDialog(text: String)
}
