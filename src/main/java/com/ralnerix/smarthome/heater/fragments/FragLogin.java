/*
 * Runs the login screen, which offers Google, Facebook, Apple and email/password sign-in and
 * reports a successful login to the delegate given to setState. Facebook, Apple and email/password
 * each push a sub-fragment through the shared data's forward action and get the result back
 * through a callback. Google starts the sign-in activity, receives the ID token in
 * onActivityResult, and registers it with the cloud client on a background task. Remote results
 * meet in afterRegisterRemote, which either passes the login on or picks an error string to show
 * now or to queue for onBecameVisible.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.RemoteLoginType;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.Locale;
import java.util.TimeZone;

public class FragLogin extends FragBaseMain {
	private static final String LOG_TAG = FragLogin.class.getSimpleName();
	/**
	 * Tags the Google sign-in activity result so that onActivityResult can recognise it; any other
	 * request code is only logged.
	 */
	private static final int RESULT_REQUEST_CODE_GOOGLE_GET_TOKEN = 9002;


	/**
	 * Receives each successful login; remoteType is null when the login came from the
	 * email/password form.
	 */
	public interface IDelegate {
		void afterLogin( UserLoginData userData, RemoteLoginType remoteType);
	}

	protected SmartHeaterCloudClient cloudClient;
	protected IDelegate delegate;

	/**
	 * Set when a Google token registration starts and cleared at the end of afterRegisterRemote,
	 * so a second token that arrives meanwhile is dropped.
	 */
	private boolean isIgnoreSubmit;

	private ImageView imageGoogle, imageFacebook, imageApple;
	private Button buttonNative;
	private boolean remoteLoginsDimmed;
	private boolean showLoginErrorOnVisible;
	/**
	 * String resource id of an error still waiting to be shown; onBecameVisible shows it once and
	 * then clears it.
	 */
	private Integer loginErrorMessage;

	/**
	 * Must run before the login actions, because they read cloudClient and delegate; it also
	 * clears any leftover dimmed or pending-error state.
	 */
	public void setState(SmartHeaterCloudClient cloudClient, IDelegate delegate) {
		this.cloudClient = cloudClient;
		this.delegate = delegate;
		this.remoteLoginsDimmed = false;
		this.showLoginErrorOnVisible = false;
		this.loginErrorMessage = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case RESULT_REQUEST_CODE_GOOGLE_GET_TOKEN:
				// A cancelled or failed sign-in activity does nothing here, and isIgnoreSubmit is
				// still false because it is only set once a token arrives.
				if (resultCode == Activity.RESULT_OK) {
					GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

					Log.d(LOG_TAG, "onActivityResult:RESULT_REQUEST_CODE_GOOGLE_GET_TOKEN, success:" + (signInResult != null ? signInResult.getStatus().isSuccess() : null));
					String idToken = null;
					// Registration starts only when the result is a success and carries both an
					// account and a non-null ID token; any other outcome ends silently.
					if (signInResult != null && signInResult.isSuccess()) {
						GoogleSignInAccount signInAccount = signInResult.getSignInAccount();
						idToken = signInAccount != null ? signInAccount.getIdToken() : null;
						if (idToken != null) {
							startRegisterWithGoogleToken(idToken);
						}
					}
				}
				break;

			default:
				Log.d(LOG_TAG, "onActivityResult::Unknown " + requestCode);
				break;
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without shared data only an empty layout is shown, and no listeners are attached.
		if( getSharedData() == null) {
			return inflater.inflate( R.layout.frag_empty, container, false);
		}

		ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.frag_login, container, false);
		setProgressContentView( rootView);

		View clickView;

		clickView = rootView.findViewById( R.id.layout_google);
		if( clickView != null) clickView.setOnClickListener( (v) -> actionStartGoogleLogin());
		imageGoogle = (ImageView) rootView.findViewById( R.id.image_google);

		clickView = rootView.findViewById( R.id.layout_facebook);
		if( clickView != null) clickView.setOnClickListener( (v) -> actionToLoginFacebook());
		imageFacebook = (ImageView) rootView.findViewById( R.id.image_facebook);

		clickView = rootView.findViewById( R.id.layout_apple);
		View separatorApple1 = rootView.findViewById(R.id.apple_sep_1);
		View separatorApple2 = rootView.findViewById(R.id.apple_sep_2);
		if(clickView != null) clickView.setOnClickListener((v) -> actionToLoginApple());
		imageApple = (ImageView) rootView.findViewById(R.id.image_apple);
		clickView.setVisibility(View.VISIBLE);
		separatorApple1.setVisibility(View.VISIBLE);
		separatorApple2.setVisibility(View.VISIBLE);

		buttonNative = (Button) rootView.findViewById( R.id.button_native);
		if( buttonNative != null) buttonNative.setOnClickListener( (v) -> actionToLoginNative());

		validInputs();

		return rootView;
	}


	@Override
	public void onDestroyView() {
		imageGoogle = null;
		imageFacebook = null;
		buttonNative = null;
		remoteLoginsDimmed = false;
		super.onDestroyView();
	}

	@Override
	protected void onBecameVisible() {
		if( this.getSharedData() == null) {
			return;
		}

		// Shows the error queued by afterRegisterRemote before it navigated back, then clears it
		// so the message appears only once.
		if( this.loginErrorMessage != null) {
			showErrorMessage( this.loginErrorMessage);
			this.loginErrorMessage = null;
		}
		super.onBecameVisible();
	}

	@Override
	public String getTitle( Context context) {
		return context.getString( R.string.login);
	}

	/**
	 * The result is always true. What the call does is restore normal icons if the remote entries
	 * were dimmed and enable the email/password button.
	 */
	protected boolean validInputs() {
		boolean isOk = true;

		if( remoteLoginsDimmed) {
			if( imageGoogle != null) imageGoogle.setImageResource( R.drawable.ic_google);
			if( imageFacebook != null) imageFacebook.setImageResource( R.drawable.ic_facebook);
			if(imageApple != null) imageApple.setImageResource(R.drawable.ic_apple);
			remoteLoginsDimmed = false;
		}
		if( buttonNative != null) buttonNative.setEnabled( isOk);
		return isOk;
	}

	protected void afterLogin( UserLoginData userData, RemoteLoginType remoteType) {
		// Reads delegate once into a local, so the null check and the call use the same reference.
		IDelegate local = delegate;
		if( local != null) {
			local.afterLogin( userData, remoteType);
		}
	}

	protected void afterRegisterRemote( UserLoginData userData, RemoteLoginType remoteType, ClientErrorHolder errorHolder) {
		// A result with no user data, no login type and an error holder whose type id is 0 counts
		// as a user cancel: no message is set and no back navigation happens.
		boolean cancelledByUser = userData == null && remoteType == null && errorHolder != null && errorHolder.getErrorTypeId() == 0L;
		boolean isError = ProjectUIUtils.isError( errorHolder);

		if( isError) {
			// Any reported error discards the user data, so a partial result never reaches the
			// delegate.
			userData = null;
		}

		if( userData != null) {
			afterLogin( userData, remoteType);
		} else {
			// A Google login ran from this fragment, so its error is shown at once. For other
			// types, doBack runs and the message stays queued for onBecameVisible.
			boolean needsLoginErrorMessageDisplay = remoteType == RemoteLoginType.Google;
			if( !cancelledByUser) {
				if( errorHolder != null && errorHolder.getErrorTypeId() == ClientErrorType.RemoteUserNotFound.getId()) {
					loginErrorMessage = R.string.thirdparty_linking_not_found;

				} else if( errorHolder != null && errorHolder.getErrorTypeId() == ClientErrorType.SignupDuplicateUser.getId()) {
					loginErrorMessage = R.string.toast_signup_failed_user_exists;

				} else {
					// Errors other than "remote user not found" and "duplicate user" are logged
					// and get the generic remote sign-in failure text.
					ProjectUIUtils.logCommonError( "remote login", errorHolder);
					loginErrorMessage = R.string.toast_remote_signin_failed;
				}

				if( needsLoginErrorMessageDisplay) {
					showErrorMessage(this.loginErrorMessage);
					loginErrorMessage = null;
				} else {
					this.getSharedData().getDoBack().run();
				}
			}
		}
		// Runs on every path (success, cancel and error), which lets a later Google token start a
		// new registration.
		isIgnoreSubmit = false;
	}

	protected void actionToTerms() {
		FragTermsOld frag = new FragTermsOld();
		frag.setState(false);
		getSharedData().getDoForward().run(frag, false);
	}

	protected void actionToLoginFacebook() {
		if( !validInputs()) return;

		FragLoginRemote frag = new FragLoginRemote();
		frag.setState( cloudClient, RemoteLoginType.Facebook, false, (userData, remoteType, error) -> {
			// A null error becomes a null holder. If userData and remoteType are also null, this
			// is not treated as a cancel and leads to the generic failure message.
			afterRegisterRemote( userData, remoteType, error != null ? new ClientErrorHolder( error) : null);
		});

		getSharedData().getDoForward().run(frag, false);
	}

	protected void actionToLoginApple() {
		if(!validInputs()) return;

		FragLoginRemote frag = new FragLoginRemote();
		frag.setState( cloudClient, RemoteLoginType.Apple, false, (userData, remoteType, error) -> afterRegisterRemote( userData, remoteType, error != null ? new ClientErrorHolder( error) : null));
		getSharedData().getDoForward().run(frag, false);
	}

	protected void actionToLoginNative() {
		if(!validInputs()) return;

		FragLoginNative frag = new FragLoginNative();
		// Email/password logins reach the delegate with a null remote type.
		frag.setState(cloudClient, userData -> afterLogin(userData, null));
		getSharedData().getDoForward().run( frag, false);
	}


	/*****
	 * Google Login
	 *****/
	protected void actionStartGoogleLogin() {
		// validInputs always returns true, so the internet check alone decides whether sign-in
		// starts.
		if( !validInputs() || !ProjectUIUtils.ensureInternetConnection(getContext())) return;

		GoogleApiClient googleClient = ensureGoogleApiClient();
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent( googleClient);
		startActivityForResult( signInIntent, RESULT_REQUEST_CODE_GOOGLE_GET_TOKEN);
	}

	protected void startRegisterWithGoogleToken( String googleToken) {
		if( isIgnoreSubmit) return;
		isIgnoreSubmit = true;
		// The registration is sent without a terms acceptance time.
		AndroidUtils.executeAsyncTask( new RegisterWithGoogleTokenTask(googleToken, null));
	}

	private class RegisterWithGoogleTokenTask extends AsyncTask<Void, Void, UserLoginData> {
		private final String googleIdToken;
		private final Long termsAcceptTime;
		private final ClientErrorHolder errorHolder;
		private final long requestId;

		public RegisterWithGoogleTokenTask( String googleIdToken, Long termsAcceptTime) {
			this.googleIdToken = googleIdToken;
			this.termsAcceptTime = termsAcceptTime;
			errorHolder = new ClientErrorHolder();
			// The id comes from beforeRequest on the UI thread while the task is being built, and
			// is handed back to afterRequest when the task finishes.
			requestId = beforeRequest( true);
		}

		@Override
		protected UserLoginData doInBackground( Void... v) {
			// The device's default time zone, its minute offset and the locale language are sent
			// along with the token; the cloud client records any failure in errorHolder.
			TimeZone tz = TimeZone.getDefault();
			int timezoneOffsetMinutes = ProjectUIUtils.getTimeZoneMinuteOffset( tz);
			String timezoneId = tz.getID();
			String language = Locale.getDefault().getLanguage();
			return cloudClient.requestRegisterWithRemoteLoginGoogle( googleIdToken, termsAcceptTime, timezoneOffsetMinutes, timezoneId, language, errorHolder);
		}

		@Override
		protected void onPostExecute( UserLoginData result) {
			super.onPostExecute( result);
			// afterRequest runs before the result is handled, so the request is closed even when
			// afterRegisterRemote navigates away.
			afterRequest( requestId);
			afterRegisterRemote( result, RemoteLoginType.Google, errorHolder);
		}
	}

}
