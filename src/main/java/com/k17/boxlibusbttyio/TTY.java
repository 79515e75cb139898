/*
 * Runs a framed request/response protocol with a serial device on one background thread and keeps
 * a shared cells_structure array in step with it. The constructor opens the device and hands the
 * raw descriptor to native code. start() launches run(), which first asks for each cell's info
 * string and feature word. It then loops: it sends LED and door commands and polls door states,
 * charger data, charger control and card reads until stop() moves the state off RUNNING. Each
 * exchange wraps its payload in SendMessagesOnDevice and checks the reply in GetMessageOnDevice;
 * both use the same id, length and checksum layout.
 */
package com.k17.boxlibusbttyio;

import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implements Runnable so that start() can run the polling loop on its own thread. All state
 * changes go through methods synchronized on this instance.
 */
public class TTY implements Runnable {

    private final String TAG = "TTY IO";

    static {
        // Loads the native library that implements open, read, write, close and flush below; a
        // failure here surfaces when the class is first initialized.
        System.loadLibrary("comm1");
    }

    private static final int MAX_READ_SIZE = 4096;
    private static final int BUFSIZ = 4096;

    /**
     * Applied by run() on entry, so only the polling thread runs at this priority.
     */
    private int mThreadPriority = Process.THREAD_PRIORITY_URGENT_AUDIO;
    private BoxEventListener mListener;

    private enum State {
        STOPPED, RUNNING, STOPPING
    }
    /**
     * Moves STOPPED -> RUNNING in start(), RUNNING -> STOPPING in stop(), and back to STOPPED at
     * the end of run(); every read and write happens under this object's lock.
     */
    private State mState = State.STOPPED;

    /**
     * Frame id sent with each request and expected back in the reply; as a byte it wraps from 127
     * to -128, and the frame stores it masked with 0xFF.
     */
    volatile byte Tx_id = 0;
    volatile byte Rx_id = 0;

    private static final int TTY_EVENT_REQ_INFO =                  1;
    private static final int TTY_EVENT_ACK =                       2;
    private static final int TTY_EVENT_NACK =                      3;
    private static final int TTY_EVENT_READ_CARD =                 4;
    private static final int TTY_EVENT_READ_SENSOR_CELL =          5;
    private static final int TTY_EVENT_READ_SENSOR_CELLS =         6;
    private static final int TTY_EVENT_SET_LEDS =                  7;
    private static final int TTY_EVENT_SET_LEDS_AND_UNLOCK_DOOR =  8;
    private static final int TTY_EVENT_UNLOCK_CELLS =              9;
    private static final int TTY_EVENT_REQ_EXTEND_FEATURES =      15;
    private static final int TTY_EVENT_READ_CHARGER_STRUCTS =     16;
    private static final int TTY_EVENT_WRITE_CHARGER_CTRL =       17;

    /**
     * Indexed directly by the cell id bytes in replies, so the array must be long enough for every
     * id the device reports; run() locks on it while reading or updating entries.
     */
    volatile cells_structure[] CELLS;

    /**
     * Set during startup when any cell's feature word has charger bits, and it turns on the
     * charger read and control steps in every later pass.
     */
    private volatile boolean READ_EXTEND_FEATURES_CHARGER = false;

    public TTY(BoxEventListener listener, cells_structure[] cells) {
        mListener = listener;

        CELLS = cells;

        try {
            // Opens the device for reading and writing; a missing device or open error becomes an
            // unchecked RuntimeException, so construction fails outright.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(
                new File("/dev/ttyMCU"), ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_READ_WRITE);
            // detachFd takes ownership of the raw descriptor, so closing the ParcelFileDescriptor
            // on the next line leaves mFD open for the native calls.
            mFD = pfd.detachFd();
            pfd.close();

            open(mFD, 4106);
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    Thread TTY_THREAD;
    int mFD;

    @Override
    public void run() {
        // Runs on the new thread, so the priority change affects only the polling thread.
        Process.setThreadPriority(mThreadPriority);

        {
            // Startup info query: up to three tries, each flushing both queues first; the first
            // valid reply ends the loop, and if all three fail the cells stay as they were.
            int cnt = 3;

            while(cnt > 0) {
                byte[] buff = new byte[1];
                byte[] buff1;

                flush(TTY.this.mFD, TTY.TCIOFLUSH);

                buff[0] = TTY_EVENT_REQ_INFO;

                if(0 == SendMessagesOnDevice(buff, 1, Tx_id)) {
                    // ready read
                    buff1 = GetMessageOnDevice(Tx_id, 100);
                    // Advanced after every try that sends, so a retry never reuses the previous
                    // id.
                    Tx_id++;
                    if(buff1 != null) {
                        // Payload byte 0 echoes the id, so records start at 1; each record is id,
                        // length, then that many serial bytes, e.g. 02 03 'A' 'B' 'C' marks cell 2
                        // online with info "ABC".
                        int offset = 1;

                        synchronized (CELLS) {
                            while(offset < buff1.length) {
                                CELLS[buff1[offset] & 0xFF].Online = true;
                                int len = buff1[offset + 1] & 0xFF;
                                if(len > 0) {
                                    int k = 0;
                                    byte[] sn = new byte[len];

                                    for(int z = offset + 2; z < offset + 2 + len; z++) sn[k++] = buff1[z];

                                    CELLS[buff1[offset] & 0xFF].device_info = new String(sn);

                                    Log.d(TAG, "CELLS ID: " + String.valueOf(buff1[offset] & 0xFF) + " -> " + new String(sn));
                                }
                                // Skips the two header bytes plus the string; a zero-length record
                                // still marks its cell online.
                                offset += 2 + len;
                            }
                        }
                        break;
                    }
                }
                cnt--;
            }
        }

        {
            int cnt = 3;

            while(cnt > 0) {
                byte[] buff = new byte[1];
                byte[] buff1;

                flush(TTY.this.mFD, TTY.TCIOFLUSH);

                buff[0] = TTY_EVENT_REQ_EXTEND_FEATURES;

                if(0 == SendMessagesOnDevice(buff, 1, Tx_id)) {
                    // ready read
                    buff1 = GetMessageOnDevice(Tx_id, 100);
                    Tx_id++;

                    if(buff1 != null) {
                        synchronized (CELLS) {
                            // Records are 5 bytes each, an id and a 32-bit little-endian word, so
                            // a 11-byte payload holds (11-1)/5 = 2 records.
                            for (int i = 0; i < (buff1.length - 1) / 5; i++) {
                                // Assembles the word low byte first: bytes 10 00 00 00 give 0x10.
                                // Masking each shifted byte stops sign extension from a negative
                                // byte from spilling into higher bits.
                                CELLS[buff1[1 + i * 5]
                                        & 0xFF].EXTEND_FEATURES =
                                    buff1[2 + i * 5] & 0xFF |
                                        ((buff1[3 + i * 5] << 8) & 0xFF00) |
                                        ((buff1[4 + i * 5] << 16) & 0xFF0000) |
                                        ((buff1[5 + i * 5] << 24) & 0xFF000000);

                                Log.i(TAG, "EXTEND FEATURES id=" +
                                    String.valueOf(buff1[1 + i * 5] & 0xFF) + " EF=" +
                                    String.format("0x%X", CELLS[buff1[1 + i * 5] & 0xFF].EXTEND_FEATURES)
                                );

                                // One charger-capable cell is enough to turn on the charger steps
                                // for the whole loop.
                                if((CELLS[buff1[1 + i * 5] & 0xFF].EXTEND_FEATURES & ChargerExtendFeatures.EXTEND_FEATURES_MASK) != 0) {
                                    READ_EXTEND_FEATURES_CHARGER = true;
                                }
                            }
                        }
                        break;
                    }
                }
                cnt--;
            }
        }

        // The state is checked only at the top of each pass, so after stop() the current pass runs
        // to its end before the loop exits.
        while (getState() == State.RUNNING) {
            // Five bytes per cell after the event code: id, red, green, blue, door-open value.
            byte[] buff = new byte[1 + CELLS.length * 5];
            byte buff1[];

            flush(TTY.this.mFD, TTY.TCIOFLUSH);

            { // SET LEDS
                buff[0] = TTY_EVENT_SET_LEDS_AND_UNLOCK_DOOR;
                int offset = 1;
                synchronized (CELLS) {
                    for (int z = 0; z < CELLS.length; z++) {
                        buff[offset + 0] = (byte) (z & 0xFF);
                        if(CELLS[z].LedEn) {
                            buff[offset + 1] = (byte) ((CELLS[z].color >> 16) & 0xFF);
                            buff[offset + 2] = (byte) ((CELLS[z].color >> 8) & 0xFF);
                            buff[offset + 3] = (byte) (CELLS[z].color & 0xFF);

                            // Scales each channel by brightness/100: color 0xFF8000 at brightness
                            // 50 gives 127, 64, 0, and brightness 100 leaves the channel
                            // unchanged.
                            buff[offset + 1] = (byte) (
                                ((CELLS[z].brightness & 0xff) * (buff[offset + 1] & 0xff)) / 100
                            );

                            buff[offset + 2] = (byte) (
                                ((CELLS[z].brightness & 0xff) * (buff[offset + 2] & 0xff)) / 100
                            );

                            buff[offset + 3] = (byte) (
                                ((CELLS[z].brightness & 0xff) * (buff[offset + 3] & 0xff)) / 100
                            );
                        } else {
                            buff[offset + 1] = 0;
                            buff[offset + 2] = 0;
                            buff[offset + 3] = 0;
                        }
                        offset += 4;
                        buff[offset++] = (byte) CELLS[z].StartOpenDoor;
                        // Cleared right after it is copied, so each door-open request goes out in
                        // one frame only.
                        CELLS[z].StartOpenDoor = 0;
                    }
                }
                // Fire-and-forget: no reply is read for the LED frame, and the short sleep that
                // follows spaces it from the next request.
                SendMessagesOnDevice(buff, buff.length, Tx_id);
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Tx_id++;

            { // REQUEST DOORS
                int cnt = 3;

                while (cnt > 0) {
                    byte[] buff__ = new byte[1];
                    byte[] buff__1;

                    flush(TTY.this.mFD, TTY.TCIOFLUSH);

                    buff__[0] = TTY_EVENT_READ_SENSOR_CELLS;

                    if (0 == SendMessagesOnDevice(buff__, 1, Tx_id)) {
                        // ready read
                        buff__1 = GetMessageOnDevice(Tx_id, 5);
                        if (buff__1 != null) {
                            // Reads and clears the static request flag only once a reply has
                            // arrived, so a pending request waits for a pass that gets one.
                            boolean REQUEST_DOOR_STATE = BoxChangerClass.RequestDoorsState > 0;
                            BoxChangerClass.RequestDoorsState = 0;

                            synchronized (CELLS) {
                                for(int i = 0; i < (buff__1.length - 1) / 2; i++) {
                                    // Payload after byte 0 is id/state pairs; DoorEvent fires only
                                    // when the state differs from the stored one, so repeated
                                    // polls stay silent.
                                    if (CELLS[buff__1[1 + i * 2] & 0xFF].DOOR != buff__1[2 + i * 2]) {
                                        CELLS[buff__1[1 + i * 2] & 0xFF].DOOR = buff__1[2 + i * 2];
                                        if (mListener != null)
                                            mListener.DoorEvent(buff__1[1 + i * 2], buff__1[2 + i * 2]);
                                    }
                                }

                                // Confirms the pending door-state request only after the whole
                                // reply has been applied.
                                if(REQUEST_DOOR_STATE) if (mListener != null) mListener.UpdateDoorSuccessful();
                            }
                            break;
                        }
                    }
                    cnt--;
                }
            }

            Tx_id++;

            if(READ_EXTEND_FEATURES_CHARGER) {
                int cnt = 3;

                while(cnt > 0) {
                    byte[] buff__ = new byte[1];
                    byte[] buff__1;

                    flush(TTY.this.mFD, TTY.TCIOFLUSH);

                    buff__[0] = TTY_EVENT_READ_CHARGER_STRUCTS;

                    if(0 == SendMessagesOnDevice(buff__, 1, Tx_id)) {
                        // ready read
                        buff__1 = GetMessageOnDevice(Tx_id, 80);
                        // Needs more than three bytes, so a payload with no full record header is
                        // treated as a failed try and retried.
                        if(buff__1 != null && buff__1.length > 3) {
                            int offset = 1;

                            synchronized (CELLS) {
                                while(offset < buff__1.length) {
                                    int ID = buff__1[offset] & 0xff;
                                    int LENGTH = buff__1[offset + 1] & 0xff;

                                    // A full record is 16 bytes of fixed fields plus at least one
                                    // serial byte; shorter records are skipped, but the offset
                                    // below still steps past them.
                                    if(LENGTH >= 17) {
                                        int z = offset + 2;

                                        // Each 16-bit field arrives low byte first; bytes 34 12
                                        // give 0x1234.
                                        CELLS[ID].charge.bat_voltage    = buff__1[z++] & 0xff;
                                        CELLS[ID].charge.bat_voltage   |= (buff__1[z++] & 0xff) << 8;

                                        CELLS[ID].charge.bat_temperature    = buff__1[z++] & 0xff;
                                        CELLS[ID].charge.bat_temperature   |= (buff__1[z++] & 0xff) << 8;

                                        CELLS[ID].charge.bat_health     = buff__1[z++] & 0xff;
                                        CELLS[ID].charge.bat_health    |= (buff__1[z++] & 0xff) << 8;

                                        CELLS[ID].charge.battery_status = buff__1[z++] & 0xff;
                                        CELLS[ID].charge.charger_status = buff__1[z++] & 0xff;

                                        CELLS[ID].charge.current_voltage    = buff__1[z++] & 0xff;
                                        CELLS[ID].charge.current_voltage   |= (buff__1[z++] & 0xff) << 8;

                                        CELLS[ID].charge.current_current    = buff__1[z++] & 0xff;
                                        CELLS[ID].charge.current_current   |= (buff__1[z++] & 0xff) << 8;

                                        CELLS[ID].charge.max_charging_voltage   = buff__1[z++] & 0xff;
                                        CELLS[ID].charge.max_charging_voltage  |= (buff__1[z++] & 0xff) << 8;

                                        CELLS[ID].charge.max_charging_current   = buff__1[z++] & 0xff;
                                        CELLS[ID].charge.max_charging_current  |= (buff__1[z++] & 0xff) << 8;

                                        {
                                            // remaining bytes of the record are the battery serial number
                                            byte[] str = new byte[LENGTH - 16];
                                            int j = 0;
                                            // Copies up to the record's end (offset + 2 + LENGTH),
                                            // i.e. the LENGTH - 16 bytes left after the fixed
                                            // fields.
                                            while(z < LENGTH + offset + 2) {
                                                str[j++] = buff__1[z++];
                                            }
                                            CELLS[ID].charge.bat_serial_num_string = new String(str);
                                        }
                                    }

                                    offset += 2 + LENGTH;
                                }
                            }
                            break;
                        }
                    }
                    cnt--;
                }
                // Advances once after the retries, whether or not a reply arrived.
                Tx_id++;
            }

            if(READ_EXTEND_FEATURES_CHARGER) { // Charger Control
                int cnt = 3;

                while(cnt > 0) {
                    // Sized for every cell, but only length__ bytes are sent: 1 plus 2 for each
                    // online charger-capable cell.
                    byte[] buff__ = new byte[1 + CELLS.length * 2];
                    byte[] buff__1;

                    flush(TTY.this.mFD, TTY.TCIOFLUSH);

                    buff__[0] = TTY_EVENT_WRITE_CHARGER_CTRL;

                    int z = 0;
                    int length__ = 1;

                    synchronized (CELLS) {
                        for (int k = 0; k < CELLS.length; k++) {
                            if (CELLS[k].Online && (CELLS[k].EXTEND_FEATURES & ChargerExtendFeatures.EXTEND_FEATURES_MASK) != 0) {
                                buff__[1 + z++] = (byte) (k & 0xFF);
                                byte ctrl = 0;
                                // Control byte bits: 0x01 charger enable, 0x02 slot reset, 0x04
                                // charger reset, 0x08 independent indication.
                                if (CELLS[k].charge.charger_enable) ctrl |= 0x01;
                                if (CELLS[k].charge.independent_indication) ctrl |= 0x08;
                                if (CELLS[k].charge.cmd_slot_reset) ctrl |= 0x02;
                                if (CELLS[k].charge.cmd_charger_reset) ctrl |= 0x04;
                                buff__[1 + z++] = ctrl;
                                length__ += 2;

                                // The reset commands are cleared as soon as they are packed, so a
                                // retry rebuilds the frame without them and each reset is sent at
                                // most once.
                                CELLS[k].charge.cmd_slot_reset = false;
                                CELLS[k].charge.cmd_charger_reset = false;
                            }
                        }
                    }

                    // Any valid reply ends the retries; its content is not examined.
                    if(0 == SendMessagesOnDevice(buff__, length__, Tx_id)) {
                        // ready read
                        buff__1 = GetMessageOnDevice(Tx_id, 5);
                        if(buff__1 != null) {
                            break;
                        }
                    }
                    cnt--;
                }
                Tx_id++;
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            { // READ CARD
                int cnt = 3;

                while (cnt > 0) {
                    byte[] buff__ = new byte[1];
                    byte[] buff__1;

                    flush(TTY.this.mFD, TTY.TCIOFLUSH);

                    buff__[0] = TTY_EVENT_READ_CARD;

                    if (0 == SendMessagesOnDevice(buff__, 1, Tx_id)) {
                        // ready read
                        buff__1 = GetMessageOnDevice(Tx_id, 5);
                        if (buff__1 != null) {
                            // The card data is the payload after the echoed byte; an empty reply
                            // still ends the retries but makes no callback.
                            if (buff__1.length - 1 > 0) {
                                byte[] str = new byte[buff__1.length - 1];

                                int z = 0;
                                while (z < buff__1.length - 1) {
                                    // z++ inside the index takes effect after str[z] is chosen, so
                                    // str[0] = buff__1[1], str[1] = buff__1[2], and so on.
                                    str[z] = buff__1[1 + z++];
                                }
                                if (mListener != null) mListener.CardRead(str);
                            }
                            break;
                        }
                    }
                    cnt--;
                }
                Tx_id++;
            }
        }

        Log.i(TAG, "Stopping mState=" + getState());
        // The descriptor is closed here, once the last pass is over, and the TTY is stopped.
        synchronized (this) {
            // Closed under the lock so stop() cannot close the same descriptor at the same time;
            // zeroing mFD marks it closed for stop().
            if(mFD != 0) close(mFD);
            mFD = 0;
            mState = State.STOPPED;
        }
    }

    /**
     * Frame layout: id, 16-bit big-endian total length (payload + 5), payload, 2-byte checksum; a
     * one-byte payload makes a 6-byte frame.
     */
    public int SendMessagesOnDevice(byte buff[], int length, int tx_id) {
        int a;
        byte[] TxBuf = new byte[length + 5];

        TxBuf[0] = (byte) (tx_id & 0xFF);
        TxBuf[1] = (byte) ((((length + 5) & 0xFF00) >> 8));
        TxBuf[2] = (byte) ((length + 5) & 0xFF);

        for(a = 0; a < length; a++) TxBuf[a + 3] = buff[a];

        // Checksum covers every byte before the last two, including the id and length, and is
        // written into those last two bytes.
        CRC_calculate(TxBuf, TxBuf.length - 2, null);

        write(mFD, TxBuf);

        // Returns 0 in every case, so callers' == 0 checks always pass and retries depend on
        // GetMessageOnDevice alone.
        return 0;
    }

    /**
     * Returns the payload (starting with the echoed byte) or null if the read gets nothing within
     * timeout, or the frame is too short, has a bad checksum, a length mismatch or the wrong id.
     */
    public byte[] GetMessageOnDevice(int tx_id, int timeout) {
        byte[] buff;
        byte[] rxBuff;

        buff = read(mFD, timeout);

        if (buff != null) {
            if (buff.length > 5) {
                int sum = 0;
                for(int i = 0; i < buff.length - 2; i++) sum += (buff[i] & 0xFF);
                // Same rule as CRC_calculate: frame bytes 00 00 06 01 sum to 7, -7 ends in 0xFFF9,
                // so the frame must end with FF F9.
                sum = 0 - sum;

                if (buff[buff.length - 1] == ((byte) sum) &&
                    buff[buff.length - 2] == ((byte) (sum >> 8)))
                {
                    // The declared length must equal the bytes read, which rejects partial or
                    // merged reads.
                    int len = ((buff[1] & 0xFF) << 8) | (buff[2] & 0xFF);

                    if (len == buff.length) {
                        // Compares the first payload byte, as a signed byte, with tx_id; since
                        // Tx_id is a byte too, both sides sign-extend alike, so an id of -1 still
                        // matches.
                        if (buff[3] != tx_id) {
                            Log.d(TAG, "RxBuffer[0] != tx_id");
                            return null;
                        }
                        // Keeps the payload without the 3-byte header and 2-byte checksum.
                        rxBuff = new byte[len - 5];
                        System.arraycopy(buff, 3, rxBuff, 0, len - 5);
                        return rxBuff;
                    }
                }
            }
        }

        return null;
    }

    // Checksum: negated byte sum, stored big-endian after the data (or into retbytes)
    void CRC_calculate(byte[] buff, final int len, byte[] retbytes) {
        int sum = 0;
        for(int a = 0; a < len; a++) sum += (buff[a] & 0xFF);

        sum = 0 - sum;

        if(retbytes == null) {
            buff[len + 0] = (byte) ((sum & 0xFF00) >> 8);
            buff[len + 1] = (byte) (sum & 0xFF);
        } else {
            retbytes[0] = (byte) ((sum & 0xFF00) >> 8);
            retbytes[1] = (byte) (sum & 0xFF);
        }
    }

    /**
     * Checks a frame like GetMessageOnDevice but matches on the leading id byte, accepting it only
     * if it differs from the last Rx_id and then storing it.
     */
    private byte[] ReceiveData(byte[] buff, final int len) {
        byte[] rxBuff;
        int i;

        if (len <= 5) return null;

        int sum = 0;
        for(i = 0; i < len - 2; i++) sum += (buff[i] & 0xFF);
        sum = 0 - sum;

        // The low checksum byte is at len - 1 and the high byte at len - 2, the order
        // CRC_calculate writes.
        if(buff[len - 1] != ((byte)sum) || buff[len - 2] != ((byte)(sum >> 8)))
        {
            Log.d(TAG, "CRC FAIL");
            return null;
        }

        int len2 = ((buff[1] & 0xFF) << 8) | (buff[2] & 0xFF);

        if((buff[0] != (byte)(Rx_id & 0xFF)) && (len2 == len)) {
            rxBuff = new byte[len2 - 5];
            for (int j = 0; j < len2 - 5; j++) { rxBuff[j] = buff[3 + j]; }
            // Recording the id makes a repeated frame with the same id return null next time.
            Rx_id = buff[0];
            return rxBuff;
        }

        return null;
    }

    public synchronized BoxEventListener getListener() {
        return mListener;
    }

    public synchronized void start() {
        // mState becomes RUNNING here, before the thread starts, so a stop() that follows at once
        // reaches the loop.
        if(mState != State.STOPPED) throw new IllegalStateException("TTY already started");
        mState = State.RUNNING;

        // Interrupts any previous thread object before replacing the reference; only the newest
        // thread is kept.
        if(TTY_THREAD != null) TTY_THREAD.interrupt();

        TTY_THREAD = new Thread(this);
        TTY_THREAD.start();
    }

    public synchronized void stop() {
        // A running loop is only flagged; run() closes the descriptor itself when its pass ends.
        if (getState() == State.RUNNING) {
            Log.i(TAG, "Stop requested");
            mState = State.STOPPING;
        } else if(mState == State.STOPPED && mFD != 0) {
            // Not running: nothing else uses the descriptor. A running loop closes it as it ends.
            close(mFD);
            // Zeroing marks the descriptor closed, so a second stop() does not close it again.
            mFD = 0;
        }
    }

    /**
     * Synchronized so the polling thread sees state changes made by start() and stop().
     */
    private synchronized State getState() {
        return mState;
    }

    /**
     * Queue selectors passed to the native flush; every flush in run() passes TCIOFLUSH.
     */
    private static int TCIFLUSH  = 0;
    private static int TCOFLUSH  = 1;
    private static int TCIOFLUSH = 2;

    /**
     * The native methods work on the raw descriptor in mFD; read takes a timeout that comes from
     * GetMessageOnDevice.
     */
    public native void      open(int fd, int flags);
    public native byte[]   read(int fd, int SizeBuff);
    public native void     write(int fd, byte[] Buff);
    public native void     close(int fd);
    public native void     flush(int fd, int queue_selector);
}
