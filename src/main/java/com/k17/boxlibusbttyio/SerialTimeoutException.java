package com.k17.boxlibusbttyio;

import java.io.InterruptedIOException;

/**
 * A write that ran out of time; bytesTransferred counts the bytes sent before that.
 */
public class SerialTimeoutException extends InterruptedIOException {
    public SerialTimeoutException(String message, int bytesTransferred) {
        super(message);
        this.bytesTransferred = bytesTransferred;
    }
}
