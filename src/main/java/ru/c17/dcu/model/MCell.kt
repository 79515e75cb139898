/*
 * Models one storage cell: door state, contents, lock and reservation flags, charger battery
 * reading and linked people. Companion helpers turn raw controller and content codes into DST_
 * door states, one-letter tags, log colors and localized descriptions. getDstColor combines lock,
 * reservation, battery, door and content state into one display color, and getDstColorHex turns
 * that color into a hex string. updateDst and updateAcbState refresh the state from outside.
 */
package ru.c17.dcu.model

import com.k17.boxlibusbttyio.cells_structure
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.usbnew.CellsActivity

class MCell {
    companion object {
        const val IMPORTANCE_NORMAL = 1
        const val IMPORTANCE_ERROR = 2
        const val IMPORTANCE_ALERT = 3

        const val DOOR_OPEN = 9
        const val DEVICE_CANNOT_RETURN_BOX = 11
        const val USER_IS_LOCK = 12

        const val TAKE_ACB = 10
        const val CELL_NOT_FOUND_DIAGNOSTIC = 13
        const val CELL_IS_HARD_OPEN = 14
        const val CELL_NOT_FOUND = 15
        const val EQU_SCAN_NOT_OWNER = 16
        const val EQU_CREATE_FROM_BOX = 17
        const val EQU_EDIT_FROM_BOX = 18
        const val TAKE_ACB_WORKER = 19
        const val RETURN_ACB_WORKER = 20


        ///Состояние дверцы ячейки
        const val DST_OPEN=1
        const val DST_CLOSE =2
        const val DST_OPEN_HARD =3
        const val DST_OPENING=4
        const val DST_OPENING_ERROR =5


        /**
         * Maps raw controller door codes 0 to 3 to closed, open, hard-open and opening. Any other
         * code, such as 7, maps to DST_OPENING_ERROR. usbStateToChar below uses the same mapping
         * and must be kept in step with this one.
         */
        fun usbStateToDst(ust:Int):Int {
            when(ust) {
                0 -> return DST_CLOSE
                1 -> return DST_OPEN
                2 -> return DST_OPEN_HARD
                3 -> return DST_OPENING
            }
            return DST_OPENING_ERROR
        }
        fun usbStateToChar(ust:Int):String {
            when(ust) {
                0 -> return "C"
                1 -> return "O"
                2 -> return "H"
                3 -> return "P"
            }
            return "E"
        }

        ///Статус зарадного устройства для АКБ
        const val BAT_STATUS_CELL_EMPTY = 0
        const val BAT_STATUS_CELL_PRECHARGE = 7
        const val BAT_STATUS_CELL_FAST_CHARGE = 8
        const val BAT_STATUS_CELL_FULLY_CHARGED = 9
        const val BAT_STATUS_CELL_INIT_FAIL = 4
        const val BAT_STATUS_CELL_ERR_TEMP = 11
        const val BAT_STATUS_CELL_ERR_SAFETY_TIMEOUT = 10

        //Статус зарядника
        const val CHARGER_STATUS_CHARGER_NO_ERROR = 0
        const val CHARGER_STATUS_CHARGER_IN_POWER_FAIL = 1
        const val CHARGER_STATUS_CHARGER_OVERHEAT = 2
        const val CHARGER_STATUS_CHARGER_UNKNOWN_ERROR = 3

        const val TAKE_ITEM_ADMIN = 4
        const val RETURN_ITEM_ADMIN = 5
        const val TAKE_ITEM_WORKER = 6
        const val RETURN_ITEM_WORKER = 7
        const val RETURN_ITEM_NOT_WORKING = 8

        /**
         * Each state has a color getter backed by a CellsActivity constant and a description
         * getter that reads a localized string on every call.
         */
        fun getParcelEstateLogColor ():String = CellsActivity.PARCEL_IN_CELL
        fun getParcelEstateLogDescription ():String = str(R.string.parcel_estate_log_description)
        fun getEmptyEstateLogColor ():String = CellsActivity.EMPTY_CELL
        fun getEmptyEstateLogDescription ():String = str(R.string.empty_estate_log_description)
        fun getProductEstateLogColor ():String = CellsActivity.EQU_IN_CELL
        fun getProductEstateLogDescription ():String = str(R.string.product_estate_log_description)

        fun getEquOnBoxEstateLogColor ():String = CellsActivity.EQU_IN_CELL
        fun getEquOnBoxEstateLogDescription ():String = str(R.string.on_box)

        fun getEquOnBoxTemporaryEstateLogColor ():String = CellsActivity.EQU_IN_CELL_TEMPORARY
        fun getEquOnBoxTemporaryEstateLogDescription ():String = str(R.string.on_box_temporary)

        fun getEquOnHandEstateLogColor ():String = CellsActivity.EQU_ON_HAND
        fun getEquOnHandEstateLogDescription ():String = str(R.string.on_hand)

        fun getEquIsFreeEstateLogColor ():String = CellsActivity.EQU_IS_FREE
        fun getEquIsFreeEstateLogDescription ():String = str(R.string.is_free)

        fun getEquInRenovationEstateLogColor ():String = CellsActivity.EQU_IN_RENOVATION
        fun getEquInRenovationEstateLogDescription ():String = str(R.string.in_renovation)

        fun getEquOnBoxNotWorkingEstateLogColor ():String = CellsActivity.EQU_NOT_WORKING
        fun getEquOnBoxNotWorkingEstateLogDescription ():String = str(R.string.not_working)

        /**
         * Any cb_state other than 0 or 1, including 2, counts as product. getDescriptionFromState
         * splits the same way, so color and text always match.
         */
        fun getColorFromState(cb_state:Int):String{
            if(cb_state==0){
                return getEmptyEstateLogColor()
            }else if(cb_state==1){
                return getParcelEstateLogColor()
            }else{
                return getProductEstateLogColor()
            }
        }
        fun getDescriptionFromState(cb_state:Int):String{
            if(cb_state==0){
                return getEmptyEstateLogDescription()
            }else if(cb_state==1){
                return getParcelEstateLogDescription()
            }else{
                return getProductEstateLogDescription()
            }
        }
    }

    var id:Long = -1
    var org_id:Int = -1

    var block_pos:Int = -1

    var block:Long = -1

    /**
     * -1 matches no DST_ constant, so the first updateDst with a real state reports a change.
     * Until then getDstColor treats the door as not closed.
     */
    var dst:Int = -1
    var name = ""

    var csid:Long = -1
    var cs_name = ""
    var cs_des = ""

    var created_at=""
    var updated_at=""
    var loaded_at:String?=""

    var type:Int = 0
    /**
     * Content code: 0 means empty, 1 parcel and 2 busy, as read by isEmpty, hasParcel and isBusy.
     */
    var cb_state:Int = 0

    var is_lock = false
    var is_busy = false
    var is_reserved = false

    var battery:AcbState? = null

    var equipment:MEquipment? = null
    var men: MMan?=null
    var product: MCellProduct? = null
    var parcels: MParcels? = null
    var linkedMenLst=ArrayList<MMan>()

    fun getCellSizeStr (): String {
        return cs_name
    }


    /**
     * Always stores the new state, but returns true only when it differs from the old one, so a
     * repeated state gives false.
     */
    fun updateDst(dst: Int ):Boolean {
        val res = dst != this.dst
        this.dst = dst
        return res
    }

    /**
     * A cell counts as empty only when cb_state is 0 and neither equipment nor product is
     * attached; a battery does not count.
     */
    fun isEmpty () = cb_state == 0 && equipment==null && product==null
    fun isBusy () = cb_state == 2
    fun hasParcel () = cb_state == 1

    /**
     * Masks off the alpha byte and pads to six uppercase hex digits, so 0xFF00FF00 becomes
     * "#00FF00".
     */
    fun getDstColorHex ():String = String.format("#%06X", 0xFFFFFF and getDstColor())
    fun getColorHex (color: Int):String = String.format("#%06X", 0xFFFFFF and color)

    /**
     * Branches are checked in order and the first match wins. Lock beats reservation, three
     * battery statuses beat the door, and any door state other than closed shows blinking yellow
     * before contents are checked. Example: an unlocked type-0 cell with cb_state 0, no equipment
     * or product and battery status 7 misses every earlier branch and lands on red, because
     * equipment is null.
     */
    fun getDstColor (): Int {

        return when {
            is_lock -> CellsActivity.ORANGE_COLOR
            is_reserved -> CellsActivity.BLUE_COLOR
            battery?.batteryStatus == BAT_STATUS_CELL_INIT_FAIL -> CellsActivity.RED_COLOR
            battery?.batteryStatus == BAT_STATUS_CELL_FULLY_CHARGED -> CellsActivity.GREEN_COLOR
            battery?.batteryStatus == BAT_STATUS_CELL_FAST_CHARGE -> CellsActivity.BLUE_COLOR
            dst != DST_CLOSE -> CellsActivity.YELLOW_BLINK_COLOR
            hasParcel() -> CellsActivity.VIOLET_COLOR
            isAcb() -> CellsActivity.GREEN_COLOR
            // Black is used only for a cell with nothing attached and either no battery or a
            // battery status of 0.
            equipment == null && product == null && (battery?.batteryStatus ?: 0) == 0 -> CellsActivity.BLACK_COLOR
            (product != null || isBusy()) -> CellsActivity.GREEN_COLOR
            isInTempReturn() -> CellsActivity.YELLOW_COLOR
            // This branch also catches a null equipment, so it returns red before the else branch
            // dereferences equipment.
            equipment?.is_work != true -> CellsActivity.RED_COLOR
            else -> equipment!!.color ?: CellsActivity.GREEN_COLOR
        }

    }
    /**
     * Returns an empty string when there is no equipment; otherwise returns name, mark and model
     * joined by spaces.
     */
    fun getEquText():String{
        equipment?:return ""
        return "${equipment!!.tname} ${equipment!!.tmark} ${equipment!!.tmodel}"
    }
    fun getDiagnosticName():String{
        return "$name ${str(R.string.cell)}: $block_pos"
    }

    fun isClosed () = dst == DST_CLOSE
    fun isAcb ():Boolean = type == 1
    /**
     * True only when equipment is attached and its fid is above zero. The elvis operator binds
     * tighter than >, so a null fid counts as 0.
     */
    fun isInTempReturn ():Boolean {
        return equipment?.fid?:0L > 0 && equipment!=null
    }

    fun menInLinkedMenList (manId:Long):Boolean{
        for(i in linkedMenLst){
            if(i.id==manId){
                return true
            }
        }
        return false
    }
    fun copyAcbState ():AcbState? = battery?.copy()

    /**
     * Returns false if either side is null. Only batteryStatus is compared, so differing voltage,
     * current or temperature still count as equal.
     */
    fun acbEquals (ast:AcbState?):Boolean{
        ast?:return false
        battery?:return false
        return battery!!.batteryStatus==ast.batteryStatus
    }

    /**
     * Replaces battery with a new AcbState built from the controller's charge block instead of
     * changing the old object, so earlier references to it keep their values.
     */
    fun updateAcbState(ctrlCell: cells_structure) {
        battery = AcbState(
            ctrlCell.charge.battery_status, ctrlCell.charge.bat_voltage,
            ctrlCell.charge.current_voltage, ctrlCell.charge.current_current,
            ctrlCell.charge.max_charging_voltage, ctrlCell.charge.max_charging_current,
            ctrlCell.charge.bat_temperature, ctrlCell.charge.bat_health,
            ctrlCell.charge.bat_serial_num_string
        )
    }

}
