/*
 * Holds project settings as string pairs in items, read through accessors that parse single keys
 * and fall back to defaults. It also keeps the offset between the device clock and server time.
 * initServerTime must run before getServerTimeSec; until then timeDelta is 0.
 */
package ru.c17.dcu.model

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.TimeZone

class MCustomProjectData {
    var timeDelta = 0L
    private var timeDelta2 = 0L
    /**
     * A missing key gives 0, but a non-numeric value throws NumberFormatException here, unlike in
     * getTimeOffset.
     */
    fun getMinOwnTime () = items["min-own-time"]?.toLong() ?: 0L
    fun getCustomizeBrand () = items["customize_brand"]=="true"

    /**
     * A missing key gives RETURN_STATUS_UNKNOWN and a non-numeric value gives RETURN_STATUS_ERROR.
     * Any other integer is returned as is, even outside 0 to 2.
     */
    fun returnBlockStatus():Int {
        val block_rs = items["ret_any_block"]?:return MCustomProjectData.RETURN_STATUS_UNKNOWN
        return try {
            block_rs.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            MCustomProjectData.RETURN_STATUS_ERROR
        }
    }

    /**
     * Only the exact value "1" enables the setting; the same rule holds for the filter mode below.
     */
    fun isEnableOrionCardLock(): Boolean {
        return items.containsKey("ori_card_lock") && items["ori_card_lock"] == "1"
    }

    fun isEnableOrgsFilterMode(): Boolean {
        return items.containsKey("orgs_filter_mode") && items["orgs_filter_mode"] == "1"
    }

    private fun getTimeOffset ():Long{
        try{
            return items["time-offset"]?.toLong() ?:return 0L
        }catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return 0L
    }

    /**
     * timeDelta is device UTC seconds minus server seconds plus the zone's raw offset.
     * getServerTimeSec subtracts it and adds the same offset back. Example: device time 1000,
     * server time 990 and offset 10800 give a timeDelta of 10810, and 1000 - 10810 + 10800 = 990.
     */
    fun initServerTime (time: Long) {

        timeDelta = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis / 1000 -
                time + GregorianCalendar().timeZone.rawOffset/1000

        timeDelta2 = (Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis / 1000 -
                time + getTimeOffset()  - GregorianCalendar().timeZone.rawOffset/1000) * 1000

    }

    fun getServerTimeSec (): Long {

        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis / 1000 - timeDelta + GregorianCalendar().timeZone.rawOffset/1000
    }

    val items = HashMap<String, String>()

    companion object {

        ///Возможные значения параметра "Разрешить возврат в любую ячейку"
        //0 – разрешён только изъятый блок
        //1 – возврат в любой блок
        //2 – возврат в любой блок в стадии готовности
        const val RETURN_STATUS_ANY_BLOCK_IN_STAGE = 2
        const val RETURN_STATUS_UNKNOWN = -1
        const val RETURN_STATUS_ERROR = -2 // Если произошла ошибка/исключение
        const val RETURN_STATUS_ONLY_TAKE_BLOCK = 0
        const val RETURN_STATUS_ANY_BLOCK = 1

    }
}
