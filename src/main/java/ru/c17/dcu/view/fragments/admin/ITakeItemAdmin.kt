/*
 * Declares a text setter and a back-button callback that takes a diagnostic flag.
 */
package ru.c17.dcu.view.fragments.admin

interface ITakeItemAdmin {

    fun setText(text: String)

    fun hideBackBtn(isDiagnostic: Boolean)
}
