/*
 * Declares one view method, hideBackButton, which takes a diagnostic flag.
 */
package ru.c17.dcu.view.fragments.admin

interface IAddItemAdmin {

    fun hideBackButton(isDiagnostic: Boolean)
}
