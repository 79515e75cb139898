/*
 * View contract with a single call that shows a text to the user.
 */
package ru.c17.dcu.view.fragments.worker

interface ITakeOrReturnAcb {
    fun showDialog(text: String)
}
