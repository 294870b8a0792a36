/*
 * Splits device types into the two broad classes, heater and plug, that DeviceType attaches to its
 * constants.
 */
package com.ralnerix.smart.heater.database.data;

public enum DeviceClass {HEATER, PLUG };
