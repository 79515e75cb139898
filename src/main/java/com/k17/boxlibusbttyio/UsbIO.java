/*
 * Runs a background thread that trades framed packets with a USB device over its bulk endpoints
 * and mirrors the device's state into a shared array of cell records. After claiming the
 * interface, run sends one info request and marks the reported cells online with their names. It
 * then loops over step, which sends LED colours and door-open flags, polls the door sensors and
 * polls the card reader, reporting results to the listener. Each reply counts only if its checksum
 * holds, its frame id is new and its first payload byte equals lastIdTx. start, stop and run
 * coordinate through the synchronized state field, and the cells array is locked whenever it is
 * read or changed.
 */
package com.k17.boxlibusbttyio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbIO implements Runnable {
    /**
     * Command codes go in the first payload byte; run and step send REQ_INFO,
     * SET_LEDS_AND_UNLOCK_DOOR, READ_SENSOR_CELLS and READ_CARD.
     */
    private static final int USB_EVENT_REQ_INFO  = 1;
    private static final int USB_EVENT_ACK = 2;
    private static final int USB_EVENT_NACK = 3;
    private static final int USB_EVENT_READ_CARD = 4;
    private static final int USB_EVENT_READ_SENSOR_CELL = 5;
    private static final int USB_EVENT_READ_SENSOR_CELLS = 6;
    private static final int USB_EVENT_SET_LEDS = 7;
    private static final int USB_EVENT_SET_LEDS_AND_UNLOCK_DOOR = 8;
    private static final int USB_EVENT_UNLOCK_CELLS = 9;

    /**
     * Applied at the start of run unless it equals the default priority.
     */
    private int mThreadPriority = Process.THREAD_PRIORITY_URGENT_AUDIO;
    private UsbEndpoint mInEndpoint;
    private UsbEndpoint mOutEndpoint;
    Thread USB_THREAD;
    private State mState = State.STOPPED;

    private final String TAG = "USB IO";
    private UsbDeviceConnection mConnection;
    private UsbInterface mUsbInterface;
    private BoxEventListener mListener;
    private UsbRequest mUsbRequest;

    private static final int MAX_READ_SIZE = 4096;
    private static final int BUFSIZ = 4096;

    /**
     * The same array the caller holds, so LED and door-open requests written there reach the
     * device on the next step.
     */
    volatile cells_structure[] CELLS;
    /**
     * Transaction counter placed in each outgoing frame; the byte cast wraps it from 127 to -128.
     */
    volatile byte lastIdTx = 0;
    /**
     * Frame id of the last accepted reply, used by ReceiveData to drop repeats.
     */
    volatile byte lastIdRx = 0;

    /**
     * One 4096-byte buffer reused by every read, so parsed data must be copied out before the next
     * read.
     */
    byte[] RxBuffer;

    /**
     * Binds the UsbRequest to the in endpoint for read's timeout-0 path; the interface is not
     * claimed until run.
     */
    public UsbIO(UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, UsbDeviceConnection connection, BoxEventListener listener, UsbInterface in_UsbInterface, cells_structure[] Cells) {

        mListener = listener;
        mInEndpoint = inEndpoint;
        mOutEndpoint = outEndpoint;
        mConnection = connection;
        CELLS = Cells;
        mUsbInterface = in_UsbInterface;
        mUsbRequest = new UsbRequest();
        mUsbRequest.initialize(connection, mInEndpoint);
        RxBuffer = new byte[MAX_READ_SIZE];


    }

    /**
     * The state only becomes RUNNING inside run, so this check sees STOPPED until the new thread
     * has actually begun.
     */
    public void start() {
        if (mState != State.STOPPED) {
            throw new IllegalStateException("already started");
        }
        if (USB_THREAD != null) USB_THREAD.interrupt();
        USB_THREAD = new Thread(this);
        USB_THREAD .start();
    }

    @Override
    public void run() {
        // Checked again under the lock because start does not change the state itself.
        synchronized (this) {
            if (getState() != State.STOPPED) {
                throw new IllegalStateException("Already running");
            }
            mState = State.RUNNING;
        }
        Log.i(TAG, "Running ..." );
        try {
            if(mThreadPriority != Process.THREAD_PRIORITY_DEFAULT) {
                Process.setThreadPriority(mThreadPriority);
            }
            //sync first
            int len = 0;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mConnection.claimInterface(mUsbInterface, true);
            byte[] msg;
            byte[] tmp = new byte[1];
            tmp[0]=USB_EVENT_REQ_INFO;
            msg = SendMessagesOnDevice(tmp, tmp.length);
            write( msg,50);

            // Waits up to 100 ms; replies of 5 bytes or fewer cannot hold a payload, so they are
            // ignored and the loop starts anyway.
            len = read(RxBuffer, 100, false);
            if (len > 5) {
                byte[] data = ReceiveData(RxBuffer,len);
                if (data != null) {
                    if (data[0] == lastIdTx) {
                        synchronized (CELLS) {
                            int count = 1;
                            // The info payload after the id byte is a run of records: cell index,
                            // name length, name bytes. For [id, 2, 3, 'A', 'B', 'C'], cell 2 goes
                            // online as "ABC" and count jumps from 2 to 6, ending the loop.
                            while (count < (data.length)) {
                                int cell = data[count] & 0xFF;
                                count++;
                                if (count >= data.length) break;
                                int name_len = data[count] & 0xFF;
                                // Stops parsing if a name would run past the end of the payload.
                                if (count + 1 + name_len > data.length) break;
                                if (cell < CELLS.length) {
                                    CELLS[cell].Online = true;
                                    if (name_len > 0) {
                                        byte[] nameBuf = new byte[name_len];

                                        System.arraycopy(data, count + 1, nameBuf, 0, name_len);

                                        CELLS[cell].device_info = new String(nameBuf);
                                        Log.d(TAG, "CELLS ID: " + cell + " -> " + new String(nameBuf));
                                    }
                                }
                                count += name_len + 1;
                            }
                        }
                    }
                }
            }
            // Advanced whether or not a valid reply came, so the loop's first command uses a fresh
            // id.
            lastIdTx = (byte) ((lastIdTx + 1));
            while (true) {
                if (getState() != State.RUNNING) {
                    Log.i(TAG, "Stopping mState=" + getState());
                    break;
                }
                // The interface is claimed again on every pass before step runs.
                mConnection.claimInterface(mUsbInterface, true);
                step();

            }
        } catch (Exception e) {
            // Any exception from setup or step ends the loop and goes to the listener. The finally
            // block releases the interface and closes the request (each connection gets a new
            // UsbIO), and resets the state.
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
            final BoxEventListener listener = getListener();
            if (listener != null) {
                listener.onRunError(e);
            }
        } finally {
            // Runs after a normal stop or an exception, so the state always returns to STOPPED and
            // start can be called again.
            mConnection.releaseInterface(mUsbInterface);
            mUsbRequest.close();
            synchronized (this) {
                mState = State.STOPPED;
                Log.i(TAG, "Stopped");
            }
        }
    }

    /**
     * One polling pass of three exchanges; after each one lastIdTx is increased, so every command
     * carries its own id and a reply must echo it.
     */
    void step() throws IOException {
        byte[] msg;
        // Five bytes per cell (index, red, green, blue, door flag) after the command byte; the
        // same array is reused with length 1 for the two read commands.
        byte[] tmp = new byte[1+CELLS.length*5];
        tmp[0]=USB_EVENT_SET_LEDS_AND_UNLOCK_DOOR;
        synchronized (CELLS) {
            for (int i = 0; i < CELLS.length; i++) {
                tmp[(i * 5) + 1] = (byte) (i & 0xFF);
                if (CELLS[i].LedEn) {
                    tmp[(i * 5) + 2] = (byte) (CELLS[i].color >> 16 & 0xFF);
                    tmp[(i * 5) + 3] = (byte) (CELLS[i].color >> 8 & 0xFF);
                    tmp[(i * 5) + 4] = (byte) (CELLS[i].color & 0xFF);
                    // Scales each channel by brightness as a percent: colour 0xFF8000 at
                    // brightness 50 gives red 255*50/100=127, green 128*50/100=64, blue 0.
                    tmp[(i * 5) + 2] = (byte) (((CELLS[i].brightness & 0xFF) * (tmp[(i * 5) + 2] & 0xFF) / 100));
                    tmp[(i * 5) + 3] = (byte) (((CELLS[i].brightness & 0xFF) * (tmp[(i * 5) + 3] & 0xFF) / 100));
                    tmp[(i * 5) + 4] = (byte) (((CELLS[i].brightness & 0xFF) * (tmp[(i * 5) + 4] & 0xFF) / 100));

                } else {
                    tmp[(i * 5) + 2] = 0;
                    tmp[(i * 5) + 3] = 0;
                    tmp[(i * 5) + 4] = 0;
                }
                tmp[(i * 5) + 5] = (byte) CELLS[i].StartOpenDoor;
                // Cleared once copied, so a door-open request is sent in a single frame only.
                CELLS[i].StartOpenDoor = 0;
            }
        }
        msg = SendMessagesOnDevice(tmp,tmp.length);
        if (msg != null) {
            // Increased after the frame is built but before it is written, so this frame keeps the
            // old id and the sensor request gets the new one.
            lastIdTx = (byte) (lastIdTx + 1);
            write(msg, 50);
        }

        try {Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace();}

        tmp[0]=USB_EVENT_READ_SENSOR_CELLS;
        msg = SendMessagesOnDevice(tmp,1);
        write( msg, 50);

        int len;
        // Waits only 5 ms, so a slow reply is skipped for this pass and the ids move on.
        len= read(RxBuffer,5,false);
        if (len>5) {
            byte[] data = ReceiveData(RxBuffer,len);
            if (data != null) {
                if (data[0] == lastIdTx) {
                    // The door-state request flag is consumed only when a valid sensor reply
                    // arrives, and UpdateDoorSuccessful fires once per consumed request.
                    int DoorRequest = BoxChangerClass.RequestDoorsState ;
                    BoxChangerClass.RequestDoorsState = 0;
                    synchronized (CELLS) {
                        // The payload after the id is pairs of cell index and door state: [id, 1,
                        // 1, 3, 0] gives (5-1)/2=2 pairs, for cells 1 and 3. Unknown indexes are
                        // skipped, and DoorEvent fires only when the stored state changes.
                        for (int i=0;i<(data.length-1)/2;i++) {
                            if ((data[(i*2)+1] & 0xFF) >= CELLS.length) continue;
                            if (CELLS[data[(i*2)+1] & 0xFF].DOOR!=data[(i*2)+2]) {
                                CELLS[data[(i*2)+1 ] & 0xFF].DOOR = data[(i*2)+2];
                                if (mListener!=null) mListener.DoorEvent(data[(i*2)+1],data[(i*2)+2]);
                            }
                        }
                        if (DoorRequest>0) {
                            if (mListener!=null) mListener.UpdateDoorSuccessful();
                        }
                    }
                }
            }
        }

        lastIdTx = (byte) ((lastIdTx + 1));

        tmp[0]=USB_EVENT_READ_CARD;
        msg = SendMessagesOnDevice(tmp,1);
        write( msg, 50);

        len = read(RxBuffer,5,false);
        if (len>5) {
            byte[] data = ReceiveData(RxBuffer,len);
            if (data != null) {
                if (data[0] == lastIdTx) {
                    // The card bytes are everything after the id byte; a payload holding only the
                    // id gives an empty array.
                    byte[] card = new byte[data.length - 1];
                    System.arraycopy(data, 1, card, 0, data.length - 1);
                    if (mListener != null) mListener.CardRead(card);
                }
            }
        }
        lastIdTx = (byte) (lastIdTx + 1);

    }

    /**
     * Frame layout: header AA BB CC DD, the current lastIdTx, the total length as two big-endian
     * bytes, the first len bytes of data, then a two-byte checksum. A one-byte payload gives
     * pack_len 7+1+2=10, so the length field reads 00 0A.
     */
    public byte[] SendMessagesOnDevice(byte[] data, int len) {
        int pack_len = 7+len+2;
        byte[] msg = new byte[pack_len];
        msg[0] = (byte) 0xAA;
        msg[1] = (byte) 0xBB;
        msg[2] = (byte) 0xCC;
        msg[3] = (byte) 0xDD;
        msg[4] = (byte) (lastIdTx & 0xFF);
        msg[5] = (byte) (((pack_len & 0xFF00) >> 8) & 0xFF);
        msg[6] = (byte) (pack_len & 0xFF);
        System.arraycopy(data, 0, msg, 7, len);
        CRC_calculate(msg,pack_len-2,null);
        return msg;
    }

    /**
     * The checksum is the negated sum of the bytes, and its low 16 bits are stored big-endian. A
     * sum of 0x0300 becomes -0x300, stored as FD 00. The result is written after data[len] when
     * crc is null, otherwise into crc.
     */
    void CRC_calculate(byte[] data, int len, byte[] crc) {
        int cksum = 0;
        for (int i = 0; i < len; i++) cksum += data[i] & 0xFF;
        cksum = -cksum;
        if (crc==null) {
            data[len] = (byte) ((cksum & 0xFF00) >> 8);
            data[len + 1] = (byte) (cksum & 0xFF);
        } else {
            crc[0] = (byte) ((cksum & 0xFF00) >> 8);
            crc[1] = (byte) (cksum & 0xFF);
        }
    }

    /**
     * Replies carry no AA BB CC DD header: id at 0, length at 1 and 2, then payload and checksum.
     * A reply passes only if its checksum matches, its length field equals len and its id differs
     * from lastIdRx. A 7-byte reply yields the 2 payload bytes that start at index 3.
     */
    private byte[] ReceiveData(byte[] data, int len) {
        int calc =0;

        if (len>5) {
            for (int i = 0; i < len - 2; i++) { calc += data[i] & 0xFF;}
            calc = -calc;

            if ((data[len - 1] == (byte) calc) && (data[len - 2] == (byte) (calc >> 8))) {
                int packet_len = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                // A reply whose id equals lastIdRx is treated as a repeat, and that includes id 0
                // before any reply has been accepted.
                if ((data[0] != (byte) (lastIdRx & 0xFF) && (packet_len == len))) {
                    byte[] pack = new byte[packet_len - 5];
                    System.arraycopy(data, 3, pack, 0, packet_len - 5);
                    lastIdRx = data[0];
                    return pack;
                }
            } else Log.d(TAG, "CRC FAIL");
        }
        return null;
    }

    /**
     * Sends a standard GET_STATUS control request (2 bytes, 200 ms) and throws IOException if the
     * transfer fails.
     */
    protected void testConnection() throws IOException {
        byte[] buffer = new byte[2];
        int result = mConnection.controlTransfer(UsbConstants.USB_TYPE_STANDARD  | UsbConstants.USB_DIR_IN,
                0x00, // get status
                0x00, // is ignored
                0,
                buffer, 2, 200);
        if(result < 0) throw new IOException("USB get_status request failed");

    }
    /**
     * A nonzero timeout does a blocking bulkTransfer of at most 4096 bytes. A zero timeout queues
     * the UsbRequest and blocks in requestWait. When checkStatus is set, a failed bulk read that
     * ends before the timeout probes the device with testConnection; callers in this class pass
     * false.
     */
    protected int read(byte[] dest, int timeout, boolean checkStatus) throws IOException {
        final UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            throw new IOException("Connection closed");
        }

        if (dest.length <= 0) {
            throw new IllegalArgumentException("Read buffer to small");
        }

        final int nread;

        if (timeout != 0) {
            long endTime = (checkStatus) ? MonotonicClock.millis() + timeout : 0;
            final int readMax = Math.min(dest.length, MAX_READ_SIZE);
            nread = connection.bulkTransfer(mInEndpoint, dest, readMax, timeout);
            // a failure before the timeout ran out may mean the device is gone
            if (nread == -1 && checkStatus && MonotonicClock.millis() < endTime) {
                testConnection();
            }
        } else {
            final ByteBuffer buf = ByteBuffer.wrap(dest);
            if (!mUsbRequest.queue(buf, dest.length)) {
                throw new IOException("Queueing USB request failed");
            }
            final UsbRequest response = connection.requestWait();
            if (response == null) {
                throw new IOException("Waiting for USB request failed");
            }
            nread = buf.position();
            if (nread == 0) {
                testConnection();
            }
        }
        // A failed transfer returns -1, which is reported as 0, so callers see a short read and
        // skip parsing.
        return Math.max(nread, 0);
    }

    /**
     * Writes in chunks of at most 4096 bytes. The first chunk gets the full timeout and each later
     * chunk gets what remains before the deadline. Frames sent here are far smaller, so each write
     * is one bulkTransfer.
     */
    public void write(byte[] src, int timeoutMillis) throws IOException {
        final int writeMax = MAX_READ_SIZE;
        int offset = 0;
        long endTime;
        if (timeoutMillis == 0) endTime = 0;
        else endTime = MonotonicClock.millis() + timeoutMillis;

        final UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            throw new IOException("Connection closed");
        }
        int writeLength;
        int amtWritten;

        while (offset < src.length) {
            int writeLoopTimeoutMillis;
            if (timeoutMillis == 0 || offset == 0) {
                writeLoopTimeoutMillis = timeoutMillis;
            } else {
                writeLoopTimeoutMillis = (int) (endTime - MonotonicClock.millis()); // timeout is duration not point-in-time
                if (writeLoopTimeoutMillis == 0) {
                    // A deadline that has already passed must not become 0, which bulkTransfer
                    // treats as no timeout; -1 sends it to the expired branch below.
                    writeLoopTimeoutMillis = -1; // bulkTransfer: timeout 0 means infinite
                }
            }
            writeLength = Math.min(src.length - offset, writeMax);
            if (writeLoopTimeoutMillis < 0) {
                amtWritten = -2;
            } else {
                byte[] temp = Arrays.copyOfRange(src, offset, offset + writeLength);
                amtWritten = connection.bulkTransfer(mOutEndpoint, temp, writeLength, writeLoopTimeoutMillis);
            }
            if (amtWritten <= 0) {
                // Failing after the deadline throws SerialTimeoutException, with bytesTransferred
                // set to the bytes already sent; failing earlier throws a plain IOException.
                if (timeoutMillis != 0 && MonotonicClock.millis() >= endTime) {
                    SerialTimeoutException e = new SerialTimeoutException(
                            "Error writing " + writeLength
                                    + " bytes at offset " + offset + " of total " + src.length
                                    + ", rc=" + amtWritten, amtWritten);
                    e.bytesTransferred = offset;
                    throw e;
                } else {
                    throw new IOException(
                            "Error writing " + writeLength
                                    + " bytes at offset " + offset + " of total " + src.length);
                }
            } else {
                offset += amtWritten;
            }
        }
    }


    public synchronized BoxEventListener getListener() {
        return mListener;
    }

    /**
     * Enum declares  the states the exchanger can be in at any given time.
     */
    private enum State { STOPPED, RUNNING, STOPPING }

    /**
     * Asks the IO thread to stop. If it is currently running
     * it stops after its current step; this method does not wait for it.
     */
    public synchronized void stop() {
        if (getState() == State.RUNNING) {
            Log.i(TAG, "Stop requested");
            mState = State.STOPPING;
        }
    }
    /**
     * Return the current state of the IO. Note that if this IO is being
     * asked to stop, it may still be running and
     * conversely if it is being asked to start, it may not have started
     * running yet.
     *
     * @return the state
     */
    private synchronized State getState() {
        return mState;
    }
}
