/*
 * Shows the web page for one HelpType in an embedded WebView, with a progress overlay while it
 * loads. setState must be called before the view resumes, because loadUrl reads helpType to build
 * the URL. The load is attempted in onResume only when there is an internet connection, and
 * triedLoadUrl keeps it from repeating. Links tapped inside the page never open in the WebView;
 * they are handed to other apps as a PDF viewer, a dialer or a general viewer intent.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.HelpType;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragHelpFaqWeb extends FragBaseMain {
    private static String LOG_TAG = "FragHelpFaqWeb";
    protected View viewJobsOverlayMajor;

    private HelpType helpType;
    private WebView webView;

    /**
     * True once a load has started for the current state and view; setState and onDestroyView
     * clear it.
     */
    private boolean triedLoadUrl;

    public void setState(HelpType helpType) {
        triedLoadUrl = false;
        this.helpType = helpType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getSharedData() == null)
            return inflater.inflate(R.layout.frag_empty, container, false);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_help_faq_web, container, false);
        setProgressContentView(rootView);

        // Progress overlay that toggleLoad swaps with the WebView.
        viewJobsOverlayMajor = rootView.findViewById(R.id.progress_main);

        webView = (WebView) rootView.findViewById(R.id.webView);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(new PsvWebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);

                    // On an error or a finished page the overlay is hidden and the WebView shown,
                    // so the spinner never stays up after a load ends.
                    toggleLoad(false);
                    onWebError(error);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    toggleLoad(false);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Destroying the WebView frees its resources. Clearing the flag makes a recreated view
        // load the page again on its next resume.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        triedLoadUrl = false;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.help_faq);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        // Loads at most once per setState and created view. Without a connection the flag stays false, so the next
        // resume retries.
        if (!triedLoadUrl && ProjectUIUtils.ensureInternetConnection(context)) {
            loadUrl();
            triedLoadUrl = true;
        }
    }

    private void loadUrl() {
        if (webView != null) {
            toggleLoad(true);
            Context context = getContext();
            // The URL comes from helpType; the view must exist, and setState must have been
            // called, for this to work.
            String url = helpType.getWebUrl(context);
            webView.loadUrl(url);
        }
    }

    private void toggleLoad(boolean isLoading) {
        // Does nothing unless both the WebView and the overlay exist. Otherwise exactly one of the
        // two is visible.
        if (webView != null && viewJobsOverlayMajor != null) {
            if (isLoading) {
                viewJobsOverlayMajor.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            } else {
                viewJobsOverlayMajor.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void onWebError(WebResourceError error) {
        Log.e(LOG_TAG, "web view error! " + error.toString());
    }

    private class PsvWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Matching uses contains on the whole URL, so a URL with ".pdf" anywhere goes to a PDF
            // viewer, and one with "tel:" anywhere goes to the dialer. Any other URL is sent to a
            // general viewer.
            if (url.contains(".pdf")) {
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(request.getUrl(), "application/pdf");
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    // If no app can handle the intent, or starting it fails, a generic error
                    // message is shown instead.
                    startActivity(pdfIntent);
                } catch (Exception ex) {
                    showErrorMessage(R.string.error);
                }
            } else if (url.contains("tel:")) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(request.getUrl());

                try {
                    startActivity(dialIntent);
                } catch (Exception ex) {
                    showErrorMessage(R.string.error);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        request.getUrl());
                try {
                    view.getContext().startActivity(intent);
                } catch (Exception ex) {
                    showErrorMessage(R.string.error);
                }
            }

            // Returning true means the WebView never follows a tapped link itself.
            return true;
        }
    }
}
