/*
 * View contract with one text setter and a back-button call taking a diagnostic flag.
 */
package ru.c17.dcu.view.fragments.worker

interface IAddItemWorker {
    fun fillText(text: String)
    fun hideBackButton(isDiagnostic: Boolean)
}
