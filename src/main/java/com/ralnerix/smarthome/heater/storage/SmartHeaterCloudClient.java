/*
 * Talks to the heater cloud over HTTP(S). Each public request method builds a REST path, usually
 * with the login id and a signature made from the stored private key, and hands it to a transport
 * helper. Form-encoded calls go through postRestRequest or deleteRestRequest, which retry once
 * against the alternative base URL when the first failure looks like a DNS problem. JSON calls go
 * through makeUserRequest and restRequest and carry a signed Authorization header instead.
 * Responses are parsed by the shared marshaller into lists, using the data model version from the
 * cloud version info, and the public methods reduce them to a first element, a boolean or the
 * whole list. Callers must set login data and cloud version info first: most methods return null
 * or false without sending a request otherwise, and transport calls report their outcome through
 * the caller's error holder and the shared SmartHeaterDataManager.LAST_ERROR_ID.
 */
package com.ralnerix.smarthome.heater.storage;

import static com.ralnerix.smarthome.heater.utils.HTTPUtils.encodeHTTPString;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.com.slabs.service.data.ServiceVersionInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.UserAppData;
import com.ralnerix.smart.heater.com.slabs.service.data.UserInGroup;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smart.heater.database.data.HomesInfo;
import com.ralnerix.smart.heater.database.data.Invitation;
import com.ralnerix.smart.heater.database.data.Region;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.database.data.RemoteLoginType;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.ScheduleInfo;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.TelemetryAuditEvent;
import com.ralnerix.smart.heater.database.data.UserDeviceType;
import com.ralnerix.smart.heater.database.data.UserGroup;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smart.heater.heater.data.GetDevicePreregisteredCommandResponse;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.heater.data.RegisterDeviceChangeWifiRequest;
import com.ralnerix.smart.heater.heater.data.RegisterDeviceListWifiRequest;
import com.ralnerix.smart.heater.heater.data.RegisterDevicePreregisteredRequest;
import com.ralnerix.smart.heater.heater.data.RegisterDevicePreregisteredResponse;
import com.ralnerix.smart.heater.heater.ws.data.AppTelemetryLogRequest;
import com.ralnerix.smart.heater.heater.ws.data.CloseAccountRequest;
import com.ralnerix.smart.heater.heater.ws.data.FirmwareChangeLogRequest;
import com.ralnerix.smart.heater.heater.ws.data.FirmwareChangeLogResponse;
import com.ralnerix.smart.heater.heater.ws.data.FirmwareUpdatePauseRequest;
import com.ralnerix.smart.heater.heater.ws.data.IUserAppRequest;
import com.ralnerix.smart.heater.heater.ws.data.InviteUsersRequest;
import com.ralnerix.smart.heater.heater.ws.data.UnlinkIntegrationRequest;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.JsonUtils;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smart.heater.utils.SmartHeaterJsonMarshaller;
import com.ralnerix.smart.heater.utils.StringUtils;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.HTTPDisconnectRunnable;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.utils.RequestParameters;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.validation.constraints.NotNull;

/**
 * REST and json based client for the SmartHeater cloud.
 */
public class SmartHeaterCloudClient {

    private static final String LOG_TAG = "SmartHeaterCloudClient";

    /**
     * Primary base URL; every relative path is appended to it directly, so paths here start with a
     * slash and the base must not end with one.
     */
    private final String baseUrl;
    /**
     * Fallback base URL, used only by the retry in the postRestRequest and deleteRestRequest
     * wrappers after the first attempt fails with a code that HTTPUtils.isHTTPCodePossiblyBadDNS
     * flags.
     */
    private final String baseUrlAlt;
    /**
     * Substring matched against the full request URL in setServerCertificate; only URLs containing
     * it get the keystore-backed socket factory instead of the platform default.
     */
    private static final String ADAX_LT_PATH = ".heater-cloud.example/";
    /**
     * Connect timeout for every connection. It is also added to the read timeout to give the delay
     * of the disconnect watchdog posted on the UI handler.
     */
    private final int timeoutConnectionMs;
    private final int timeoutReadMs;
    /**
     * Boxed so it can be passed straight in as a read-timeout override; null there would mean the
     * standard timeoutReadMs.
     */
    private final Integer extraLongTimeoutMs;
    /**
     * appVersion, deviceName and osVersion go out with every request that calls
     * appendLocalisationParams; osVersion is also part of the push-notification paths and their
     * signatures.
     */
    private final String appVersion;
    private final String deviceName;
    private final String osVersion;
    /**
     * Selects which of the two app identifier strings getAppParam returns, and that string is sent
     * as the "app" parameter or path segment.
     */
    private final boolean isGlamox;

    /**
     * Used only as a timer: each transport call posts an HTTPDisconnectRunnable on it and cancels
     * it once a response code arrives, so the handler's looper must be running for the watchdog to
     * fire.
     */
    @NonNull
    private final Handler uiHandler;
    /**
     * Needed only to read the keystore asset when the socket factory is first built.
     */
    @NonNull
    private final Context context;

    /**
     * Data model version passed to the marshaller on every parse and serialise.
     * setCloudVersionInfo keeps it in step with cloudVersionInfo, and it falls back to 1 while no
     * version info is known.
     */
    private long cloudDataClassVersion;

    /**
     * One marshaller shared by every request and parse on this instance.
     */
    private final SmartHeaterJsonMarshaller jsonMarshaller = new SmartHeaterJsonMarshaller();
    private final Keys keys = new Keys();
    /**
     * Null until the caller stores the result of requestServiceVersionInfo; while null,
     * ensureWithUserAndVersions blocks every request that checks it.
     */
    private ServiceVersionInfo cloudVersionInfo;
    /**
     * Put into most request paths and signatures. It is set and cleared together with privateKey
     * and not checked by ensureWithUserAndVersions.
     */
    private Long loginId;
    /**
     * Signing key for getSignature and makeUserRequest; while null, getSignature returns null and
     * ensureWithUserAndVersions fails.
     */
    private String privateKey;
    /**
     * Lazily built cache for getSSLSocketFactoryAdaxLT; it stays null after a failed build, so the
     * next call tries again.
     */
    private SSLSocketFactory sslSocketFactoryAdaxLt;

    /**
     * Creates a new client.
     *
     * @param baseUrl                  cloud base url
     * @param baseUrlAlt               alt cloud base url
     * @param timeoutConnectionMs      connection timeout used
     * @param timeoutReadMs            standard read timeout used
     * @param extraLongTimeoutMs       the extra long timeout used for longer requests
     * @param appVersion               app version sent to the cloud on each request
     * @param deviceName               device name sent to the cloud on each request
     * @param os                       full os name and version sent to the cloud on each request
     * @param isGlamox                 true to send glamox as app param
     * @param uiHandler                handler for accessing ui thread
     * @param context                  Context needed to load assets
     */
    public SmartHeaterCloudClient(@Nullable String baseUrl, @Nullable String baseUrlAlt,
                                  int timeoutConnectionMs, int timeoutReadMs, int extraLongTimeoutMs,
                                  @Nullable String appVersion, @Nullable String deviceName,
                                  @Nullable String os, boolean isGlamox, @NonNull Handler uiHandler,
                                  @NonNull Context context) {
        // Stores configuration only; no network or asset access happens until the first request.
        this.baseUrl = baseUrl;
        this.baseUrlAlt = baseUrlAlt;
        this.timeoutConnectionMs = timeoutConnectionMs;
        this.timeoutReadMs = timeoutReadMs;
        this.extraLongTimeoutMs = extraLongTimeoutMs;
        this.appVersion = appVersion;
        this.deviceName = deviceName;
        this.osVersion = os;
        this.isGlamox = isGlamox;
        this.uiHandler = uiHandler;
        this.context = context;
        // Goes through the setter rather than a field assignment so that cloudDataClassVersion
        // starts at its fallback of 1 alongside a null cloudVersionInfo.
        setCloudVersionInfo(null);
    }

    /**
     * @param loginId    the login id
     * @param privateKey the key used to sign requests
     */
    public void setLoginData(Long loginId, @Nullable String privateKey) {
        // Replaces both values with no validation; requests made after this call sign with the new
        // key, and a null key makes signed requests fail their precondition.
        this.loginId = loginId;
        this.privateKey = privateKey;
    }

    /**
     * Returns a new LoginInfo snapshot of the current pair; later calls to setLoginData or
     * clearLoginData do not change it.
     */
    public SmartHeaterDataManager.LoginInfo getLoginInfo() {
        return new SmartHeaterDataManager.LoginInfo(loginId, privateKey);
    }

    /**
     * After this, signed requests return null or false at ensureWithUserAndVersions until
     * setLoginData is called again.
     */
    public void clearLoginData() {
        loginId = null;
        privateKey = null;
    }

    @Nullable
    public ServiceVersionInfo getCloudVersionInfo() {
        return cloudVersionInfo;
    }

    /**
     * Keeps the two fields consistent. For example, info with dataModelVersion() 3 makes later
     * parses use version 3, and passing null resets parsing to version 1.
     */
    public void setCloudVersionInfo(@Nullable ServiceVersionInfo cloudVersionInfo) {
        this.cloudVersionInfo = cloudVersionInfo;
        this.cloudDataClassVersion = (cloudVersionInfo != null) ?
                cloudVersionInfo.dataModelVersion() : 1L;
    }

    @Nullable
    public Long getLoginId() {
        return loginId;
    }

    /**
     * @param baseUrl    the service base url
     * @param loginType  the type of login the url needs to point towards
     * @param timeOffset the time offset sent as time zone
     * @param locale     the locale to send
     * @param isGlamox   true to send glamox as app param
     * @param printTerms true to append the terms accept time
     * @return the oauth url. null if inputs were invalid.
     */
    @Nullable
    public static String getOAuthUrl(@Nullable String baseUrl, @Nullable RemoteLoginType loginType,
                                     int timeOffset, @Nullable String locale,
                                     boolean isGlamox, boolean printTerms) {
        // A missing base URL or login type yields null rather than a partial URL.
        if ((baseUrl == null) || (loginType == null)) {
            return null;
        }
        // Only locale and the app string are HTTP-encoded; the oauth name is taken as returned by
        // the login type and timeOffset is written as a plain integer. For example, offset 60
        // gives "&timeZone=60".
        String url = baseUrl + "/oauth" +
                "?type=" + loginType.getOauthName() +
                "&timeZone=" + timeOffset +
                "&localeName=" + encodeHTTPString(locale) +
                "&app=" + encodeHTTPString(getAppParam(isGlamox));

        // When requested, adds the fixed termsAcceptTime value written here; it does not depend on
        // any argument or on the current time.
        if (printTerms) {
            url += "&termsAcceptTime=1738661478";
        }

        return url;
    }

    /**
     * Builds the terms page URL from the base, with locale and app string HTTP-encoded; null only
     * when the base is null.
     */
    @Nullable
    public static String getTermsUrl(@Nullable String baseUrl, @Nullable String locale, boolean isGlamox) {
        if (baseUrl == null) {
            return null;
        }
        return baseUrl + "/toc_new.jsp?localeName=" + encodeHTTPString(locale) + "&app=" +
                encodeHTTPString(SmartHeaterCloudClient.getAppParam(isGlamox));
    }

    /**
     * Same shape as getTermsUrl but points at the accept-list page.
     */
    @Nullable
    public static String getTermsListUrl(@Nullable String baseUrl, @Nullable String locale, boolean isGlamox) {
        if (baseUrl == null) {
            return null;
        }
        return baseUrl + "/accept_list.jsp?localeName=" + encodeHTTPString(locale) + "&app=" +
                encodeHTTPString(SmartHeaterCloudClient.getAppParam(isGlamox));
    }

    /**
     * @param baseUrl   the client base url
     * @param url       the url to evaluate
     * @param loginType the login type to check
     * @return true if the url is a valid oauth return url
     */
    public static boolean isOauthReturnUrl(@Nullable String baseUrl, @Nullable String url, @Nullable RemoteLoginType loginType) {
        // A plain substring test on the whole URL. For an oauth name N, any URL containing
        // "/rest/users/N" matches whatever host, prefix or query surrounds it; a null URL or login
        // type gives false.
        return url != null && loginType != null && url.contains("/rest/users" + "/" + loginType.getOauthName());
    }

    /**
     * Exposes the watchdog handler to subclasses.
     */
    protected Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Static so the static URL builders can use it without an instance.
     */
    @NonNull
    private static String getAppParam(boolean isGlamox) {
        return isGlamox ? "glamox" : "adax";
    }

    @NonNull
    private String getAppParam() {
        return getAppParam(isGlamox);
    }

    /**
     * Builds the socket factory on first use from the "ssl/server.jks" asset and caches it. Any
     * failure is printed and leaves the cache null, so the method returns null and the next call
     * repeats the whole build.
     */
    private SSLSocketFactory getSSLSocketFactoryAdaxLT() {

        if (sslSocketFactoryAdaxLt == null) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // The asset load here uses the context field; the local named context declared a
                // few lines further down shadows the field only from that point on.
                keyStore.load(new ByteArrayInputStream(AndroidUtils.loadAssetBytes("ssl/server.jks", context, LOG_TAG)),
                        "123456".toCharArray());

                // The trust managers are initialised from this keystore alone, so connections
                // using the resulting factory accept only server chains that the keystore's
                // certificates can validate.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers are given, so no client certificate is offered, and a null
                // random source leaves the default in place.
                context.init(null, tmf.getTrustManagers(), null);
                sslSocketFactoryAdaxLt = context.getSocketFactory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sslSocketFactoryAdaxLt;
    }

    @NonNull
    private String getBaseUrl(boolean alt) {
        // The alternative branch is taken only on the retry pass of the postRestRequest and
        // deleteRestRequest wrappers.
        return (alt) ? baseUrlAlt : baseUrl;
    }

    /**
     * Must run after openConnection and before the connection is made, because socket factory and
     * verifier settings apply only to a connection that is not yet connected.
     */
    private void setServerCertificate(HttpURLConnection urlConnection, @NonNull String url) {

        // Every URL without the substring keeps the platform's default TLS handling untouched.
        if (!url.contains(ADAX_LT_PATH)) {
            // only handle the pinned host
            return;
        }

        // A plain HTTP URL that contains the substring gets no special setup, only the log line
        // below.
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;

            // Tell the URLConnection to use a SocketFactory from our SSLContext
            httpsConnection.setSSLSocketFactory(getSSLSocketFactoryAdaxLT());
            // Set the hostnameVerifier to NO OP
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }

                @Override
                public String toString() {
                    return "NO_OP";
                }
            };

            httpsConnection.setHostnameVerifier(hostnameVerifier);
        } else {
            Log.e(LOG_TAG, "unexpected connection type");
        }
    }

    /**
     * Closes in a fixed order (output, input, then disconnect), and a failed close is logged
     * without stopping the later steps; any argument may be null.
     */
    private void cleanupConnection(@Nullable HttpURLConnection urlConnection, @Nullable InputStream inputStream,
                                   @Nullable OutputStream outputStream) {

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "cleanupConnection error closing output stream", e);
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "cleanupConnection error closing stream", e);
            }
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    /**
     * @param urlPath       relative url path
     * @param urlParameters rest parameter values
     * @param objectType    data type to parse data
     * @param error         error holder
     * @param <T>           data type to parse
     * @return list of parsed data
     */
    private <T> List<T> postRestRequest(@NonNull String urlPath, RequestParameters urlParameters,
                                        Class<T> objectType, @Nullable ClientErrorHolder error) {
        // No override is given, so the read timeout falls back to timeoutReadMs, and the DNS retry
        // of the next overload still applies.
        return postRestRequest(urlPath, urlParameters, objectType, error, null);
    }

    private <T> List<T> postRestRequest(@NonNull String urlPath, RequestParameters urlParameters,
                                        Class<T> objectType, @Nullable ClientErrorHolder error,
                                        Integer readTimeoutOverrideMs) {
        // The first attempt always uses the primary base URL.
        List<T> res = postRestRequest(urlPath, urlParameters, objectType, error, readTimeoutOverrideMs, false);

        // A retry needs all three: no result, a caller-supplied error holder, and an error code
        // that the helper flags as a possible DNS failure. Without a holder the failure code can't
        // be seen, so no retry happens. The retry reuses the same parameters, including any
        // signature already computed.
        if ((res == null) && (error != null) && HTTPUtils.isHTTPCodePossiblyBadDNS((int) error.getErrorTypeId())) {
            Log.e(LOG_TAG, "postRestRequest retrying with alt url");
            // The second attempt overwrites the caller's holder and LAST_ERROR_ID, so only the
            // alternative host's outcome is visible afterwards.
            res = postRestRequest(urlPath, urlParameters, objectType, error, readTimeoutOverrideMs, true);
        }

        return res;
    }

    /**
     * @param urlPath                relative url path
     * @param urlParameters          rest parameter values
     * @param objectType             data type to parse data
     * @param error                  error holder
     * @param readTimeoutOverrideMs  the total read timeout
     * @param useAlternativeBaseUrl  true to use the alt url
     * @param <T>                    data type to parse
     * @return list of parsed data
     */
    private <T> List<T> postRestRequest(@NonNull String urlPath, RequestParameters urlParameters, Class<T> objectType,
                                        @Nullable ClientErrorHolder error, Integer readTimeoutOverrideMs,
                                        boolean useAlternativeBaseUrl) {
        // Declared outside the try so that the finally block can release whatever was opened
        // before a failure.
        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        InputStream is = null;

        List<T> newObjects = null;
        // Stays null on a clean success when the parser reports no error; that null is what later
        // clears the caller's holder and sets LAST_ERROR_ID to 0.
        ClientErrorHolder errorHolder = null;

        try {
            String url = getBaseUrl(useAlternativeBaseUrl) + urlPath;

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            setServerCertificate(urlConnection, url);

            urlConnection.setRequestMethod("POST");
            // The connection is closed after every request, and cleanupConnection disconnects as
            // well, so nothing is kept alive between calls.
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            urlConnection.setConnectTimeout(timeoutConnectionMs);

            // An override such as 10 * timeoutReadMs from the energy requests replaces the
            // standard value for this call only.
            int readTimeoutMs = (readTimeoutOverrideMs != null) ? readTimeoutOverrideMs : timeoutReadMs;
            urlConnection.setReadTimeout(readTimeoutMs);

            // A body is written only when there is at least one parameter; otherwise the POST goes
            // out with no body, as for requestServiceVersionInfo.
            if ((urlParameters != null) && (urlParameters.parameters() != null) && (urlParameters.parameters().size() > 0)) {
                urlConnection.setDoOutput(true);
                String paramList = HTTPUtils.getParamListAsString(urlParameters, null);
                // Fixed-length streaming uses the character count. That matches the bytes sent
                // because writeBytes emits one byte per char, discarding each char's high byte.
                urlConnection.setFixedLengthStreamingMode(paramList.length());
                os = urlConnection.getOutputStream();
                DataOutputStream wr = new DataOutputStream(os);
                wr.writeBytes(paramList);
                wr.flush();
                wr.close();
            }

            is = null;

            // Watchdog: if no response code arrives within connect plus read timeout (for example
            // 10000 + 15000 = 25000 ms), the runnable posted on the UI handler disconnects the
            // connection, which makes the blocking call below throw.
            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(urlConnection);
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + readTimeoutMs);
            // Blocks until the status line arrives; this sends the request if the body write has
            // not already done so.
            int responseCode = urlConnection.getResponseCode();
            // Cancelled straight after the response code so that a later timer can't disconnect
            // the connection while the body is still being read.
            disconnectRunnable.cancel();

            // Only status 200 is parsed as a result; any other status produces an error holder and
            // a null result.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
                HTTPUtils.JsonParseResultList<T> parseResult =
                        HTTPUtils.parseJsonResponse(is, true, objectType, cloudDataClassVersion, jsonMarshaller);

                if (parseResult != null) {
                    newObjects = parseResult.result();
                }
                // A server-side error inside a 200 response comes through here, alongside any
                // objects that were parsed.
                errorHolder = (parseResult != null) ? parseResult.error() : null;
            } else {

                // The HTTP status is looked up as a ClientErrorType id; a status with no matching
                // type is reported as HTTPBadRequest.
                ClientErrorType errorType = ClientErrorType.getById(responseCode);
                if (errorType == null) {
                    errorType = ClientErrorType.HTTPBadRequest;
                }
                errorHolder = new ClientErrorHolder(errorType.getId());
            }
        } catch (SocketTimeoutException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
            Log.e(LOG_TAG, "postRestRequest failed with timeout! " + urlPath, e);
        } catch (SocketException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
            Log.e(LOG_TAG, "postRestRequest failed with timeout! " + urlPath, e);
        } catch (IOException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
            Log.e(LOG_TAG, "postRestRequest failed! " + urlPath, e);
        } catch (RuntimeException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
            Log.e(LOG_TAG, "postRestRequest failed! " + urlPath, e);
        } finally {
            // Runs on success and on every caught failure, releasing the streams and connection in
            // all cases.
            cleanupConnection(urlConnection, is, os);
        }

        // The outcome is copied out only when the caller passed a holder. LAST_ERROR_ID is static
        // and shared by all instances, and a success writes 0 into it.
        if (error != null) {
            error.set(errorHolder);
            SmartHeaterDataManager.LAST_ERROR_ID = (errorHolder != null) ? errorHolder.getErrorTypeId() : 0L;
        }
        return newObjects;
    }

    /**
     * Takes a full URL rather than a path under the base URL, so it has no alternative-host retry.
     * It sends a GET when postBody is null and a POST otherwise, and returns the first parsed
     * UserLoginData or null.
     */
    public UserLoginData requestRegisterWithRemoteLogin(@NonNull String url, @Nullable String cookie,
                                                        @Nullable String postBody, @Nullable ClientErrorHolder error) {

        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        InputStream is = null;
        UserLoginData result = null;
        ClientErrorHolder errorHolder = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            // Runs the same host-substring check as the relative requests, so a full URL on that
            // host also gets the keystore-backed factory.
            setServerCertificate(urlConnection, url);

            // Leaving the method unset keeps HttpURLConnection's default, GET.
            if (postBody != null) {
                urlConnection.setRequestMethod("POST");
            }
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            if (cookie != null) {
                urlConnection.setRequestProperty("Cookie", cookie);
            }
            urlConnection.setConnectTimeout(timeoutConnectionMs);
            // Uses five times the standard read timeout, for example 15000 ms becomes 75000 ms,
            // and the watchdog below waits for that plus the connect timeout.
            int readTimeoutMs = 5 * timeoutReadMs;
            urlConnection.setReadTimeout(readTimeoutMs);

            if (postBody != null) {
                urlConnection.setDoOutput(true);
                String paramString = postBody;
                // The body is written with writeBytes, one byte per char, so the char count equals
                // the bytes sent.
                urlConnection.setFixedLengthStreamingMode(paramString.length());
                os = urlConnection.getOutputStream();
                DataOutputStream wr = new DataOutputStream(os);
                wr.writeBytes(paramString);
                wr.flush();
                wr.close();
            }

            is = null;

            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(urlConnection);
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + readTimeoutMs);
            int responseCode = urlConnection.getResponseCode();
            disconnectRunnable.cancel();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
                JsonNode rootNode = jsonMarshaller.readTree(is);
                // The caller's holder goes straight to the marshaller, so a server error inside a
                // 200 response is written there directly and not through errorHolder.
                List<UserLoginData> loginData = jsonMarshaller.parseCommonJSONResponseSting(
                        rootNode, UserLoginData.class, error, cloudDataClassVersion, true);

                result = getFirstOrNull(loginData);
            } else {
                ClientErrorType errorType = ClientErrorType.getById(responseCode);
                if (errorType == null) {
                    errorType = ClientErrorType.HTTPBadRequest;
                }
                errorHolder = new ClientErrorHolder(errorType.getId());
            }
        } catch (SocketTimeoutException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
            Log.e(LOG_TAG, "requestRegisterWithRemoteLogin failed with timeout!", e);
        } catch (SocketException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
            Log.e(LOG_TAG, "requestRegisterWithRemoteLogin failed with timeout!", e);
        } catch (IOException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
            Log.e(LOG_TAG, "requestRegisterWithRemoteLogin failed!", e);
        } catch (RuntimeException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
            Log.e(LOG_TAG, "requestRegisterWithRemoteLogin failed!", e);
        } finally {
            cleanupConnection(urlConnection, is, os);
        }

        // Unlike postRestRequest, a success does not clear the caller's holder or LAST_ERROR_ID;
        // only transport and HTTP-status failures are copied out here.
        if ((error != null) && (errorHolder != null)) {
            error.set(errorHolder);
            SmartHeaterDataManager.LAST_ERROR_ID = (errorHolder != null) ? errorHolder.getErrorTypeId() : 0L;
        }

        return result;
    }

    /**
     * Result of parsing remote login content: the login data, or the error type the content
     * produced. Both may be null.
     */
    public record RemoteLoginResult(@Nullable UserLoginData loginData, @Nullable ClientErrorType error) {
    }

    /**
     * Parses a login response body that was already fetched, without any network access. Null or
     * empty content gives HTTPBadRequest and no login data.
     */
    public RemoteLoginResult parseRegisterWithRemoteLogin(@Nullable String content) {
        ClientErrorHolder errorHolder = new ClientErrorHolder();
        UserLoginData loginData;

        if ((content == null) || (content.length() == 0)) {
            Log.e(LOG_TAG, "parseRegisterWithRemoteLogin no content!");
            loginData = null;
            errorHolder.setErrorTypeId(ClientErrorType.HTTPBadRequest.getId());
        } else {

            try {
                JsonNode rootNode = jsonMarshaller.readTree(content);
                // The holder is passed in so that a server error inside the content is recorded
                // first; the catch blocks below keep it and only fill in HTTPBadRequest when no id
                // was set.
                List<UserLoginData> loginDataList = jsonMarshaller.parseCommonJSONResponseSting(
                        rootNode, UserLoginData.class, errorHolder, cloudDataClassVersion, true);

                loginData = getFirstOrNull(loginDataList);
            } catch (IOException e) {
                Log.e(LOG_TAG, "parseRegisterWithRemoteLogin parse failed!", e);
                loginData = null;
                if (errorHolder.getErrorTypeId() == 0) {
                    errorHolder.setErrorTypeId(ClientErrorType.HTTPBadRequest.getId());
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "parseRegisterWithRemoteLogin paree failed!", e);
                loginData = null;
                if (errorHolder.getErrorTypeId() == 0) {
                    errorHolder.setErrorTypeId(ClientErrorType.HTTPBadRequest.getId());
                }
            }
        }

        // The holder's id is mapped back to an enum value, so the error type is whatever
        // ClientErrorType.getById gives for the id left in the holder.
        return new RemoteLoginResult(loginData, ClientErrorType.getById(errorHolder.getErrorTypeId()));
    }

    /**
     * Same retry rule as the postRestRequest wrapper: retry on the alternative base URL only when
     * the first call returns false, a holder exists and its code looks like a DNS problem. A
     * server answer of false with a non-DNS error is not retried.
     */
    private boolean deleteRestRequest(@NonNull String urlPath, RequestParameters urlParameters,
                                      @Nullable String authHeader, @Nullable ClientErrorHolder error,
                                      @Nullable Integer readTimeoutOverrideMs) {

        boolean res = deleteRestRequest(urlPath, urlParameters, authHeader, error, readTimeoutOverrideMs, false);

        if (!res && (error != null) && HTTPUtils.isHTTPCodePossiblyBadDNS((int) error.getErrorTypeId())) {
            Log.e(LOG_TAG, "deleteRestRequest retrying with alt url");
            res = deleteRestRequest(urlPath, urlParameters, authHeader, error, readTimeoutOverrideMs, true);
        }

        return res;
    }

    /**
     * DELETE counterpart of postRestRequest. It adds an optional Authorization header, sends form
     * parameters as a body when there are any, and reduces the parsed Boolean list with
     * unboxUpdateResult.
     */
    private boolean deleteRestRequest(@NonNull String urlPath, RequestParameters urlParameters,
                                      @Nullable String authHeader, @Nullable ClientErrorHolder error,
                                      @Nullable Integer readTimeoutOverrideMs, boolean useAlternativeBaseUrl) {
        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        InputStream is = null;

        List<Boolean> newObjects = null;
        ClientErrorHolder errorHolder = null;

        try {
            String url = getBaseUrl(useAlternativeBaseUrl) + urlPath;

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            setServerCertificate(urlConnection, url);

            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // The header value is used verbatim, for example the "NotSoBasic <signature>
            // <seconds>" string built by the deprecated requestCloseAccount.
            if (authHeader != null) {
                urlConnection.setRequestProperty("Authorization", authHeader);
            }

            urlConnection.setConnectTimeout(timeoutConnectionMs);
            int readTimeoutMs = (readTimeoutOverrideMs != null) ? readTimeoutOverrideMs : timeoutReadMs;
            urlConnection.setReadTimeout(readTimeoutMs);

            if ((urlParameters != null) && (urlParameters.parameters() != null) && (urlParameters.parameters().size() > 0)) {
                urlConnection.setDoOutput(true);
                // Same char-count and writeBytes pairing as the POST path, so the declared length
                // matches the bytes written.
                String paramString = HTTPUtils.getParamListAsString(urlParameters, null);
                urlConnection.setFixedLengthStreamingMode(paramString.length());
                os = urlConnection.getOutputStream();
                DataOutputStream wr = new DataOutputStream(os);
                wr.writeBytes(paramString);
                wr.flush();
                wr.close();
            }

            is = null;

            // Same watchdog scheme as postRestRequest: delay is connect plus read timeout,
            // cancelled once the status code arrives.
            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(urlConnection);
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + readTimeoutMs);
            int responseCode = urlConnection.getResponseCode();
            disconnectRunnable.cancel();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
                HTTPUtils.JsonParseResultList<Boolean> parseResult =
                        HTTPUtils.parseJsonResponse(is, true, Boolean.class, cloudDataClassVersion, jsonMarshaller);

                if (parseResult != null) {
                    newObjects = parseResult.result();
                }
                errorHolder = (parseResult != null) ? parseResult.error() : null;
            } else {

                ClientErrorType errorType = ClientErrorType.getById(responseCode);
                if (errorType == null) {
                    errorType = ClientErrorType.HTTPBadRequest;
                }
                errorHolder = new ClientErrorHolder(errorType.getId());
            }
        } catch (SocketTimeoutException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
            Log.e(LOG_TAG, "deleteRestRequest failed with timeout! " + urlPath, e);
        } catch (SocketException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
            Log.e(LOG_TAG, "deleteRestRequest failed with timeout! " + urlPath, e);
        } catch (IOException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
            Log.e(LOG_TAG, "deleteRestRequest failed! " + urlPath, e);
        } catch (RuntimeException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
            Log.e(LOG_TAG, "deleteRestRequest failed! " + urlPath, e);
        } finally {
            cleanupConnection(urlConnection, is, os);
        }

        if (error != null) {
            error.set(errorHolder);
            SmartHeaterDataManager.LAST_ERROR_ID = (errorHolder != null) ? errorHolder.getErrorTypeId() : 0L;
        }
        // A result counts as true only when the first parsed element is Boolean.TRUE; a failure,
        // an empty list or false all give false.
        return unboxUpdateResult(newObjects);
    }

    /**
     * @param method                 rest request method
     * @param urlPath                relative url path
     * @param jsonBody               json post body
     * @param authHeader             auth header value
     * @param objectType             data type to parse data
     * @param error                  error holder
     * @param readTimeoutOverrideMs  the total read timeout
     * @param useAlternativeBaseUrl  true to use the alt url
     * @param <T>                    data type to parse
     * @return list of parsed data
     */
    private <T> List<T> restRequest(String method, @NonNull String urlPath, @Nullable String jsonBody,
                                    @Nullable String authHeader, Class<T> objectType,
                                    @Nullable ClientErrorHolder error, @Nullable Integer readTimeoutOverrideMs,
                                    boolean useAlternativeBaseUrl) {
        // JSON variant used by makeUserRequest: any method name, JSON content type, optional
        // Authorization header, and no alternative-host retry of its own.
        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        InputStream is = null;

        List<T> newObjects = null;
        ClientErrorHolder errorHolder = null;

        try {
            String url = getBaseUrl(useAlternativeBaseUrl) + urlPath;

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            setServerCertificate(urlConnection, url);

            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // Set on every call, even when no body is written.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if (authHeader != null) {
                urlConnection.setRequestProperty("Authorization", authHeader);
            }

            urlConnection.setConnectTimeout(timeoutConnectionMs);
            int readTimeoutMs = (readTimeoutOverrideMs != null) ? readTimeoutOverrideMs : timeoutReadMs;
            urlConnection.setReadTimeout(readTimeoutMs);

            // A null or empty body sends nothing and leaves output disabled.
            if ((jsonBody != null) && jsonBody.length() > 0) {

                urlConnection.setDoOutput(true);

                // The body is encoded to UTF-8 first and its byte count is used as the fixed
                // length, so multibyte characters are counted correctly, unlike the char-count
                // form paths.
                byte[] jsonBytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                urlConnection.setFixedLengthStreamingMode(jsonBytes.length);
                os = urlConnection.getOutputStream();
                DataOutputStream wr = new DataOutputStream(os);
                wr.write(jsonBytes);
                wr.flush();
                wr.close();
            }

            is = null;

            // Watchdog delay is connect plus read timeout, cancelled as soon as the status code is
            // known.
            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(urlConnection);
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + readTimeoutMs);
            int responseCode = urlConnection.getResponseCode();
            disconnectRunnable.cancel();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
                HTTPUtils.JsonParseResultList<T> parseResult =
                        HTTPUtils.parseJsonResponse(is, true, objectType, cloudDataClassVersion, jsonMarshaller);

                if (parseResult != null) {
                    newObjects = parseResult.result();
                }
                errorHolder = (parseResult != null) ? parseResult.error() : null;
            } else {

                ClientErrorType errorType = ClientErrorType.getById(responseCode);
                if (errorType == null) {
                    errorType = ClientErrorType.HTTPBadRequest;
                }
                errorHolder = new ClientErrorHolder(errorType.getId());
            }
        } catch (SocketTimeoutException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
            Log.e(LOG_TAG, "postRestRequest failed with timeout! " + urlPath, e);
        } catch (SocketException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
            Log.e(LOG_TAG, "postRestRequest failed with timeout! " + urlPath, e);
        } catch (IOException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
            Log.e(LOG_TAG, "postRestRequest failed! " + urlPath, e);
        } catch (RuntimeException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
            Log.e(LOG_TAG, "postRestRequest failed! " + urlPath, e);
        } finally {
            cleanupConnection(urlConnection, is, os);
        }

        // Same reporting as the form paths: the holder is set only when given, and the shared
        // LAST_ERROR_ID becomes 0 on a clean success.
        if (error != null) {
            error.set(errorHolder);
            SmartHeaterDataManager.LAST_ERROR_ID = (errorHolder != null) ? errorHolder.getErrorTypeId() : 0L;
        }
        return newObjects;
    }

    /**
     * Gives null for a null or empty list; otherwise the first element. Any further elements are
     * ignored by every caller that reduces a result this way.
     */
    @Nullable
    private static <T> T getFirstOrNull(@Nullable List<T> list) {
        T result = null;
        if (list != null && list.size() > 0) {
            result = list.get(0);
        }
        return result;
    }

    private static boolean unboxUpdateResult(List<Boolean> booleanList) {
        // Boolean.TRUE.equals makes null lists, empty lists, a leading false and a leading null
        // element all count as false.
        return Boolean.TRUE.equals(getFirstOrNull(booleanList));
    }

    // Requests

    private RequestParameters getPostParamListWithSignature(Object... values) {
        // The returned parameters hold only "signature"; callers add the actual form fields
        // afterwards, while most signed values travel in the URL path instead of the body.
        RequestParameters parameters = new RequestParameters();
        // The values are handed to the signer in the order given, so each caller's argument order
        // is part of what gets signed and can differ from the order of the path segments.
        parameters.add("signature", getSignature(values));
        return parameters;
    }

    @Nullable
    private String getSignature(Object... values) {
        // Without a key the signature value is null; the methods that check
        // ensureWithUserAndVersions never get here in that state.
        if (privateKey != null) {
            return keys.signClientData(privateKey, values);
        } else {
            return null;
        }
    }

    @Nullable
    private String getSignatureWithKey(@Nullable String key, Object... values) {
        // Signs with an explicit key instead of the stored one; null when that key is null.
        if (key != null) {
            return keys.signClientData(key, values);
        } else {
            return null;
        }
    }

    /**
     * Precondition for most requests: a signing key and cloud version info must both be present.
     * When both are missing only the key message is logged; loginId is not checked here.
     */
    private boolean ensureWithUserAndVersions() {
        if ((privateKey == null) || (cloudVersionInfo == null)) {
            if (privateKey == null) {
                Log.e(LOG_TAG, "ensureWithUserAndVersions missing encryption key!");
            } else {
                Log.e(LOG_TAG, "ensureWithUserAndVersions missing version infos!");
            }
            return false;
        }
        return true;
    }

    /**
     * Adds the client descriptors and time zone fields to an existing parameter set; a null set is
     * left alone.
     */
    private void appendLocalisationParams(int timeOffset, String timeZone, String localeName,
                                          boolean changeLocale, RequestParameters postParams) {
        if (postParams != null) {
            postParams.add("appVersion", appVersion);
            postParams.add("device", deviceName);
            postParams.add("os", osVersion);
            postParams.add("timeOffset", Integer.toString(timeOffset));
            postParams.add("timeZone", timeZone);
            // The same locale value goes under "localeName" when changeLocale is true (only the
            // Google registration passes true) and under "locale" otherwise.
            postParams.add(changeLocale ? "localeName" : "locale", localeName);
        }
    }

    /**
     * Unsigned and sent with no body, so it works before login. The result is not stored; the
     * caller must pass it to setCloudVersionInfo before signed requests are allowed.
     */
    public ServiceVersionInfo requestServiceVersionInfo(@Nullable ClientErrorHolder error) {
        String url = "/rest/users/version_info";
        return getFirstOrNull(postRestRequest(url, null, ServiceVersionInfo.class, error));
    }

    /**
     * Registers or logs in with a Google id token. There is no signature because no key exists
     * yet; the app string and localisation fields (with "localeName") go in the form body.
     */
    public UserLoginData requestRegisterWithRemoteLoginGoogle(@Nullable String idToken, Long termsAcceptTime,
                                                              int timeOffset, String timeZone, String locale,
                                                              @Nullable ClientErrorHolder error) {
        RequestParameters postParams = new RequestParameters();
        postParams.add("idToken", idToken);
        postParams.add("app", getAppParam());

        // The terms time is optional and sent only when given, in the same way for the other login
        // and signup calls.
        if (termsAcceptTime != null) {
            postParams.add("termsAcceptTime", termsAcceptTime.toString());
        }

        appendLocalisationParams(timeOffset, timeZone, locale, true, postParams);

        String url = "/rest/users/google-android/id";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    /**
     * Creates a native account from email and password; first and last name are sent only when
     * non-null.
     */
    public UserLoginData requestSignupNative(@Nullable String email, @Nullable String password,
                                             Long termsAcceptTime, @Nullable String firstname,
                                             @Nullable String lastname, int timeOffset,
                                             String timeZone, String locale,
                                             @Nullable ClientErrorHolder error) {
        RequestParameters postParams = new RequestParameters();
        postParams.add("login", email);
        postParams.add("password", password);
        postParams.add("app", getAppParam());

        if (termsAcceptTime != null) {
            postParams.add("termsAcceptTime", termsAcceptTime.toString());
        }

        if (firstname != null) {
            postParams.add("firstName", firstname);
        }
        if (lastname != null) {
            postParams.add("lastName", lastname);
        }

        appendLocalisationParams(timeOffset, timeZone, locale, false, postParams);

        String url = "/rest/users/native";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    /**
     * Starts a demo account with no credentials, only optional terms time and localisation fields.
     */
    public UserLoginData requestStartDemo(Long termsAcceptTime, int timeOffset, String timeZone,
                                          String locale, @Nullable ClientErrorHolder error) {
        RequestParameters postParams = new RequestParameters();

        if (termsAcceptTime != null) {
            postParams.add("termsAcceptTime", termsAcceptTime.toString());
        }

        appendLocalisationParams(timeOffset, timeZone, locale, false, postParams);

        String url = "/rest/users/native/demo";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    /**
     * Registers through an invitation token sent in the body; no signature, since the caller has
     * no key yet.
     */
    public UserLoginData requestRegisterWithInvitation(@Nullable String invitationToken,
                                                       Long termsAcceptTime, int timeOffset,
                                                       String timeZone, String locale,
                                                       @Nullable ClientErrorHolder error) {
        RequestParameters postParams = new RequestParameters();
        postParams.add("invitation", invitationToken);

        if (termsAcceptTime != null) {
            postParams.add("termsAcceptTime", termsAcceptTime.toString());
        }

        appendLocalisationParams(timeOffset, timeZone, locale, false, postParams);

        String url = "/rest/users/native/register/invitation";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    /**
     * Native login with email and password; unlike signup it sends no app string.
     */
    public UserLoginData requestLoginNative(@Nullable String email, @Nullable String password,
                                            Long termsAcceptTime, int timeOffset, String timeZone,
                                            String locale, @Nullable ClientErrorHolder error) {
        RequestParameters postParams = new RequestParameters();
        postParams.add("login", email);
        postParams.add("password", password);

        if (termsAcceptTime != null) {
            postParams.add("termsAcceptTime", termsAcceptTime.toString());
        }

        appendLocalisationParams(timeOffset, timeZone, locale, false, postParams);

        String url = "/rest/users/login/id";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    /**
     * Unsigned. The email is HTTP-encoded into the path before the fixed trailing segment, and the
     * app string goes in the body.
     */
    public boolean requestStartNativePasswordReset(String email, @Nullable ClientErrorHolder error) {
        RequestParameters postParams = new RequestParameters();
        postParams.add("app", getAppParam());

        String url = "/rest/users/reset_password/" + encodeHTTPString(email) + "/2";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    public boolean requestStartEmailChange(String email, @Nullable ClientErrorHolder error) {
        // Whole seconds since the epoch; the same value goes into both the signature and the path,
        // so the two must come from this one variable.
        long epochSeconds = System.currentTimeMillis() / 1000L;
        // The signed values are loginId, email, the constant 1 and the seconds, matching the
        // values that follow start_change_email in the path.
        RequestParameters postParams = getPostParamListWithSignature(loginId, email, 1L, epochSeconds);

        String url = "/rest/users/" + loginId + "/start_change_email/" + encodeHTTPString(email) + "/1/" + epochSeconds;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    public boolean requestFinishEmailChange(String email, @Nullable ClientErrorHolder error) {
        // Same signing scheme as requestStartEmailChange, with its own seconds value taken at this
        // call.
        long epochSeconds = System.currentTimeMillis() / 1000L;
        RequestParameters postParams = getPostParamListWithSignature(loginId, email, 1L, epochSeconds);

        String url = "/rest/users/" + loginId + "/finish_change_email/" + encodeHTTPString(email) + "/1/" + epochSeconds;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Finishes a password reset with a token and new password, both in the body, and returns the
     * login data on success.
     */
    @Deprecated
    public UserLoginData requestFinishPasswordResetByToken(@Nullable String token, @Nullable String newPassword, Long termsAcceptTime,
                                                           int timeOffset, String timeZone, String locale,
                                                           @Nullable ClientErrorHolder error) {
        RequestParameters postParams = new RequestParameters();
        postParams.add("key", token);
        postParams.add("password", newPassword);

        if (termsAcceptTime != null) {
            postParams.add("termsAcceptTime", termsAcceptTime.toString());
        }

        appendLocalisationParams(timeOffset, timeZone, locale, false, postParams);

        String url = "/rest/users/change_pass";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    /**
     * Finishes a reset with a code; the new password is optional and sent only when non-null.
     */
    public UserLoginData requestFinishPasswordResetByCode(@Nullable String code, @Nullable String newPassword, Long termsAcceptTime,
                                                           int timeOffset, String timeZone, String locale,
                                                           @Nullable ClientErrorHolder error) {
        RequestParameters postParams = new RequestParameters();
        postParams.add("code", code);

        if (newPassword != null) {
            postParams.add("password", newPassword);
        }

        if (termsAcceptTime != null) {
            postParams.add("termsAcceptTime", termsAcceptTime.toString());
        }

        appendLocalisationParams(timeOffset, timeZone, locale, false, postParams);

        String url = "/rest/users/reset_pass_code";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    /**
     * Fetches the current user's record; the signature covers only loginId.
     */
    public UserLoginData requestGetUserInfo(@Nullable ClientErrorHolder error) {

        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);

        String url = "/rest/users/" + loginId + "/info";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    public UserLoginData requestSetUserGeneralFields(UserLoginData userData, @Nullable ClientErrorHolder error) {

        if (!ensureWithUserAndVersions()) {
            return null;
        }

        // Refuses data with no id or with an id other than the logged-in user's, returning null
        // before any request.
        if ((userData == null) || (userData.getId() == null) ||
                !userData.getId().equals(loginId)) {
            Log.e(LOG_TAG, "requestSetUserGeneralFields: invalid data!");
            return null;
        }

        String paramString = null;

        try {
            // Serialised with the current data model version; the same JSON string is signed and
            // sent as "user_data".
            paramString = jsonMarshaller.writeSpecificItem(userData, UserLoginData.class, cloudDataClassVersion);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "requestSetUserGeneralFields: could not serialise!", e);
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, paramString);
        postParams.add("user_data", paramString);

        String url = "/rest/users/" + loginId + "/set_user_data";
        return getFirstOrNull(postRestRequest(url, postParams, UserLoginData.class, error));
    }

    /**
     * Signed with loginId only; true only when the server's first result is true.
     */
    public boolean requestUnlinkGoogleHome(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);

        String url = "/rest/users/" + loginId + "/unlink_gh";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Goes through makeUserRequest, so the precondition check and the signed JSON header happen
     * there; the 1L is passed as the request's second constructor argument.
     */
    public boolean requestIntegrationUnlink(long integrationId, @Nullable ClientErrorHolder error) {
        IUserAppRequest request = new UnlinkIntegrationRequest(loginId, 1L, integrationId);

        return unboxUpdateResult(
                makeUserRequest("POST", request, "/rest/users/integration/unlink", Boolean.class, error));
    }

    /**
     * Sends the close request as a signed JSON DELETE through makeUserRequest.
     */
    public boolean requestCloseAccount(@Nullable ClientErrorHolder error) {
        IUserAppRequest request = new CloseAccountRequest(loginId, 1L);

        return unboxUpdateResult(
                makeUserRequest("DELETE", request, "/rest/users/remove", Boolean.class, error));
    }

    /**
     * Older close-account path. It signs with the key and id from the given LoginInfo rather than
     * the stored ones, sends them as a "NotSoBasic <signature> <seconds>" Authorization header on
     * a DELETE, and uses the extra-long read timeout.
     */
    @Deprecated
    public boolean requestCloseAccount(@Nullable SmartHeaterDataManager.LoginInfo loginInfo, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        long epochSeconds = System.currentTimeMillis() / 1000L;
        String authHeader = "NotSoBasic " + getSignatureWithKey(
                loginInfo.privateKey(), loginInfo.loginId(), epochSeconds)
                + " " + epochSeconds;

        String url = "/rest/users/ceci_nest_pas_un_rest/" + loginInfo.loginId();
        return deleteRestRequest(url, null, authHeader, error, extraLongTimeoutMs);
    }

    public boolean requestAcceptTerms(Long termsAcceptTime, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        // A missing time returns false without a request; the time is signed and also sent as
        // "termsAcceptTime".
        if (termsAcceptTime == null) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, termsAcceptTime);
        postParams.add("termsAcceptTime", termsAcceptTime.toString());

        String url = "/rest/users/" + loginId + "/accept_terms";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Registers a push token. The token, app string and OS string are each HTTP-encoded into the
     * path and signed, in that order after loginId; a null token returns false.
     */
    public boolean requestRegisterForPushNotifications(String token, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if (token == null) {
            return false;
        }

        String appParam = getAppParam();
        RequestParameters postParams = getPostParamListWithSignature(loginId, token, appParam, osVersion);

        String url = "/rest/users/" + loginId + "/notifications/token/" + encodeHTTPString(token) +
                "/" + encodeHTTPString(appParam) + "/" + encodeHTTPString(osVersion) + "/add";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Mirror of registration with a trailing "remove" segment; in addition it returns false when
     * no login id is set.
     */
    public boolean requestUnregisterForPushNotifications(@Nullable String token, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if (token == null) {
            return false;
        }

        if (loginId == null) {
            return false;
        }

        String appParam = getAppParam();
        RequestParameters postParams = getPostParamListWithSignature(loginId, token, appParam, osVersion);

        String url = "/rest/users/" + loginId + "/notifications/token/" + encodeHTTPString(token) +
                "/" + encodeHTTPString(appParam) + "/" + encodeHTTPString(osVersion) + "/remove";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    public UserAppData requestGetAppData(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        // The device type comes from the static ProjectUIUtils.isGlamox() check and not from this
        // client's isGlamox field, so the two settings are independent.
        long userDeviceTypeId = ProjectUIUtils.isGlamox() ? UserDeviceType.AndroidGlamox.getId() : UserDeviceType.AndroidAdax.getId();

        RequestParameters postParams = getPostParamListWithSignature(loginId, userDeviceTypeId);

        String url = "/rest/users/" + loginId + "/get_app/" + userDeviceTypeId;
        return getFirstOrNull(postRestRequest(url, postParams, UserAppData.class, error));
    }

    /**
     * Records a rating prompt: the time and the 1/0 answer are signed and also sent as
     * "offeredTime" and "ok" form fields, and the updated app data is returned.
     */
    public UserAppData requestSetAppRating(long time, boolean ok, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        long userDeviceTypeId = ProjectUIUtils.isGlamox() ? UserDeviceType.AndroidGlamox.getId() : UserDeviceType.AndroidAdax.getId();
        int okId = ok ? 1 : 0;

        RequestParameters postParams = getPostParamListWithSignature(loginId, userDeviceTypeId, time, okId);
        postParams.add("offeredTime", Long.toString(time));
        postParams.add("ok", Integer.toString(okId));

        String url = "/rest/users/" + loginId + "/set_app_rating/" + userDeviceTypeId;
        return getFirstOrNull(postRestRequest(url, postParams, UserAppData.class, error));
    }

    /**
     * Returns the whole parsed list, or null on failure or a failed precondition.
     */
    public List<UserInGroup> requestGetOwnedGroupUsers(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);

        String url = "/rest/users/" + loginId + "/users/";
        return postRestRequest(url, postParams, UserInGroup.class, error);
    }

    public boolean requestRemoveUserFromGroup(long groupId, long userId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        // Signed in the order group, login, user, while the path places loginId first.
        RequestParameters postParams = getPostParamListWithSignature(groupId, loginId, userId);

        String url = "/rest/users/" + loginId + "/" + groupId + "/users/" + userId + "/remove/";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Lists invitations this user has sent that are still pending, signed with loginId only.
     */
    public List<Invitation> requestGetInvitations(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);

        String url = "/rest/users/" + loginId + "/invitations/pending/";
        return postRestRequest(url, postParams, Invitation.class, error);
    }

    /**
     * Invites by email through makeUserRequest; the app string travels inside the JSON request.
     */
    public boolean requestInvitationAdd(String email, @Nullable String name, Long groupId,
                                        boolean makeOwner, @Nullable ClientErrorHolder error) {
        IUserAppRequest request = new InviteUsersRequest(loginId, 1L, groupId, email,
                name, makeOwner, getAppParam());
        return unboxUpdateResult(
                makeUserRequest("POST", request, "/rest/users/invitations/add", Boolean.class, error));
    }

    /**
     * Cancels an invitation; signed in the order invitation id, then login id.
     */
    public boolean requestInvitationRemove(long invitationId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(invitationId, loginId);

        String url = "/rest/users/" + loginId + "/invitations/" + invitationId + "/remove/";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Lists the user's groups with a signature over loginId only.
     */
    @Deprecated
    public List<UserGroup> requestGetUserGroups(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);

        String url = "/rest/users/" + loginId + "/groups/";
        return postRestRequest(url, postParams, UserGroup.class, error);
    }

    /**
     * Lists invitations addressed to the current user.
     */
    public List<Invitation> requestGetInvitedTo(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);

        String url = "/rest/users/" + loginId + "/invitations/";
        return postRestRequest(url, postParams, Invitation.class, error);
    }

    /**
     * This overload has no ensureWithUserAndVersions check; it signs the token with loginId and
     * sends the token as "invitationToken".
     */
    public boolean requestAcceptInvitation(@Nullable String token, @Nullable ClientErrorHolder error) {
        RequestParameters postParams = getPostParamListWithSignature(token, loginId);
        postParams.add("invitationToken", token);

        String url = "/rest/users/" + loginId + "/invitations/accept/token/";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Accepts by id, signed as invitation id then login id.
     */
    public boolean requestAcceptInvitation(long invitationId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(invitationId, loginId);

        String url = "/rest/users/" + loginId + "/invitations/" + invitationId + "/accept/";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Same shape as the accept-by-id call, with a reject segment.
     */
    public boolean requestRejectInvitation(long invitationId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(invitationId, loginId);

        String url = "/rest/users/" + loginId + "/invitations/" + invitationId + "/reject/";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The millisecond time is signed and put in the path, so every call gives a different URL and
     * signature.
     */
    public List<RemoteUserServiceClientLink> requestGetRemoteUserServiceClientLinks(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        long time = System.currentTimeMillis();

        RequestParameters postParams = getPostParamListWithSignature(loginId, time);

        String url = "/rest/users/" + loginId + "/remote_user_service_links/" + time;
        return postRestRequest(url, postParams, RemoteUserServiceClientLink.class, error);
    }

    /**
     * Like the remote-link listing, but with a different path and the link type as the last
     * segment; the type is not signed.
     */
    public List<RemoteUserServiceClientLink> requestGetUserServiceClientLinks(int linkType, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        long time = System.currentTimeMillis();

        RequestParameters postParams = getPostParamListWithSignature(loginId, time);

        String url = "/rest/users/" + loginId + "/user_service_links/" + time + "/" + linkType;
        return postRestRequest(url, postParams, RemoteUserServiceClientLink.class, error);
    }

    public RemoteUserServiceClientLink requestRemoteUserServiceClientLinkAdd(@Nullable String name, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        // An empty or null name returns null before any request; the name is HTTP-encoded into the
        // path and signed unencoded.
        if (StringUtils.isEmpty(name)) {
            return null;
        }

        long time = System.currentTimeMillis();

        RequestParameters postParams = getPostParamListWithSignature(loginId, name, time);

        String url = "/rest/users/" + loginId + "/remote_user_service_link/add/" + encodeHTTPString(name) + "/" + time;
        return getFirstOrNull(postRestRequest(url, postParams, RemoteUserServiceClientLink.class, error));
    }

    /**
     * Signed as login, link, time; the path holds the link id before the time.
     */
    public boolean requestRemoteUserServiceClientLinkRemove(long linkId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        long time = System.currentTimeMillis();

        RequestParameters postParams = getPostParamListWithSignature(loginId, linkId, time);

        String url = "/rest/users/" + loginId + "/remote_user_service_link/" + linkId + "/remove/" + time;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Same empty-name guard as the add call; the new name is encoded into the path.
     */
    public boolean requestRemoteUserServiceClientLinkSetName(long linkId, @Nullable String name, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if (StringUtils.isEmpty(name)) {
            return false;
        }

        long time = System.currentTimeMillis();

        RequestParameters postParams = getPostParamListWithSignature(loginId, linkId, name, time);

        String url = "/rest/users/" + loginId + "/remote_user_service_link/" + linkId + "/set_name/" + encodeHTTPString(name) + "/" + time;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The report text is signed and sent as "message"; a null text is not rejected here.
     */
    public boolean requestAddAppReport(@Nullable String text, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, text);
        postParams.add("message", text);

        String url = "/rest/users/" + loginId + "/add_app_report";
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Creates a home and returns the new id parsed as the first Long. The home type goes in the
     * body unsigned.
     */
    public Long requestGroupAdd(String groupName, Long locationType, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        if (groupName == null) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(groupName, loginId);
        postParams.add("homeType", locationType.toString());

        String url = "/rest/zones/register_home/" +
                encodeHTTPString(groupName) + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Long.class, error));
    }

    /**
     * Deletes a home; signed as login then group, while the path puts the group first.
     */
    public boolean requestGroupRemove(long groupId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, groupId);

        String url = "/rest/zones/remove_home/" +
                groupId + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Name, login and group are signed; the home type and the optional house size go in the body
     * unsigned.
     */
    public boolean requestSetGroupData(long groupId, @Nullable String groupName,
                                       long locationType, @Nullable Integer houseSizeId,
                                       @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if ((groupName == null) || (groupName.length() == 0)) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(groupName, loginId, groupId);
        postParams.add("homeType", Long.toString(locationType));

        if (houseSizeId != null) {
            postParams.add("houseSize", houseSizeId.toString());
        }

        String url = "/rest/zones/update_home/" +
                groupId + "/" +
                encodeHTTPString(groupName) + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Lists all zones with localisation fields appended to the signed parameters.
     */
    @Deprecated
    public List<Zone> requestGetZonesAll(int timeOffset, String timeZone, String locale,
                                         @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);
        appendLocalisationParams(timeOffset, timeZone, locale, false, postParams);

        String url = "/rest/zones/list/" + loginId;
        return postRestRequest(url, postParams, Zone.class, error);
    }

    /**
     * Fetches a single zone; signed as login then zone id.
     */
    public Zone requestGetZone(long zoneId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, zoneId);

        String url = "/rest/zones/" + zoneId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Zone.class, error));
    }

    /**
     * A null temperature returns null with no request; on success the server returns the updated
     * zone.
     */
    public Zone requestSetZoneTargetTemp(long zoneId, Integer temperature, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        if (temperature == null) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, temperature);

        String url = "/rest/zones/" + zoneId + "/target_temperature/" +
                loginId + "/" +
                temperature;
        return getFirstOrNull(postRestRequest(url, postParams, Zone.class, error));
    }

    /**
     * The calibration value is a plain int placed in the path; true only when the server confirms.
     */
    public boolean requestSetZoneTemperatureCalibration(long zoneId, int temperature, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, temperature);

        String url = "/rest/zones/" + zoneId + "/temperature_calibration/" +
                loginId + "/" +
                temperature;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The flag is sent as 1 or 0. For example, enabled with bounds 5 and 25 ends the path in
     * "/1/5/25"; all five values are signed.
     */
    public boolean requestSetZoneTemperatureEvents(long zoneId, boolean enableEvents, int lowerTemperature,
                                                   int higherTemperature, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        long enableEventsInt = enableEvents ? 1 : 0;

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, enableEventsInt,
                lowerTemperature, higherTemperature);

        String url = "/rest/zones/" + zoneId + "/temperature_events/" +
                loginId + "/" +
                enableEventsInt + "/" +
                lowerTemperature + "/" +
                higherTemperature;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The lock flag becomes 1 or 0 and comes before loginId in the path.
     */
    public boolean requestSetZoneChildLock(long zoneId, boolean enableLock, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        long enableLockInt = enableLock ? 1 : 0;

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, enableLockInt);

        String url = "/rest/zones/" + zoneId + "/child_lock/" +
                enableLockInt + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Same 1/0 encoding and path shape as the child lock call.
     */
    public boolean requestSetOpenWindowDetection(long zoneId, boolean enableWindowDetection, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        long enableWindowDetectionInt = enableWindowDetection ? 1 : 0;

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, enableWindowDetectionInt);

        String url = "/rest/zones/" + zoneId + "/open_window_detection/" +
                enableWindowDetectionInt + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Same 1/0 encoding and path shape as the child lock call.
     */
    public boolean requestSetAdaptiveStart(long zoneId, boolean enableAdaptiveStart, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        long enableAdaptiveStartInt = enableAdaptiveStart ? 1 : 0;

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, enableAdaptiveStartInt);

        String url = "/rest/zones/" + zoneId + "/adaptive_start/" +
                enableAdaptiveStartInt + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Percent, trigger minutes and mode id are signed and placed in the path in the same order,
     * with loginId last.
     */
    public boolean requestSetPowerLimit(long zoneId, int limitPercent, int triggerMinutes, long forModeId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, limitPercent,
                triggerMinutes, forModeId, loginId);

        String url = "/rest/zones/" + zoneId + "/set_power_limit/" +
                limitPercent + "/" +
                triggerMinutes + "/" +
                forModeId + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Assigns a schedule to a zone and returns the updated zone.
     */
    public Zone requestSetZoneSchedule(long zoneId, long scheduleId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, scheduleId);

        String url = "/rest/zones/" + zoneId + "/schedule/" +
                scheduleId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Zone.class, error));
    }

    /**
     * Manual control is sent as 1 or 0; signed as zone, value, login.
     */
    public Zone requestSetZoneManualControl(long zoneId, boolean enableManualControl,
                                            @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        long manualControlValue = (enableManualControl) ? 1 : 0;

        RequestParameters postParams = getPostParamListWithSignature(zoneId, manualControlValue, loginId);

        String url = "/rest/zones/" + zoneId + "/manual_control/" +
                manualControlValue + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Zone.class, error));
    }

    public Zone requestSetZoneAway(long zoneId, boolean away, Timestamp from, Timestamp to, Integer temp,
                                   @Nullable ClientErrorHolder error) {

        if (!ensureWithUserAndVersions()) {
            return null;
        }

        // Absent dates and temperature are sent as 0. For example, away true with no dates or
        // temperature gives "/away/1/0/0/0/<loginId>/"; the dates are epoch milliseconds from
        // Timestamp.getTime.
        Long awayValue = away ? 1L : 0L;
        Long fromValue = (from != null) ? from.getTime() : 0L;
        Long toValue = (to != null) ? to.getTime() : 0L;
        Integer tempValue = (temp != null) ? temp : 0;

        RequestParameters postParams = getPostParamListWithSignature(loginId, zoneId, awayValue, fromValue,
                toValue, tempValue);

        String url = "/rest/zones/" + zoneId + "/away/" +
                awayValue + "/" +
                fromValue + "/" +
                toValue + "/" +
                tempValue + "/" +
                loginId + "/";
        return getFirstOrNull(postRestRequest(url, postParams, Zone.class, error));
    }

    /**
     * An empty or null name returns false before any request; the name is encoded into the path.
     */
    public boolean requestSetZoneName(long zoneId, @Nullable String zoneName, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if ((zoneName == null) || (zoneName.length() == 0)) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, zoneName);

        String url = "/rest/zones/" + zoneId + "/name/" +
                encodeHTTPString(zoneName) + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Sets an away mode value, taken as given, for a zone.
     */
    @Deprecated
    public boolean requestSetZoneAwayMode(long zoneId, long zoneAway, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, zoneId, zoneAway);

        String url = "/rest/zones/" + zoneId + "/away/mode/" +
                zoneAway + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Name, target temperature and group are all required; the udid segment is the constant 0,
     * which is signed as well. The new zone id is returned.
     */
    public Long requestZoneAdd(String zoneName, Integer targetTemp, Long groupId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        if ((zoneName == null) || (zoneName.length() == 0)) {
            return null;
        }

        if ((targetTemp == null) || (groupId == null)) {
            return null;
        }

        Long udid = 0L;

        RequestParameters postParams = getPostParamListWithSignature(zoneName, loginId,
                groupId, udid, targetTemp);

        String url = "/rest/zones/register/" +
                encodeHTTPString(zoneName) + "/" +
                udid + "/" +
                targetTemp + "/" +
                groupId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Long.class, error));
    }

    public boolean requestZoneRemove(long zoneId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        // The constant 2 goes into both the path and the signature, ahead of the zone id.
        long zoneType = 2;
        RequestParameters postParams = getPostParamListWithSignature(zoneType, zoneId, loginId);

        String url = "/rest/zones/unregister/" +
                zoneType + "/" +
                zoneId + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Adds one heater to a zone.
     */
    public boolean requestSetZoneDevice(long zoneId, long heaterId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, heaterId);

        String url = "/rest/zones/" + zoneId + "/heaters/add/" +
                heaterId + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Sends the whole id list as JSON in "heaters" and signs that JSON string; a serialisation
     * failure returns false before any request.
     */
    @Deprecated
    public boolean requestSetZoneDevices(long zoneId, List<Long> heaterIds, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        String paramString;
        try {
            paramString = jsonMarshaller.writeSpecificList(heaterIds, Long.class, cloudDataClassVersion);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "requestSetZoneDevices could not serialise ids!", e);
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, paramString);

        postParams.add("heaters", paramString);

        String url = "/rest/zones/" + zoneId + "/heaters/update/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    @Deprecated
    public List<HeaterInfo> requestGetDevicesAll(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        // The constant fetch mode 2 is signed and placed in the path ahead of loginId.
        long deviceFetchMode = 2;

        RequestParameters postParams = getPostParamListWithSignature(deviceFetchMode, loginId);

        String url = "/rest/heaters/list/" +
                deviceFetchMode + "/" +
                loginId;
        return postRestRequest(url, postParams, HeaterInfo.class, error);
    }

    /**
     * Lists the heaters of one zone.
     */
    @Deprecated
    public List<HeaterInfo> requestGetDevicesForZone(long zoneId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId);

        String url = "/rest/zones/" + zoneId + "/heaters/" +
                loginId;
        return postRestRequest(url, postParams, HeaterInfo.class, error);
    }

    /**
     * Fetches one heater by the given id; signed as login then that id.
     */
    public HeaterInfo requestGetSigfoxDevice(long sigfoxId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, sigfoxId);

        String url = "/rest/heaters/sigheater/" +
                sigfoxId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, HeaterInfo.class, error));
    }

    /**
     * Fetches one heater by id.
     */
    public HeaterInfo requestGetDevice(long heaterId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, heaterId);

        String url = "/rest/heaters/heater/" +
                heaterId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, HeaterInfo.class, error));
    }

    /**
     * Returns null before any request when the name is empty or the group is missing. The local
     * password is signed and also sent as "localPassword", and a null registration type is sent as
     * UNKNOWN; type and retry count go in the body unsigned.
     */
    public HeaterLoginData requestDeviceAdd(long internalId, String heaterName,
                                            String newLocalPassword, Long groupId,
                                            RegistrationType registrationType, int registrationRetryCount,
                                            @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        String internalIdString = Long.toString(internalId);

        if ((heaterName == null) || (heaterName.length() == 0)) {
            return null;
        }

        if (groupId == null) {
            return null;
        }

        Long udid = 0L;

        RequestParameters postParams = getPostParamListWithSignature(internalId, loginId,
                groupId, udid, heaterName, newLocalPassword);

        postParams.add("localPassword", newLocalPassword);

        if (registrationType == null) {
            registrationType = RegistrationType.UNKNOWN;
        }

        postParams.add("registrationType", Long.toString(registrationType.getId()));
        postParams.add("registrationRetryCount", Integer.toString(registrationRetryCount));

        String url = "/rest/heaters/register/" +
                internalIdString + "/" +
                encodeHTTPString(heaterName) + "/" +
                udid + "/" +
                groupId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, HeaterLoginData.class, error));
    }

    /**
     * Registers through a token. Token, name and password are HTTP-encoded into the path, and
     * unlike requestDeviceAdd the registration type and retry count are part of the signature as
     * well as the body.
     */
    public HeaterLoginData requestDeviceAddQuick(String registrationToken,
                                                 String deviceName, String password,
                                                 Long groupId,
                                                 RegistrationType registrationType,
                                                 int registrationRetryCount,
                                                 @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        if ((deviceName == null) || (deviceName.length() == 0)) {
            return null;
        }

        if (groupId == null) {
            return null;
        }

        Long udid = 0L;

        if (registrationType == null) {
            registrationType = RegistrationType.UNKNOWN;
        }

        Long registrationTypeValue = registrationType.getId();
        Integer registrationRetryCountValue = registrationRetryCount;

        RequestParameters postParams = getPostParamListWithSignature(registrationToken,
                loginId, groupId, udid, deviceName, password, registrationTypeValue, registrationRetryCountValue);

        postParams.add("registrationType", registrationTypeValue.toString());
        postParams.add("registrationRetryCount", registrationRetryCountValue.toString());

        String url = "/rest/heaters/pre_register/" +
                encodeHTTPString(registrationToken) + "/" +
                encodeHTTPString(deviceName) + "/" +
                udid + "/" +
                groupId + "/" +
                encodeHTTPString(password) + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, HeaterLoginData.class, error));
    }

    // Starts the registration of a preregistered device.
    public RegisterDevicePreregisteredResponse requestDevicePreregisteredStartRegister(
            long deviceId, int deviceTypeId, long groupId, @Nullable String name,
            int ssidNo, @Nullable List<byte[]> wifiPasses,
            int envNo, @Nullable ClientErrorHolder error) {
        // Serialises the request with the current data model version, then signs loginId, a
        // millisecond timestamp and the JSON in that order; the JSON also goes out as "params". A
        // serialisation failure returns null.
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        try {
            RegisterDevicePreregisteredRequest registerParams = new RegisterDevicePreregisteredRequest(
                    deviceId, deviceTypeId, name, groupId,
                    ssidNo, wifiPasses, envNo);

            String params = jsonMarshaller.writeSpecificItem(registerParams, RegisterDevicePreregisteredRequest.class, cloudDataClassVersion);

            long timestamp = System.currentTimeMillis();

            RequestParameters postParams = getPostParamListWithSignature(loginId, timestamp, params);
            postParams.add("params", params);

            String url = "/rest/heaters/register_preregistered/" + loginId + "/" + timestamp;
            return getFirstOrNull(postRestRequest(url, postParams, RegisterDevicePreregisteredResponse.class, error));
        } catch (JsonProcessingException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same signing scheme as the preregistered start call; here any exception, not only a
     * serialisation failure, is printed and gives null.
     */
    public GetDevicePreregisteredCommandResponse requestDevicePreregisteredListWifiCommand(long preregisteredHeaterId,
                                                                                           @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        try {
            RegisterDeviceListWifiRequest registerParams = new RegisterDeviceListWifiRequest(preregisteredHeaterId);

            String params = jsonMarshaller.writeSpecificItem(registerParams, RegisterDeviceListWifiRequest.class, cloudDataClassVersion);

            long timestamp = System.currentTimeMillis();

            RequestParameters postParams = getPostParamListWithSignature(loginId, timestamp, params);

            postParams.add("params", params);

            String url = "/rest/heaters/preregistered_list_wifi/" + loginId + "/" + timestamp;
            return getFirstOrNull(postRestRequest(url, postParams, GetDevicePreregisteredCommandResponse.class, error));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same scheme again, with SSID number and Wi-Fi passes inside the JSON; a serialisation
     * failure is logged at info level and gives null.
     */
    public GetDevicePreregisteredCommandResponse requestGetDevicePreregisteredChangeWifiCommand(long preregisteredHeaterId,
                                                                                                int ssidNo, @Nullable List<byte[]> wifiPasses,
                                                                                                @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        try {
            RegisterDeviceChangeWifiRequest registerParams = new RegisterDeviceChangeWifiRequest(preregisteredHeaterId,
                    ssidNo, wifiPasses);

            String params = jsonMarshaller.writeSpecificItem(registerParams, RegisterDeviceChangeWifiRequest.class, cloudDataClassVersion);

            long timestamp = System.currentTimeMillis();

            RequestParameters postParams = getPostParamListWithSignature(loginId, timestamp, params);

            postParams.add("params", params);

            String url = "/rest/heaters/preregistered_change_wifi/" + loginId + "/" + timestamp;
            return getFirstOrNull(postRestRequest(url, postParams, GetDevicePreregisteredCommandResponse.class, error));
        } catch (JsonProcessingException ex) {
            logException(ex);
            return null;
        }
    }

    /**
     * hwVersion is signed even when null but sent as a form field only when present, and it is
     * absent from the path.
     */
    public HeaterInfo requestDeviceBleRegistered(long heaterId, long macId,
                                                 int deviceTypeId, @Nullable String hwVersion,
                                                 @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, macId,
                deviceTypeId, loginId, hwVersion);

        if (hwVersion != null) {
            postParams.add("hwVersion", hwVersion);
        }

        String url = "/rest/heaters/ble_registered/" +
                heaterId + "/" +
                macId + "/" +
                deviceTypeId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, HeaterInfo.class, error));
    }

    /**
     * Uses the extra-long read timeout, which also lengthens the watchdog delay for this call.
     */
    public boolean requestDeviceRemove(long heaterId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, heaterId);

        String url = "/rest/heaters/unregister/" +
                heaterId + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error, extraLongTimeoutMs));
    }

    /**
     * An empty or null name returns false; the name is encoded into the path and signed unencoded.
     */
    public boolean requestSetDeviceName(long heaterId, String deviceName,
                                        @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if ((deviceName == null) || (deviceName.length() == 0)) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, loginId, deviceName);

        String url = "/rest/heaters/" + heaterId + "/name/" +
                encodeHTTPString(deviceName) + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The password goes only in the signature and the "localPassword" body field, not in the path.
     */
    public boolean requestSetDevicePassword(long heaterId, String localPassword,
                                            @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if ((localPassword == null) || (localPassword.length() == 0)) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, loginId, localPassword);

        postParams.add("localPassword", localPassword);

        String url = "/rest/heaters/" + heaterId + "/password/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * offOnAuto is placed in the path as a plain number, unchecked here.
     */
    public boolean requestSetPlugState(long heaterId, int offOnAuto, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, heaterId, offOnAuto);

        String url = "/rest/heaters/plugs/" + heaterId + "/" + offOnAuto +
                "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The boolean becomes 1 or 0 in both the signature and the path.
     */
    public boolean requestSetPlugManualControl(long heaterId, boolean useManualControl,
                                               @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, heaterId,
                useManualControl ? 1 : 0);

        String url = "/rest/heaters/plugs/" + heaterId + "/manual/" +
                (useManualControl ? 1 : 0) +
                "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The limit is signed between heater id and login id, and placed in the path.
     */
    public boolean requestSetDevicePower(long heaterId, Integer powerLimit,
                                         @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, powerLimit, loginId);

        String url = "/rest/heaters/" + heaterId + "/power/" +
                powerLimit + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * All four parameters are signed and placed in the path in the same order, with loginId last.
     */
    public boolean requestSetDeviceAltNTCParams(long heaterId, int ntcOhm, int pipeTempC,
                                                int pipeTempUsage, int dutyLimitPercent, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, ntcOhm, pipeTempC,
                pipeTempUsage, dutyLimitPercent, loginId);

        String url = "/rest/heaters/" + heaterId + "/set_alt_ntc_params/" +
                ntcOhm + "/" +
                pipeTempC + "/" +
                pipeTempUsage + "/" +
                dutyLimitPercent + "/" +
                loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Null times are still signed but are left out of the form body, so a server can tell
     * "unchanged" from a value.
     */
    public boolean requestSetBleDeviceSyncTimes(long heaterId, Long settingsSyncTime,
                                                Long scheduleSyncTime, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, loginId,
                settingsSyncTime, scheduleSyncTime);

        if (settingsSyncTime != null) {
            postParams.add("settingsTime", settingsSyncTime.toString());
        }

        if (scheduleSyncTime != null) {
            postParams.add("scheduleTime", scheduleSyncTime.toString());
        }

        String url = "/rest/heaters/set_ble_sync_times/" + heaterId +
                "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The target and time are always sent; the current temperature and firmware version only when
     * non-null. The signature covers all of them whether or not they are sent.
     */
    public boolean requestSetBleDeviceState(long heaterId, Integer currentTemp, int targetTemp,
                                            @Nullable String fwVersion, long time,
                                            @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, loginId, currentTemp, targetTemp,
                fwVersion, time);

        if (currentTemp != null) {
            postParams.add("temperature", currentTemp.toString());
        }

        postParams.add("target", Integer.toString(targetTemp));

        if (fwVersion != null) {
            postParams.add("fw", fwVersion);
        }

        postParams.add("time", Long.toString(time));

        String url = "/rest/heaters/set_ble_state/" + heaterId +
                "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Returns the first string of the response, or null on any failure.
     */
    @Nullable
    public String requestGetBleDevicePrivateKey(long heaterId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, loginId);

        String url = "/rest/heaters/" + heaterId + "/blepk/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, String.class, error));
    }

    /**
     * Same shape as the BLE key call, on a different path.
     */
    @Nullable
    public String requestGetSecureDevicePublicKey(long heaterId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(heaterId, loginId);

        String url = "/rest/heaters/" + heaterId + "/secure_pubkey/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, String.class, error));
    }

    public HomesInfo requestGetHomesInfo(int timeOffset, String timeZone, String locale, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        // The constant mode 4 and a millisecond timestamp are signed and placed in the path, and
        // localisation fields are added to the body.
        long groupsInfoMode = 4;
        long timeStamp = System.currentTimeMillis();
        RequestParameters postParams = getPostParamListWithSignature(groupsInfoMode, loginId, timeStamp);
        appendLocalisationParams(timeOffset, timeZone, locale, false, postParams);

        String url = "/rest/zones/homes_info/" + groupsInfoMode + "/" + loginId +
                "/" + timeStamp;
        return getFirstOrNull(postRestRequest(url, postParams, HomesInfo.class, error));
    }

    /**
     * Lists all of the user's schedules, signed with loginId only.
     */
    @Deprecated
    public List<Schedule> requestGetSchedulesAll(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);

        String url = "/rest/schedules/list/" + loginId;
        return postRestRequest(url, postParams, Schedule.class, error);
    }

    public List<Schedule> requestGetSchedulesForZone(long zoneId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        // The constant list mode 5 is signed first; this call uses the extra-long read timeout.
        long scheduleListMode = 5;

        RequestParameters postParams = getPostParamListWithSignature(scheduleListMode, loginId, zoneId);

        String url = "/rest/schedules/list/" +
                scheduleListMode + "/" + zoneId
                + "/" + loginId;
        return postRestRequest(url, postParams, Schedule.class, error, extraLongTimeoutMs);
    }

    /**
     * Fetches the info record of one schedule.
     */
    public ScheduleInfo requestGetScheduleInfo(long scheduleId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, scheduleId);

        String url = "/rest/schedules/schedule/info/" +
                scheduleId + "/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, ScheduleInfo.class, error));
    }

    /**
     * Serialises the info with the current data model version and signs and sends that JSON as
     * "scheduleInfo"; a serialisation failure returns false.
     */
    public boolean requestSetScheduleInfo(long scheduleId, ScheduleInfo scheduleInfo,
                                          @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        String paramString;
        try {
            paramString = jsonMarshaller.writeSpecificItem(scheduleInfo, ScheduleInfo.class, cloudDataClassVersion);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, scheduleId, paramString);

        postParams.add("scheduleInfo", paramString);

        String url = "/rest/schedules/schedule/info/set/" +
                scheduleId + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Fetches one schedule and returns the first parsed element.
     */
    public Schedule requestGetSchedule(long scheduleId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, scheduleId);

        String url = "/rest/schedules/schedule1/" +
                scheduleId + "/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Schedule.class, error));
    }

    /**
     * Returns the intervals list for one schedule.
     */
    @Deprecated
    public List<ScheduleInterval> requestGetScheduleIntervals(long scheduleId,
                                                              @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, scheduleId);

        String url = "/rest/schedules/schedule/" +
                scheduleId + "/" + loginId;
        return postRestRequest(url, postParams, ScheduleInterval.class, error);
    }

    /**
     * The interval bounds and comfort value are placed in the path in a different order from the
     * signature.
     */
    @Deprecated
    public boolean requestSetScheduleInterval(long scheduleId, long zoneId,
                                              long startTimeMinutes, long endTimeMinutes,
                                              long comfort, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, scheduleId, startTimeMinutes,
                endTimeMinutes, zoneId, comfort);

        String url = "/rest/zones/schedules/" +
                scheduleId + "/interval/" + comfort +
                "/" + startTimeMinutes + "/" + endTimeMinutes +
                "/" + zoneId + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Sends the list as JSON in "intervals" and signs that JSON; a serialisation failure returns
     * false.
     */
    @Deprecated
    public boolean requestSetScheduleIntervals(long scheduleId,
                                               List<ScheduleInterval> intervals,
                                               @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        String paramString;
        try {
            paramString = jsonMarshaller.writeSpecificList(intervals, ScheduleInterval.class, cloudDataClassVersion);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, scheduleId, paramString);

        postParams.add("intervals", paramString);

        String url = "/rest/zones/schedules/" +
                scheduleId + "/intervals/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Sets a target temperature within a schedule; signed as schedule, target, temperature, login.
     */
    public boolean requestSetScheduleTarget(long scheduleId, long targetId, int targetTemp, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(scheduleId, targetId, targetTemp, loginId);

        String url = "/rest/schedules/" + scheduleId + "/set_target/" +
                targetId + "/" + targetTemp + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The name and prefix are both HTTP-encoded into the path; a null or empty name or a missing
     * group returns null.
     */
    @Deprecated
    public Long requestScheduleAdd(String scheduleName, String schedulePrefix, int scheduleType,
                                   Long heaterGroupId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        if ((scheduleName == null) || (scheduleName.length() == 0)) {
            return null;
        }

        if (heaterGroupId == null) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, heaterGroupId,
                scheduleName, schedulePrefix, scheduleType);

        String url = "/rest/schedules/add/" +
                encodeHTTPString(scheduleName) + "/" +
                encodeHTTPString(schedulePrefix) + "/" +
                scheduleType + "/" +
                heaterGroupId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Long.class, error));
    }

    /**
     * The three temperatures are signed even when null but sent as body fields only when present.
     * The new schedule id is the first Long in the response.
     */
    public Long requestScheduleAddForZone(String scheduleName, String schedulePrefix, int scheduleType,
                                          Integer comfortTemp, Integer reducedTemp, Integer afTemp,
                                          long homeType, Long zoneId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        if ((scheduleName == null) || (scheduleName.length() == 0)) {
            return null;
        }

        if (zoneId == null) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, homeType, zoneId,
                scheduleName, schedulePrefix, scheduleType, comfortTemp, reducedTemp, afTemp);

        if (comfortTemp != null) {
            postParams.add("targetComfort", Integer.toString(comfortTemp));
        }

        if (reducedTemp != null) {
            postParams.add("targetReduced", Integer.toString(reducedTemp));
        }

        if (afTemp != null) {
            postParams.add("targetAF", Integer.toString(afTemp));
        }

        String url = "/rest/schedules/add1/" +
                encodeHTTPString(scheduleName) + "/" +
                encodeHTTPString(schedulePrefix) + "/" +
                scheduleType + "/" +
                homeType + "/" +
                zoneId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Long.class, error));
    }

    /**
     * Copies a schedule into a zone and returns the new schedule.
     */
    public Schedule requestScheduleAddCopy(long targetScheduleId, long zoneId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(targetScheduleId, zoneId, loginId);

        String url = "/rest/schedules/add_copy/" +
                targetScheduleId + "/" +
                zoneId + "/" +
                loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Schedule.class, error));
    }

    public boolean requestScheduleRemove(long scheduleId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        // The constant list mode 2 is signed and placed in the path.
        final long listMode = 2;

        RequestParameters postParams = getPostParamListWithSignature(listMode, loginId, scheduleId);

        String url = "/rest/schedules/remove/" + listMode + "/" +
                scheduleId + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    public boolean requestSetScheduleName(long scheduleId, @Nullable String scheduleName,
                                          @Nullable String scheduleExtension,
                                          @Nullable String scheduleDescription,
                                          @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        // The description may be empty but not null, while name and extension must be non-empty.
        if ((scheduleName == null) || (scheduleName.length() == 0) || (scheduleExtension == null) || (scheduleExtension.length() == 0) ||
                (scheduleDescription == null)) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, scheduleId, scheduleName,
                scheduleDescription, scheduleExtension);

        // An empty encoded description drops its segment entirely. For example, description ""
        // gives ".../name/<name>/<ext>/<loginId>", while "x" gives
        // ".../name/<name>/x/<ext>/<loginId>"; the signature includes the description in both
        // cases.
        String url = "/rest/zones/schedules/" +
                scheduleId + "/name/" +
                encodeHTTPString(scheduleName) + "/" +
                (encodeHTTPString(scheduleDescription).isEmpty() ? "" : encodeHTTPString(scheduleDescription) + "/") +
                encodeHTTPString(scheduleExtension) + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Lists all heating modes for the user.
     */
    @Deprecated
    public List<HeatingMode> requestGetHeatingModesAll(@Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId);

        String url = "/rest/zones/heating_modes/" +
                loginId;
        return postRestRequest(url, postParams, HeatingMode.class, error);
    }

    /**
     * Lists the heating modes of one zone.
     */
    public List<HeatingMode> requestGetHeatingModesForZone(long zoneId,
                                                           @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId);

        String url = "/rest/zones/" + zoneId + "/heating_modes/" +
                loginId;
        return postRestRequest(url, postParams, HeatingMode.class, error);
    }

    /**
     * Lists the heating modes attached to one schedule.
     */
    @Deprecated
    public List<HeatingMode> requestGetHeatingModesForSchedule(long scheduleId,
                                                               @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, scheduleId);

        String url = "/rest/schedules/" + scheduleId + "/heating_modes/" +
                loginId;
        return postRestRequest(url, postParams, HeatingMode.class, error);
    }

    /**
     * The name is encoded into the path together with the holiday temperature and the colour; the
     * new mode id is returned.
     */
    @Deprecated
    public Long requestHeatingModeAdd(String modeName, long color, Integer holidayTemp,
                                      Long zoneId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        if ((modeName == null) || (modeName.length() == 0)) {
            return null;
        }

        if (zoneId == null) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, zoneId, modeName,
                holidayTemp, color);

        String url = "/rest/zones/heating_modes/" +
                encodeHTTPString(modeName) + "/temperature/" +
                holidayTemp + "/" +
                color + "/" +
                zoneId + "/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Long.class, error));
    }

    /**
     * A null mode id returns false with no request.
     */
    @Deprecated
    public boolean requestHeatingModeRemove(long scheduleId, Long modeId,
                                            @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if (modeId == null) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(scheduleId, modeId, loginId);

        String url = "/rest/schedules/heating_modes/remove/" + scheduleId +
                "/" + modeId + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Requires a non-empty name and a mode id; the name is encoded into the path.
     */
    @Deprecated
    public boolean requestSetHeatingModeName(long scheduleId, Long modeId, @Nullable String modeName,
                                             @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if ((modeName == null) || (modeName.length() == 0)) {
            return false;
        }

        if (modeId == null) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(modeId, loginId,
                scheduleId, modeName);

        String url = "/rest/zones/heating_modes/" +
                scheduleId + "/name/" +
                encodeHTTPString(modeName) + "/" +
                modeId + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The colour is placed in the path as a plain long.
     */
    @Deprecated
    public boolean requestSetHeatingModeColor(long scheduleId, Long modeId, long newColor,
                                              @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        if (modeId == null) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(modeId, loginId, scheduleId,
                newColor);

        String url = "/rest/zones/heating_modes/" +
                scheduleId + "/color/" +
                newColor + "/" +
                modeId + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The temperature goes into both the path and the signature.
     */
    @Deprecated
    public boolean requestSetHeatingModeTemperature(long scheduleId, Long modeId, Integer newTemp,
                                                    @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(modeId, loginId, scheduleId,
                newTemp);

        String url = "/rest/schedules/heating_modes/" +
                scheduleId + "/temperature/" +
                newTemp + "/" +
                modeId + "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Sets a heating mode's temperature for one zone.
     */
    @Deprecated
    public boolean requestSetHeatingModeZoneTemperature(long heatingModeId, long zoneId, Integer newTemp,
                                                    @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, loginId, heatingModeId, newTemp);

        String url = "/rest/zones/" +
                zoneId + "/heating_modes/" +
                heatingModeId + "/" +
                newTemp + "/" +
                "" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Lists the firmwares offered for one heater.
     */
    public List<Firmware> requestGetAvailableFirmwares(long heaterId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, heaterId);

        String url = "/rest/heaters/firmwares/" +
                heaterId +
                "/" + loginId;
        return postRestRequest(url, postParams, Firmware.class, error);
    }

    /**
     * Fetches one firmware entry for a heater.
     */
    public Firmware requestGetFirmware(long heaterId, long firmwareId, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, heaterId,
                firmwareId);

        String url = "/rest/heaters/firmwares/" + heaterId +
                "/" + firmwareId +
                "/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, Firmware.class, error));
    }

    /**
     * Requests an update of a heater to the given firmware.
     */
    @Deprecated
    public boolean requestSetUpdateToFirmware(long heaterId, long firmwareId,
                                              @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        RequestParameters postParams = getPostParamListWithSignature(loginId, heaterId,
                firmwareId);

        String url = "/rest/heaters/firmwares/upgrade/" + heaterId +
                "/" + firmwareId +
                "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * The flag is sent as 1 or 0 in both the path and the signature.
     */
    @Deprecated
    public boolean requestSetAutoFirmwareUpdateEnabled(long heaterId, boolean autoUpdateEnabled,
                                                       @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return false;
        }

        long autoUpdateEnabledValue = autoUpdateEnabled ? 1 : 0;

        RequestParameters postParams = getPostParamListWithSignature(heaterId, autoUpdateEnabledValue,
                loginId);

        String url = "/rest/heaters/firmwares/auto_update/" + heaterId +
                "/" + autoUpdateEnabledValue +
                "/" + loginId;
        return unboxUpdateResult(postRestRequest(url, postParams, Boolean.class, error));
    }

    /**
     * Sends the events inside a signed JSON POST through makeUserRequest.
     */
    public boolean requestPostTelemetry(@NonNull List<TelemetryAuditEvent> events, @Nullable ClientErrorHolder error) {
        IUserAppRequest request = new AppTelemetryLogRequest(loginId, 1L, events);
        return unboxUpdateResult(
                makeUserRequest("POST", request, "/rest/users/telemetry", Boolean.class, error));
    }

    /**
     * Shared path for the JSON requests: it checks the precondition, serialises the request with
     * JsonUtils rather than the versioned marshaller, and signs the body's UTF-8 bytes with the
     * current epoch seconds. The header reads "NotSoBasic <signature> <seconds>", and the call
     * uses the primary host and the standard read timeout.
     */
    private <T> List<T> makeUserRequest(String httpMethod, @NotNull IUserAppRequest request,
                                        @NotNull String urlPath, Class<T> objectType, @NotNull ClientErrorHolder errorHolder) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        String paramString = JsonUtils.toJSONString(request);
        long epochSeconds = System.currentTimeMillis() / 1000L;

        String authHeader = "NotSoBasic " + getSignatureWithKey(
                privateKey, paramString.getBytes(StandardCharsets.UTF_8), epochSeconds) + " " + epochSeconds;

        // A null holder is tolerated because restRequest copies its outcome out only when a holder
        // is given.
        return restRequest(httpMethod, urlPath, paramString, authHeader, objectType, errorHolder, null, false);
    }

    /**
     * Fetches the change log for a firmware through the JSON path and returns the first parsed
     * response.
     */
    public FirmwareChangeLogResponse requestGetFirmwareChangeLog(long firmwareId,
                                                                 @Nullable ClientErrorHolder error) {
        IUserAppRequest request = new FirmwareChangeLogRequest(loginId, 1L, firmwareId);
        return getFirstOrNull(
                makeUserRequest("POST", request, "/rest/heaters/firmwares/log", FirmwareChangeLogResponse.class, error));
    }

    /**
     * The boolean choosing skip or warn is carried inside the JSON request.
     */
    public boolean requestSetFirmwareUpdateSkip(long heaterId, boolean skipUpdateElseWarn,
                                                @Nullable ClientErrorHolder error) {
        IUserAppRequest request = new FirmwareUpdatePauseRequest(loginId, 1L, heaterId, skipUpdateElseWarn);
        return unboxUpdateResult(
                makeUserRequest("POST", request, "/rest/heaters/firmwares/skip_update", Boolean.class, error));
    }

    // analytics

    public EnergyInfo requestGetZoneEnergyInfo(long zoneId, int granularity, int periodOffset, @Nullable ClientErrorHolder error) {
        // Energy queries use ten times the standard read timeout, for example 15000 ms becomes
        // 150000 ms, and the watchdog waits that plus the connect timeout.
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(zoneId, granularity, periodOffset, loginId);

        String url = "/rest/zones/energy/" + zoneId + "/" + granularity + "/" + periodOffset +
                "/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, EnergyInfo.class, error, 10 * timeoutReadMs));
    }

    /**
     * Same as the zone energy call, keyed by group instead of zone.
     */
    public EnergyInfo requestGetGroupEnergyInfo(long groupId, int granularity, int periodOffset, @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = getPostParamListWithSignature(groupId, granularity, periodOffset, loginId);

        String url = "/rest/zones/group_energy/" + groupId + "/" + granularity + "/" + periodOffset +
                "/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, EnergyInfo.class, error, 10 * timeoutReadMs));
    }

    /**
     * Chooses one of four signed parameter sets from which inputs are present. Latitude without
     * longitude is ignored, so such a call falls through to the country or group-only branch.
     * Coordinates are signed and sent as Double.toString text, for example 59.9 becomes "59.9".
     */
    public List<Region> requestGetGroupRegionsInfo(Double lat, Double lon, String country, long groupId,
                                                   @Nullable ClientErrorHolder error) {
        if (!ensureWithUserAndVersions()) {
            return null;
        }

        // This initial value is replaced in every branch below.
        RequestParameters postParams = new RequestParameters();

        if ((lat != null) && (lon != null) && (country != null)) {
            postParams = getPostParamListWithSignature(loginId,
                    Double.toString(lat), Double.toString(lon),
                    country, groupId);
            postParams.add("lat", Double.toString(lat));
            postParams.add("lon", Double.toString(lon));
            postParams.add("country", country);
            postParams.add("groupId", Long.toString(groupId));
        } else if ((lat != null) && (lon != null)) {
            postParams = getPostParamListWithSignature(loginId,
                    Double.toString(lat), Double.toString(lon), groupId);
            postParams.add("lat", Double.toString(lat));
            postParams.add("lon", Double.toString(lon));
            postParams.add("groupId", Long.toString(groupId));
        } else if (country != null) {
            postParams = getPostParamListWithSignature(loginId, country, groupId);
            postParams.add("country", country);
            postParams.add("groupId", Long.toString(groupId));
        } else {
            postParams = getPostParamListWithSignature(loginId, groupId);
            postParams.add("groupId", Long.toString(groupId));
        }

        String url = "/rest/zones/regions/" + loginId;
        return postRestRequest(url, postParams, Region.class, error);
    }

    /**
     * A null region sends only the signed ids with no "regionId" field; otherwise the region is
     * signed and sent. The updated group is returned.
     */
    public UserGroup requestSetHomeRegion(long homeId, Long regionId, @Nullable ClientErrorHolder error) {

        if (!ensureWithUserAndVersions()) {
            return null;
        }

        RequestParameters postParams = new RequestParameters();

        if (regionId != null) {
            postParams = getPostParamListWithSignature(homeId, loginId, regionId);
            postParams.add("regionId", Long.toString(regionId));
        } else {
            postParams = getPostParamListWithSignature(homeId, loginId);
        }

        String url = "/rest/zones/set_home_region/" + homeId + "/" + loginId;
        return getFirstOrNull(postRestRequest(url, postParams, UserGroup.class, error));
    }

    /**
     * Logs at info level with the throwable's message as the text.
     */
    private static void logException(Throwable throwable) {
        Log.i(LOG_TAG, throwable.getMessage(), throwable);
    }
}
