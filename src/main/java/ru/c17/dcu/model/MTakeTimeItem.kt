package ru.c17.dcu.model

import ru.c17.dcu.utils.TakeTimeHelper

/**
 * Wall-clock time, so changing the device clock shifts completion.
 */
data class MTakeTimeItem(val cellId: Long, var time: Long = System.currentTimeMillis()) {
    /**
     * со времени взятия прошло больше 20 сек
     */
    fun timeComplete() = System.currentTimeMillis() - time > TakeTimeHelper.TAKE_TIME_PERIOD_MS
}
