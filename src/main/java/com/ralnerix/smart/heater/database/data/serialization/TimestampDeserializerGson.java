/*
 * Gson deserializer that builds a Timestamp from a JSON primitive holding epoch milliseconds,
 * matching the Jackson reader.
 */
package com.ralnerix.smart.heater.database.data.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.sql.Timestamp;

public class TimestampDeserializerGson implements JsonDeserializer<Timestamp> {

    @Override
    public Timestamp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // getAsString accepts a number or numeric string, but Long.parseLong throws
        // NumberFormatException on other text, including decimals such as 12.5.
        return new Timestamp(Long.parseLong(json.getAsString()));
    }
}
