/*
 * Collects a new password twice, checks both fields as the user types, and sends the stored reset
 * code with the new password to the cloud client on a background task. A successful result goes to
 * the delegate, and a failure shows an error message and is logged. setState must run before a
 * submit, because the task reads the code and client it stores. The isIgnoreSubmit flag blocks
 * repeated submits until validation fails, the connection check fails or the request's result is
 * handled.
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

public class FragResetNativePasswordNewPassword extends FragBaseMain {

    /**
     * Receives the login data returned by a successful reset.
     */
    public interface IDelegate {
        void afterLogin(UserLoginData value);
    }

    protected IDelegate delegate;
    protected SmartHeaterCloudClient cloudClient;
    private String code;

    /**
     * Set while a submit is being processed, so a second tap or Enter press is ignored.
     */
    private boolean isIgnoreSubmit;

    private TextInputLayout editPasswordLayout;
    protected EditText editPassword;

    private TextInputLayout editPassword2Layout;
    protected EditText editPassword2;

    protected Button buttonOK;

    /**
     * Stores the reset code, client and delegate that the submit and its result handling read
     * later.
     */
    public void setState(
            SmartHeaterCloudClient cloudClient,
            String code,
            IDelegate delegate) {
        this.code = code;
        this.cloudClient = cloudClient;
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // Without shared data an empty layout is returned, so every view field stays null; the
        // other methods check each field for null.
        if (getSharedData() == null) {
            return inflater.inflate(
                    R.layout.frag_empty,
                    container,
                    false);
        }

        ViewGroup result =
                (ViewGroup) inflater.inflate(
                        R.layout.frag_reset_native_password_new_password,
                        container,
                        false);

        setProgressContentView(result);

        editPasswordLayout = result.findViewById(R.id.editPassLayout);
        editPassword = result.findViewById(R.id.editPass);
        if (editPassword != null) {
            // Captured so the watcher passes its own field to validateInputs, which shows new
            // error text only for that field.
            EditText editTextForListener = editPassword;
            EditTextChangeListener textWatcher =
                    new EditTextChangeListener(() -> validateInputs(editTextForListener));
            editPassword.addTextChangedListener(textWatcher);
        }

        editPassword2Layout = result.findViewById(R.id.editPass2Layout);
        editPassword2 = result.findViewById(R.id.editPass2);
        if (editPassword2 != null) {
            EditText editTextForListener = editPassword2;
            EditTextChangeListener textWatcher =
                    new EditTextChangeListener(() -> validateInputs(editTextForListener));
            editPassword2.addTextChangedListener(textWatcher);

            editPassword2.setOnEditorActionListener(
                (TextView textView, int actionId, KeyEvent keyEvent) -> {
                    // Enter or the IME Done action submits only while the button is enabled, which
                    // means the last validation passed; returning false leaves the key event to
                    // default handling.
                    if (   (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER )
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        )
                    {
                        if (buttonOK != null) {
                            if (buttonOK.isEnabled()) {
                                actionFinishPasswordReset();
                            }
                        }
                    }
                    return false;
                }
            );
        }

        buttonOK = result.findViewById(R.id.button_ok);
        if (buttonOK != null) {
            buttonOK.setOnClickListener((View clickedView) -> {
                actionFinishPasswordReset();
            });
        }

        // Runs with no edited field, so it sets the button state without showing error text; with
        // both fields empty the button starts disabled.
        validateInputs(null);

        return result;
    }

    @Override
    public void onDestroyView() {
        // Drops view references so the fragment does not hold a destroyed view hierarchy.
        editPasswordLayout = null;
        editPassword = null;
        editPassword2Layout = null;
        editPassword2 = null;
        buttonOK = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.change_password);
    }

    /**
     * Returns true only when the password is non-empty, passes FieldsValidator and equals the
     * repeat after trimming both. Error text is set only on the field passed in, but clearing
     * happens for any field. For example, typing in the repeat field while the first field holds a
     * badly formatted password disables the button without adding text to the first field.
     */
    protected boolean validateInputs(EditText editText) {
        boolean isValid = true;

        // First field "Password"
        String password = null;
        if (editPassword != null) {
            password = editPassword.getText().toString().trim();
        }
        if (TextUtils.isEmpty(password)) {
            isValid = false;
            if (editText == editPassword) {
                if (editPasswordLayout != null) {
                    editPasswordLayout.setError(
                            getString(R.string.validation_empty));
                }
            }
        }
        else if (FieldsValidator.isValidPassword(password)) {
            if (editPasswordLayout != null) {
                editPasswordLayout.setError(null);
            }
        }
        else {
            isValid = false;
            if (editText == editPassword) {
                if (editPasswordLayout != null) {
                    editPasswordLayout.setError(getString(R.string.wrong_password_format));
                }
            }
        }

        // Second field "Repeat password"
        String repeatedPassword = null;
        if (editPassword2 != null) {
            repeatedPassword = editPassword2.getText().toString().trim();
        }
        // Both values are trimmed, so "pass1 " matches "pass1"; "pass1" against "pass2" disables
        // the button and flags the repeat field.
        if (repeatedPassword != null && !repeatedPassword.equals(password)) {
            isValid = false;
            if (editText == editPassword2) {
                if (editPassword2Layout != null) {
                    editPassword2Layout.setError(
                            getString(R.string.wrong_repeated_password));
                }
            }
        }
        else {
            // Matching or not yet present: no error on the repeat field.
            if (editPassword2Layout != null) {
                editPassword2Layout.setError(null);
            }
        }

        if (buttonOK != null) {
            buttonOK.setEnabled(isValid);
        }
        return isValid;
    }

    /**
     * The flag is set before validation, so a repeated call made while a request is running
     * returns at once.
     */
    protected void actionFinishPasswordReset() {
        if (isIgnoreSubmit)
            return;
        isIgnoreSubmit = true;

        // Validates again with no edited field, so a submit never adds error text and only
        // proceeds when the inputs are valid.
        boolean isValid = validateInputs(null);
        if (isValid) {
            if (ProjectUIUtils.ensureInternetConnection(getContext())) {
                String password = null;
                if (editPassword != null) {
                    password = editPassword.getText().toString().trim();
                }

                // Sends the trimmed password with no terms acceptance time; the flag stays set
                // until afterPasswordReset clears it.
                AndroidUtils.executeAsyncTask(
                        new PasswordResetFinishTask(
                                this.code,
                                password,
                                null),
                        new Void[0]);
            }
            else {
                isIgnoreSubmit = false;
            }
        }
        else {
            isIgnoreSubmit = false;
        }
    }

    /**
     * Runs the reset request off the main thread and returns the result to the fragment on the
     * main thread.
     */
    private class PasswordResetFinishTask
            extends AsyncTask<Void, Void, UserLoginData>
    {
        private ClientErrorHolder errorHolder;
        private String resetCode;
        private String password;
        private Long termsAcceptTime;
        private long requestId;

        public PasswordResetFinishTask(
                String resetCode,
                String password,
                Long termsAcceptTime) {
            this.resetCode = resetCode;
            this.password = password;
            this.termsAcceptTime = termsAcceptTime;
            this.errorHolder = new ClientErrorHolder();

            // beforeRequest runs on the main thread when the task is built, and its id is handed
            // back to afterRequest once the result arrives.
            this.requestId = beforeRequest(true);
        }

        @Override
        protected UserLoginData doInBackground(Void... voids) {
            // The device's time zone offset in minutes, its zone id and its language are sent
            // along with the reset request.
            TimeZone tz = TimeZone.getDefault();
            int offsetMin = ProjectUIUtils.getTimeZoneMinuteOffset(tz);
            String tzID = tz.getID();
            String language = Locale.getDefault().getLanguage();
            return cloudClient.requestFinishPasswordResetByCode(
                    this.resetCode,
                    this.password,
                    this.termsAcceptTime,
                    offsetMin,
                    tzID,
                    language,
                    this.errorHolder);
        }

        @Override
        protected void onPostExecute(UserLoginData result) {
            super.onPostExecute(result);

            // Closes the request opened in the constructor before the result is handled.
            afterRequest(this.requestId);
            afterPasswordReset(result, this.errorHolder);
        }
    }

    /**
     * Any error type other than NoError discards the result even when one was returned. With a
     * null holder, or an id that getById maps to null, the result is used as is. The flag is
     * cleared at the end, re-enabling submit.
     */
    protected void afterPasswordReset(UserLoginData result, ClientErrorHolder errorHolder) {
        ClientErrorType errorType =
                (errorHolder != null)
                        ? ClientErrorType.getById(errorHolder.getErrorTypeId())
                        : null;
        if (errorType != null && errorType != ClientErrorType.NoError) {
            result = null;
        }
        if (result != null) {
            if (delegate != null) {
                delegate.afterLogin(result);
            }
        }
        else {
            // Only the expired-reset error gets its own message; every other failure shows the
            // general failure message.
            boolean isTimeExpired = (errorType == ClientErrorType.PasswordResetTimeExpired);
            showErrorMessage(
                    (isTimeExpired)
                            ? R.string.toast_request_password_reset_expired
                            : R.string.toast_request_password_reset_failed);
            ProjectUIUtils.logCommonError("native password reset", errorHolder);
        }
        isIgnoreSubmit = false;
    }
}
