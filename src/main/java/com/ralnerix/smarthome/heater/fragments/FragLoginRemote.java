/*
 * Runs a remote login inside an embedded intercepting web view and reports a single outcome to a
 * delegate. setState must come first: it stores the cloud client, login type, create-account flag
 * and delegate, and clears all web cookies. The first resume with internet loads the login URL;
 * the web view callback then reports cookies, asks whether each GET or POST is the expected return
 * URL, delivers captured page content, and reports load errors. A GET return URL goes with the
 * captured cookies to a background request through the cloud client. For RemoteLoginType.Apple
 * POST returns, the posted page content is parsed locally instead. Both paths, and fatal web
 * errors, end in afterRegisterRemote on the UI handler.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.RemoteLoginType;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.InterceptingWebView;

import java.util.Locale;
import java.util.TimeZone;

public class FragLoginRemote extends FragBaseMain {
    private static String LOG_TAG = FragLoginRemote.class.getSimpleName();

    /**
     * Receives the outcome of a login attempt; loginData and error can both be null, as onWebError
     * reports, and loginType is the value given to setState.
     */
    public interface IDelegate {
        void afterRegisterRemote(UserLoginData userLoginData, RemoteLoginType loginType, ClientErrorType error);
    }

    // temporary state
    protected SmartHeaterCloudClient cloudClient;
    protected IDelegate delegate;
    private RemoteLoginType remoteLoginType;
    /**
     * Passed to getOAuthUrl when the login URL is built.
     */
    private boolean isCreateAccount;
    /**
     * Set after the first load from onResume so later resumes do not load the page again; setState
     * resets it so a new attempt loads afresh.
     */
    private boolean triedLoadUrl;
    /**
     * Latest cookies reported by the web view callback; tryInterceptGet copies this value when it
     * hands a return URL to the background request.
     */
    protected String interceptingCookies;

    public FragLoginRemote() {
    }

    /**
     * Must run before the view is resumed or intercepts anything, because onResume and the
     * intercept methods read these fields. Removing all cookies from the shared CookieManager
     * starts each attempt without cookies left from earlier pages.
     */
    public void setState(SmartHeaterCloudClient cloudClient, RemoteLoginType remoteLoginType, boolean isCreateAccount, IDelegate delegate) {
        this.cloudClient = cloudClient;
        this.remoteLoginType = remoteLoginType;
        this.isCreateAccount = isCreateAccount;
        this.delegate = delegate;
        triedLoadUrl = false;
        interceptingCookies = null;

        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data only an empty layout is shown and no web view is wired, so no
        // intercept callback can fire.
        if (null == getSharedData()) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_login_remote, container, false);
        setProgressContentView(rootView);

        webView = rootView.findViewById(R.id.webView);
        if (null != webView) {
            // Every web view event is forwarded to this fragment; the instance is kept in a field
            // so onDestroyView can unregister the same callback.
            webViewCallback = new InterceptingWebView.IInterceptCallback() {
                @Override
                public void setCookies(String cookies) {
                    FragLoginRemote.this.interceptingCookies = cookies;
                }

                @Override
                public void setContent(String content) {
                    FragLoginRemote.this.afterCapturedContent(content);
                }

                @Override
                public boolean tryInterceptGet(String url) {
                    return FragLoginRemote.this.tryInterceptGet(url);
                }

                @Override
                public boolean tryInterceptPost(WebResourceRequest webRequest) {
                    return FragLoginRemote.this.tryInterceptPost(webRequest);
                }

                @Override
                public void onError(String url, int errorCode) {
                    FragLoginRemote.this.onWebError(url, errorCode);
                }
            };
            webView.addInterceptCallback(webViewCallback);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The web view is destroyed only when a callback was registered; clearing the reference
        // afterwards makes afterRegisterRemote skip the visibility change.
        if (null != webView) {
            if (null != webViewCallback) {
                webView.removeInterceptCallback(webViewCallback);

                webViewCallback = null;
                webView.destroy();
                webView = null;
            }
        }
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.login);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        // Loading only after the connectivity check leaves triedLoadUrl false when offline, so the
        // next resume tries again.
        if (!triedLoadUrl && ProjectUIUtils.ensureInternetConnection(context)) {
            loadUrl(false);
            triedLoadUrl = true;
        }
    }

    private boolean isIdentifyAsGlamox() {
        return ProjectUIUtils.isGlamox();
    }

    private boolean isExpectAltUrl() {
        return !isIdentifyAsGlamox() || (remoteLoginType == RemoteLoginType.Google);
    }


    // web view

    private void loadUrl(boolean forceReload) {
        if (null != webView) {
            // The login page is started on the alternate base URL, while the intercept methods
            // accept return URLs on either base URL.
            String baseUrl = ProjectPreferenceUtils.SERVICE_BASE_URL_ALT;
            int tzOffset = ProjectUIUtils.getTimeZoneMinuteOffset(TimeZone.getDefault());
            String language = Locale.getDefault().getLanguage();
            String url = SmartHeaterCloudClient.getOAuthUrl(baseUrl, remoteLoginType, tzOffset, language, isIdentifyAsGlamox(), isCreateAccount);

            // Cookie capture is armed for this URL before the load starts, so cookies can reach
            // setCookies during the login.
            webView.captureNextCookies(url);
            webView.loadUrl(url);
        }
    }


    private InterceptingWebView.IInterceptCallback webViewCallback;
    private InterceptingWebView webView;

    /**
     * Decides whether a load error ends the login: failures of stylesheets, scripts, icons and two
     * listed sync hosts, and a 409 on the sign-in address below, are logged and ignored; any other
     * error reports a result with no login data and no error type.
     */
    protected void onWebError(String url, int errorCode) {
        Log.e(LOG_TAG, "web view error! " + errorCode + " " + url);
        boolean isError = true;

        if (isError) {
            // filtering errors that are not fatal
            if (null != url) {
                // ignore failing resources
                if (url.endsWith(".css") || url.endsWith(".js") || url.endsWith(".ico")
                        || url.contains("csync.flickr.com")
                        || url.contains("csync.yahooapis.com"))
                    isError = false;
            }
            if (isError && 409 == errorCode && null != url) {
                // a conflict on the apple sign-in url (with any parameters) is fine
                if (url.startsWith("https://appleid.apple.com/appleauth/auth/signin"))
                    isError = false;
            }
            if (isError) {
                // error
                Log.e(LOG_TAG, "web view error resolution - interpreting fail");
                // Posted to the UI handler, the same route the other result paths use to reach the
                // delegate.
                getSharedData().getUiHandler().post(() -> afterRegisterRemote(null, null));
                return;
            } else
                Log.e(LOG_TAG, "web view error resolution - ignoring");
        }
    }

    /**
     * The task is built here, so its constructor calls beforeRequest at the time of this call and
     * onPostExecute closes that request.
     */
    protected void startRemoteCallbackRequest(String uri, String cookies, String postContent) {
        AndroidUtils.executeAsyncTask(new RegisterWithRemoteLoginTask(uri, cookies, postContent));
    }

    /**
     * Returns true to claim a GET whose URL matches the return address of the current login type
     * on either base URL; the URL and the cookies captured so far then go to
     * RegisterWithRemoteLoginTask.
     */
    public boolean tryInterceptGet(String url) {
        // try intercept login using cloud
        boolean isExpectedCallbackUrl = SmartHeaterCloudClient.isOauthReturnUrl(ProjectPreferenceUtils.SERVICE_BASE_URL, url, remoteLoginType)
                || SmartHeaterCloudClient.isOauthReturnUrl(ProjectPreferenceUtils.SERVICE_BASE_URL_ALT, url, remoteLoginType);
        if (isExpectedCallbackUrl) {
            // try consume intercepted callback url
            String cookies = this.interceptingCookies;
            getSharedData().getUiHandler().post(() -> startRemoteCallbackRequest(url, cookies, null));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns false, so the POST still loads; for RemoteLoginType.Apple it only arms
     * content capture so afterCapturedContent receives the posted response.
     */
    public boolean tryInterceptPost(WebResourceRequest webRequest) {
        boolean handled = false;
        String url = webRequest.getUrl().toString();
        boolean isExpectedCallbackUrl = SmartHeaterCloudClient.isOauthReturnUrl(ProjectPreferenceUtils.SERVICE_BASE_URL, url, remoteLoginType)
                || SmartHeaterCloudClient.isOauthReturnUrl(ProjectPreferenceUtils.SERVICE_BASE_URL_ALT, url, remoteLoginType);

        if (isExpectedCallbackUrl) {
            // only required for OAuth "post" callbacks
            if (remoteLoginType == RemoteLoginType.Apple) {
                // apple uses callback URL to receive content to the POST form_encoded
                if (null != webView) {
                    webView.setCaptureNextContent(true);
                    // hide page to avoid confusing the user, as the content is posted, not loaded/visible.
                    getSharedData().getUiHandler().post(() -> webView.setVisibility(View.INVISIBLE));
                    // returning false will force content to load as well
                }
            }
        }

        return handled;
    }

    /**
     * Example: for content "<html><body>DATA</body></html>" the '>' at index 5 is followed by '<',
     * so the loop continues; the '>' at index 11 is followed by 'D', so it stops, and the text up
     * to the next '<' is DATA. If there is no '>', a '>' ends the content, or no '<' follows it,
     * the content is parsed unchanged.
     */
    protected void afterCapturedContent(String content) {
        // find single line in the content, for parsing:
        // skip the leading run of adjacent tags ("><") and take the text after the last one
        int iStartFrom = -1;
        for (; ; ) {
            int iFound = content.indexOf(">", iStartFrom + 1);
            if (-1 == iFound) break;
            iStartFrom = iFound;
            // The bounds check keeps substring from reading past the end when '>' is the last
            // character.
            if (iStartFrom < content.length() - 1)
                if (content.substring(iStartFrom, iStartFrom + 2).equals("><"))
                    continue;
            break;
        }
        if (iStartFrom + 1 != content.length() && iStartFrom != -1) {
            int iEndAt = content.indexOf("<", iStartFrom + 1);
            if (iEndAt != -1) {
                content = content.substring(iStartFrom + 1, iEndAt);
            }
        }

        // A null result is passed on as null login data and a null error.
        SmartHeaterCloudClient.RemoteLoginResult result = cloudClient.parseRegisterWithRemoteLogin(content);

        getSharedData().getUiHandler().post(()->
                afterRegisterRemote(null != result ? result.loginData() : null, null != result ? result.error() : null)
        );
    }

    /**
     * errorHolder is filled by the cloud client on the background thread and read in
     * onPostExecute; requestId pairs beforeRequest in the constructor with afterRequest.
     */
    private class RegisterWithRemoteLoginTask extends AsyncTask<Void, Void, UserLoginData> {
        // "req" parameters
        private final String url;
        private final String cookies;
        private final String postContent;
        private final long requestId;
        private ClientErrorHolder errorHolder;

        RegisterWithRemoteLoginTask(String url, String cookies, String postContent) {
            this.url = url;
            this.cookies = cookies;
            this.postContent = postContent;
            this.errorHolder = new ClientErrorHolder();
            this.requestId = beforeRequest(true);
        }

        @Override
        protected UserLoginData doInBackground(Void... v) {
            return cloudClient.requestRegisterWithRemoteLogin(url, cookies, postContent, errorHolder);
        }

        @Override
        protected void onPostExecute(UserLoginData loginData) {
            super.onPostExecute(loginData);
            // afterRequest runs before the delegate is told, so the request is closed even when
            // loginData is null.
            afterRequest(requestId);
            // The error type is looked up from the id the client left in errorHolder.
            afterRegisterRemote(loginData, ClientErrorType.getById(errorHolder.getErrorTypeId()));
        }
    }

    /**
     * Shared end of every path; with a null delegate only the visibility is restored, undoing the
     * hiding done on the POST capture path.
     */
    protected void afterRegisterRemote(UserLoginData loginData, ClientErrorType error) {
        if (null != delegate) {
            delegate.afterRegisterRemote(loginData, remoteLoginType, error);
        }
        if (null != webView)
            webView.setVisibility(View.VISIBLE);
    }


}
