/*
 * Helpers for HTTP request building and response handling: joining and URL-encoding request
 * parameters, encoding one string with %20 for spaces, reading a JSON response body into memory
 * and parsing it into a typed list plus client error details, and classifying status codes. All
 * members are static. They share one Gson instance, which is used only as a fallback when the
 * custom marshaller fails, so no state is kept between calls.
 */
package com.ralnerix.smarthome.heater.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializerGson;
import com.ralnerix.smart.heater.utils.SmartHeaterJsonMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public final class HTTPUtils {

    private static final String DEFAULT_CHARSET = "UTF-8";

    public static final int HTTP_CODE_OK = 200;

    private static final String LOG_TAG = HTTPUtils.class.getSimpleName();

    /**
     * Registers the Timestamp deserializer so Timestamp fields in the Gson fallback parse go
     * through it.
     */
    private static Gson gson = new GsonBuilder().
            registerTypeAdapter(Timestamp.class, new TimestampDeserializerGson()).create();

    private HTTPUtils() {
        //only static methods
    }

    /**
     * Builds a query string "k1=v1&k2=v2" with each key and value URL-encoded as UTF-8; for
     * example key "a b" and value "x&y" give "a+b=x%26y". A null or empty list yields "". The
     * given builder is only scratch space: it is cleared before use and again before returning, so
     * its earlier content is lost and it is empty afterwards.
     */
    public static String getParamListAsString(
            @Nullable final RequestParameters parameterList,
            @Nullable StringBuilder stringBufferToUse) {

        if (stringBufferToUse == null) {
            stringBufferToUse = new StringBuilder();
        } else {
            stringBufferToUse.setLength(0);
        }

        if (
                (parameterList != null)
                        && (parameterList.parameters() != null)
                        && (parameterList.parameters().size() > 0)) {

            String encodedKey;
            String encodedValue;

            for (RequestParameter parameter : parameterList.parameters()) {

                // The separator goes before every pair except the first, because the builder
                // starts out empty.
                if (stringBufferToUse.length() > 0) {
                    stringBufferToUse.append("&");
                }

                encodedKey = null;
                encodedValue = null;

                try {
                    encodedKey = URLEncoder.encode(parameter.key(), DEFAULT_CHARSET);
                    encodedValue = URLEncoder.encode(parameter.value(), DEFAULT_CHARSET);
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG,"getParamListAsString failed! for key "+parameter.key(),e);
                }


                if ((encodedKey != null) && (encodedValue != null)) {
                    stringBufferToUse.append(encodedKey);
                    stringBufferToUse.append("=");
                    stringBufferToUse.append(encodedValue);
                }
            }
        }

        final String retVal = stringBufferToUse.toString();

        stringBufferToUse.setLength(0);

        return retVal;
    }

    /**
     * Reads the whole response into memory first so the same bytes can be parsed twice: by the
     * marshaller and, if that throws, by Gson as an ArrayList of the given type. The stream is
     * read to its end but not closed here, so the caller still owns it. When the tree root is
     * null, both the list and the error holder in the result are null.
     */
    public static <T> JsonParseResultList<T> parseJsonResponse(final @NonNull InputStream response, final boolean useTransformationHelper, @NonNull Class<T> typeParameterClass, long sessionID, SmartHeaterJsonMarshaller smartHeaterJsonMarshaller) throws IOException {
        JsonNode root;
        // create an output stream object
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // declare and initialize the byte array buffer to 16kB
        byte[] buffer = new byte[16384];
        int len;
        while ((len = response.read(buffer, 0, 16384)) != -1) {
            // write buffer to output stream
            outputStream.write(buffer, 0, len);
        }
        // flush stream
        outputStream.flush();

        JsonParseResultList<T> parseResult = null;

        try(var byteInputStream = new ByteArrayInputStream(outputStream.toByteArray())) {
            root = smartHeaterJsonMarshaller.readTree(byteInputStream);
            ClientErrorHolder clientErrorHolder = null;
            List<T> result = null;
            if (root != null) {
                // The marshaller receives this holder, and the same instance is returned with the
                // list, even when the Gson fallback supplied the list.
                clientErrorHolder = new ClientErrorHolder();
                try {
                    result = smartHeaterJsonMarshaller.parseCommonJSONResponseSting(root, typeParameterClass, clientErrorHolder, sessionID, useTransformationHelper);
                } catch (Throwable e) {
                    e.printStackTrace();
                    String jsonResponse = new String(outputStream.toByteArray());
                    System.out.println(jsonResponse);
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                    result = gson.fromJson(new InputStreamReader(inputStream), TypeToken.getParameterized(ArrayList.class, typeParameterClass).getType());
                }
            }

            parseResult = new JsonParseResultList<>(result, clientErrorHolder);
        }
        return parseResult;
    }


    /**
     * URL-encodes a string as UTF-8, then turns the "+" that URLEncoder uses for spaces into
     * "%20". A literal plus is already "%2B" by then, so "a b+c" becomes "a%20b%2Bc". If encoding
     * fails, the input is returned unchanged.
     */
    public static String encodeHTTPString(String string){
        try {
            string =  URLEncoder.encode(string,DEFAULT_CHARSET);
            string = string.replace("+","%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return string;
    }

    public record JsonParseResultList<T>(List<T> result, ClientErrorHolder error) {
    }

    /**
     * True only for 502 Bad Gateway, 504 Gateway Timeout and 404 Not Found; every other code, 200
     * included, gives false.
     */
    public static boolean isHTTPCodePossiblyBadDNS(final int code) {
        return (code == HttpURLConnection.HTTP_BAD_GATEWAY)
                || (code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                || (code == HttpURLConnection.HTTP_NOT_FOUND);
    }
}
