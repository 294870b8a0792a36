/*
 * Jackson serializer that writes a Timestamp as a bare JSON number of epoch milliseconds, the form
 * TimestampDeserializer reads back.
 */
package com.ralnerix.smart.heater.database.data.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;

public class TimestampSerializer extends JsonSerializer<Timestamp> {

    @Override
    public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {
        // getTime keeps whole milliseconds but drops sub-millisecond nanos, so a round trip
        // preserves millisecond precision only.
        gen.writeNumber(value.getTime());
    }

}
