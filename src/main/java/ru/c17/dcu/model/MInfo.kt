/*
 * Holds four integer counters, free, busy, notWorking and lock, each starting at zero.
 */
package ru.c17.dcu.model

class MInfo {
    var free = 0
    var busy = 0
    var notWorking = 0
    var lock = 0
}
