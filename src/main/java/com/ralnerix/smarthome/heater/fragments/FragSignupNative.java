/*
 * Builds the native sign-up form and submits it through the cloud client. Each text field's change
 * listener and the terms checkbox call validateInputs, which updates field errors and enables OK
 * once both names pass validation, email, password and repeat are non-empty, and the terms box is
 * ticked. The OK button, or Enter/Done on the repeat-password field, either shows the errors
 * gathered by checkErrors or calls actionNativeSignup, which revalidates and runs SignUpNativeTask
 * off the main thread. The task's result reaches afterNativeSignUp, which passes login data to the
 * delegate from setState or shows an error chosen by the returned error type, and isIgnoreSubmit
 * blocks a second submit until then.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.HelpType;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.Locale;
import java.util.TimeZone;

public class FragSignupNative extends FragBaseMain
{
	/**
	 * Receives the login data of a successful sign-up; afterNativeSignUp calls it from
	 * onPostExecute, so it runs on the main thread.
	 */
	public interface IDelegate
	{
		void afterSignup(UserLoginData loginData);
	}

	protected IDelegate delegate;

	protected SmartHeaterCloudClient cloudClient;
	
	/**
	 * Set when a submit starts and cleared on each early return of actionNativeSignup and at the
	 * end of afterNativeSignUp, so taps while a request runs are ignored.
	 */
	private boolean isIgnoreSubmit;
	
	private TextInputLayout editFirstNameLayout;
	protected EditText editFirstName;
	private TextInputLayout editLastNameLayout;
	protected EditText editLastName;
	private TextInputLayout editEmailLayout;
	protected EditText editEmail;
	private TextInputLayout editPasswordLayout;
	protected EditText editPassword;
	private TextInputLayout editPassword2Layout;
	protected EditText editPassword2;
	private CheckBox checkAcceptTerms;
	private TextView agreeToToc;
	protected Button buttonOK;

	/**
	 * Call before any submit: SignUpNativeTask calls cloudClient directly, and afterNativeSignUp
	 * skips the callback when delegate is null.
	 */
	public void setState(SmartHeaterCloudClient cloudClient, IDelegate delegate)
	{
		this.cloudClient = cloudClient;
		this.delegate = delegate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without shared data only an empty layout is returned and no field is looked up, so all
		// view fields stay null.
		if (getSharedData() == null)
			return inflater.inflate(R.layout.frag_empty, container, false);
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_signup_native, container, false);
		setProgressContentView(rootView);

		editFirstNameLayout = (TextInputLayout) rootView.findViewById(R.id.editFirstNameLayout);
		editFirstName = rootView.findViewById(R.id.editFirstName);
		if (editFirstName != null)
		{
			// Each listener passes its own field, so validateInputs sets an error message only on
			// the field being typed into.
			EditTextChangeListener editListener = new EditTextChangeListener(() -> validateInputs(editFirstName));
			editFirstName.addTextChangedListener(editListener);
		}

		editLastNameLayout = (TextInputLayout) rootView.findViewById(R.id.editLastNameLayout);
		editLastName = rootView.findViewById(R.id.editLastName);
		if (editLastName != null)
		{
			EditTextChangeListener editListener = new EditTextChangeListener(() -> validateInputs(editLastName));
			editLastName.addTextChangedListener(editListener);
		}

		editEmailLayout = (TextInputLayout) rootView.findViewById(R.id.editEmailLayout);
		editEmail = rootView.findViewById(R.id.editEmail);
		if (editEmail != null)
		{
			EditTextChangeListener editListener = new EditTextChangeListener(() -> validateInputs(editEmail));
			editEmail.addTextChangedListener(editListener);
		}

		editPasswordLayout = (TextInputLayout) rootView.findViewById(R.id.editPassLayout);
		editPassword = rootView.findViewById(R.id.editPass);
		if (editPassword != null)
		{
			EditTextChangeListener editListener = new EditTextChangeListener(() -> validateInputs(editPassword));
			editPassword.addTextChangedListener(editListener);
		}

		editPassword2Layout = (TextInputLayout) rootView.findViewById(R.id.editPass2Layout);
		editPassword2 = rootView.findViewById(R.id.editPass2);
		if (editPassword2 != null)
		{
			EditTextChangeListener editListener = new EditTextChangeListener(() -> validateInputs(editPassword2));
			editPassword2.addTextChangedListener(editListener);
			editPassword2.setOnEditorActionListener((v, actionId, event) ->
				{
					// Because && binds tighter than ||, this fires on any event carrying the Enter
					// key code or on the Done action; returning false leaves the default editor
					// handling in place.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE)
					{
						// Acting only when OK is enabled makes the keyboard shortcut follow the
						// same filled-and-accepted rule as the button.
						if (buttonOK != null && buttonOK.isEnabled())
						{
							if (!checkErrors().isEmpty())
								openErrorPopUp(getContext(), checkErrors());
							else
								actionNativeSignup();
						}
					}
					return false;
				});
		}

		checkAcceptTerms = rootView.findViewById(R.id.check_accept_terms);
		// Passing null re-evaluates the button state without putting an error on any field.
		if (checkAcceptTerms != null)
			checkAcceptTerms.setOnCheckedChangeListener((buttonView, isChecked) -> validateInputs(null));

		agreeToToc = rootView.findViewById(R.id.agree_to_toc);
		// Turns the agreement text into bold blue links that open each policy page in a browser.
		setAgreeToToc(agreeToToc, true);
		
		buttonOK = rootView.findViewById(R.id.button_ok);
		if (buttonOK != null)
			buttonOK.setOnClickListener(v ->
				{
					if (!checkErrors().isEmpty())
						openErrorPopUp(getContext(), checkErrors());
					else
					{
						AndroidUtils.dismissKeyboard(v);
						actionNativeSignup();
					}
				});

		// A first pass with no focused field disables OK on an empty form without marking
		// untouched fields as errors.
		validateInputs(null);
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Dropping the view references keeps the destroyed view tree from staying reachable
		// through this fragment.
		editFirstNameLayout = null;
		editFirstName = null;
		editLastNameLayout = null;
		editLastName = null;
		editEmailLayout = null;
		editEmail = null;
		editPasswordLayout = null;
		editPassword = null;
		editPassword2Layout = null;
		editPassword2 = null;
		buttonOK = null;
		super.onDestroyView();
	}

	@Override
	public String getTitle(Context context)
	{
		return context.getString(R.string.create_account);
	}

	protected void openErrorPopUp(Context context, String errorMsg)
	{
		showInfoMessage(getString(R.string.error), errorMsg);
	}

	/**
	 * Joins the error text currently shown on each layout into one message, one "label: error"
	 * line per field in form order, and returns an empty string when none shows an error. Because
	 * errors appear only on fields that were edited, an invalid field never touched adds nothing
	 * here; the revalidation in actionNativeSignup still stops that submit. Both password layouts
	 * use the same label.
	 */
	protected String checkErrors()
	{
		String errorMsg = "";
		if (!TextUtils.isEmpty(editFirstNameLayout.getError()))
			errorMsg += getString(R.string.label_first_name) + ": " + editFirstNameLayout.getError() + "\n";
		if (!TextUtils.isEmpty(editLastNameLayout.getError()))
			errorMsg += getString(R.string.label_last_name) + ": " + editLastNameLayout.getError() + "\n";
		if (!TextUtils.isEmpty(editEmailLayout.getError()))
			errorMsg += getString(R.string.label_email) + ": " + editEmailLayout.getError() + "\n";
		if (!TextUtils.isEmpty(editPasswordLayout.getError()))
			errorMsg += getString(R.string.label_password) + ": " + editPasswordLayout.getError() + "\n";
		if (!TextUtils.isEmpty(editPassword2Layout.getError()))
			errorMsg += getString(R.string.label_password) + ": " + editPassword2Layout.getError() + "\n";

		return errorMsg;
	}
	
	/**
	 * Reads every field, sets or clears each layout's error, enables OK and returns whether all
	 * value checks pass. An error is set only when editFocused is that field, but a passing field
	 * has its error cleared on any call, so fixing one field removes its message even while
	 * another is edited. Names are read with an empty default, the others with a null default.
	 */
	protected boolean validateInputs(EditText editFocused)
	{
		String firstName = getStringOrEmpty(editFirstName);
		String lastName = getStringOrEmpty(editLastName);
		String email = getStringOrNull(editEmail);
		String password = getStringOrNull(editPassword);
		String password2 = getStringOrNull(editPassword2);

		// isFilled drives the OK button, isValid is the returned result
		boolean isFilled = true;
		boolean isValid = true;

		if (!FieldsValidator.isValidName(firstName))
		{
			if (editFocused == editFirstName && editFirstNameLayout != null)
				editFirstNameLayout.setError(getString(R.string.validation_invalid));
			isFilled = false;
			isValid = false;
		}
		else if (editFirstNameLayout != null)
			editFirstNameLayout.setError(null);

		if (!FieldsValidator.isValidName(lastName))
		{
			if (editFocused == editLastName && editLastNameLayout != null)
				editLastNameLayout.setError(getString(R.string.validation_invalid));
			isFilled = false;
			isValid = false;
		}
		else if (editLastNameLayout != null)
			editLastNameLayout.setError(null);

		// An empty email makes the form unfilled and invalid; a malformed one still counts as
		// filled, so OK can be enabled and the check stops the submit instead.
		if (TextUtils.isEmpty(email))
		{
			if (editFocused == editEmail && editEmailLayout != null)
				editEmailLayout.setError(getString(R.string.validation_empty));
			isFilled = false;
			isValid = false;
		}
		else if (!FieldsValidator.isValidEmail(email))
		{
			if (editFocused == editEmail && editEmailLayout != null)
				editEmailLayout.setError(getString(R.string.toast_error_invalid_email));
			isValid = false;
		}
		else if (editEmailLayout != null)
			editEmailLayout.setError(null);

		if (TextUtils.isEmpty(password))
		{
			if (editFocused == editPassword && editPasswordLayout != null)
				editPasswordLayout.setError(getString(R.string.validation_empty));
			isFilled = false;
			isValid = false;
		}
		else if (!FieldsValidator.isValidPassword(password))
		{
			if (editFocused == editPassword && editPasswordLayout != null)
				editPasswordLayout.setError(getString(R.string.wrong_password_format));
			isValid = false;
		}
		else if (editPasswordLayout != null)
			editPasswordLayout.setError(null);

		// An empty repeat only marks the form unfilled; the match check below decides validity.
		if (TextUtils.isEmpty(password2))
		{
			if (editFocused == editPassword2 && editPassword2Layout != null)
				editPassword2Layout.setError(getString(R.string.validation_empty));
			isFilled = false;
		}
		// The comparison runs only for a non-null repeat; a null repeat, like a match, clears the
		// error. Example: password "abc12345" with repeat "abc1234" sets isValid false while
		// isFilled stays true, so OK stays enabled and the submit is refused.
		if (password2 != null && !password2.equals(password))
		{
			if (editFocused == editPassword2 && editPassword2Layout != null)
				editPassword2Layout.setError(getString(R.string.wrong_repeated_password));
			isValid = false;
		}
		else if (editPassword2Layout != null)
			editPassword2Layout.setError(null);

		boolean hasAcceptTerms = checkAcceptTerms.isChecked();

		// Accepting the terms gates only the button; the returned isValid ignores it, so a submit
		// relies on OK being enabled.
		boolean canSubmit = hasAcceptTerms && isFilled;

		if (buttonOK != null)
			buttonOK.setEnabled(canSubmit);

		return isValid;
	}
	
	/**
	 * Fills the [[1]], [[2]] and [[3]] placeholders of the agreement text with the three link
	 * titles, then bolds, colours and makes clickable the first occurrence of each title. The
	 * template must contain each placeholder so indexOf finds every title, and a title that also
	 * occurs earlier in the text gets the span at that earlier spot.
	 */
	private void setAgreeToToc(TextView view, final boolean isOpenURL)
	{
		// LinkMovementMethod is what routes taps on the text to the ClickableSpan onClick
		// handlers.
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
		ssb.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				// Opens the policy's web address through an ACTION_VIEW intent, leaving the app
				// for whatever viewer handles it.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpType.TermsAndConditions.getWebUrl(getContext())));
				startActivity(i);
			}
		}, index1, index1 + linkText1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(Color.BLUE), index1, index1 + linkText1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.setSpan(new StyleSpan(Typeface.BOLD), index2, index2 + linkText2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpType.CookiePolicy.getWebUrl(getContext())));
				startActivity(i);
			}
		}, index2, index2 + linkText2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(Color.BLUE), index2, index2 + linkText2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.setSpan(new StyleSpan(Typeface.BOLD), index3, index3 + linkText3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpType.PrivacyPolicy.getWebUrl(getContext())));
				startActivity(i);
			}
		}, index3, index3 + linkText3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(Color.BLUE), index3, index3 + linkText3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		view.setText(ssb);
	}
	
	protected void actionNativeSignup()
	{
		// A submit already running makes this call a no-op.
		if (isIgnoreSubmit)
			return;
		
		isIgnoreSubmit = true;
		
		// Revalidating with no focused field adds no new field messages; an invalid form just
		// clears the flag and returns.
		if (!validateInputs(null))
		{
			isIgnoreSubmit = false;
			return;
		}
		
		// Without a connection the submit is dropped and the flag cleared so the user can retry.
		if (!ProjectUIUtils.ensureInternetConnection(getContext()))
		{
			isIgnoreSubmit = false;
			return;
		}

		String firstName = getStringOrEmpty(editFirstName);
		String lastName = getStringOrEmpty(editLastName);
		String email = getStringOrNull(editEmail);
		String password = getStringOrNull(editPassword);

		// The repeated password is not sent, since validation already required it to match;
		// CURRENT_TERMS_TIME is sent as the acceptance time rather than the current clock.
		AsyncTask<Void, Void, UserLoginData> asyncTask = new SignUpNativeTask(firstName, lastName, email, password, ProjectPreferenceUtils.CURRENT_TERMS_TIME);
		AndroidUtils.executeAsyncTask(asyncTask);
	}
	
	/**
	 * Copies the field values on the main thread in its constructor, so the background step reads
	 * no views. The constructor's beforeRequest(true) starts the request and returns the id that
	 * onPostExecute hands back to afterRequest.
	 */
	private class SignUpNativeTask extends AsyncTask<Void, Void, UserLoginData>
	{
		private final ClientErrorHolder errorHolder;
		private final long requestId;
		private final String email;
		private final String password;
		private final String firstName;
		private final String lastName;
		private final Long termsAcceptTime;
		
		public SignUpNativeTask(String first, String last, String email, String password, Long termsAcceptTime)
		{
			this.firstName = first;
			this.lastName = last;
			this.email = email;
			this.password = password;
			this.termsAcceptTime = termsAcceptTime;
			this.errorHolder = new ClientErrorHolder();
			this.requestId = beforeRequest(true);
		}
		@Override
		protected UserLoginData doInBackground(Void... params)
		{
			// Time-zone offset in minutes, zone id and language code come from the device defaults
			// when the task runs.
			TimeZone defaultTimeZone = TimeZone.getDefault();
			int timeZoneOffset = ProjectUIUtils.getTimeZoneMinuteOffset(defaultTimeZone);
			String timeZoneId = defaultTimeZone.getID();
			String language = Locale.getDefault().getLanguage();

			// The same errorHolder instance is later passed to afterNativeSignUp, which reads the
			// error type from it.
			return cloudClient.requestSignupNative(email, password, termsAcceptTime, firstName, lastName, timeZoneOffset, timeZoneId, language, errorHolder);
		}

		@Override
		protected void onPostExecute(UserLoginData loginData)
		{
			super.onPostExecute(loginData);

			// afterRequest runs before the result is handled, closing the request started in the
			// constructor on both outcomes.
			afterRequest(requestId);

			afterNativeSignUp(loginData, errorHolder);
		}
	}
	
	protected void afterNativeSignUp(UserLoginData loginData, ClientErrorHolder errorHolder)
	{
		// Any error type other than NoError discards the login data, so success needs non-null
		// data and no reported error; a null errorHolder, or a null type from getById, leaves the
		// data as returned.
		ClientErrorType errorType = null;
		if (errorHolder != null)
			errorType = ClientErrorType.getById(errorHolder.getErrorTypeId());
		
		if (errorType != null && errorType != ClientErrorType.NoError)
			loginData = null;
		
		if (loginData != null)
		{
			if (delegate != null)
				delegate.afterSignup(loginData);
		}
		else
		{
			// A duplicate account also puts the message on the email field so the user sees which
			// input to change.
			if (errorType == ClientErrorType.SignupDuplicateUser)
			{
				showErrorMessage(R.string.toast_signup_failed_user_exists);
				
				if (editEmail != null)
					editEmailLayout.setError(getString(R.string.toast_signup_failed_user_exists));
			}
			else if (errorType == ClientErrorType.SignupInvalidParams)
				showErrorMessage(R.string.toast_signup_failed_invalid_params);
			else 
				showErrorMessage(R.string.toast_signup_failed_general);

			// Every failure is logged under "native signup" along with the holder.
			ProjectUIUtils.logCommonError("native signup", errorHolder);
		}
		
		// Clearing the flag here, after either outcome, re-enables submitting.
		isIgnoreSubmit = false;
	}
}
