@file:JvmName("AcbStateKt")

package ru.c17.dcu.model

// Maps the voltage (in millivolts) to a coarse charge level in percent.
fun AcbState.voltagePercent(): Int{
    val volts = voltage/1000.0
    // Thresholds are checked top-down; e.g. 3800 mV is 3.8 V, which maps to 50.
    return when {
        volts >= 4.2 -> 100
        volts >= 3.85 -> 75
        volts >= 3.75 -> 50
        volts >= 3.7 -> 40
        volts >= 3.6 -> 25
        volts >= 3.5 -> 15
        else -> 0
    }
}
