/*
 * Holds one snapshot of battery readings as integers plus a serial; voltagePercent divides voltage
 * by 1000 to get volts.
 */
package ru.c17.dcu.model

data class AcbState(
    val batteryStatus: Int,
    val voltage: Int,
    val currentVoltage: Int,
    val currentCurrent: Int,
    val maxChargingVoltage: Int,
    val maxChargingCurrent: Int,
    val temperature: Int,
    val health: Int,
    val serial: String
)
