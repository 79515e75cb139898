/*
 * Runs a worker's equipment-return scan screen. take() reads the screen arguments, shows the
 * worker's on-hand items and an optional QR code, and schedules a return to the default screen.
 * Scans arrive through onEquipmentLoad, or onLabelDataNotLoad when only cached data is available,
 * and are checked against the owned list. onEquObtain then picks a target cell and opens the
 * set-work-status-worker screen, or starts collecting a kit that onScan completes part by part.
 * Rejections show a toast and upload a DcLog entry, and the QR code is rebuilt every 15 seconds
 * through the countdown timer and updateQrCode.
 */
package ru.c17.dcu.presenter

import android.os.CountDownTimer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcInfo
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.dc.DcMan
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan
import ru.c17.dcu.utils.ZxingHelper
import ru.c17.dcu.view.fragments.worker.IScanEquipmentWorker
import kotlinx.coroutines.CoroutineScope

class ScanEquipmentWorkerPresenter(val scope: CoroutineScope): AbstractPresenter(scope),
    IPresenter {

    /**
     * Set in take and cleared in remove; onEquipmentLoad and onEquObtain do nothing while it is
     * null.
     */
    internal var view: IScanEquipmentWorker?=null
    /**
     * Lock flag of the item's own cell, remembered for a kit in progress and passed as the third
     * screen argument once the kit is complete.
     */
    private var ownedCellIsLock=false
    /**
     * Kit state written by onEquObtain when the item has a comp_main; onScan consumes parts only
     * while tempCompItem is non-null.
     */
    private var tempSelectedCell:MCell?=null
    private var tempCompItem: MEquipment?=null
    /**
     * Second screen argument; when null or empty, onEquipmentLoad skips the ownership check.
     */
    private var ownedEquipments: ArrayList<MEquipment>?=null
    /**
     * Running list of scanned items: a header line, then one line for the first kit item and one
     * for each accepted part.
     */
    private var scannedItemsText="${str(R.string.will_scan)}:\n"
    /**
     * Third screen argument, forwarded as the second element of the set-work-status-worker
     * arguments.
     */
    private var fromCash=false


        override fun take(v: Any) {
        view = v as IScanEquipmentWorker
        rootPresenter.setScanner(this)
        rootPresenter.setPb(false)
        // Expected layout is [view text, owned equipment list, fromCash flag]; the casts throw if
        // the entry is missing or has another shape.
        val args=(app().rootPresenter.params["scan-equ"] as Array<*>)
        view?.setText(args[0] as String)
        ownedEquipments = args[1] as ArrayList<MEquipment>
        fromCash=args[2] as Boolean
        // Switches to the default screen 30 seconds after take, whatever the user is doing by
        // then.
        s.launch(Dispatchers.Main) {
            delay(30000)
            rootPresenter.showScreen("default",null)
        }

        val curMen=rootPresenter.currentMen
        val equipments=curMen?.equOnHand
        if(!equipments.isNullOrEmpty())
            view?.updateWorkerData(equipments)
        else
            view?.updateWorkerData(emptyList<MEquipment>())


        // curMen!! throws when there is no current man; a non-empty qrMan is encoded at 512x512
        // and starts the 15-second refresh cycle.
        if(!curMen!!.qrMan.isNullOrEmpty())
            scope.launch(Dispatchers.Main) {
                val bitmap=ZxingHelper.encodeToQrCode(curMen.qrMan.toString(),512, 512)
                startCountdownTimer(15)
                view?.showQrScreen(bitmap)
                view?.hideProgressBar()
            }
        else{
            view?.hideQrScreen()
            view?.hideProgressBar()
        }

        val qr=rootPresenter.currentBlock?.qr
        val ret=rootPresenter.currentBlock?.ret_without_label
        if(!qr.isNullOrEmpty())
            view?.setQr(qr)

        // Only an explicit true from the block enables the return-without-label button; null
        // counts as false.
        if(ret==true) view?.showButton()
    }

    private var countDownTimer: CountDownTimer? = null

    /**
     * Ticks every 250 ms. With 15 s total (15000 ms) and 7500 ms left, it shows 7 seconds and 50
     * percent progress. onFinish resets the display to full and calls updateQrCode, which starts
     * the next cycle on success.
     */
    fun startCountdownTimer(totalTimeInSeconds: Int) {
        val totalTimeInMillis = totalTimeInSeconds * 1000L
        view?.updateProgress(100)
        view?.updateTimer(totalTimeInSeconds)
        countDownTimer = object : CountDownTimer(totalTimeInMillis, 250) {

            override fun onTick(millisUntilFinished: Long) {
                val leftTimeInSeconds = (millisUntilFinished / 1000).toInt()
                val progress = ((millisUntilFinished.toFloat() / totalTimeInMillis) * 100).toInt().coerceIn(0, 100)
                view?.updateProgress(progress)
                view?.updateTimer(leftTimeInSeconds)
            }

            override fun onFinish() {
                view?.updateProgress(100)
                view?.updateTimer(0)
                updateQrCode()
            }
        }
        countDownTimer?.start()
    }

    fun cancelCountdown() {
        countDownTimer?.cancel()
    }

    /**
     * Reloads the man's QR data for the current block, using the label stored under
     * last_scanned_men_label. It does nothing without that label or without a current block.
     * orion_lab_encode defaults to false when it is null.
     */
    internal fun updateQrCode(){
        val label= LocalSettings.DcSettings.settings().getString("last_scanned_men_label", null)
        if(!label.isNullOrEmpty() && rootPresenter.currentBlock!=null) {
            DcInfo.loadManQrInfo(s, rootPresenter.currentBlock!!.id.toString(), label, rootPresenter.currentBlock?.orion_lab_encode?:false, object : DcInfo.ITypeCombi {
                override fun onTypeData(men: MMan?, equ: MEquipment?, serverOk: Boolean, noAnswer: Boolean) {
                    // On server failure it toasts a message that depends on whether there was no
                    // answer at all, and the refresh cycle stops there.
                    if(!serverOk){
                        if(noAnswer) toast(R.string.error_no_response)
                        else toast(R.string.error_response)
                        return
                    }

                    // Only a non-empty qrMan redraws the QR code and restarts the timer; otherwise
                    // the cycle ends quietly.
                    if (men?.qrMan != null && !men.qrMan.isNullOrEmpty()) {
                            scope.launch(Dispatchers.Main) {
                                val bitmap=ZxingHelper.encodeToQrCode(men.qrMan!!,512, 512)
                                view?.showQrScreen(bitmap)
                                view?.hideProgressBar()
                                startCountdownTimer(15)
                            }
                    }

                }
            })
        }
    }


    /**
     * Unregisters this presenter as the scanner and drops the view, so later callbacks find view
     * null and return early.
     */
    override fun remove() {
        rootPresenter.removeScanner(this)
        view=null
    }

    override fun drop() {
        remove()
    }

    override fun onClick(id: Int, tag: Any?) {
        when(id){
            R.id.fabScanEquipmentExit-> rootPresenter.showScreen("default",null)
            R.id.bScanEquipmentGoNextScreen-> {
                // Stopping the countdown here keeps onFinish from calling updateQrCode and
                // bringing the QR screen back.
                cancelCountdown()
                view?.hideQrScreen()
            }
            R.id.bReturnWithoutLabel->{//pay attention. certain block settings
                val men=rootPresenter.currentMen?:return
                val equ=men.equOnHand?: return
                // With more than one item on hand, the user picks one on the selection screen.
                // With exactly one, it goes straight to onEquObtain as non-cached. With none,
                // nothing happens.
                if (equ.size>1){
                    rootPresenter.showScreen("select-item-worker", arrayOf(equ,true,true))
                }else{
                    if(equ.size==1)
                        onEquObtain(equ[0], false)
                }
            }
        }
    }

    /**
     * Takes over scans only while a kit is in progress, meaning tempCompItem has parts and both
     * comp_main and tempSelectedCell are set. Any other scan goes to super.onScan.
     */
    override fun onScan(data: String) {
        tempCompItem?.let {
            it.comp_items?.let { comps->
                if(comps.isNotEmpty()){
                    val cell=tempSelectedCell
                    val comp=it.comp_main
                    if(comp!=null && cell!=null){

                        var alreadyScanned=false
                        var foundComp=false
                        // The loop does not stop at the first match, so every unscanned part
                        // carrying this label is marked through localProperty.
                        for(c in comps){
                            if(c.label==data){

                                if(c.localProperty!=true){
                                    scannedItemsText+="\n${c.tname} ${c.tmark} ${c.tmodel}"
                                    c.localProperty=true
                                    view?.setScanItemsText(scannedItemsText)
                                    foundComp=true
                                } else {
                                    alreadyScanned=true
                                }
                            }
                        }

                        if(alreadyScanned){
                            toast(R.string.error_item_also_scan_for_this_kit)
                            return
                        }

                        if(!foundComp){
                            toast(R.string.error_need_valid_kit_item)
                            return
                        }

                        // The displayed count adds 1 for the first item scanned. For a kit of 3
                        // parts, after 2 parts countKitScan is 2 and the text reads 3/4.
                        var countKitScan=0
                        comps.forEach {comp->
                            if(comp.localProperty==true){
                                countKitScan++
                            }
                        }

                        var curCountStr="${countKitScan+1}"

                        updateCountText(curCountStr)

                        // When every part is marked, comp_main is placed in the chosen cell. Its
                        // comp_items become all the parts plus the first scanned item, and the
                        // previous uid moves to old_uid.
                        if(countKitScan==comps.size){
                            comp.old_uid=it.uid
                            comp.uid=0
                            comp.cid=cell.id
                            comp.ocid=0
                            val kit=ArrayList<MEquipment>()
                            comp.comp_items=kit
                            kit.addAll(comps)
                            kit.add(it)
                            cell.equipment=comp
                            val params= arrayOf(cell, fromCash, ownedCellIsLock)
                            rootPresenter.showScreen("set-work-status-worker", params)
                        } else{
                            toast(R.string.scan_part_of_kit)
                        }
                        return

                    }
                }
            }
        }
        super.onScan(data)
    }

    private fun updateCountText(curCount: String) {
        // The total is the number of parts plus the first item, so a 3-part kit shows a total of
        // 4.
        val countStr="${(tempCompItem?.comp_items?.size?:0) + 1}"
        val countStrFull=str(R.string.scan_unit)  +": $curCount/$countStr"
        view?.updateCountText(countStrFull)
    }

    /**
     * Cached lookup: it first finds the owner's label from the equipment label, then the equipment
     * by both labels, and passes the item on as cached.
     */
    override fun onLabelDataNotLoad(data: String) {
        val menLabel=rootPresenter.dataCash.findMenLabelByEquLabel(data)
        if(menLabel==null){
            toast(R.string.error_equ_not_found_in_cash_mode)
            return
        }
        val equ=rootPresenter.dataCash.findEquByLabels(menLabel,data)
        if(equ==null){
            toast(R.string.error_equ_not_found_in_cash_mode)
            return
        }

        onEquObtain(equ,true)
    }

    override fun onEquipmentLoad(equ: MEquipment) {
        if (view==null) return

        val ownerBlockedStatuses = listOf(-4, -2, -8)

        // The ownership check applies only when an owned list is present and admin offline mode is
        // off. In every other case the item goes straight to onEquObtain.
        if(!ownedEquipments.isNullOrEmpty() && !rootPresenter.adminOfflineMode)
        {
            if(ownedEquipments!!.any { it.id==equ.id}){
                onEquObtain(equ, rootPresenter.adminOfflineMode or fromCash)
            } else {
                //error messages
                if(equ.uid>0){
                    DcMan.loadMenById(s,equ.uid, object : DcMan.IMenLoad{
                        override fun onMenLoad(men: MMan?) {
                            if(men!=null){
                                onEquNotOwner(equ,"${str(R.string.error_equ_return_not_owner)} ${str(R.string.owner_is)}: ${men.msurname} ${men.mname} ${men.mpatronymic}")
                            }else
                                onEquNotOwner(equ, str(R.string.error_equ_return_not_owner))
                        }
                    })
                } else {

                    // With no holder, statuses -4, -2 and -8 get the in-cell message and log
                    // entry. Any other status tells the user to contact an admin.
                    if(ownerBlockedStatuses.contains(equ.estat)){
                        onEquInCell(equ,str(R.string.error_equ_return_in_cell))
                    } else {
                        onEquNotOwner(equ, str(R.string.error_equ_return_not_owner_contact_admin))
                    }

                }
                return
            }
        }else {
            onEquObtain(equ, rootPresenter.adminOfflineMode or fromCash)
        }

    }



    /**
     * The fromCash parameter shadows the field of the same name; the kit path in onScan later uses
     * the field.
     */
    private fun onEquObtain(equ: MEquipment, fromCash: Boolean){
        if (view==null) return

        val returnBlockStatus=rootPresenter.customProjectData.returnBlockStatus()

        // Cached items skip both block checks, because their block flags are forced to false and
        // the first condition never applies.
        val fromSelectedBlock=if(fromCash) false else equ.old_cell?.block==rootPresenter.currentBlock?.id
        val fromStageBlock=if(fromCash) false else rootPresenter.isBlockFromStage(equ.old_cell?.block)

        var workCell: MCell?=null
        var isLock=false

        // returnBlockStatus 1 accepts any block, and 2 also accepts blocks from the stage. For
        // example, status 2 with an item from another stage block passes, while status 0 rejects
        // it.
        if(!fromCash && !fromSelectedBlock && returnBlockStatus!=1 && (returnBlockStatus!=2 || !fromStageBlock)){
            toast(R.string.error_cell_another_box)
            onEquInAnotherBoxLog(equ)
            return
        }

        // Strict mode, used when the item is not cached, admin offline mode is off, and the block
        // does not allow ret_any_cell. Here the item must come from both the selected block and a
        // stage block. It returns to its own cell (ocid) only if that cell exists, is empty and is
        // unlocked.
        if (!fromCash && !rootPresenter.adminOfflineMode && true!=rootPresenter.currentBlock?.ret_any_cell)
        {
            val tcell=rootPresenter.findCellById(equ.ocid)

            if(!fromSelectedBlock)
            {
                toast(R.string.error_cell_another_box)
                onEquInAnotherBoxLog(equ)
                return
            }
            if(!fromStageBlock)
            {
                toast(R.string.error_cell_another_box)
                onEquInAnotherBoxLog(equ)
                return
            } else

            if(tcell!=null && tcell.equipment==null && !tcell.is_lock) {
                workCell=tcell
            }else{
                toast(R.string.error_owned_cell_is_not_empty)
                // Records whether the own cell was locked so the next screen receives that flag;
                // the item still falls through to the search for an empty cell.
                isLock=tcell?.is_lock==true
            }
        }

        if (workCell==null){
            // Fallback search for an empty cell, given true and the item's csid.
            workCell=rootPresenter.findFirstEmptyCell(true,equ.csid)
        }

        if(workCell==null){
            toast(R.string.error_cell_not_found)
            onCellNotFound(rootPresenter,equ)
            return
        }

        // A standalone item is assigned to the cell at once, with uid moved to old_uid and ocid
        // cleared. An item with a comp_main starts kit collection, and onScan finishes it.
        if (equ.comp_main==null){
            equ.old_uid=equ.uid
            equ.uid=0
            equ.cid=workCell.id
            equ.ocid=0
            workCell.equipment=equ
            view?.hideProgressBar()
            showSetWorkStatusScreen(arrayOf(workCell, fromCash, isLock))
        } else {
            tempSelectedCell=workCell
            tempCompItem=equ
            ownedCellIsLock=isLock

            var curText="${equ.tname} ${equ.tmark} ${equ.tmodel}"
            scannedItemsText += "\n$curText"
            view?.setScanItemsText(scannedItemsText)
            updateCountText("1")
            view?.hideProgressBar()
            toast(R.string.scan_part_of_kit)
        }
    }



    private fun showSetWorkStatusScreen(obj: Any){
        rootPresenter.showScreen("set-work-status-worker", obj)
    }

    /**
     * Logs a failed return as CELL_NOT_FOUND, with the worker role, name, label link, serial,
     * inventory number and block. The four status fields are sent empty, and blockId!! throws when
     * there is no block id.
     */
    private fun onCellNotFound(rootPresenter: RootPresenter, equ: MEquipment){
        DcLog.uploadLog(rootPresenter.s,
            rootPresenter.blockId!!.toLong(),
            rootPresenter.currentMen?.id?:0L,
            equ.tid, equ.id, equ.cid,
            MCell.CELL_NOT_FOUND,
            "" +
                    (if(rootPresenter.currentMen?.isMaster()?:false) str(R.string.master) else str(R.string.men))+" ${rootPresenter.currentMen?.mname?:"???"}" +
                    " ${rootPresenter.currentMen?.msurname?:"???"}" +
                    " ${str(R.string.label2)}: ${DcLog.toMenLinkLabel(rootPresenter.currentMen?.mlabel?:"???", rootPresenter.blockId!!.toLong(), rootPresenter.currentMen?.id?:0L)}" +
                " ${str(R.string.tried_return_equ_but_cell_not_found)} " +
                    " ${str(R.string.serial)}: ${DcLog.toSerialLink(equ.ser_num)}" +
                    " ${str(R.string.inv_num)}: ${DcLog.toInvNumLink(equ.inv_num)}" +
                " ${equ.tname} ${str(R.string.label2)}: ${DcLog.toEquLabel(equ.label, equ.id)}" +
                    " ${str(R.string.block)}: ${rootPresenter.blockStr}","","","","")

    }

    /**
     * Shows the message, then logs EQU_SCAN_NOT_OWNER with the item's current and previous status
     * descriptions and colours, using empty strings for nulls.
     */
    private fun onEquNotOwner(equ: MEquipment, msg: String){
        toast(msg)
        DcLog.uploadLog(rootPresenter.s,
            rootPresenter.blockId!!.toLong(),
            rootPresenter.currentMen?.id?:0L,
            equ.tid, equ.id, equ.cid,
            MCell.EQU_SCAN_NOT_OWNER,
            "" +
                    (if(rootPresenter.currentMen?.isMaster()?:false) str(R.string.master) else str(R.string.men))+" ${rootPresenter.currentMen?.mname?:"???"}" +
                    " ${rootPresenter.currentMen?.msurname?:"???"}" +
                    " ${str(R.string.label2)}: ${DcLog.toMenLinkLabel(rootPresenter.currentMen?.mlabel?:"???", rootPresenter.blockId!!.toLong(), rootPresenter.currentMen?.id?:0L)}" +
                " ${str(R.string.tried_scan_someone_tool)} ${equ.tname} ${str(R.string.label2)}: ${DcLog.toEquLabel(equ.label, equ.id)} ${str(R.string.serial)}: ${DcLog.toSerialLink(equ.ser_num)} ${str(R.string.inv_num)}: ${DcLog.toInvNumLink(equ.inv_num)} ${str(R.string.block)}: ${rootPresenter.blockStr}",
            equ.estat_des?:"", equ.estat_color?:"", equ.estat_des_old?:"", equ.estat_color_old?:""
            )

    }

    /**
     * Uses the same EQU_SCAN_NOT_OWNER code as onEquNotOwner; only the message text differs,
     * describing an attempt to scan a tool that is in a block.
     */
    private fun onEquInCell(equ: MEquipment, msg: String){
        toast(msg)
        DcLog.uploadLog(rootPresenter.s,
            rootPresenter.blockId!!.toLong(),
            rootPresenter.currentMen?.id?:0L,
            equ.tid, equ.id, equ.cid,
            MCell.EQU_SCAN_NOT_OWNER,
            "" +
                    (if(rootPresenter.currentMen?.isMaster()?:false) str(R.string.master) else str(R.string.men))+" ${rootPresenter.currentMen?.mname?:"???"}" +
                    " ${rootPresenter.currentMen?.msurname?:"???"}" +
                    " ${str(R.string.label2)}: ${DcLog.toMenLinkLabel(rootPresenter.currentMen?.mlabel?:"???", rootPresenter.blockId!!.toLong(), rootPresenter.currentMen?.id?:0L)}" +
                " ${str(R.string.tried_scan_tool_in_block)} ${equ.tname} ${str(R.string.label2)}: ${DcLog.toEquLabel(equ.label, equ.id)} ${str(R.string.serial)}: ${DcLog.toSerialLink(equ.ser_num)} ${str(R.string.inv_num)}: ${DcLog.toInvNumLink(equ.inv_num)} ${str(R.string.block)}: ${rootPresenter.blockStr}",
            equ.estat_des?:"", equ.estat_color?:"", equ.estat_des_old?:"", equ.estat_color_old?:""
        )
    }

}
