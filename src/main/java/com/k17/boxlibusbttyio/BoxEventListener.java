/*
 * Callbacks BoxChangerClass gives its TTY and UsbIO workers for hardware events.
 */
package com.k17.boxlibusbttyio;

public interface BoxEventListener
{
	void DoorEvent(int num_cell, int Event);
	void CardRead(byte[] CardNumber);
	void UpdateDoorSuccessful();
	void onRunError(Exception e);
}
