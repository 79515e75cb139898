package com.k17.boxlibusbttyio;

/**
 * One serial port of a UsbSerialDriver's device.
 */
public interface UsbSerialPort {
}
