/*
 * Collects a new email address, checks it locally, and asks the cloud client to start an email
 * change, then moves on to FragChangeEmailConfirmCode on success. The email field's text watcher
 * and editor action and both buttons all lead into validateInputs and actionStartChangeEmail. The
 * request runs in EmailChangeInitTask, whose result returns on the main thread to
 * afterEmailChangeInit. The cloud client and delegate are injected through setState and passed
 * unchanged to the confirm-code fragment. The new address is stored in the shared data manager so
 * that fragment can show it.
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

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragChangeEmail extends FragBaseMain {

    /**
     * Read on the background thread in EmailChangeInitTask, so setState must run before any
     * submit.
     */
    protected SmartHeaterCloudClient cloudClient;
    protected EditText editEmail;
    private TextInputLayout editEmailLayout;
    protected Button buttonOK, buttonEnterCode;
    /**
     * Blocks a second submit while one is being validated or is in flight; every exit path of
     * actionStartChangeEmail and afterEmailChangeInit resets it.
     */
    private boolean isIgnoreSubmit;
    private FragChangeEmailConfirmCode.IDelegate delegate;

    public void setState(SmartHeaterCloudClient cloudClient, FragChangeEmailConfirmCode.IDelegate delegate) {
        this.cloudClient = cloudClient;
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without shared data an empty layout is returned and no views are wired, so every view
        // field stays null.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_change_email, container, false);
        setProgressContentView(root);

        editEmailLayout = root.findViewById(R.id.editEmailLayout);
        editEmail = root.findViewById(R.id.editEmail);
        if (editEmail != null) {
            // Each edit revalidates with editEmail as the error field, so an empty or invalid
            // message appears only after the user has typed.
            editEmail.addTextChangedListener(new EditTextChangeListener(
                    () -> validateInputs(editEmail)));
            editEmail.setOnEditorActionListener((v, actionId, event) -> {
                        // Hardware Enter or the IME Done action submits only while the OK button
                        // is enabled, that is, while the last validation passed. Returning false
                        // keeps the keyboard's default handling.
                        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            if ((buttonOK != null) && buttonOK.isEnabled()) {
                                actionStartChangeEmail();
                            }
                        }
                        return false;
                    }
            );
        }

        buttonEnterCode = root.findViewById(R.id.button_enter_code);
        if (buttonEnterCode != null) {
            buttonEnterCode.setOnClickListener(v -> actionToEnterCode());
        }

        buttonOK = root.findViewById(R.id.button_ok);
        if (buttonOK != null) {
            buttonOK.setOnClickListener(v -> actionStartChangeEmail());
        }

        // The first pass has no error field, so it sets the button state without flagging the
        // still empty field.
        validateInputs(null);
        return root;
    }

    @Override
    public void onDestroyView() {
        editEmailLayout = null;
        editEmail = null;
        buttonOK = null;
        buttonEnterCode = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.change_email);
    }

    /**
     * Returns whether the trimmed email is non-empty and passes FieldsValidator, and enables both
     * buttons to match. Error text is set only when fieldWithError is editEmail, but a valid
     * address always clears it. Example: "a@" coming from the watcher shows validation_invalid and
     * disables both buttons, while the same text checked with null leaves the error text
     * unchanged.
     */
    protected boolean validateInputs(EditText fieldWithError) {

        String email = editEmail != null ? editEmail.getText().toString().trim() : null;
        boolean validInputs = true;

        if (TextUtils.isEmpty(email)) {
            validInputs = false;
            if (fieldWithError == editEmail) {
                if (editEmailLayout != null) {
                    editEmailLayout.setError(getString(R.string.validation_empty));
                }
            }
        } else if (!FieldsValidator.isValidEmail(email)) {
            validInputs = false;
            if (fieldWithError == editEmail) {
                if (editEmailLayout != null) {
                    editEmailLayout.setError(getString(R.string.validation_invalid));
                }
            }
        } else {
            if (editEmailLayout != null) {
                editEmailLayout.setError(null);
            }
        }

        if (buttonOK != null) {
            buttonOK.setEnabled(validInputs);
        }
        if (buttonEnterCode != null) {
            buttonEnterCode.setEnabled(validInputs);
        }
        return validInputs;
    }

    protected void toEnterCode() {
        FragChangeEmailConfirmCode frag = new FragChangeEmailConfirmCode();
        frag.setState(cloudClient, delegate);
        getSharedData().getDoForward().run(frag, false);
    }

    /**
     * Entering a code also starts a new change request first; the code screen opens only after
     * that request succeeds.
     */
    protected void actionToEnterCode() {
        actionStartChangeEmail();
    }

    protected void actionStartChangeEmail() {

        if (isIgnoreSubmit) {
            return;
        }
        isIgnoreSubmit = true;

        // Revalidating here catches calls that bypass the button's enabled state, such as a stale
        // keyboard action.
        if (!validateInputs(null)) {
            isIgnoreSubmit = false;
            return;
        }

        // Returns early without a request when there is no connection, so the flag must be cleared
        // here too.
        if (!ProjectUIUtils.ensureInternetConnection(getContext())) {
            isIgnoreSubmit = false;
            return;
        }

        // Trimmed the same way as in validateInputs, so the sent text is the text that was
        // validated.
        String emailNew = editEmail != null ? editEmail.getText().toString().trim() : null;
        AndroidUtils.executeAsyncTask(new EmailChangeInitTask(emailNew));
    }

    /**
     * A true result still counts as a failure if the error holder reports an error. On success the
     * address is stored before forwarding, so the code screen can read it when it builds its
     * message. A BadLoginOrPassword error gets its own message; any other failure, including a
     * null result, gets the generic one, and every failure is logged.
     */
    protected void afterEmailChangeInit(boolean success, String email,
                                        ClientErrorHolder errorHolder) {
        success = success && !ProjectUIUtils.isError(errorHolder);
        if (success) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            dataManager.setNewEmailString(email);
            // With no address there is nothing to confirm, so an info message is shown instead of
            // forwarding.
            if (email == null) {
                final String title = getString(R.string.check_email_password_reset_title);
                final String message = getString(R.string.check_email_password_reset);
                showInfoMessage(title, message);
            } else {
                toEnterCode();
            }
        } else {
            if ((errorHolder != null) &&
                    (errorHolder.getErrorTypeId() == ClientErrorType.BadLoginOrPassword.getId())) {
                showErrorMessage(R.string.toast_request_password_reset_invalid_user);
            } else {
                showErrorMessage(R.string.toast_request_password_reset_failed);
            }
            ProjectUIUtils.logCommonError("start email reset", errorHolder);
        }
        // Cleared after either outcome so the user can submit again.
        isIgnoreSubmit = false;
    }

    /**
     * Runs the start request off the main thread and reports back on the main thread. The
     * constructor runs on the creating thread, so beforeRequest is called before execution, and
     * its id is handed back to afterRequest in onPostExecute.
     */
    private class EmailChangeInitTask extends AsyncTask<Void, Void, Boolean> {

        private String email;
        private ClientErrorHolder errorHolder;
        private long requestId;

        public EmailChangeInitTask(String email) {
            this.email = email;
            errorHolder = new ClientErrorHolder();
            requestId = beforeRequest(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return cloudClient.requestStartEmailChange(email, errorHolder);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            afterRequest(requestId);
            // A null result is treated as a failure.
            afterEmailChangeInit(result != null ? result.booleanValue() : false, email, errorHolder);
        }

    }

}
