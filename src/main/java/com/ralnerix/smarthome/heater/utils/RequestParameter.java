/*
 * An immutable key/value pair for one request parameter.
 */
package com.ralnerix.smarthome.heater.utils;

public record RequestParameter(String key, String value) {
}
