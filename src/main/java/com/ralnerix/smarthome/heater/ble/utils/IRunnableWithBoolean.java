package com.ralnerix.smarthome.heater.ble.utils;

/**
 * Can be passed to some methods and executed afterwards
 *
 */
public interface IRunnableWithBoolean {
	
	/**
	 * Callback taking one boolean, whose meaning is set by each caller.
	 */
	void run (boolean param);
}
