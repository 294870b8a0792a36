/*
 * A WebView that hands page traffic to registered IInterceptCallback listeners. Navigations and
 * POST requests are offered to every callback, and a navigation is not loaded if any callback
 * claims it. Callers can arm a one-shot capture with captureNextCookies or setCaptureNextContent.
 * The next finished page then sends the cookies for the given URL, or the page HTML through the
 * CaptureContent JavaScript bridge, to every callback. Load and HTTP errors are also passed to
 * every callback.
 */
package com.ralnerix.smarthome.heater.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class InterceptingWebView extends WebView {
    /**
     * Listeners in the order they were added; addInterceptCallback skips null and duplicates.
     */
    protected List<IInterceptCallback> interceptCallbacks = new ArrayList<>();
    /**
     * One-shot flags read and cleared in onPageFinished; a null URL means no cookie capture is
     * pending.
     */
    protected boolean captureNextContent;
    protected String captureNextCookiesURL;
    private boolean layoutChangedOnce;

    public InterceptingWebView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public InterceptingWebView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        WebSettings settings = getSettings();
        // JavaScript must stay enabled for the content capture script injected in onPageFinished.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/89.0.4389.116 Mobile Safari/537.36");

        setWebViewClient(new InterceptingWebViewClient());
        // The bridge name CaptureContent must match the object called in the script that
        // onPageFinished injects.
        addJavascriptInterface(new CaptureContentJavaScriptInterface(), "CaptureContent");

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus(FOCUS_DOWN);
    }

    public void captureNextCookies(String url) {
        captureNextCookiesURL = url;
    }

    /**
     * Passing true arms a single HTML capture for the next page that finishes; false cancels a
     * pending one.
     */
    public void setCaptureNextContent(boolean afterPageFinished) {
        captureNextContent = afterPageFinished;
    }

    /**
     * tryInterceptGet and tryInterceptPost return true to claim a request; the other methods
     * receive cookies, errors and captured content.
     */
    public interface IInterceptCallback {
        boolean tryInterceptGet(String url);

        boolean tryInterceptPost(WebResourceRequest request);

        void setCookies(String cookies);

        void onError(String url, int errorCode);

        void setContent(String content);
    }

    public void addInterceptCallback(IInterceptCallback callback) {
        if ((callback != null) && !interceptCallbacks.contains(callback)) {
            interceptCallbacks.add(callback);
        }
    }

    public void removeInterceptCallback(IInterceptCallback callback) {
        interceptCallbacks.remove(callback);
    }

    private class InterceptingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean isConsumed = false;

            // Every callback is asked even after one claims the URL, so each sees every
            // navigation; returning true keeps the WebView from loading it.
            for (int index = 0; index < interceptCallbacks.size(); index++) {
                if (interceptCallbacks.get(index).tryInterceptGet(url))
                    isConsumed = true;
            }

            return isConsumed;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // This overload forwards to the string version, so both callback paths behave the
            // same.
            return shouldOverrideUrlLoading(webView, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only POST requests are offered to the callbacks, and each callback sees the request
            // even after another has claimed it.
            boolean isPost = "POST".equals(request.getMethod());
            boolean isConsumed = false;

            if (isPost) {
                for (int index = 0; index < interceptCallbacks.size(); index++) {
                    if (interceptCallbacks.get(index).tryInterceptPost(request))
                        isConsumed = true;
                }
            }

            return isConsumed ? null : super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (captureNextCookiesURL != null) {
                // Reads the cookies the CookieManager holds for the armed URL, which may differ
                // from the page that just finished, and gives the same string to every callback;
                // the URL is then cleared so this runs once.
                String cookies = CookieManager.getInstance().getCookie(captureNextCookiesURL);
                for (int index = 0; index < interceptCallbacks.size(); index++) {
                    interceptCallbacks.get(index).setCookies(cookies);
                }
                captureNextCookiesURL = null;
            }

            if (captureNextContent) {
                // Runs script in the page that wraps the html element's inner HTML in html tags
                // and passes it to the bridge; callbacks receive it later through captureContent,
                // not within this call.
                webView.loadUrl("javascript:CaptureContent.captureContent('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                captureNextContent = false;
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String url) {
            // All error overloads end up here, so callbacks get a code and the URL.
            for (int index = 0; index < interceptCallbacks.size(); index++) {
                interceptCallbacks.get(index).onError(url, errorCode);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            onReceivedError(webView, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
            // Passes the HTTP status, such as 404, as the error code, with no description.
            onReceivedError(webView, response.getStatusCode(), null, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // Any SSL certificate error cancels the load.
            handler.cancel();
        }
    }

    class CaptureContentJavaScriptInterface {
        @JavascriptInterface
        public void captureContent(String jsContent) {
            // Called from page script with the captured HTML, and forwards it to every callback.
            for (int index = 0; index < interceptCallbacks.size(); index++) {
                interceptCallbacks.get(index).setContent(jsContent);
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Always reports focus as gained to the base class, whatever the real focus change was.
        super.onFocusChanged(true, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the first layout pass reaches the base class; later layout changes, such as a
        // resize, are not passed on.
        if (!layoutChangedOnce) {
            super.onLayout(changed, left, top, right, bottom);
            layoutChangedOnce = true;
        }
    }
}
