package ru.c17.dcu.model

class MWorkRest(
    var actionType: Int,
    var tStart: Long,
    var tEnd: Long
) {
    /**
     * Both ends inclusive. With tStart 1320 and tEnd 360, the interval wraps: 1400 and 100 match,
     * 700 does not.
     */
    private fun inTime(time: Long): Boolean {
        if (tStart <= tEnd)
            return time <= tEnd && tStart <= time
        return time >= tStart || time <= tEnd
    }

    fun isLockByTime(isTakeAction: Boolean, isTempReturn: Boolean, time: Long): Boolean {
        //ограничение по взятию и возварату
        if (actionType == 0)
            return inTime(time) //время в интервале

        return when (actionType) {
            1 -> isTakeAction && inTime(time) // ограничение только по взятию
            2 -> !isTakeAction && inTime(time) // ограничение только по возврату
            3 -> true //без ограниения по времени
            // Unlisted action types never lock.
            4 -> isTempReturn && inTime(time) //по времени только на возврат с планированием
            else -> false
        }
    }

}
