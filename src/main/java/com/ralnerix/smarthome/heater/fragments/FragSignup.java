/*
 * Runs the create-account screen, where a terms checkbox gates four sign-up routes and each route
 * proceeds only while the box is checked. The native, Facebook and Apple routes push another
 * fragment forward through the shared data and get their outcome back through anonymous delegates.
 * The Google route starts the Google sign-in activity, takes the ID token in onActivityResult and
 * registers it on a background task. Remote outcomes from every route funnel into
 * afterRegisterRemote, which either hands the account to the owner's IDelegate or reports the
 * failure. setState must run before any route is used, because cloudClient and delegate are only
 * assigned there.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.Locale;
import java.util.TimeZone;

@Deprecated
public class FragSignup extends FragBaseMain {
	
	private static final String LOG_TAG = "FragSignup";
	
	/**
	 * Request code passed to startActivityForResult for the sign-in intent and matched in
	 * onActivityResult; any other code is only logged.
	 */
	private static final int RESULT_REQUEST_CODE_GOOGLE_GET_TOKEN = 9002;
	
	private CheckBox checkAcceptTerms;
	private ImageView imageGoogle;
	private ImageView imageFacebook;
	private ImageView imageApple;
	private Button buttonApple;
	private Button buttonNative;
	
	protected SmartHeaterCloudClient cloudClient;
	protected IDelegate delegate;
	
	/**
	 * Set while a Google registration task is in flight so that a repeated token is dropped;
	 * cleared at the end of afterRegisterRemote on every outcome.
	 */
	private boolean isIgnoreSubmit;
	/**
	 * Tracks whether the Google and Facebook icons currently show dimmed; validInputs compares
	 * against it so icons are swapped only when validity flips, and onDestroyView resets it
	 * because a recreated view has fresh images.
	 */
	private boolean remoteLoginsDimmed;
	/**
	 * Set when a non-Google remote login fails while another fragment is on top; onBecameVisible
	 * shows the error once and clears it.
	 */
	private boolean showLoginErrorOnVisible;
	
	public FragSignup() {}
	
	/**
	 * Also resets the dimmed and pending-error flags so a reused instance shows no stale error.
	 */
	public void setState(SmartHeaterCloudClient cloudClient, IDelegate delegate) {
		this.cloudClient = cloudClient;
		this.delegate = delegate;
		
		remoteLoginsDimmed = false;
		showLoginErrorOnVisible = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case RESULT_REQUEST_CODE_GOOGLE_GET_TOKEN:
				// A non-OK result, a missing account or a missing ID token ends the flow with only
				// the log line and no message to the user.
				if(resultCode == Activity.RESULT_OK) {
					GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
					Log.d(LOG_TAG, "onActivityResult:RESULT_REQUEST_CODE_GOOGLE_GET_TOKEN, success:"+(result != null ? result.getStatus().isSuccess() : null));
					if(result != null && result.isSuccess()) {
						GoogleSignInAccount googleSignInAccount = result.getSignInAccount();
						String googleToken = googleSignInAccount != null ? googleSignInAccount.getIdToken() : null;
						if(googleToken != null)
							startRegisterWithGoogleToken(googleToken);
					}
				}
				break;
			default:
				Log.d(LOG_TAG, "onActivityResult::Unknown "+requestCode);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without shared data an empty layout is returned and no view fields are set, so
		// validInputs and the other handlers later see null views.
		if(getSharedData() == null) {
			return inflater.inflate(R.layout.frag_empty, container, false);
		}
		final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.frag_signup, container, false);
		
		super.setProgressContentView(view);
		
		checkAcceptTerms = (CheckBox)view.findViewById(R.id.check_accept_terms);
		if(checkAcceptTerms != null) {
			// Re-evaluates on each toggle so that the remote icons and the native button follow
			// the checkbox at once.
			checkAcceptTerms.setOnCheckedChangeListener(
				(CompoundButton cb, boolean isCheched) -> {
					validInputs();
				}
			);
		}
		final Button buttonTerms = (Button)view.findViewById(R.id.button_terms);
		if(buttonTerms != null) {
			// ORs the underline into the existing paint flags so the button reads as a link
			// without losing its other flags.
			buttonTerms.setPaintFlags(buttonTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
			buttonTerms.setOnClickListener(
				(View v) -> {
					actionToTerms();
				}
			);
		}
		final View layoutGoogle = view.findViewById(R.id.layout_google);
		if(layoutGoogle != null) {
			layoutGoogle.setOnClickListener(
				(View v) ->  {
					actionStartGoogleLogin();
				}
			);
		}
		imageGoogle = (ImageView)view.findViewById(R.id.image_google);
		
		final View layoutFacebook = view.findViewById(R.id.layout_facebook);
		if(layoutFacebook != null) {
			layoutFacebook.setOnClickListener(
				(View v) ->  {
					actionToLoginFacebook();
				}
			);
		}
		imageFacebook = (ImageView)view.findViewById(R.id.image_facebook);
		
		final View layoutApple = view.findViewById(R.id.layout_apple);
		final View applesep1 = view.findViewById(R.id.apple_sep_1);
		final View applesep2 = view.findViewById(R.id.apple_sep_2);
		
		if(layoutApple != null) {
			layoutApple.setOnClickListener(
				(View v) ->  {
					actionToLoginApple();
				}
			);
		}
		imageApple = (ImageView)view.findViewById(R.id.image_apple);
		// The Apple row and both separators are made visible here whatever the layout declares.
		layoutApple.setVisibility(View.VISIBLE);
		applesep1.setVisibility(View.VISIBLE);
		applesep2.setVisibility(View.VISIBLE);
		
		buttonNative = (Button)view.findViewById(R.id.button_native);
		if(buttonNative != null) {
			buttonNative.setOnClickListener(
				(View v) -> {
					actionToSignupNative();
				}
			);
		}	
		
		// Applies the initial state; for example, if the box starts unchecked, isDimmed is true
		// while the flag was reset to false, so both icons are dimmed and the flag becomes true.
		validInputs();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Dropping the view references makes handlers that run after the view is gone see null and
		// skip their view work.
		checkAcceptTerms = null;
		imageGoogle = null;
		imageFacebook = null;
		buttonApple = null;
		buttonNative = null;
		
		remoteLoginsDimmed = false;
		
		super.onDestroyView();
	}
	
	@Override
	protected void onBecameVisible() {
		// Empty-layout instances skip both the deferred error and the base behaviour.
		if(getSharedData() == null)
			return;
		if(showLoginErrorOnVisible) {
			showErrorMessage(R.string.toast_remote_signin_failed);
			showLoginErrorOnVisible = false;
		}
		super.onBecameVisible();
	}	
	
	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.create_account);
	}	
	
	
	/**
	 * Returns whether the terms box is checked, or false without a view. Dimming wraps the current
	 * drawable while restoring reloads the original resource, and icons change only when validity
	 * flips, so dimming never stacks. The native button is updated on every call.
	 */
	protected boolean validInputs() {
		final boolean valid = checkAcceptTerms != null
								?checkAcceptTerms.isChecked()
								:false;
		final boolean isDimmed = !valid;
		if(isDimmed != remoteLoginsDimmed) {
			if(imageGoogle != null) {
				if(!valid) {
					Drawable dimd = getDimDrawable(imageGoogle.getDrawable());
					imageGoogle.setImageDrawable(dimd);
				} else {
					imageGoogle.setImageResource(R.drawable.ic_google);
				}
			}
			if(imageFacebook != null) {
				if(!valid) {
					Drawable dimd = getDimDrawable(imageFacebook.getDrawable());
					imageFacebook.setImageDrawable(dimd);
				} else {
					imageFacebook.setImageResource(R.drawable.ic_facebook);
				}
			}
			if(buttonApple != null) {
				buttonApple.setEnabled(valid);
			}	
			
			remoteLoginsDimmed = isDimmed;
		}
		if(buttonNative != null) {
			buttonNative.setEnabled(valid);
		}
		
		return valid;
	}
	
	protected void afterSignup(UserLoginData userLoginData, RemoteLoginType loginType) {
		if(delegate != null) {
			delegate.afterSignup(userLoginData, loginType);
		}
	}	
	
	protected void afterRegisterRemote(UserLoginData userLoginData, RemoteLoginType loginType, ClientErrorHolder clientErrorHolder) {
		// A pure cancel means no account, no login type and an error holder whose type id is 0; it
		// produces neither success nor an error message.
		boolean isCancel = userLoginData == null && loginType == null && clientErrorHolder != null && clientErrorHolder.getErrorTypeId() == 0L;
		
		// An error overrides any returned account, so a response carrying both is treated as a
		// failure.
		if(ProjectUIUtils.isError(clientErrorHolder)) {
			userLoginData = null;
		}
		if(userLoginData != null) {
			afterSignup(userLoginData, loginType);
		} else {
			boolean isGoogle = loginType == RemoteLoginType.Google;
			if(!isCancel) {
				ProjectUIUtils.logCommonError("remote login", clientErrorHolder);
				
				// Google sign-in runs from this fragment, so its error can be shown at once; the
				// other routes return from a pushed fragment, so their message waits for
				// onBecameVisible and doBack pops that fragment.
				if(isGoogle) {
					showErrorMessage(R.string.toast_remote_signin_failed);
				} else {
					showLoginErrorOnVisible = true;
					getSharedData().getDoBack().run();
				}
			}
		}
		// Reset on every path, cancel included, so a later Google attempt is accepted.
		isIgnoreSubmit = false;
	}
	
	protected void actionToTerms() {
		final FragTermsOld frag = new FragTermsOld();
		frag.setState(false);
		
		// Pushes the terms fragment forward; every forward navigation in this class passes false
		// as the second argument.
		getSharedData().getDoForward().run(frag, false);
	}
	
	protected void actionToLoginFacebook() {
		// Re-checks here because only the image is dimmed and the row's click listener stays
		// active.
		boolean valid = validInputs();
		if(!valid)
			return;
		final FragLoginRemote frag = new FragLoginRemote();
		// The callback wraps a non-null error type in a holder so that this route shares
		// afterRegisterRemote with the Google route.
		frag.setState(cloudClient, RemoteLoginType.Facebook, true, new FragLoginRemote.IDelegate() {
			
			@Override
			public void afterRegisterRemote(UserLoginData userLoginData, RemoteLoginType loginType, ClientErrorType clientErrorType) {
				ClientErrorHolder clientErrorHolder = clientErrorType != null ? new ClientErrorHolder(clientErrorType) : null;
				FragSignup.this.afterRegisterRemote(userLoginData, loginType, clientErrorHolder);
			}
			
		});
		
		getSharedData().getDoForward().run(frag, false);
	}
	
	protected void actionToLoginApple() {
		boolean valid = validInputs();
		if(!valid)
			return;
		final FragLoginRemote frag = new FragLoginRemote();
		// Same flow as the Facebook route, with the Apple login type.
		frag.setState(cloudClient, RemoteLoginType.Apple, true, new FragLoginRemote.IDelegate() {
			
			@Override
			public void afterRegisterRemote(UserLoginData userLoginData, RemoteLoginType loginType, ClientErrorType clientErrorType) {
				ClientErrorHolder clientErrorHolder = clientErrorType != null ? new ClientErrorHolder(clientErrorType) : null;
				FragSignup.this.afterRegisterRemote(userLoginData, loginType, clientErrorHolder);
			}
			
		});
		
		getSharedData().getDoForward().run(frag, false);
	}
	
	protected void actionToSignupNative() {
		boolean valid = validInputs();
		if(!valid)
			return;
		final FragSignupNative fsn = new FragSignupNative();
		// Native sign-up reports only an account, so the login type reaches the owner as null.
		fsn.setState(cloudClient, new FragSignupNative.IDelegate() {
			
			@Override
			public void afterSignup(UserLoginData userLoginData) {
				FragSignup.this.afterSignup(userLoginData, null);
			}
			
		});
		
		getSharedData().getDoForward().run(fsn, false);
	}
	
	protected void actionStartGoogleLogin() {
		boolean valid = validInputs();
		if(!valid)
			return;
		// Stops before launching sign-in when the connectivity check fails.
		if(!ProjectUIUtils.ensureInternetConnection(getContext()))
			return;
		
		// The intent is built from the client that ensureGoogleApiClient returns; its result comes
		// back to onActivityResult under the request code.
		final GoogleApiClient client = ensureGoogleApiClient();
		final Intent googleSigninIntent = Auth.GoogleSignInApi.getSignInIntent(client);
		startActivityForResult(googleSigninIntent, RESULT_REQUEST_CODE_GOOGLE_GET_TOKEN);
	}
	
	protected void startRegisterWithGoogleToken(String googleIdToken) {
		// Drops a second token that arrives before the first registration has finished.
		if(isIgnoreSubmit)
			return;
		isIgnoreSubmit = true;
		// fixed terms acceptance timestamp in seconds
		Long termsAcceptTime = ProjectPreferenceUtils.CURRENT_TERMS_TIME;
		final RegisterWithGoogleTokenTask task = new RegisterWithGoogleTokenTask(googleIdToken, termsAcceptTime);
        AndroidUtils.executeAsyncTask(task);
	}
	
	public interface IDelegate {
		
		void afterSignup(UserLoginData userLoginData, RemoteLoginType loginType);
		
	}
	
	/**
	 * Registers the Google ID token on a worker thread. The constructor runs on the caller's
	 * thread and calls beforeRequest, and onPostExecute passes that id to afterRequest before
	 * dispatching the outcome. Errors reach the UI through errorHolder, which the cloud client
	 * fills, not through the return value.
	 */
	private class RegisterWithGoogleTokenTask extends AsyncTask<Void, Void, UserLoginData> {

		private String googleIdToken;
		private Long termsAcceptTime;
		private ClientErrorHolder errorHolder;
		private long requestId;

		public RegisterWithGoogleTokenTask(String googleIdToken, Long termsAcceptTime) {
			this.googleIdToken = googleIdToken;
			this.termsAcceptTime = termsAcceptTime;
			// Each task gets its own holder, so an error can be reported while the returned
			// account is null.
			this.errorHolder = new ClientErrorHolder();
			
            this.requestId = beforeRequest(true);
		}		
		
		@Override
		protected UserLoginData doInBackground(Void... params) {
			// The device's current offset in minutes, zone id and language code are read at
			// request time and sent along with the token.
			final TimeZone timeZone = TimeZone.getDefault();
			final int timeZoneOffsetMins = ProjectUIUtils.getTimeZoneMinuteOffset(timeZone);
			final String timeZoneName = timeZone.getID();
			final String lang = Locale.getDefault().getLanguage();
			return cloudClient.requestRegisterWithRemoteLoginGoogle(googleIdToken, termsAcceptTime, timeZoneOffsetMins, timeZoneName, lang, errorHolder);
		}
		
        @Override
        protected void onPostExecute(UserLoginData userLoginData) {
            super.onPostExecute(userLoginData);
            // Closes the request opened in the constructor before the outcome is handled, whether
            // or not an account was returned.
            afterRequest(requestId);
            afterRegisterRemote(userLoginData, RemoteLoginType.Google, errorHolder);
        }		
		
	}
	
}
