/*
 * Jackson deserializer that reads a JSON value holding epoch milliseconds and returns it as a
 * java.sql.Timestamp, the inverse of TimestampSerializer.
 */
package com.ralnerix.smart.heater.database.data.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.sql.Timestamp;

public class TimestampDeserializer extends JsonDeserializer<Timestamp> {
    @Override
    public Timestamp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode date = p.getCodec().readTree(p);
        // asLong parses numeric text as well as numbers and yields 0 for anything it cannot read,
        // so a non-numeric value becomes the epoch rather than an error.
        return new Timestamp(date.asLong());
    }
}
