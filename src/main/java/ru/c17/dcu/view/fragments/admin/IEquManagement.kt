/*
 * Declares one view callback, showAlertUnknownLabel, which takes the label string.
 */
package ru.c17.dcu.view.fragments.admin

interface IEquManagement {

    fun showAlertUnknownLabel(label: String)

}
