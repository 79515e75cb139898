package ru.c17.dcu.model

/**
 * Wall-clock time, so changing the device clock shifts completion.
 */
data class MTakeTimeItem(val cellId: Long, var time: Long = System.currentTimeMillis()) {
    /**
     * со времени взятия прошло больше 20 сек
     */
    fun timeComplete() = System.currentTimeMillis() - time > 20 * 1000
}
