/*
 * Immutable record of one firmware release, holding its version string, its release date and its
 * list of change lines; Jackson reads and writes the date through the custom timestamp serializer
 * and deserializer.
 */
package com.ralnerix.smart.heater.database.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.Timestamp;
import java.util.List;

public record FirmwareChangeLogEntry(String firmwareVersion, @JsonDeserialize(using = TimestampDeserializer.class) @JsonSerialize(using = TimestampSerializer.class)
        Timestamp releaseDate, List<String> changes){}
