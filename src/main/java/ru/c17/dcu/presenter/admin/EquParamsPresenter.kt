/*
 * Drives the screen that shows, edits and creates one piece of equipment. take loads the parameter
 * lists, then reads the equipment, mode, label and return tag that the root presenter stored under
 * "equ-params". After that, scanner callbacks, button clicks and two server calls move the view
 * between modes 0, 1 and 2. A successful update or create writes an action log entry through
 * sendActionLog. remove must run when the screen goes away: it unregisters the scanner and clears
 * the view, so a late load callback stops early.
 */
package ru.c17.dcu.presenter.admin

import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcEqu
import ru.c17.dcu.dc.DcFilters
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquParams
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.AbstractPresenter
import ru.c17.dcu.presenter.IPresenter
import ru.c17.dcu.view.fragments.admin.IEquParams

class EquParamsPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IPresenter {

    private var view: IEquParams? = null
    /**
     * Screen tag to return to on exit; it stays null until the parameters load, and then exit
     * falls back to "equ-management".
     */
    private var lastScreenTag: String? = null

    private var equParams: MEquParams? = null

    /** активный экземпляр редактируемого оборудования */
    private var equ: MEquipment? = null

    /**
     * Load params (get equ with data)
     * Set mode
     * Close keyboard
     */
    override fun take(v: Any) {
        view = v as IEquParams

        DcFilters.loadEquParams(s, object : DcFilters.IEquParamsLoad {
            override fun onEquParams(params: MEquParams) {
                // The screen may have been removed while the request ran; in that case nothing is
                // filled and the keyboard is left as it is.
                view ?: return

                equParams = params
                // [оборудование, режим, подпись, тег экрана возврата]
                val args = rootPresenter.params["equ-params"] as Array<*>

                // Slot 0 may hold null; the casts throw if the stored array holds other types or
                // fewer than four items.
                equ = args[0] as MEquipment?
                lastScreenTag = args[3] as String
                val label = args[2] as String?
                view?.setMode(args[1] as Int)

                view?.fillEquParams(params, equ)
                // The label is set only when the caller passed one.
                label?.also { view?.setLabel(it) }

                rootPresenter.hideKeyBoard()
            }
        })
        // The scanner is registered at once, not after the load, so scans can arrive before equ
        // and the mode are set; the scan handlers read only the mode from the view.
        rootPresenter.setScanner(this)
    }

    override fun onEquipmentLoad(equ: MEquipment) {
        // A scanned known item only supplies its label, and only in modes 0 and 2; in mode 1 the
        // scan is ignored.
        if (view?.getMode() == 2 || view?.getMode() == 0) view?.setLabel(equ.label)
    }

    override fun onUnknownLabel(label: String) {
        if (view?.getMode() == 2 || view?.getMode() == 0) view?.setLabel(label)
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        // Clearing the view makes pending callbacks skip their view calls.
        view = null
    }

    override fun drop() {}

    /**
     * обновить данные об оборудовании
     * @param equ - актуальные данные оборудования
     */
    private fun saveEqu(equ: MEquipment) {
        // The callback switches the progress bar off on both outcomes.
        rootPresenter.setPb(true)

        // On success the screen returns to mode 1 and the change is logged as an edit; on failure
        // a dialog is shown and the mode is left unchanged.
        DcEqu.updateEquipment(s, equ, false, false, false, object : DcEqu.IEquipmentUpdate {
            override fun onEquipmentUpdate(res: Boolean) {
                rootPresenter.setPb(false)
                if (res) {
                    toast(R.string.equ_update_complete)
                    view?.setMode(1)
                    sendActionLog(equ, str(R.string.change_params), false)
                } else {
                    view?.showDialog(str(R.string.error_equ_update))
                }
            }
        })
    }

    /**
     * запрос на создание нового оборудования
     * @param equ - данные нового оборудования
     */
    private fun createEqu(equ: MEquipment) {
        rootPresenter.setPb(true)

        DcEqu.createEqu(s, equ, object : DcEqu.IEquipmentUpdate {
            override fun onEquipmentUpdate(res: Boolean) {
                rootPresenter.setPb(false)
                if (res) {
                    // The log is sent before leaving the screen, and then the management screen
                    // opens with no parameters.
                    sendActionLog(equ, str(R.string.add_new_equ2), true)

                    rootPresenter.showScreen("equ-management", null)
                    toast(R.string.create_equ_complete)
                } else {
                    toast(R.string.error_equ_create)
                }
            }
        })
    }

    override fun onClick(id: Int, tag: Any?) {
        when (id) {
            R.id.bEquParamsSave -> handleSaveClick()
            R.id.bEquParamsCreate -> {
                // A null result is reported as a missing type; a type id of 0 or less ends the
                // click with no message, and an empty label is checked last.
                val newEqu = view?.fillEquFromFields(MEquipment())
                if (newEqu == null) {
                    toast(R.string.error_need_set_type)
                } else {
                    if (newEqu.tid <= 0) return
                    if (newEqu.label.isEmpty()) {
                        toast(R.string.error_empty_label)
                    } else createEqu(newEqu)
                }
            }
            R.id.bEquParamsEdit -> {
                // Archived equipment cannot enter edit mode 2.
                if (equ != null && equ!!.archive) {
                    toast(R.string.archived_item_editing_error)
                } else {
                    view?.setMode(2)
                }
            }

            R.id.fabEquParamsExit -> {
                // In mode 2, exit only leaves editing for mode 1 without saving; in any other mode
                // it navigates away.
                if (view?.getMode() == 2) {
                    view?.setMode(1)
                } else {
                    val screenTag = lastScreenTag ?: "equ-management"
                    // The return screen gets back the parameters that were stored under its own
                    // tag.
                    rootPresenter.showScreen(screenTag, rootPresenter.params[screenTag])
                }
            }
        }
    }

    private fun handleSaveClick() {
        // Whitespace-only labels count as empty; the label is checked before the type, so only one
        // toast shows.
        val label = view?.getLabelText()?.trim()?.toString() ?: ""
        val eqType = view?.getSelectedType()

        if (label.isEmpty()) {
            toast(R.string.error_empty_label)
        } else if (eqType == null) {
            toast(R.string.error_need_set_type)
        } else {
            // With no loaded equ there is nothing to update, and the click does nothing.
            val updateEqu: MEquipment? = equ?.let { view?.fillEquFromFields(it) }

            if (updateEqu!= null) {
                saveEqu(updateEqu)
            }
        }
    }

    private fun sendActionLog(equ: MEquipment, actionStr: String, onCreateNew: Boolean) {
        // A missing block id is logged as 0.
        val blockId: Long = rootPresenter.blockId?.toLong() ?: 0L

        val eTid: Long = equ.tid
        val eId: Long = equ.id
        // onCreateNew picks the create event type; otherwise the edit type is used.
        val eventType: Int = if (!onCreateNew) {
            MCell.EQU_EDIT_FROM_BOX // редактирование сущности
        } else MCell.EQU_CREATE_FROM_BOX // создание новой сущности

        // The new status comes from the est fields and the previous status from the _old fields;
        // nulls become empty strings.
        val est1: String = equ.estat_des ?: ""
        val estc1: String = equ.estat_color ?: ""

        val est0: String = equ.estat_des_old ?: ""
        val estc0: String = equ.estat_color_old ?: ""

        // With no current employee, the name fields become "???" and the id becomes -1, so the log
        // is still sent.
        val men: String = rootPresenter.currentMen?.mname ?: "???"
        val menSurname: String = rootPresenter.currentMen?.msurname ?: "???"
        val menId: Long = rootPresenter.currentMen?.id ?: -1
        val menLabel: String = rootPresenter.currentMen?.mlabel ?: "???"

        // The message joins the admin's name, the employee link, the action, the equipment type
        // and label, the serial, inventory number, MAC and block, separated by spaces.
        val logMsg = str(R.string.admin) + " " + men + " " + menSurname + " " +
                str(R.string.label2) + ": " + DcLog.toMenLinkLabel(menLabel, blockId, menId) + " " +
                actionStr + ": " + equ.tname + " " + str(R.string.label2) + ": " + DcLog.toEquLabel(equ.label, eId) + " " +
                str(R.string.serial) + ": " + DcLog.toSerialLink(equ.ser_num) + " " +
                str(R.string.inv_num) + ": " + DcLog.toInvNumLink(equ.inv_num) + " " +
                str(R.string.mac) + ": " + DcLog.toInvNumLink(equ.mac) + " " +
                str(R.string.block) + " " + rootPresenter.blockStr

        DcLog.uploadLog(rootPresenter.s, blockId, menId, eTid, eId, 0, eventType, logMsg, est1, estc1, est0, estc0)
    }
}
