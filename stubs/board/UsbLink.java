// Stand-in for the board's USB side: plugs the board in as the device BoxChangerClass looks for, grants the
// permission it asks for as the system would, and carries the bulk transfers between UsbIO and the Board.
package board;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's own connection shadow sends every bulk transfer out, so this one, registered with
 * shadows=board.UsbLink in robolectric.properties, reads IN transfers from the board.
 */
@Implements(UsbDeviceConnection.class)
public class UsbLink extends ShadowUsbDeviceConnection {

    static void plug() {
        ShadowServiceManager.addBinderService(Context.USB_SERVICE, IUsbManager.class, new UsbService());
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration config = new UsbConfiguration(1, "board", 0x80, 50);
        config.setInterfaces(new Parcelable[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Ixdaza", "BoxController", "1.0", new UsbConfiguration[] {config}, null, false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    /** The system's side of UsbManager.requestPermission: the user allows, and the app's PendingIntent is sent. */
    static class UsbService extends IUsbManager.Default {
        @Override
        public void requestDevicePermission(UsbDevice device, String pkg, PendingIntent intent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        Board b = Board.current;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (b != null) b.receive(java.util.Arrays.copyOf(buffer, length), false);
            return length;
        }
        byte[] r = b == null ? null : b.take();
        if (r == null) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        System.arraycopy(r, 0, buffer, 0, Math.min(length, r.length));
        return Math.min(length, r.length);
    }
}
