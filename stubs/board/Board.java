// Stand-in for the cabinet's controller board ("BoxController" by Ixdaza): one state per cell, answering
// UsbIO's frames over USB (UsbLink) and TTY's frames over /dev/ttyMCU (SerialLink, through the comm1 stand-in).
package board;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Cells are numbered from 1 as the app numbers them (board index + 1). Attach the board before the app
 * starts: usb(...) plugs it in over USB, serial(...) wires it to /dev/ttyMCU, which makes BoxChangerClass
 * take the serial route, the only one that carries charger data.
 */
public class Board {
    static volatile Board current;
    static final Path NODE = Paths.get("/dev/ttyMCU");

    final int cells;
    final int[] door, led;
    final boolean[] charger;
    final Battery[] bat;
    byte[] card, reply;
    byte replyId;

    Board(int cells, int[] batteryCells) {
        this.cells = cells;
        door = new int[cells];
        led = new int[cells];
        charger = new boolean[cells];
        bat = new Battery[cells];
        for (int n : batteryCells) charger[n - 1] = true;
    }

    public static Board usb(int cells) {
        node(false);
        current = new Board(cells, new int[0]);
        UsbLink.plug();
        return current;
    }

    /** The serial route; batteryCells have a charger (a battery can be put in with setBattery). */
    public static Board serial(int cells, int... batteryCells) {
        node(true);
        return current = new Board(cells, batteryCells);
    }

    /** Unplugs the board and removes the serial node it made; call it after each test. */
    public static void detach() {
        current = null;
        node(false);
    }

    static void node(boolean on) {
        try {
            if (on && !Files.exists(NODE)) Files.createSymbolicLink(NODE, Paths.get("/dev/null"));
            if (!on && Files.isSymbolicLink(NODE)) Files.delete(NODE);
        } catch (IOException e) {
            throw new IllegalStateException("linking /dev/ttyMCU for the serial route needs root", e);
        }
    }

    public synchronized boolean isOpen(int n) { return door[n - 1] != 0; }
    public synchronized void close(int n) { door[n - 1] = 0; }
    public synchronized void forceOpen(int n) { door[n - 1] = 2; }
    public synchronized void presentCard(String label) { card = label.getBytes(); }
    /** RGB as last lit, that is already scaled by the brightness. */
    public synchronized int led(int n) { return led[n - 1]; }

    /** The brightness in percent that the brightest lit channel shows (exact when a colour has a full channel). */
    public synchronized int brightness() {
        int m = 0;
        for (int c : led) m = Math.max(m, Math.max(c >> 16, Math.max(c >> 8 & 0xFF, c & 0xFF)));
        return (m * 100 + 254) / 255;
    }

    public synchronized Battery battery(int n) { return bat[n - 1]; }
    /** Puts a battery into charger cell n, or takes it out with null. */
    public synchronized void setBattery(int n, Battery b) { bat[n - 1] = b; }

    public static class Battery {
        public int status, voltage, temperature = 2981, health = 100, chargerStatus, currentVoltage = 4200,
            currentCurrent, maxVoltage = 4200, maxCurrent = 1000;
        public String serial;

        /** status as ChargerExtendFeatures.BAT_STATUS_*, voltage in mV, serial up to 16 bytes; temperature is in 0.1 K. */
        public Battery(String serial, int status, int voltage) {
            this.serial = serial;
            this.status = status;
            this.voltage = voltage;
        }
    }

    synchronized void receive(byte[] f, boolean serial) {
        reply = null;
        int h = serial ? 0 : 4, sum = 0;
        if (f.length < h + 6) return;
        for (int i = 0; i < f.length - 2; i++) sum += f[i] & 0xFF;
        if (f[f.length - 2] != (byte) (-sum >> 8) || f[f.length - 1] != (byte) -sum) return;
        byte[] d = answer(f[h + 3], f, h + 4, f.length - 2, serial);
        if (d == null) return;
        byte[] r = new byte[d.length + 6];
        r[0] = ++replyId;
        r[1] = (byte) (r.length >> 8);
        r[2] = (byte) r.length;
        r[3] = f[h];
        System.arraycopy(d, 0, r, 4, d.length);
        sum = 0;
        for (int i = 0; i < r.length - 2; i++) sum += r[i] & 0xFF;
        r[r.length - 2] = (byte) (-sum >> 8);
        r[r.length - 1] = (byte) -sum;
        reply = r;
    }

    synchronized byte[] take() {
        byte[] r = reply;
        reply = null;
        return r;
    }

    /** The reply data after the echoed request id, or null for no reply. */
    byte[] answer(int cmd, byte[] f, int from, int to, boolean serial) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        switch (cmd) {
            case 1: // info: every cell online, no name
                for (int i = 0; i < cells; i++) { o.write(i); o.write(0); }
                break;
            case 15: // extended features: bit 0 = charger
                for (int i = 0; i < cells; i++) o.writeBytes(new byte[] {(byte) i, (byte) (charger[i] ? 1 : 0), 0, 0, 0});
                break;
            case 8: // [index, R, G, B, unlock] per cell, not answered
                for (int k = from; k + 4 < to; k += 5) {
                    int i = f[k] & 0xFF;
                    if (i >= cells) continue;
                    led[i] = (f[k + 1] & 0xFF) << 16 | (f[k + 2] & 0xFF) << 8 | f[k + 3] & 0xFF;
                    if (f[k + 4] != 0) door[i] = 1;
                }
                return null;
            case 6:
                for (int i = 0; i < cells; i++) { o.write(i); o.write(door[i]); }
                break;
            case 16: // [cell, 32, 8 little-endian u16, serial in 16 bytes padded with NUL] per charger cell; all 0 when empty
                for (int i = 0; i < cells; i++) {
                    if (!charger[i]) continue;
                    Battery b = bat[i];
                    o.write(i);
                    o.write(32);
                    for (int v : b == null ? new int[8] : new int[] {b.voltage, b.temperature, b.health, b.status | b.chargerStatus << 8,
                            b.currentVoltage, b.currentCurrent, b.maxVoltage, b.maxCurrent}) {
                        o.write(v);
                        o.write(v >> 8);
                    }
                    o.writeBytes(Arrays.copyOf(b == null ? new byte[0] : b.serial.getBytes(), 16));
                }
                break;
            case 17: // [index, control bits] per charger cell, answered with the id alone
                break;
            case 4: // card: over USB answered only when a card is there, over serial an empty answer means none
                if (card == null && !serial) return null;
                if (card != null) o.writeBytes(card);
                card = null;
                break;
            default:
                return null;
        }
        return o.toByteArray();
    }
}
