package com.k17.boxlibusbttyio;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Base interface for USB serial port drivers.
 */
public interface UsbSerialDriver {

    public UsbDevice getDevice();

    /**
     * Ports the driver offers on its device.
     */
    public List<UsbSerialPort> getPorts();

}
