/*
 * Shows the terms screen the user must accept to go on, with back presses reported as prevented.
 * Three buttons open the policy addresses in an external viewer, and the Done button, enabled only
 * while the checkbox is ticked, calls requestSetAcceptTerms to send the current time through the
 * data manager. Its callback reaches afterSetAcceptTerms, which on success writes the time to the
 * shared login data, saves it to preferences, runs the go-home action and ends the request.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.HelpType;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragTerms extends FragBaseRoot
{
	private TextView agreeToToc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getSharedData() == null)
			return inflater.inflate(R.layout.frag_empty, container, false);
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_terms, container, false);
		setProgressContentView(rootView);

		View buttonTOC = rootView.findViewById(R.id.button_toc); 
		View buttonCookies = rootView.findViewById(R.id.button_cookies); 
		View buttonPrivacy = rootView.findViewById(R.id.button_privacy);
		if(null != buttonTOC)
			buttonTOC.setOnClickListener(view -> openLink(HelpType.TermsAndConditions.getWebUrl(getContext())));
		if(null != buttonCookies)
			buttonCookies.setOnClickListener(view -> openLink(HelpType.CookiePolicy.getWebUrl(getContext())));
		if(null != buttonPrivacy)
			buttonPrivacy.setOnClickListener(view -> openLink(HelpType.PrivacyPolicy.getWebUrl(getContext())));

		CheckBox checkAcceptTerms = rootView.findViewById(R.id.check_accept_terms); 
        Button buttonDone = rootView.findViewById(R.id.button_done);
        if (checkAcceptTerms != null)
		{
			// Done follows the checkbox state on every change.
			checkAcceptTerms.setOnCheckedChangeListener((buttonView, isChecked) ->
			{
				if (buttonDone != null)
					buttonDone.setEnabled(isChecked);
			});
		}
		
		if(null != buttonDone)
		{
			// Done starts disabled, so nothing is sent before the box is ticked.
			buttonDone.setEnabled(false);
			buttonDone.setOnClickListener(view -> requestSetAcceptTerms());
		}

		agreeToToc = rootView.findViewById(R.id.agree_to_toc);
		// With false the agreement text only bolds the titles; the buttons above provide the
		// links.
		setAgreeToToc(agreeToToc, false);
		
		return rootView;
	}
	
	private void openLink(String link)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(i);
	}
	
	@Override
	public String getTitle(Context context)
	{
		return context.getString(R.string.toc);
	}
	
	private void requestSetAcceptTerms()
	{
		// The clock value is captured once, so the time sent and the time stored on success are
		// the same.
		Long acceptTime = System.currentTimeMillis();
		long requestId = beforeRequest(true);
		// The request id returned by beforeRequest travels with the call and comes back to the
		// callback for afterRequest.
		getSharedData().getDataManager().setAcceptTermsTime(requestId, acceptTime, (success, returnedRequestId, errorHolder) ->
		{
			afterSetAcceptTerms(success, acceptTime, errorHolder, returnedRequestId);
		});
	}

	protected void afterSetAcceptTerms(boolean success, Long acceptTime, ClientErrorHolder errorHolder, long requestId)
	{
		// An error in the holder overrides a reported success and shows a common error message
		// instead.
		if (ProjectUIUtils.isError(errorHolder))
		{
			showCommonErrorMessage(R.string.error, "accept terms", errorHolder);
			success = false;
		}
		
		if (success)
		{
			FragBaseCommon.FragmentSharedData sharedData = getSharedData();
			if (sharedData != null)
			{
				CloudUserLoginData loginData = sharedData.getLoginData();
				// The time is set on the shared login data in memory first and persisted only when
				// the fragment still has a context.
				loginData.setTermsAcceptTime(acceptTime);

				Context context = getContext();
				if (context != null)
					loginData.saveAsCurrentPreferences(context);

				// The go-home action is run with null and skipped when it is not set.
				FragBaseCommon.IRunnableWith<Long> action = getSharedData().getDoToHome();
				if (action != null)
					action.run(null);
			}
		}
		
		// afterRequest runs on every outcome, ending the request begun in requestSetAcceptTerms.
		afterRequest(requestId);
	}
	
	/**
	 * Fills the [[1]], [[2]] and [[3]] placeholders with the three link titles and bolds the first
	 * occurrence of each; the template must contain every placeholder for indexOf to find the
	 * titles.
	 */
	private void setAgreeToToc(TextView view, final boolean isOpenURL)
	{
		view.setMovementMethod(LinkMovementMethod.getInstance());

		String linkText1 = getString(R.string.toc);
		String linkText2 = getString(R.string.cookie_policy);
		String linkText3 = getString(R.string.privacy_policy);
		String text = getString(R.string.agree_to_toc_new);
		text = text.replace("[[1]]", linkText1);
		text = text.replace("[[2]]", linkText2);
		text = text.replace("[[3]]", linkText3);

		SpannableStringBuilder ssb = new SpannableStringBuilder(text);

		int index1 = text.indexOf(linkText1);
		int index2 = text.indexOf(linkText2);
		int index3 = text.indexOf(linkText3);

		ssb.setSpan(new StyleSpan(Typeface.BOLD), index1, index1 + linkText1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), index2, index2 + linkText2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), index3, index3 + linkText3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Only when isOpenURL is true do the titles become blue links, each opening FragHelpFaqWeb
		// for its policy inside the app through the shared forward action instead of a browser.
		if (isOpenURL)
		{
			ssb.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					FragHelpFaqWeb frag = new FragHelpFaqWeb();
					frag.setState(HelpType.TermsAndConditions);
					getSharedData().getDoForward().run(frag, false);
				}
			}, index1, index1 + linkText1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(Color.BLUE), index1, index1 + linkText1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ssb.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					FragHelpFaqWeb frag = new FragHelpFaqWeb();
					frag.setState(HelpType.CookiePolicy);
					getSharedData().getDoForward().run(frag, false);
				}
			}, index2, index2 + linkText2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(Color.BLUE), index2, index2 + linkText2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ssb.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					FragHelpFaqWeb frag = new FragHelpFaqWeb();
					frag.setState(HelpType.PrivacyPolicy);
					getSharedData().getDoForward().run(frag, false);
				}
			}, index3, index3 + linkText3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(Color.BLUE), index3, index3 + linkText3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		view.setText(ssb);
	}

	/**
	 * Returns true on every call.
	 */
	@Override
	public boolean isPreventBackPress()
	{
		return true;
	}
}
