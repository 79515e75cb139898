/*
 * Declares the offline-mode, password-dialog and keyboard callbacks that SelectActionAdminFragment
 * implements.
 */
package ru.c17.dcu.view.fragments.admin

interface ISelectActionAdmin {

    fun showOfflineMode()

    fun showPasswordDialog()

    fun hideKeyBoard()

}
