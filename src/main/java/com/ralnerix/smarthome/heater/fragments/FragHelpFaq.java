/*
 * Menu screen of help topics: FAQ, manuals, contact, terms, cookie policy and privacy policy.
 * Tapping a row opens FragHelpFaqWeb for the matching HelpType through the shared forward
 * callback.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.HelpType;

public class FragHelpFaq extends FragBaseMain {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data there is no forward callback to navigate with, so only the empty
        // layout is shown.
        if (getSharedData() == null)
            return inflater.inflate(R.layout.frag_empty, container, false);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_help_faq, container, false);
        setProgressContentView(rootView);

        View layoutFaq = rootView.findViewById(R.id.layout_faq);
        // A row missing from the layout just gets no click handler; the same null check guards
        // each of the six rows.
        if (layoutFaq != null) {
            layoutFaq.setOnClickListener(v -> actionToFaq(HelpType.FAQ));
        }

        View layoutManuals = rootView.findViewById(R.id.layout_manuals);
        if (layoutManuals != null) {
            layoutManuals.setOnClickListener(v -> actionToFaq(HelpType.Manuals));
        }

        View layoutContactUs = rootView.findViewById(R.id.layout_contact_us);
        if (layoutContactUs != null) {
            layoutContactUs.setOnClickListener(v -> actionToFaq(HelpType.ContactUs));
        }

        View layoutTerms = rootView.findViewById(R.id.layout_terms);
        if (layoutTerms != null) {
            layoutTerms.setOnClickListener(v -> actionToFaq(HelpType.TermsAndConditions));
        }

        View layoutCookiePolicy = rootView.findViewById(R.id.layout_cookie_policy);
        if (layoutCookiePolicy != null) {
            layoutCookiePolicy.setOnClickListener(v -> actionToFaq(HelpType.CookiePolicy));
        }

        View layoutPrivacyPolicy = rootView.findViewById(R.id.layout_privacy_policy);
        if (layoutPrivacyPolicy != null) {
            layoutPrivacyPolicy.setOnClickListener(v -> actionToFaq(HelpType.PrivacyPolicy));
        }

        return rootView;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.help_faq);
    }

    @Override
    public boolean isShowRootNavigation() {
        return true;
    }

    /**
     * Creates a fresh web screen, sets its help type before it is shown, and pushes it with false
     * as the second argument. Always returns true.
     */
    private boolean actionToFaq(HelpType helpType) {
        FragHelpFaqWeb fragFaq = new FragHelpFaqWeb();
        fragFaq.setState(helpType);
        getSharedData().getDoForward().run(fragFaq, false);

        return true;
    }
}
