/*
 * Shows the terms of service in a web view and, when accept mode is switched on through setState,
 * lets the user tick a box and send an accept-terms request. onCreateView builds the real views
 * only when shared data exists; otherwise it inflates an empty layout. onResume loads the terms
 * URL once per created view, and only after an internet check passes. Accepting sends the current
 * device time through the data manager. On success that time is written into the login data, saved
 * to preferences, and the home action runs. setState must come before the view is created, because
 * the layout and back-press blocking both read isAllowAccept.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.HelpType;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.InterceptingWebView;

import java.util.Locale;

public class FragTermsOld extends FragBaseRoot {

    /**
     * When true, the accept row is shown, the agreement sentence is built and back press is
     * blocked.
     */
    private boolean isAllowAccept;

    public FragTermsOld() {
    }

    private InterceptingWebView webView;

    /**
     * Reset in onCreateView so a recreated view loads the page again. It is set only after a
     * successful internet check, so a failed check is retried on the next resume.
     */
    private boolean triedLoadUrl;

    private TextView agreeToToc;

    public void setState(boolean isAllowAccept) {
        this.isAllowAccept = isAllowAccept;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (getSharedData() == null) {
            root = inflater.inflate(R.layout.frag_empty, container, false);
        } else {
            root = inflater.inflate(R.layout.frag_terms, container, false);
            setProgressContentView((ViewGroup) root);
            webView = (InterceptingWebView) root.findViewById(R.id.webView);
            // Downloads started from the page are not saved by the web view; the URL is handed to
            // another app through an ACTION_VIEW intent.
            webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimeType,
                                            long contentLength) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

            CheckBox check = (CheckBox) root.findViewById(R.id.check_accept_terms);
            Button btnDone = (Button) root.findViewById(R.id.button_done);
            View layoutAccept = root.findViewById(R.id.layout_accept);

            // The done button follows the checkbox, so unticking it disables accepting again.
            if (check != null) {
                check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (btnDone != null) {
                        btnDone.setEnabled(isChecked);
                    }
                });
            }
            if (btnDone != null) {
                // Starts disabled because the checkbox starts unticked.
                btnDone.setEnabled(false);
                btnDone.setOnClickListener(v -> actionAccept());
            }

            if (layoutAccept != null) {
                layoutAccept.setVisibility(isAllowAccept ? View.VISIBLE : View.GONE);
            }

            if (isAllowAccept) {
                agreeToToc = root.findViewById(R.id.agree_to_toc);
                // Passing false gives bold titles only, with no clickable spans.
                setAgreeToToc(agreeToToc,false);
            }

            triedLoadUrl = false;
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // The field is cleared after destroy so that loadUrl skips a web view that no longer
        // belongs to a live view.
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
        super.onDestroyView();
    }

    @Override
    public boolean isPreventBackPress() {
        return isAllowAccept;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.toc);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // Short-circuit evaluation means the connection check is skipped once the page has been
        // requested.
        if (!triedLoadUrl
                && ProjectUIUtils.ensureInternetConnection(context)) {
            loadUrl();
            triedLoadUrl = true;
        }
    }

    private void loadUrl() {
        if (webView != null) {
            // The URL is built from the device language and the brand flag, so each locale and
            // brand can get its own terms page.
            String language = Locale.getDefault().getLanguage();
            boolean isGlamox = ProjectUIUtils.isGlamox();
            String urlToLoad = SmartHeaterCloudClient.getTermsListUrl(ProjectPreferenceUtils.SERVICE_BASE_URL, language, isGlamox);
            webView.loadUrl(urlToLoad);
        }
    }

    protected void actionAccept() {
        requestSetAcceptTerms();
    }

    private void requestSetAcceptTerms() {
        // Device clock time is captured once; the same value is sent in the request and stored
        // locally on success.
        final Long providedTime = System.currentTimeMillis();
        // The callback forwards its requestTime to afterSetAcceptTerms, which passes it to
        // afterRequest at the end.
        getSharedData().getDataManager().setAcceptTermsTime(beforeRequest(true), providedTime, (result, requestTime, holder) -> afterSetAcceptTerms(result, providedTime, holder, requestTime));
    }

    protected void afterSetAcceptTerms(boolean result, Long time, ClientErrorHolder holder, long requestTime) {
        boolean isSucceed = result;
        // An error holder overrides a true result, so nothing is saved and no navigation happens.
        if (ProjectUIUtils.isError(holder)) {
            showCommonErrorMessage(R.string.error, "accept terms", holder);
            isSucceed = false;
        }
        if (isSucceed) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if (sharedData != null) {
                CloudUserLoginData cloudUserLoginData = sharedData.getLoginData();
                cloudUserLoginData.setTermsAcceptTime(time);// not really server time
                Context context = getContext();
                if (context != null) {
                    cloudUserLoginData.saveAsCurrentPreferences(context);
                }
                // The home action is run with a null argument.
                FragBaseCommon.IRunnableWith<Long> doToHome = getSharedData().getDoToHome();
                if (doToHome != null) {
                    doToHome.run(null);
                }
            }
        }
        // Runs on both success and failure, so the progress state set up by beforeRequest is
        // always closed.
        afterRequest(requestTime);
    }

    private void setAgreeToToc(TextView agreeToToc, boolean withLinks) {
        // Without LinkMovementMethod, taps on the ClickableSpans added below would not reach their
        // onClick.
        agreeToToc.setMovementMethod(LinkMovementMethod.getInstance());
        String toc = getString(R.string.toc);
        String coockiePol = getString(R.string.cookie_policy);
        String privacyPol = getString(R.string.privacy_policy);
        String agreeText = getString(R.string.agree_to_toc_new);
        // The placeholders [[1]], [[2]] and [[3]] are swapped for the localized titles; the spans
        // below then sit on the first occurrence of each title in the finished text.
        agreeText = agreeText.replace("[[1]]", toc);
        agreeText = agreeText.replace("[[2]]", coockiePol);
        agreeText = agreeText.replace("[[3]]", privacyPol);

        SpannableStringBuilder sb = new SpannableStringBuilder(agreeText);

        final int tocIndex = agreeText.indexOf(toc);
        final int coockiePolIndex = agreeText.indexOf(coockiePol);
        final int privacyPolIndex = agreeText.indexOf(privacyPol);

        /* Set bold */
        sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), tocIndex, tocIndex + toc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), coockiePolIndex, coockiePolIndex + coockiePol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), privacyPolIndex, privacyPolIndex + privacyPol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        /* Make TOC, Cookie Policy, and privacy policy as hyperlinks */
        if (withLinks) {
            // Each link opens the help web fragment with its own HelpType, pushed through the
            // shared forward action without replacing the current screen's flag.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    FragHelpFaqWeb fragHelpFaqWeb = new FragHelpFaqWeb();
                    fragHelpFaqWeb.setState(HelpType.TermsAndConditions);
                    getSharedData().getDoForward().run(fragHelpFaqWeb, false);

                }
            };



            // The click span and the blue colour cover the same range as the bold span, so a link
            // looks and reacts as one unit.
            sb.setSpan(clickableSpan, tocIndex, tocIndex + toc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(Color.BLUE), tocIndex, tocIndex + toc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    FragHelpFaqWeb fragHelpFaqWeb = new FragHelpFaqWeb();
                    fragHelpFaqWeb.setState(HelpType.CookiePolicy);
                    getSharedData().getDoForward().run(fragHelpFaqWeb, false);

                }
            };

            sb.setSpan(clickableSpan, coockiePolIndex, coockiePolIndex + coockiePol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(Color.BLUE), coockiePolIndex, coockiePolIndex + coockiePol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    FragHelpFaqWeb fragHelpFaqWeb = new FragHelpFaqWeb();
                    fragHelpFaqWeb.setState(HelpType.PrivacyPolicy);
                    getSharedData().getDoForward().run(fragHelpFaqWeb, false);

                }
            };
            sb.setSpan(clickableSpan, privacyPolIndex, privacyPolIndex + privacyPol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(Color.BLUE), privacyPolIndex, privacyPolIndex + privacyPol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        agreeToToc.setText(sb);
    }
}
