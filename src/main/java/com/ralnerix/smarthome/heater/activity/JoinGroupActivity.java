/*
 * Accepts a group invitation link delivered by a VIEW intent. The join token is cut from the URI
 * after "join/" and kept in a field, and the join button acts on it. A user with no stored login
 * id is registered through the invitation, and a logged-in user accepts it. Both paths run an
 * AsyncTask against the cloud client that shows a progress overlay while it runs. The task then
 * hands its result and error holder back to the matching after method on the main thread.
 */
package com.ralnerix.smarthome.heater.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>This activity is responsible to accept group invitation and join to a group. It is started
 * with a view intent whose data contains the join token.</p>
 */
public class JoinGroupActivity extends SecondaryActivity {

    // ...................................................................................
    private static final String URI_JOIN_START_MARKER = "join/";

    // ...................................................................................
    private static final String LOG_TAG = JoinGroupActivity.class.getSimpleName();

    // ...................................................................................
    private String joinToken;
    /**
     * Bound to the main looper in onCreate and handed to each cloud client the tasks create.
     */
    private Handler uiHandler;

    private View mainLayout;
    /**
     * Progress overlay shown by each task constructor and hidden in onPostExecute. Tasks are
     * created from the click handler, so both happen on the UI thread.
     */
    protected View viewJobsOverlayMajor;

    // ...................................................................................
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Only VIEW intents get a layout. Any other action logs and finishes without setting
        // content.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            setContentView(R.layout.activity_join_group);
            setSecondaryToolbar();

            uiHandler = new Handler(getMainLooper());

            mainLayout = findViewById(R.id.main_layout);
            viewJobsOverlayMajor = findViewById(R.id.progress_main);

            if (viewJobsOverlayMajor != null) {
                // A touch listener is installed on the overlay so that touches reach it while it
                // is visible.
                viewJobsOverlayMajor.setOnTouchListener(createCaptureAllTouchesListener());
            }

            View view = findViewById(R.id.button_join_group);
            if (view != null) {
                view.setOnClickListener(clickedView ->
                        JoinGroupActivity.this.actionAcceptInvitation()
                );
            }

            // Parsing comes after the views are set up; a missing token makes it finish the
            // activity.
            onViewActionIntent(intent);
        } else  {
            Log.e(LOG_TAG, "Invalid parameters");
            finish();
        }
    }

    // ...................................................................................
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reused instance re-parses the token from the new intent. Non-VIEW intents are ignored
        // and keep the old token.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            onViewActionIntent(intent);
        }
    }

    // ...................................................................................
    private void onViewActionIntent(Intent intent) {
        Uri data = intent.getData();

        String parsedJoinToken = null;
        if (data != null) {
            String uriString = data.toString();
            // indexOf finds the first "join/", and everything after it is kept, including any
            // further path or query. For example, ".../join/abc123" gives "abc123" and
            // ".../join/abc?x=1" gives "abc?x=1".
            int startIndex = uriString.indexOf(URI_JOIN_START_MARKER);
            if (startIndex != -1) {
                parsedJoinToken = uriString.substring(startIndex + URI_JOIN_START_MARKER.length());
            }
        }
        // A URI ending in "join/" gives an empty string and is treated like a missing token.
        if (parsedJoinToken != null && parsedJoinToken.length() > 0) {
            this.joinToken = parsedJoinToken;
        } else {
            ProjectUIUtils.showErrorToast(R.string.invalid_parameters, getApplicationContext());
            Log.e(LOG_TAG, "Invalid parameters");
            finish();
        }
    }

    // ...................................................................................
    @Override
    protected String getTitle(Context ctx) {
        return ctx.getString(R.string.invite_join);
    }

    // ...................................................................................
    protected void actionAcceptInvitation() {
        // The token is always set here in practice, since onViewActionIntent finishes the activity
        // otherwise. An empty token makes the click do nothing.
        if (joinToken != null && joinToken.length() != 0) {
            CloudUserLoginData cloudLoginData = new CloudUserLoginData();
            cloudLoginData.loadCurrentPreferences(this);

            // No stored user id means no account yet, so the invitation registers one; terms
            // accept time is passed as null.
            if (cloudLoginData.getLoginUserId() == null) {
                // Each path checks connectivity first; without it, a snackbar is shown on the main
                // layout and no task starts.
                if (ProjectUIUtils.ensureInternetConnection(this)) {
                    RegisterWithInviteTask task = new RegisterWithInviteTask(uiHandler, this, joinToken, null);
                    AndroidUtils.executeAsyncTask(task);
                } else {
                    ProjectUIUtils.showErrorSnack(R.string.no_wifi_dialog_title, mainLayout);
                }
            } else {
                if (ProjectUIUtils.ensureInternetConnection(this)) {
                    AcceptInvitationTask task = new AcceptInvitationTask(uiHandler, cloudLoginData, this, joinToken);
                    AndroidUtils.executeAsyncTask(task);
                } else {
                    ProjectUIUtils.showErrorSnack(R.string.no_wifi_dialog_title, mainLayout);
                }
            }
        }
    }

    /**
     * A reported error overrides the result. Only Boolean.TRUE navigates on; false and null both
     * show the error snackbar and log.
     */
    public void afterAcceptInvitation(Boolean result, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            result = null;
        }
        if (Boolean.TRUE.equals(result)) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity, so the user lands
            // on it without this screen left on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        } else {
            ProjectUIUtils.showErrorSnack(R.string.toast_error_accept_invitation, mainLayout);
            ProjectUIUtils.logCommonError("accept invitation", errorHolder);
        }
    }


    /**
     * Same error rule as afterAcceptInvitation. A non-null login result goes to
     * returnSignInSuccess; otherwise the error is shown and logged.
     */
    protected void afterRegisterWithInvite(UserLoginData result, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            result = null;
        }
        if (result != null) {
            this.returnSignInSuccess(result, null, true);
        } else {
            ProjectUIUtils.showErrorSnack(R.string.toast_error_accept_invitation, mainLayout);
            ProjectUIUtils.logCommonError("register invite", errorHolder);
        }
    }

    // ...................................................................................
    public class AcceptInvitationTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Being an inner class, the task reaches the activity's overlay and after methods and
         * holds a reference to the activity until it completes.
         */
        private String joinToken;
        private SmartHeaterCloudClient cloudClient;
        private ClientErrorHolder errorHolder;

        // ...........................................................................
        public AcceptInvitationTask(
                Handler uiHandler, CloudUserLoginData cloudLoginData, Context ctx, String joinToken) {
            this.joinToken = joinToken;
            // The client gets the UI handler and the stored user id and private key, so the
            // request is made as the logged-in user.
            this.cloudClient = ProjectBaseActivity.createCloudClient(uiHandler, ctx);
            cloudClient.setLoginData(cloudLoginData.getLoginUserId(), cloudLoginData.getLoginPrivateKey());
            this.errorHolder = new ClientErrorHolder();

            // Showing the overlay in the constructor requires the task to be built on the UI
            // thread.
            if (viewJobsOverlayMajor != null) {
                viewJobsOverlayMajor.setVisibility(View.VISIBLE);
            }
        }

        // ...........................................................................
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread; failures are recorded in errorHolder, which
            // afterAcceptInvitation checks.
            return cloudClient.requestAcceptInvitation(joinToken, errorHolder);
        }

        // ...........................................................................
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the overlay is hidden before the result is
            // dispatched.
            if (viewJobsOverlayMajor != null) {
                viewJobsOverlayMajor.setVisibility(View.GONE);
            }
            afterAcceptInvitation(result, errorHolder);
        }
    }

    // ...................................................................................
    public class RegisterWithInviteTask extends AsyncTask<Void, Void, UserLoginData> {

        private String joinToken;
        private SmartHeaterCloudClient cloudClient;
        private ClientErrorHolder errorHolder;
        /**
         * Nullable; the activity always passes null.
         */
        private Long termsAcceptTime;

        // ...........................................................................
        public RegisterWithInviteTask(Handler uiHandler, Context ctx, String joinToken,
                                      Long termsAcceptTime) {
            this.joinToken = joinToken;
            this.termsAcceptTime = termsAcceptTime;

            // Unlike AcceptInvitationTask, no login data is set, because the user has no account
            // yet.
            this.cloudClient = ProjectBaseActivity.createCloudClient(uiHandler, ctx);
            this.errorHolder = new ClientErrorHolder();
            if (viewJobsOverlayMajor != null) {
                viewJobsOverlayMajor.setVisibility(View.VISIBLE);
            }
        }

        // ...........................................................................
        @Override
        protected UserLoginData doInBackground(Void... params) {
            // The default time zone and locale are read when the task runs, not when it is
            // created.
            TimeZone timeZone = TimeZone.getDefault();
            int timeZoneOffset = ProjectUIUtils.getTimeZoneMinuteOffset(timeZone);
            String timeZoneName = timeZone.getID();
            // Only the language part of the locale is sent, for example "en".
            String currentLanguage = Locale.getDefault().getLanguage();

            return cloudClient.requestRegisterWithInvitation(joinToken, termsAcceptTime, timeZoneOffset,
                    timeZoneName, currentLanguage, errorHolder);
        }

        // ...........................................................................
        @Override
        protected void onPostExecute(UserLoginData result) {
            super.onPostExecute(result);
            if (viewJobsOverlayMajor != null) {
                // The overlay is hidden on every outcome before afterRegisterWithInvite decides
                // between success and error.
                viewJobsOverlayMajor.setVisibility(View.GONE);
            }
            afterRegisterWithInvite(result, errorHolder);
        }
    }

}
