/*
 * Asks for the confirmation code of a pending email change and sends it to the cloud client, then
 * tells the injected delegate when the change has finished. The message text shows the new address
 * that FragChangeEmail stored in the shared data manager. The code field's watcher and editor
 * action and the OK button all lead into validateInputs and actionStartResetPass. The request runs
 * in EmailChangeCheckCodeTask, whose result returns on the main thread to afterCheckCode. The
 * cloud client and delegate come from setState, which must be called before a submit.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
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
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragChangeEmailConfirmCode extends FragBaseMain {

    /**
     * Told when a code has been accepted, so the owner can leave the email change flow.
     */
    public interface IDelegate {
        void afterResetEmail();
    }

    protected SmartHeaterCloudClient cloudClient;
    protected EditText editCode;
    private TextInputLayout editCodeLayout;
    protected Button buttonOK;
    /**
     * Called without a null check in finishUpdateEmail, so it must be set before a code can
     * succeed.
     */
    protected IDelegate delegate;
    private boolean isIgnoreSubmit;

    public void setState(SmartHeaterCloudClient cloudClient, IDelegate delegate) {
        this.cloudClient = cloudClient;
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup ret = (ViewGroup) inflater.inflate(R.layout.frag_change_email_code, container, false);
        setProgressContentView(ret);

        TextView textInfo = ret.findViewById(R.id.text_message);
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        if ((textInfo != null) && (dataManager != null)) {
            Context ctx = textInfo.getContext();
            String infoText;
            // A missing or empty stored address falls back to a generic prompt; otherwise every
            // "$1" in the message is replaced with that address.
            if ((dataManager.getNewEmailString() == null)
                    || dataManager.getNewEmailString().equals("")) {
                infoText = ctx.getString(R.string.email_change_your_code);
            } else {
                infoText = ctx.getString(R.string.email_change_code_info_message);
                infoText = infoText.replace("$1", getSharedData().getDataManager().getNewEmailString());
            }
            textInfo.setText(infoText);
        }

        editCodeLayout = ret.findViewById(R.id.editCodeLayout);
        editCode = ret.findViewById(R.id.editCode);
        if (editCode != null) {
            // Each edit revalidates so the OK button follows the current text.
            TextWatcher codeWatcher = new EditTextChangeListener(() -> validateInputs(editCode));
            editCode.addTextChangedListener(codeWatcher);
            editCode.setOnEditorActionListener((v, actionId, event) -> {
                        // Hardware Enter or the IME Done action submits only while OK is enabled;
                        // returning false keeps the keyboard's default handling.
                        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            if ((buttonOK != null) && buttonOK.isEnabled()) {
                                actionStartResetPass();
                            }
                        }
                        return false;
                    }
            );
        }

        buttonOK = ret.findViewById(R.id.button_ok);
        if (buttonOK != null) {
            buttonOK.setOnClickListener(v -> actionStartResetPass());
        }

        // Sets the initial button state, which is disabled for an empty field.
        validateInputs(null);
        return ret;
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
        return context.getString(R.string.change_email);
    }

    /**
     * Only the length is checked: any six characters pass, so "12ab56" is valid, while "12345" and
     * null are not. Callers pass trimmed text, so surrounding spaces do not count.
     */
    public static boolean isValidCode(String code) {
        if (code == null) {
            return false;
        }
        return code.length() == 6;
    }

    /**
     * fieldWithError is not read; the code field never shows error text, and only the OK button's
     * enabled state reflects validity.
     */
    protected boolean validateInputs(EditText fieldWithError) {

        String code = editCode != null ? editCode.getText().toString().trim() : null;
        boolean validInputs = isValidCode(code);

        if (buttonOK != null) {
            buttonOK.setEnabled(validInputs);
        }
        return validInputs;
    }

    private void finishUpdateEmail() {
        delegate.afterResetEmail();
    }

    /**
     * Uses the same guard pattern as the email step: the flag is set first and cleared on each
     * early return and after the request completes.
     */
    protected void actionStartResetPass() {

        if (isIgnoreSubmit) {
            return;
        }
        isIgnoreSubmit = true;

        if (!validateInputs(null)) {
            isIgnoreSubmit = false;
            return;
        }

        if (!ProjectUIUtils.ensureInternetConnection(getContext())) {
            isIgnoreSubmit = false;
            return;
        }

        String code = editCode != null ? editCode.getText().toString().trim() : null;
        AndroidUtils.executeAsyncTask(new EmailChangeCheckCodeTask(code));
    }

    /**
     * errorHolder is never null here because the task always creates one. A
     * PasswordResetTimeExpired error is shown as an invalid code and any other error as a failed
     * change; both are logged, and the flag is reset so the user can retry.
     */
    protected void afterCheckCode(String code, ClientErrorHolder errorHolder) {
        if (!ProjectUIUtils.isError(errorHolder)) {
            finishUpdateEmail();
        } else {
            if (errorHolder.getErrorTypeId() == ClientErrorType.PasswordResetTimeExpired.getId()) {
                showErrorMessage(R.string.error_code_invalid);
            } else {
                showErrorMessage(R.string.email_change_failed);
            }
            ProjectUIUtils.logCommonError("check email reset code", errorHolder);
        }
        isIgnoreSubmit = false;
    }

    /**
     * The task returns nothing, so success is judged only from errorHolder. beforeRequest runs in
     * the constructor on the creating thread, and afterRequest runs with the same id in
     * onPostExecute.
     */
    private class EmailChangeCheckCodeTask extends AsyncTask<Void, Void, Void> {

        private String code;
        private ClientErrorHolder errorHolder;
        private long requestId;

        public EmailChangeCheckCodeTask(String code) {
            this.code = code;
            errorHolder = new ClientErrorHolder();
            requestId = beforeRequest(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            cloudClient.requestFinishEmailChange(code, errorHolder);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            afterRequest(requestId);
            afterCheckCode(code, errorHolder);
        }
    }

}
