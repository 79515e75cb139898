/*
 * Drives a cell locker controller over one of two transports: the MCU serial node, or a USB CDC
 * data interface. The constructor probes for /dev/ttyMCU. If it is found, a TTY worker starts at
 * once. Otherwise the class registers permission and attach/detach receivers and, with
 * AutoConnect, finds the device and asks for permission; the permission receiver then opens the
 * connection and starts UsbIO. The public setters only change the shared CELLS array under its own
 * lock, and that array is handed to whichever worker runs. Worker events come back through
 * BoxEventListener and are queued on a single-thread executor before reaching CallbackEvent.
 */
package com.k17.boxlibusbttyio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BoxChangerClass
{
	private static final String LOG_TAG = "BoxControllerClass";
	/**
	 * Static, so it is shared by every instance. Each constructor shuts down the previous executor
	 * before making a new one. Because it has one thread, listener calls run one at a time in
	 * arrival order.
	 */
	static ExecutorService IxdazaUsbClassHandler;
	/**
	 * Static, so a later instance, CloseConnection or the attach receiver can see and stop a
	 * worker started earlier; null means no USB session is running.
	 */
	public static UsbIO USB;
	public static TTY TTY;
	/**
	 * Holds the 128 cell records built by the constructor. The same array is passed to TTY or
	 * UsbIO and is the lock object for every cell setter. It is left unassigned when UsbManager is
	 * null.
	 */
	public volatile cells_structure[] CELLS;

	/**
	 * Also the bound checked by WriteLedOneCell, UnlockDoor and UnlockDoors.
	 */
	private static final int MAX_NUMBER_CELLS = 128;
	public static final int CELL_STATE_CLOSE = 0;
	public static final int CELL_STATE_OPEN = 1;
	public static final int CELL_STATE_EXTERNAL_OPEN = 2;
	public static final int CELL_STATE_OPENING = 3;
	public static final int CELL_STATE_ERROR_OPENING = 4;
	public static final int CELL_STATE_HARDWARE_ERROR = 0xEE;
	public static final int CELL_STATE_UNKNOWN = 0xff;

	private UsbDevice UsbDevice;
	private UsbManager UsbManager;
	private UsbInterface UsbInterface;
	private UsbEndpoint EndpointIn, EndpointOut;
	private UsbDeviceConnection UsbDeviceConnection;

	private static final String USB_DEVICE_NAME = "BoxController";
	private static final String USB_MANUFACTURER_NAME = "Ixdaza";
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private Context mainContext;
	boolean AutoConnect;

	/**
	 * RequestDoorsState() sets this to 1; nothing in this class resets it.
	 */
	public static volatile int RequestDoorsState;

	public BoxChangerClass (Context _context, boolean AutoConnect, CallbackEvent _listener)
	{
		mainContext = _context;
		this.AutoConnect = AutoConnect;

		Process process;
		// Starts at 1, so the serial path is taken only when the ls command really ran and
		// returned 0.
		int exitValue = 1;
		try {
			// Check whether the MCU serial port is present
			process = Runtime.getRuntime().exec(new String[]{"/system/bin/sh","-c","ls /dev/ttyMCU"});
			process.waitFor();
			exitValue = process.exitValue();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

		if(exitValue == 0)
		{
			//MCU Ready, no need to init USB
			Listener = _listener;
			CELLS = new cells_structure[MAX_NUMBER_CELLS];
			for(int i=0; i<MAX_NUMBER_CELLS; i++)CELLS[i] = new cells_structure(i,0);

			// A previous instance's executor is shut down, so its already queued callbacks still
			// finish but it takes no new ones.
			if (IxdazaUsbClassHandler != null) IxdazaUsbClassHandler.shutdown();
			IxdazaUsbClassHandler = Executors.newSingleThreadExecutor();

			// Stops a worker left by an earlier instance before starting one bound to this
			// instance's CELLS and BoxEventListener.
			if(TTY != null) TTY.stop();
			TTY = new TTY(BoxEventListener, CELLS);
			TTY.start();

			// In serial mode connection is reported at once, because there is no permission step.
			if(Listener != null)Listener.UsbDeviceConnected();

		}else{
			// Create initial USB
			Log.d(LOG_TAG, "USB CREATE");
			UsbManager = (android.hardware.usb.UsbManager) mainContext.getSystemService(Context.USB_SERVICE);
			if (null != UsbManager)
			{
				//register USB permission result receiver
				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
				// The overload taking RECEIVER_NOT_EXPORTED exists only from API 33, so older
				// versions use the two-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					mainContext.registerReceiver(UsbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				}else
				{
					mainContext.registerReceiver(UsbPermissionReceiver, filter);
				}

				//register USB device attached/detached detect
				filter = new IntentFilter();
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					mainContext.registerReceiver(UsbAttachedDetachedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				}else
				{
					mainContext.registerReceiver(UsbAttachedDetachedReceiver, filter);
				}
				//connect to usb device if exist
				if (this.AutoConnect)
				{
					// The permission answer arrives later as a broadcast, and that handler reads
					// Listener and CELLS, which are assigned just below.
					ConnectToUsbDevice();
				}

				Listener = _listener;
				CELLS = new cells_structure[MAX_NUMBER_CELLS];
				for(int i=0; i<MAX_NUMBER_CELLS; i++)CELLS[i] = new cells_structure(i,0);

				if (IxdazaUsbClassHandler != null) IxdazaUsbClassHandler.shutdown();
				IxdazaUsbClassHandler = Executors.newSingleThreadExecutor();
			} else 	Log.d(LOG_TAG, "USB MANAGER null");
		}
	}
	/**
	 * Clears any session, then looks up the device by name, its CDC data interface and its
	 * endpoints. It returns true whenever the device itself was found, even if the interface or
	 * endpoint lookup failed; in that case the permission receiver only logs.
	 */
	public boolean ConnectToUsbDevice()
	{
		// This also stops a running TTY worker and reports UsbDeviceDisconnected if a UsbIO was
		// running. Clearing the endpoint fields here keeps stale endpoints from an earlier device
		// from passing the checks.
		CloseConnection();
		UsbDevice = findDevice();
		if (null != UsbDevice)
		{
			UsbInterface = findInterface(UsbDevice);
			if (null != UsbInterface)
			{
				boolean res_ep = findEndpoints(UsbInterface);
				if (!res_ep)
				{
					Log.d(LOG_TAG, "FIND ENDPOINT FAIL");
				}else{
					Log.d(LOG_TAG, "FIND ENDPOINT SUCCESS");
				}

			}else Log.d(LOG_TAG, "INTERFACE NULL");
		}else Log.d(LOG_TAG, "DEVICE NULL");

		if (null != UsbDevice)
		{
			final Intent intent = new Intent(ACTION_USB_PERMISSION);
			intent.setPackage(mainContext.getPackageName());
			// FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
			// broadcast; setPackage keeps delivery inside this app.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(mainContext, 0, intent, PendingIntent.FLAG_MUTABLE);
			UsbManager.requestPermission(UsbDevice, pendingIntent);
			return true;
		}
		return false;
	}

	/**
	 * The device in the extra is used only for logging; the connection is opened on the UsbDevice
	 * field set by ConnectToUsbDevice.
	 */
	private final BroadcastReceiver UsbPermissionReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				synchronized (this)
				{
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// All four fields are set only after findEndpoints has succeeded, and
						// CloseConnection clears them.
						if ((UsbDevice != null) &&(UsbInterface != null) &&(EndpointIn != null) && (EndpointOut != null))
						{
							UsbDeviceConnection = UsbManager.openDevice(UsbDevice);
							Log.d(LOG_TAG, "PERMISSION SUCCESS for " + usbDevice.getProductName());
							if(UsbDeviceConnection!= null)
							{
								Log.i(LOG_TAG, "Starting io manager ..");
								// Any running UsbIO is stopped before it is replaced by one on the
								// new connection.
								if(USB != null)USB.stop();

								USB = new UsbIO(EndpointIn,EndpointOut,UsbDeviceConnection, BoxEventListener, UsbInterface, CELLS);
								USB.start();

								if(Listener != null)Listener.UsbDeviceConnected();
							}

						}else {
							Log.d(LOG_TAG, "sbDevice != null && UsbInterface != null && EndpointIn != null && EndpointOut != null ");
						}
					}else {
						Log.d(LOG_TAG, "PERMISSION FAIL for " + (usbDevice != null && usbDevice.getProductName() != null ?usbDevice.getProductName() : "UnKnown device product name"));
					}

				}
			}
		}

	};
	/**
	 * Both names must match exactly; if getProductName is null the equals check is simply false.
	 * The first match wins.
	 */
	private UsbDevice findDevice()
	{
		for (UsbDevice device : UsbManager.getDeviceList().values())
		{
			if (USB_DEVICE_NAME.equals(device.getProductName()) && USB_MANUFACTURER_NAME.equals(device.getManufacturerName()))
			{
				return device;
			}
		}
		return null;
	}

	UsbInterface findInterface(UsbDevice usbDevice)
	{
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
		{
			final UsbInterface usbInterface = usbDevice.getInterface(i);
			// Only the first interface of the CDC data class is taken; control interfaces are
			// skipped.
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
			{
				return usbInterface;
			}
		}
		return null;
	}

	/**
	 * Only endpoints whose max packet size is exactly 64 are kept, and a later endpoint of the
	 * same direction overwrites an earlier one. The result is true only when both directions were
	 * found.
	 */
	boolean findEndpoints(UsbInterface usbInterface)
	{
		for (int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
			if (null != usbEndpoint)
			{
				final int usbEndpointMaxPacketSize = usbEndpoint.getMaxPacketSize();
				if (usbEndpointMaxPacketSize == 64)
				{
					if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
					{
						EndpointOut = usbEndpoint;
					} else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
					{
						EndpointIn = usbEndpoint;
					}
				}
			}
		}

		if ((null != EndpointOut) && (null != EndpointIn))
			return true;
		else
			return false;
	}

	/**
	 * Acts only on devices matching both names. A detach tears the session down; an attach
	 * reconnects only when AutoConnect is on and no UsbIO is running.
	 */
	BroadcastReceiver UsbAttachedDetachedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//recv the attached/detached signal from system
			String action = intent.getAction();
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
			{
				if (USB_DEVICE_NAME.equals(usbDevice.getProductName()) && USB_MANUFACTURER_NAME.equals(usbDevice.getManufacturerName()))
				{
					Log.d(LOG_TAG, "ACTION_USB_DEVICE_DETACHED");
					CloseConnection();
				}
			} else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
			{
				if (USB_DEVICE_NAME.equals(usbDevice.getProductName()) && USB_MANUFACTURER_NAME.equals(usbDevice.getManufacturerName()))
				{
					Log.d(LOG_TAG, "ACTION_USB_DEVICE_ATTACHED");
					if(AutoConnect && USB == null) ConnectToUsbDevice();
				}
			}
		}
	};

	/**
	 * Stops and clears both static workers and the cached device handles, so the permission
	 * receiver refuses to connect until ConnectToUsbDevice finds them again.
	 */
	public void CloseConnection()
	{
		if(USB != null)
		{
			Log.i(LOG_TAG, "Stopping io manager ..");
			USB.stop();
			USB = null;
			if(Listener != null)Listener.UsbDeviceDisconnected();
		}
		if(TTY != null)
		{
			TTY.stop();
			TTY = null;
		}

		UsbDevice = null;
		UsbInterface = null;
		EndpointIn = null;
		EndpointOut = null;
	}

	public void EnabledLed(boolean ena)
	{
		synchronized (CELLS)
		{
			for(int i=0; i<CELLS.length; i++)CELLS[i].LedEn = ena;
		}
	}
	/**
	 * Clamps the value to 0..100 before storing it in every cell: -5 stores 0 and 120 stores 100.
	 */
	public void ChangeBrightness(byte bright)
	{
		synchronized (CELLS)
		{
			for(int i=0; i<CELLS.length; i++)
			{
				if(bright > 100)CELLS[i].brightness = 100;
				else if (bright < 0)CELLS[i].brightness = 0;
				else CELLS[i].brightness = bright;
			}
		}
	}
	public void WriteLedOneCell(int icell, int wcolor)
	{
		synchronized (CELLS)
		{
			// Indexes of MAX_NUMBER_CELLS or more are ignored without any error.
			if(icell < MAX_NUMBER_CELLS) CELLS[icell].color = wcolor;
		}
	}
	public void WriteLedAllCell(int wcolor)
	{
		synchronized (CELLS)
		{
			for(int i=0; i<MAX_NUMBER_CELLS; i++)
			{
				CELLS[i].color = wcolor;
			}
		}
	}
	/**
	 * Only sets the StartOpenDoor flag; nothing is sent from here. The & 0xFF turns each byte into
	 * 0..255, so only 0..127 pass. For example, byte -1 becomes 255 and is skipped.
	 */
	public void UnlockDoors(byte[] cellsrang)
	{
		synchronized (CELLS)
		{
			for(int i = 0; i < cellsrang.length;i++)
			{
				if  ((cellsrang[i] & 0xFF) < MAX_NUMBER_CELLS) CELLS[cellsrang[i]].StartOpenDoor = 1;
			}
		}
	}
	public void UnlockDoor(byte cellrang)
	{
		synchronized (CELLS)
		{
			if  ((cellrang & 0xFF) < MAX_NUMBER_CELLS) CELLS[cellrang].StartOpenDoor = 1;
		}
	}

	public void RequestDoorsState()
	{
		RequestDoorsState = 1;
	}

	CallbackEvent Listener = null;

	/**
	 * Each event is wrapped in a task on the executor, so CallbackEvent runs off the worker's
	 * thread. Listener is read when the task runs. onRunError is empty, so worker errors are not
	 * passed on.
	 */
	BoxEventListener BoxEventListener = new BoxEventListener()
	{

		@Override
		public void DoorEvent(final int num_cell, final int Event) {
			IxdazaUsbClassHandler.submit(new Runnable()
			{
				public void run()
				{
					if (Listener != null) {
						Listener.DoorEvent(num_cell, Event);
					}
				}
			});
		}

		@Override
		public void CardRead(final byte[] CardNumber) {
			IxdazaUsbClassHandler.submit(new Runnable()
			{
				public void run()
				{
					if (Listener != null) {
						Listener.CardRead(CardNumber);
					}
				}
			});
		}

		@Override
		public void UpdateDoorSuccessful() {
			IxdazaUsbClassHandler.submit(new Runnable()
			{
				public void run()
				{
					if (Listener != null) {
						Listener.UpdateDoorSuccessful();
					}
				}
			});
		}

		@Override
		public void onRunError(Exception e)
		{

		}
	};

	/**
	 * DoorEvent, CardRead and UpdateDoorSuccessful arrive on the executor thread.
	 * UsbDeviceConnected and UsbDeviceDisconnected are called directly from the constructor, the
	 * permission receiver or CloseConnection.
	 */
	public interface CallbackEvent
	{
		void UsbDeviceConnected();
		void UsbDeviceDisconnected();
		void DoorEvent(int num_cell, int Event);
		void CardRead(byte[] CardNumber);
		void UpdateDoorSuccessful();
	}

}
