/*
 * Checked exception whose message names the class of a value that could not be handled.
 */
package com.ralnerix.smart.heater.utils;

public class UnsupportedTypeException extends Exception {

	private static final long serialVersionUID = -8811460543262456407L;

	public UnsupportedTypeException(Class<?> type) {
        super("Unsupported type: " + type.toString());
    }
}
