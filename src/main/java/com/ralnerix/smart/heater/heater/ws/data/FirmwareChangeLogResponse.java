/*
 * Immutable response wrapping a list of FirmwareChangeLogEntry values. Its component name entires
 * is also its accessor name, entires().
 */
package com.ralnerix.smart.heater.heater.ws.data;

import com.ralnerix.smart.heater.database.data.FirmwareChangeLogEntry;

import java.util.List;

public record FirmwareChangeLogResponse(List<FirmwareChangeLogEntry> entires) {
}
