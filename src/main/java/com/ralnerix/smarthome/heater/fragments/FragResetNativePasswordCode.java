/*
 * Second step of the native password reset: the user enters the code that was sent, and the button
 * is enabled only for a six-character code. Submitting sends the code in a background task with no
 * password, together with the device time zone offset, zone id and language. If no error is
 * reported, it moves on to the new-password screen with the code. A flag blocks repeated submits
 * until the result is handled.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.Locale;
import java.util.TimeZone;

public class FragResetNativePasswordCode extends FragBaseMain {
    private TextInputLayout editCodeLayout;
    protected EditText editCode;
    protected Button buttonOK;

    protected SmartHeaterCloudClient cloudClient;
    protected FragResetNativePasswordNewPassword.IDelegate delegate;
    private boolean isIgnoreSubmit;
    private String email;
    private boolean isLoggedOn;

    public void setState(SmartHeaterCloudClient cloudClient, String email, boolean isLoggedOn, FragResetNativePasswordNewPassword.IDelegate delegate) {
        this.cloudClient = cloudClient;
        this.email = email;
        this.delegate = delegate;
        this.isLoggedOn = isLoggedOn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_reset_native_password_code, container, false);
        setProgressContentView(layout);

        TextView text = (TextView) layout.findViewById(R.id.text_message);
        if (text != null) {
            Context context = text.getContext();
            String message = null;
            if (email != null) {
                // When the email is known, the literal "$1" in the message is replaced with it;
                // otherwise a generic message is used.
                message = context.getString(R.string.password_reset_code_sent_info_message).replace("$1", email);
            } else {
                message = context.getString(R.string.password_reset_code_info_message);
            }
            text.setText(message);
        }

        editCodeLayout = (TextInputLayout) layout.findViewById(R.id.editCodeLayout);
        editCode = (EditText) layout.findViewById(R.id.editCode);

        if (editCode != null) {
            editCode.addTextChangedListener(new EditTextChangeListener(() -> {
                validateInputs(editCode);
            }));
            editCode.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (buttonOK != null && buttonOK.isEnabled()) {
                        actionStartResetPass();
                    }
                }
                return false;
            });
        }

        buttonOK = (Button) layout.findViewById(R.id.button_ok);
        if (buttonOK != null) {
            if (isLoggedOn) {
                buttonOK.setText(R.string.change_password);
            }
            buttonOK.setOnClickListener(v -> actionStartResetPass());
        }

        validateInputs(null);

        return layout;
    }

    @Override
    public void onDestroyView() {
        editCodeLayout = null;
        editCode = null;
        buttonOK = null;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return isLoggedOn ? context.getString(R.string.change_password) : context.getString(R.string.lost_password);
    }

    /**
     * Only the length is checked: "abc123" passes, while "12345" and null fail. Callers trim
     * first, so surrounding spaces do not count, but inner ones do.
     */
    public static boolean isValidCode(String code) {
        if (code == null) {
            return false;
        }
        return code.length() == 6;
    }

    /**
     * Only the button state is updated; the focusedChild argument is not read and no field error
     * is shown.
     */
    protected boolean validateInputs(EditText focusedChild) {
        String code = editCode != null ? editCode.getText().toString().trim() : null;

        boolean enable = isValidCode(code);
        if (buttonOK != null) {
            buttonOK.setEnabled(enable);
        }

        return enable;
    }

    private void toSetPassword(String code) {
        FragResetNativePasswordNewPassword frag = new FragResetNativePasswordNewPassword();
        // The new-password screen receives the code, cloud client and delegate, but not the email
        // or the logged-on flag.
        frag.setState(cloudClient, code, delegate);
        getSharedData().getDoForward().run(frag, false);
    }

    protected void actionStartResetPass() {
        if (isIgnoreSubmit) {
            return;
        }
        // The flag is raised before the checks and lowered again on either early exit; otherwise
        // afterCheckCode lowers it.
        isIgnoreSubmit = true;

        if (!validateInputs(null) || !ProjectUIUtils.ensureInternetConnection(getContext())) {
            isIgnoreSubmit = false;
            return;
        }

        String code = editCode != null ? editCode.getText().toString().trim() : null;

        PasswordResetCheckCodeTask task = new PasswordResetCheckCodeTask(code);
        AndroidUtils.executeAsyncTask(task);
    }

    private class PasswordResetCheckCodeTask extends AsyncTask<Void, Void, Void> {
        private String code;
        private ClientErrorHolder errorHolder;
        private long requestId;

        public PasswordResetCheckCodeTask(String code) {
            this.code = code;
            errorHolder = new ClientErrorHolder();
            // The error holder is created here, so afterCheckCode always receives a non-null one.
            requestId = beforeRequest(true);
        }

        @Override
        protected Void doInBackground(Void... args) {
            TimeZone tz = TimeZone.getDefault();
            // The offset in minutes comes from the project helper and the zone id from the default
            // time zone, both taken when the task runs.
            int timezone = ProjectUIUtils.getTimeZoneMinuteOffset(tz);
            String timeZoneName = tz.getID();

            String languageName = Locale.getDefault().getLanguage();

            // request only to check if the code correct, not pass the password
            cloudClient.requestFinishPasswordResetByCode(code, null, null, timezone, timeZoneName, languageName, errorHolder);
            // The call's return value is ignored; the result is judged only from the error holder.
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            afterRequest(requestId);
            afterCheckCode(code, errorHolder);
        }
    }

    protected void afterCheckCode(String code, ClientErrorHolder errorHolder) {
        // Any result without a reported error counts as a valid code and moves forward.
        if (!ProjectUIUtils.isError(errorHolder)) {
            toSetPassword(code);
        } else {
            // An expired-reset error is shown as an invalid code; any other error gets the generic
            // failure message and is logged.
            if (errorHolder.getErrorTypeId() == ClientErrorType.PasswordResetTimeExpired.getId()) {
                showErrorMessage(R.string.error_code_invalid);
            } else {
                showErrorMessage(R.string.toast_request_password_reset_failed);
            }
            ProjectUIUtils.logCommonError("check password reset code", errorHolder);
        }
        // Lowered in every outcome so another code can be submitted.
        isIgnoreSubmit = false;
    }
}
