/*
 * Drives the admin settings screen. Attaching the view requests states, loads the diagnostic flag
 * and stored settings into the view, looks for an update package and logs the visit. DcSettings
 * reads and writes stored settings as one positional array, so the order used when saving must
 * match the positions read back. Clicks return to the screen named in the "settings" parameter,
 * open the login page or install an update. The last two are refused while the root presenter
 * reports a lock state.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.CoroutineScope

import ru.ixdaza.core_settings.LocalSettings.DcSettings
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.app.toast
import ru.c17.dcu.dc.DcApi
import ru.c17.dcu.dc.DcBlock
import ru.c17.dcu.dc.DcInfo
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.dc.DcMan
import ru.c17.dcu.dc.DcUpdate
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.model.MCell
import ru.c17.dcu.model.MCustomProjectData
import ru.c17.dcu.view.fragments.admin.ISettings

class SettingsPresenter(val s : CoroutineScope) : IPresenter {
    private var customProjectData: MCustomProjectData? = null
    var view : ISettings? = null
    override fun take(v: Any) {
        view = v as ISettings
        val rootPresenter = app().rootPresenter
        rootPresenter.requestStates()

        DcSettings.loadDiagnosticData(s, object : DcSettings.ISettingsBool {
            override fun onBool(data: Boolean) {
                view?.setDiagnosticCb(data)
            }
        })

        DcSettings.loadSettingsData(s, object : DcSettings.ISettingsData {
            override fun onSettingsData(data: Array<Any?>) {
                val currentMen = rootPresenter.currentMen
                val menId : Long = currentMen?.id ?: 0L
                // Blocks are loaded for the current men, or for id 0L when there is none. Nesting
                // this load inside the settings callback means the view is filled only after both
                // the settings and the blocks have arrived.
                DcBlock.loadBlocksWithMenId(s, menId, object : DcBlock.IBlockLoad {
                    override fun onBlockLoad(blocks: ArrayList<MBlock>) {
                        // Positions in the loaded settings array: 0 is the block id as a String, 4
                        // is brightness, 5 is lock screen and 8 is the open state offset. An
                        // empty or null block id selects no block. A non-numeric one throws from
                        // toLong.
                        view?.initBlocks(if(data[0] as String?=="") null else (data[0] as String?)?.toLong(), blocks)
                        view?.initBrightnessSeekBar(data[4] as Int)
                        view?.setLockScreenCb(data[5] as Boolean)
                        view?.initOpenStateOffsetSeekBar(data[8] as Int)
                    }
                })
            }

        })

        DcUpdate.findUpdateFileApk(s, object : DcApi.IAction {
            override fun onAction(obj: Any?) {
                if (obj != null){
                    val currentMen = rootPresenter.currentMen
                    val blockId = rootPresenter.blockId
                    val blockIdLong = blockId?.toLong()
                    // When an update file is found, the men-block link is refreshed only if both a
                    // block id and a current men are known. The update button is shown either way,
                    // with the found value cast to a String for the view.
                    if (blockIdLong!=null && currentMen != null ) {
                        DcMan.updateMenBlockLink(s, currentMen.id, blockIdLong, false)
                    }
                    view?.showUpdateButton(obj as String)
                }
            }
        })

        logOpen(R.string.come_to_settings)
    }

    private fun logOpen(action : Int) {
        val rootPresenter = app().rootPresenter
        val blockId = rootPresenter.blockId
        // Missing values are replaced so the log line is always written: block id 0L, men id -1L
        // and "???" for each missing name or label.
        val blockIdLong = blockId?.toLong() ?: 0L
        val currentMen = rootPresenter.currentMen
        val mname = currentMen?.mname ?: "???"
        val msurname = currentMen?.msurname ?: "???"
        val id = currentMen?.id ?: -1L
        val mlabel = if (currentMen != null) (currentMen.mlabel ?: "???") else "???"
        DcLog.uploadLog(
            rootPresenter.s, blockIdLong, id, 0L, 0L, 0L, MCell.IMPORTANCE_NORMAL,
            str(R.string.admin2) + " " + mname + " " + msurname + " " + str(R.string.label2) + ": " +
                    DcLog.toMenLinkLabel(mlabel, blockIdLong, id) + " " +
                    str(action) + " " + rootPresenter.blockStr , "", "", "", ""
        )
    }

    override fun remove() {
        view = null
    }
    override fun drop() {
        remove()
    }

    override fun onClick(id: Int, tag: Any?) {
        when(id){
            R.id.ivSettingsBack -> {
                app().rootPresenter.update()
                // The custom project data load is asynchronous and only stores its result in
                // customProjectData, so the screen switch below does not wait for it.
                updateCustomProjectData()
                val c = app().rootPresenter.params["settings"] as String
                app().rootPresenter.showScreen(c, null)
            }
            R.id.bSettingsGotoWeb -> {
                if(app().rootPresenter.isLockState()){
                    toast(R.string.error_need_unlock_for_update)
                }
                else {
                    logOpen(R.string.log_open_wp)
                    view?.goUrl(DcApi.loginUrl())
                }
            }
            R.id.bSettingsInstallUpdate ->{
                if(app().rootPresenter.isLockState()){
                    toast(R.string.error_need_unlock_for_update)
                }
                else {
                    view?.installApk(tag as String)
                }
            }
        }
    }

    private fun updateCustomProjectData() {
        DcInfo.loadProjectCustomData(s, object : DcInfo.ICustomProjectData {
            override fun onCustomProjectData(data: MCustomProjectData) {
                customProjectData = data
            }
        })
    }

    fun saveSettingsData(
        id: String?,
        blockName: String,
        retAny: Boolean,
        showSizeFilter: Boolean,
        pos: Int,
        lockScreen: Boolean,
        pin: String,
        enableTemporaryReturn: Boolean,
        openStateOffset: Int,
        useOrionEncode: Boolean,
        cut6Bytes: Boolean,
        returnToDefFragment : Int
    ) {
        app().rootPresenter.updateBrightness(pos)
        // Element order is the storage layout: id at 0, pos at 4, lockScreen at 5 and
        // openStateOffset at 8 are the positions take reads back, so reordering breaks loading.
        // Brightness is applied above before the save completes.
        DcSettings.saveSettingsData(s, arrayOf(id, blockName, retAny, showSizeFilter, pos, lockScreen, pin, enableTemporaryReturn, openStateOffset, useOrionEncode, cut6Bytes, returnToDefFragment),object : DcSettings.ISettingsAction {
            override fun onAction() {
                toast(R.string.save_data_complete)
            }
        })
    }

    fun onChangeDiagnosticState(isDiagnostic: Boolean) {
        DcSettings.saveDiagnosticData(s, isDiagnostic, object : DcSettings.ISettingsAction {
            override fun onAction() {
                // The root presenter's diagnostic flag changes only once the save callback runs,
                // not at the moment the checkbox changes.
                app().rootPresenter.isDiagnosticMode = isDiagnostic
            }
        })
    }

}
