package com.ralnerix.smarthome.heater.ble.utils;

/**
 * Can be used for several recurrent purposes, e.g. append bytes to a byte-stream
 * 
 *
 */
public interface IRunnableWithBytes {

	/**
	 * Callback taking one byte array, whose meaning is set by each caller.
	 */
	void run (byte[] param);
}
