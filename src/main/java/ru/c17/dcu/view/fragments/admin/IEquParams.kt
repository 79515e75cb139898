/*
 * Declares the contract for an equipment parameter form. A caller sets the mode, label and type,
 * and reads back the selected stage, block and type and the serial and label texts. It copies
 * MEquParams into the fields, and copies the fields into an MEquipment, which may come back null.
 */
package ru.c17.dcu.view.fragments.admin

import ru.c17.dcu.model.MEquParams
import ru.c17.dcu.model.MEquipment

interface IEquParams {

    fun setMode(mode: Int)
    fun getMode(): Int

    fun fillEquFromFields(equ:MEquipment): MEquipment?

    fun fillEquParams(params: MEquParams, equ: MEquipment?)

    fun setLabel(label:String)

    fun setType(equ:String)

    fun getSelectedStage(): Any?

    fun getSelectedBlock(): Any?

    fun getSerialText(): String

    fun getLabelText(): String

    fun showDialog(str:String)

    fun getSelectedType(): Any?
}
