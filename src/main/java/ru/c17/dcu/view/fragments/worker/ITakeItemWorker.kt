/*
 * View contract with a text setter and a back-button call taking a diagnostic flag.
 */
package ru.c17.dcu.view.fragments.worker

interface ITakeItemWorker {
    fun hideBackButton(isDiagnostic: Boolean)
    fun setText(text: String)
}
