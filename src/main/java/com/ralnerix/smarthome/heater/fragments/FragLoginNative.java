/*
 * Runs the email/password login form. Every text change revalidates both fields, and the login
 * button is enabled only when the email passes FieldsValidator and the trimmed password is 1 to 64
 * characters long. The button, or Enter/Done on the password field, runs LoginNativeTask, which
 * sends the credentials plus time zone and language to the cloud client off the UI thread.
 * afterNativeLogin hands a success to the delegate and shows an error otherwise. "Lost password"
 * opens FragResetNativePassword with the typed email, and a login from there goes to the same
 * delegate.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.Locale;
import java.util.TimeZone;

public class FragLoginNative extends FragBaseMain {

	/**
	 * Receives a successful login, whether it came from this form or from the password reset
	 * screen.
	 */
	public interface IDelegate {
		void afterLogin( UserLoginData userData);
	}

	protected SmartHeaterCloudClient cloudClient;
	protected IDelegate delegate;

	private TextInputLayout editEmailLayout, editPasswordLayout;
	protected EditText editEmail, editPassword;
	protected Button buttonLogin;


	/**
	 * Must be called before the form is used, because the login task and the reset flow read
	 * cloudClient and delegate.
	 */
	public void setState( SmartHeaterCloudClient cloudClient, IDelegate delegate) {
		this.cloudClient = cloudClient;
		this.delegate = delegate;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if( getSharedData() == null) {
			return inflater.inflate( R.layout.frag_empty, container, false);
		}

		ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.frag_login_native, container, false);
		setProgressContentView( rootView);


		editEmailLayout = (TextInputLayout) rootView.findViewById( R.id.editEmailLayout);
		editEmail = (EditText) rootView.findViewById( R.id.editEmail);
		if( editEmail != null) {
			// Passing the edited field limits validation error text to that field, while the
			// button state still reflects both fields.
			editEmail.addTextChangedListener( new EditTextChangeListener( () -> {
				validateInputs( editEmail);
			}));
		}

		editPasswordLayout = (TextInputLayout) rootView.findViewById( R.id.editPassLayout);
		editPassword = (EditText) rootView.findViewById( R.id.editPass);

		if( editPassword != null) {
			editPassword.addTextChangedListener( new EditTextChangeListener( () -> validateInputs( editPassword)));
			editPassword.setOnEditorActionListener( (TextView v, int actionId, KeyEvent event) -> {
				// Enter or Done submits only when the button is enabled, that is, when the last
				// validation passed. Returning false leaves the event unconsumed.
				if( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					if( buttonLogin != null && buttonLogin.isEnabled()) {
						actionNativeLogin();
					}
				}
				return false;
			});
		}

		View clickView = rootView.findViewById( R.id.button_lost_pass);
		if( clickView != null) clickView.setOnClickListener( (v) -> {
			AndroidUtils.dismissKeyboard( v);
			actionToResetPassword();
		});

		buttonLogin = (Button) rootView.findViewById( R.id.button_login);
		if( buttonLogin != null) buttonLogin.setOnClickListener( (v) -> {
			AndroidUtils.dismissKeyboard( v);
			actionNativeLogin();
		});

		// Sets the initial button state. With a null field no email error is shown, but an empty
		// password still gets the "empty" error: an empty form shows the error on the password
		// field only.
		validateInputs( null);

		return rootView;
	}


	@Override
	public void onDestroyView() {
		editEmailLayout = null;
		editEmail = null;
		editPasswordLayout = null;
		editPassword = null;
		buttonLogin = null;
		super.onDestroyView();
	}


	@Override
	public String getTitle( Context context) {
		return context.getString( R.string.login);
	}


	/**
	 * editField decides which field may show error text, while any field that passes has its error
	 * cleared. Example: a 65-character password typed into the password field sets
	 * wrong_password_format and disables the button.
	 */
	protected boolean validateInputs( EditText editField) {
		boolean isOk = true;
		String username = null;
		if( editEmail != null) username = editEmail.getText().toString().trim();

		String password = null;
		if( editPassword != null) password = editPassword.getText().toString().trim();


		// Check for a valid email address.
		if( TextUtils.isEmpty( username)) {
			if( editField == editEmail && editEmailLayout != null) {
				editEmailLayout.setError( getString( R.string.validation_empty));
			}
			isOk = false;

		} else if( !FieldsValidator.isValidEmail( username)) {
			if( editField == editEmail && editEmailLayout != null) {
				editEmailLayout.setError( getString( R.string.validation_invalid));
			}
			isOk = false;

		} else if( editEmailLayout != null) {
			editEmailLayout.setError( null);
		}


		if( TextUtils.isEmpty( password)) {
			if( editField == null || editField == editPassword) {
				if( editPasswordLayout != null) editPasswordLayout.setError( getString( R.string.validation_empty));
			}
			isOk = false;

		} else if( password == null || password.length() == 0 || password.length() > 64) {
			if( editField == editPassword) {
				if( editPasswordLayout != null) editPasswordLayout.setError( getString( R.string.wrong_password_format));
			}
			isOk = false;

		} else if( editPasswordLayout != null) {
			editPasswordLayout.setError( null);
		}

		if( buttonLogin != null) buttonLogin.setEnabled( isOk);

		return isOk;
	}

	protected void actionToResetPassword() {
		String userEmail = null;
		if( editEmail != null) userEmail = editEmail.getText().toString().trim();
		// An empty email is passed to the reset screen as null rather than as an empty string.
		if( userEmail == null || userEmail.length() == 0) {
			userEmail = null;
		}

		FragResetNativePassword frag = new FragResetNativePassword();
		frag.setState(cloudClient, userEmail, false, userData -> {
			IDelegate del = delegate;
			if(del != null) del.afterLogin( userData);
		});
		getSharedData().getDoForward().run(frag, false);
	}

	protected void actionNativeLogin() {
		// Validates again right before sending, so a Done key press cannot submit a form that has
		// since become invalid.
		if( !validateInputs( null) || !ProjectUIUtils.ensureInternetConnection(getContext())) return;

		String username = null;
		if( editEmail != null) username = editEmail.getText().toString().trim();

		String password = null;
		// The password is trimmed, so leading and trailing spaces are never sent.
		if( editPassword != null) password = editPassword.getText().toString().trim();

		// The login is sent without a terms acceptance time.
		AndroidUtils.executeAsyncTask( new LoginNativeTask( username, password, null));
	}

	protected void afterNativeLogin( UserLoginData userData, ClientErrorHolder loginErrorHolder) {
		boolean isError = ProjectUIUtils.isError( loginErrorHolder);
		// Any reported error discards the user data, even when some was returned.
		if( isError) {
			userData = null;
		}
		if( userData != null) {
			IDelegate local = delegate;
			if( local != null) {
				local.afterLogin( userData);
			}

		} else {
			// An invalid-parameter or bad-credentials error marks the password field and shows a
			// specific message; any other failure, including one with a null holder, shows the
			// generic failure. Both kinds are logged.
			if( loginErrorHolder != null && (
                    loginErrorHolder.getErrorTypeId() == ClientErrorType.InvalidLoginParameters.getId() ||
                            loginErrorHolder.getErrorTypeId() == ClientErrorType.BadLoginOrPassword.getId())) {
				if( editPasswordLayout != null) editPasswordLayout.setError( getString( R.string.invalid_login_or_password));
				showErrorMessage( R.string.invalid_login_or_password);
			} else {
				showErrorMessage( R.string.login_failed);
			}
			ProjectUIUtils.logCommonError( "native login", loginErrorHolder);
		}
	}


	private class LoginNativeTask extends AsyncTask<Void, Void, UserLoginData> {
		private final String email;
		private final String password;
		private final Long termsAcceptTime;
		private final ClientErrorHolder errorHolder;
		private final long requestId;

		public LoginNativeTask( String email, String password, Long termsAcceptTime) {
			this.email = email;
			this.password = password;
			this.termsAcceptTime = termsAcceptTime;
			errorHolder = new ClientErrorHolder();
			// The request id from beforeRequest is kept so that onPostExecute can close this same
			// request.
			requestId = beforeRequest( true);
		}

		@Override
		protected UserLoginData doInBackground( Void... v) {
			// The time zone and language are read on the background thread just before the request
			// is sent.
			TimeZone tz = TimeZone.getDefault();
			int timezoneOffsetMinutes = ProjectUIUtils.getTimeZoneMinuteOffset( tz);
			String timezoneId = tz.getID();
			String language = Locale.getDefault().getLanguage();
			return cloudClient.requestLoginNative( email, password, termsAcceptTime, timezoneOffsetMinutes, timezoneId, language, errorHolder);
		}

		@Override
		protected void onPostExecute( UserLoginData result) {
			super.onPostExecute( result);
			// afterRequest runs before the result is handled, so the request is closed first.
			afterRequest( requestId);
			afterNativeLogin( result, errorHolder);
		}
	}
}
