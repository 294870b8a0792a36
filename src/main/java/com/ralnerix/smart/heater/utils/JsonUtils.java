/*
 * Converts objects to and from JSON with one shared Gson instance. On failure it returns null and
 * passes the exception to the replaceable exceptionLogger, which prints the stack trace by default
 * and does nothing when set to null.
 */
package com.ralnerix.smart.heater.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;

import java.util.function.Consumer;

public class JsonUtils {
    public static Consumer<Throwable> exceptionLogger = Throwable::printStackTrace;
    private static final Gson mapper = new Gson();

    private JsonUtils() {
    }

    public static String toJSONString(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            return (String) o;
        } else {
            try {
                return mapper.toJson(o);
            } catch (Throwable e) {
                logException(e);
                return null;
            }
        }
    }

    public static <T> T readValue(String json, TypeReference<T> typeReference) {
        try {
            // Only the TypeReference's Type is used, and null or empty JSON gives null.
            return json != null && !json.isEmpty() ? mapper.fromJson(json, typeReference.getType()) : null;
        } catch (Throwable e) {
            logException(e);
            return null;
        }
    }

    private static void logException(Throwable e) {
        if (e != null) {
            Consumer<Throwable> logger = exceptionLogger;
            if (logger != null) {
                logger.accept(e);
            }
        }
    }
}
