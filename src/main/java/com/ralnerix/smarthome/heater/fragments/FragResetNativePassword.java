/*
 * First step of a native password reset or change: the user enters an email, which is validated as
 * it is typed, and submitting asks the cloud client to start the reset in a background task. On
 * success it moves forward to the code-entry screen, passing the cloud client, email, logged-on
 * flag and delegate. When logged on, the email field is prefilled and locked, and the label,
 * button text and title switch to the change-password wording. A flag blocks repeated submits from
 * the button, keyboard action or enter-code button until the result arrives.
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
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragResetNativePassword extends FragBaseMain {
    private TextInputLayout editEmailLayout;
    protected EditText editEmail;
    protected Button buttonOK;
    protected Button buttonEnterCode;

    /**
     * Must be set through setState before a submit, because the background task calls it directly.
     */
    protected SmartHeaterCloudClient cloudClient;
    /**
     * True from the start of a submit until its result is handled; while set, further submits
     * return at once.
     */
    private boolean isIgnoreSubmit;
    private String initialEmail;
    private boolean isLoggedOn;
    private FragResetNativePasswordNewPassword.IDelegate delegate;
    private TextView editPasswordLabel;

    public FragResetNativePassword() {
        isLoggedOn = false;
    }

    public void setState(SmartHeaterCloudClient cloudClient, String initialEmail, boolean isLoggedOn, FragResetNativePasswordNewPassword.IDelegate delegate) {
        this.cloudClient = cloudClient;
        this.initialEmail = initialEmail;
        this.delegate = delegate;
        this.isLoggedOn = isLoggedOn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_reset_native_password, container, false);
        setProgressContentView(layout);

        editEmailLayout = (TextInputLayout) layout.findViewById(R.id.editEmailLayout);
        editEmail = (EditText) layout.findViewById(R.id.editEmail);

        editPasswordLabel = (TextView) layout.findViewById(R.id.editPasswordLabel);
        if (editPasswordLabel != null) {
            // Only the logged-on case overrides the label; otherwise the layout's own text stays.
            if (isLoggedOn) {
                editPasswordLabel.setText(R.string.password_reset_email_info_message_2);
            }
        }

        if (editEmail != null) {
            editEmail.addTextChangedListener(new EditTextChangeListener(() -> {
                validateInputs(editEmail);
            }));
            editEmail.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                // Because && binds tighter than ||, either an Enter key event or an IME Done
                // action qualifies; returning false leaves the default editor handling in place.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Submits only while the button is enabled, which means the email last
                    // validated as correct.
                    if (buttonOK != null && buttonOK.isEnabled()) {
                        actionStartResetPass();
                    }
                }
                return false;
            });
            editEmail.setText(initialEmail);
            if (isLoggedOn) {
                // The field is locked after it is filled, so a logged-on user always submits
                // initialEmail.
                editEmail.setEnabled(false);
            }
        }

        buttonEnterCode = (Button) layout.findViewById(R.id.button_enter_code);
        if (buttonEnterCode != null) {
            buttonEnterCode.setOnClickListener(view -> {
                actionToEnterCode();
            });
        }

        buttonOK = (Button) layout.findViewById(R.id.button_ok);
        if (buttonOK != null) {
            if (isLoggedOn) {
                buttonOK.setText(R.string.change_password);
            }
            buttonOK.setOnClickListener(v -> actionStartResetPass());
        }

        // Passing null sets the initial button states without showing an error for the still-empty
        // field.
        validateInputs(null);

        return layout;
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
        return isLoggedOn ? context.getString(R.string.change_password) : context.getString(R.string.lost_password);
    }

    /**
     * Returns true only for a trimmed email that is non-empty and passes the email check, and it
     * enables or disables both buttons to match. Empty and invalid errors are shown only when the
     * call comes from the email field's change listener. A valid email clears any error whatever
     * the caller.
     */
    protected boolean validateInputs(EditText focusedChild) {
        boolean enable = false;
        String email = editEmail != null ? editEmail.getText().toString().trim() : null;
        if (TextUtils.isEmpty(email)) {
            if (focusedChild == editEmail && editEmailLayout != null) {
                editEmailLayout.setError(getString(R.string.validation_empty));
            }
        } else {
            if (!FieldsValidator.isValidEmail(email)) {
                if (focusedChild == editEmail && editEmailLayout != null) {
                    editEmailLayout.setError(getString(R.string.validation_invalid));
                }
            } else {
                enable = true;
                if (editEmailLayout != null) {
                    editEmailLayout.setError(null);
                }
            }
        }
        if (buttonOK != null) {
            buttonOK.setEnabled(enable);
        }
        if (buttonEnterCode != null) {
            buttonEnterCode.setEnabled(enable);
        }

        return enable;
    }

    protected void toEnterCode(String email) {
        FragResetNativePasswordCode frag = new FragResetNativePasswordCode();
        frag.setState(cloudClient, email, isLoggedOn, delegate);
        // Forwards to the code screen through the shared forward callback with the same cloud
        // client, flag and delegate.
        getSharedData().getDoForward().run(frag, false);
    }

    protected void actionToEnterCode() {
        // The enter-code button runs the same start request, so the code screen is reached only
        // after a reset has been started.
        actionStartResetPass();
    }

    protected void actionStartResetPass() {
        if (isIgnoreSubmit) {
            return;
        }
        // The flag is raised before the checks and lowered again on either early exit; otherwise
        // afterNativePasswordReset lowers it.
        isIgnoreSubmit = true;

        // Validation is repeated because this method is reached from several triggers, and the
        // request needs a connection.
        if (!validateInputs(null) || !ProjectUIUtils.ensureInternetConnection(getContext())) {
            isIgnoreSubmit = false;
            return;
        }

        String email = editEmail != null ? editEmail.getText().toString().trim() : null;

        PasswordResetInitTask task = new PasswordResetInitTask(email);
        AndroidUtils.executeAsyncTask(task);
    }

    /**
     * beforeRequest runs in the constructor, on the thread that creates the task; the network call
     * runs in the background, and onPostExecute closes the request and then handles the result.
     */
    private class PasswordResetInitTask extends AsyncTask<Void, Void, Boolean> {
        private final String email;
        private final ClientErrorHolder errorHolder;
        private final long requestId;

        public PasswordResetInitTask(String email) {
            this.email = email;
            errorHolder = new ClientErrorHolder();
            requestId = beforeRequest(true);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return cloudClient.requestStartNativePasswordReset(email, errorHolder);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            afterRequest(requestId);
            // A null result is treated as failure.
            afterNativePasswordReset(success != null ? success : false, email, errorHolder);
        }
    }

    protected void afterNativePasswordReset(boolean status, String email, ClientErrorHolder errorHolder) {
        // A reported error overrides a true status.
        if (ProjectUIUtils.isError(errorHolder)) {
            status = false;
        }

        if (status) {
            // Without an email there is nothing to forward, so only a notice to check email is
            // shown.
            if (email == null) {
                showInfoMessage(getString(R.string.check_email_password_reset_title), getString(R.string.check_email_password_reset));
            } else {
                toEnterCode(email);
            }
        } else {
            // A bad-login-or-password error gets its own message; every other failure gets a
            // generic one and is logged.
            if (errorHolder != null && errorHolder.getErrorTypeId() == ClientErrorType.BadLoginOrPassword.getId()) {
                showErrorMessage(R.string.toast_request_password_reset_invalid_user);
            } else {
                showErrorMessage(R.string.toast_request_password_reset_failed);
            }
            ProjectUIUtils.logCommonError("start password reset", errorHolder);
        }
        // Lowered in every outcome so the user can submit again.
        isIgnoreSubmit = false;
    }
}
