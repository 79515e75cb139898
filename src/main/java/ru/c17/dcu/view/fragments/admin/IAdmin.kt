/*
 * Declares view callbacks that receive name strings for the offline, product and tool buttons.
 */
package ru.c17.dcu.view.fragments.admin

interface IAdmin {

    fun updateOfflineButtonNames(lock: String)
    fun updateProductsButtonNames(lock: String)
    fun updateToolsButtonNames(busy: String, free: String, notWorking: String, lock: String)
}
