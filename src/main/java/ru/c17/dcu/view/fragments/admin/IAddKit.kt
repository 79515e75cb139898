/*
 * Declares view callbacks for the scan-mode label, a kit equipment list and two status texts.
 */
package ru.c17.dcu.view.fragments.admin

import java.util.ArrayList
import ru.c17.dcu.model.MEquipment

interface IAddKit {

    fun setLabelScanMode(visible: Boolean)
    fun onKitList(items: ArrayList<MEquipment>)
    fun setScanItemsText(str: String)
    fun updateCountText(str: String)
}
