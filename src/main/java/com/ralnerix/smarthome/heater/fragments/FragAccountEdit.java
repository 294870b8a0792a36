/*
 * Shows a profile screen filled from the shared login data and validates the first name, last name
 * and phone number as the user types. When the screen becomes invisible, edited values that differ
 * from the stored ones are sent through the data manager. The reply is merged into the login data,
 * saved to preferences and reported to the delegate. Tapping the password or email opens a reset
 * flow whose completion callbacks merge the result and go back a fixed number of fragments. The
 * delegate set by setState is called without a null check, so it must be set before the screen is
 * left or a save reply arrives.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smarthome.heater.activity.ProjectBaseActivity;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragAccountEdit extends FragBaseMain
{

    /**
     * These view references are null whenever no view exists, whether it was never inflated or
     * already destroyed, so every use of them checks for null first.
     */
    protected EditText editFirstName;
    protected EditText editLastName;
    protected EditText editPhoneNo;
    private TextInputLayout editFirstNameLayout;
    private TextInputLayout editLastNameLayout;
    private TextInputLayout editPhoneNoLayout;
    private View layoutEmail;
    private TextView textEmail;
    private LinearLayout editPasswordLayout;
    private TextView editPassword;
    private TextView textInitials;
    private TextView textName;
    private TextView textLoginType;
    /**
     * Receives the entered names on each save attempt, server errors, and notice of a successful
     * edit; set only through setState.
     */
    private IDelegate delegate;

    /**
     * Once true, refreshUI stops copying the login data into the edit fields, so later refreshes
     * keep what the user has typed.
     */
    private boolean isPreset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentSharedData sharedData = getSharedData();
        // Without shared data an empty layout is returned and no view field is assigned, so the
        // null checks elsewhere skip all UI work.
        if (sharedData == null)
        {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.frag_account_edit, container, false);
        setProgressContentView(viewGroup);

        this.textInitials = viewGroup.findViewById(R.id.initials);
        this.textName = viewGroup.findViewById(R.id.name);
        this.editFirstNameLayout = viewGroup.findViewById(R.id.editFirstNameLayout);
        this.editFirstName = viewGroup.findViewById(R.id.editFirstName);
        this.editPassword = viewGroup.findViewById(R.id.edit_password);
        this.editPasswordLayout = viewGroup.findViewById(R.id.layoutPassword);
        this.layoutEmail = viewGroup.findViewById(R.id.layoutEmail);
        this.textEmail = viewGroup.findViewById(R.id.textEmail);
        this.textLoginType = viewGroup.findViewById(R.id.login_type);

        if (this.editFirstName != null)
        {
            // Each listener validates all three fields, but only the field that changed may gain
            // an error message; the other fields can only have their errors cleared.
            EditTextChangeListener textChangeListener = new EditTextChangeListener(() -> validateInputs(this.editFirstName));
            this.editFirstName.addTextChangedListener(textChangeListener);
        }

        this.editLastNameLayout = viewGroup.findViewById(R.id.editLastNameLayout);
        this.editLastName = viewGroup.findViewById(R.id.editLastName);
        if (this.editLastName != null)
        {
            EditTextChangeListener textChangeListener = new EditTextChangeListener(() -> validateInputs(this.editLastName));
            this.editLastName.addTextChangedListener(textChangeListener);
        }
        this.editPhoneNoLayout = viewGroup.findViewById(R.id.layout_edit_phone_no);
        this.editPhoneNo = viewGroup.findViewById(R.id.edit_phone_no);
        if (this.editPhoneNo != null)
        {
            EditTextChangeListener textChangeListener = new EditTextChangeListener(() -> validateInputs(this.editPhoneNo));
            this.editPhoneNo.addTextChangedListener(textChangeListener);
        }

        if (this.editPassword != null) this.editPassword.setOnClickListener(view -> actionToResetPassword());
        if (this.textEmail != null) this.textEmail.setOnClickListener(view -> actionToResetEmail());

        // Runs after every view is bound, so the fields are filled and validated against the
        // stored login data on the first display.
        refreshUI();

        return viewGroup;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the references makes callbacks that arrive after the view is gone, such as a
        // late server reply, skip their UI updates through the null checks.
        this.editFirstNameLayout = null;
        this.editFirstName = null;
        this.editLastNameLayout = null;
        this.editLastName = null;
        this.editPhoneNoLayout = null;
        this.editPhoneNo = null;
        this.layoutEmail = null;
        this.textLoginType = null;
        this.textEmail = null;
        this.editPasswordLayout = null;
        this.editPassword = null;
        this.textInitials = null;
        this.textName = null;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.my_profile);
    }

    @Override
    protected void onBecameInvisible()
    {
        FragmentSharedData sharedData = getSharedData();
        // An empty layout was shown in this case, so there is nothing to save.
        if (sharedData == null) return;

        // Saving happens when the screen is left rather than through an explicit button.
        transferData(true);

        super.onBecameInvisible();
    }

    public void setState(IDelegate delegate)
    {
        this.delegate = delegate;
    }

    // Sends edited fields to the server when they differ from the stored login data
    private void transferData(boolean isOk)
    {
        // The only caller passes true, so this guard never stops the save here.
        if (!isOk) return;

        FragmentSharedData sharedData = getSharedData();

        CloudUserLoginData loginData = null;

        if (sharedData != null)
        {
            loginData = sharedData.getLoginData();
        }

        // Invalid input stops the save before the delegate is told anything; passing null puts no
        // new error message on an invalid field.
        if (!validateInputs(null)) return;

        // A field without a view counts as an empty string, which keeps the comparison below free
        // of nulls.
        String firstName = null;
        if (this.editFirstName != null)
        {
            firstName = this.editFirstName.getText().toString().trim();
        } else
        {
            firstName = "";
        }

        String lastName = null;
        if (this.editLastName != null)
        {
            lastName = this.editLastName.getText().toString().trim();
        } else
        {
            lastName = "";
        }

        String phoneNo = null;
        if (this.editPhoneNo != null)
        {
            phoneNo = this.editPhoneNo.getText().toString().trim();
        } else
        {
            phoneNo = "";
        }

        // The delegate gets the names on every valid save attempt, even when nothing differs from
        // the stored data.
        this.delegate.refreshFields(firstName, lastName);

        // A request is sent only if at least one trimmed value differs; for example, a stored
        // first name "Ann" with the field holding "Ann " trims to "Ann", which is equal, while a
        // stored phone number of null compared with an empty field gives "".equals(null) as false,
        // so a request is sent.
        if (loginData != null && firstName != null && lastName != null && phoneNo != null && ((!firstName.equals(loginData.getFirstName())) ||
                (!lastName.equals(loginData.getLastName())) ||
                (!phoneNo.equals(loginData.getPhoneNo()))))
        {
            requestSetGeneralFields(firstName, lastName, phoneNo, loginData);
        }
    }

    /**
     * Returns null when shared data is missing or the host activity is not a ProjectBaseActivity.
     */
    protected SmartHeaterCloudClient createSmartHeaterCloudClient()
    {
        FragmentSharedData sharedData = getSharedData();

        SmartHeaterCloudClient cloudClient = null;

        FragmentActivity activity = getActivity();

        if (sharedData != null && activity instanceof ProjectBaseActivity)
        {
            cloudClient = ProjectBaseActivity.createCloudClient(sharedData.getUiHandler(), activity);
        }

        return cloudClient;
    }

    protected void actionToResetPassword()
    {
        // Blank email text is passed on as null rather than as an empty string.
        String emailString = null;

        if (this.textEmail != null)
        {
            emailString = this.textEmail.getText().toString().trim();
            if (emailString.length() == 0) emailString = null;
        }

        SmartHeaterCloudClient cloudClient = createSmartHeaterCloudClient();

        FragResetNativePassword nativePassword = new FragResetNativePassword();
        // The anonymous delegate routes the login result of the reset flow back to
        // afterResetPassword on this fragment.
        nativePassword.setState(cloudClient, emailString, true, new FragResetNativePasswordNewPassword.IDelegate()
        {
            @Override
            public void afterLogin(UserLoginData userLogin)
            {
                FragAccountEdit.this.afterResetPassword(userLogin);
            }
        });

        getSharedData().getDoForward().run(nativePassword, false);
    }

    protected void actionToResetEmail()
    {
        SmartHeaterCloudClient cloudClient = createSmartHeaterCloudClient();

        // Unlike the password flow, this client is given the user's id and private key, and it
        // relies on the client and the login data both being present.
        cloudClient.setLoginData(getSharedData().getLoginData().getLoginUserId(), getSharedData().getLoginData().getLoginPrivateKey());
        FragChangeEmail changeEmail = new FragChangeEmail();

        changeEmail.setState(cloudClient, new FragChangeEmailConfirmCode.IDelegate()
        {
            @Override
            public void afterResetEmail()
            {
                FragAccountEdit.this.afterResetEmail();
            }
        });

        getSharedData().getDoForward().run(changeEmail, false);
    }

    /**
     * Returns true only when all three values pass; changedView picks the single field allowed to
     * gain an error message, and passing null flags none while still clearing errors on valid
     * fields.
     */
    protected boolean validateInputs(EditText changedView)
    {
        String firstName = this.editFirstName != null ? this.editFirstName.getText().toString().trim() : "";
        String lastName = this.editLastName != null ? this.editLastName.getText().toString().trim() : "";
        String phoneNo = this.editPhoneNo != null ? this.editPhoneNo.getText().toString().trim() : "";

        boolean isValid = true;

        if (!FieldsValidator.isValidName(firstName))
        {
            if (changedView == this.editFirstName)
            {
                if (this.editFirstNameLayout != null) this.editFirstNameLayout.setError(getString(R.string.validation_invalid));
            }
            isValid = false;
        } else
        {
            if (this.editFirstNameLayout != null) this.editFirstNameLayout.setError(null);
        }

        if (!FieldsValidator.isValidName(lastName))
        {
            if (changedView == this.editLastName)
            {
                if (this.editLastNameLayout != null) this.editLastNameLayout.setError(getString(R.string.validation_invalid));
            }
            isValid = false;
        } else
        {
            if (this.editLastNameLayout != null) this.editLastNameLayout.setError(null);
        }

        if (!FieldsValidator.isValidNumber(phoneNo))
        {
            if (changedView == this.editPhoneNo)
            {
                if (this.editPhoneNoLayout != null) this.editPhoneNoLayout.setError(getString(R.string.validation_invalid));
            }
            isValid = false;
        } else
        {
            if (this.editPhoneNoLayout != null) this.editPhoneNoLayout.setError(null);
        }

        return isValid;
    }

    private void refreshUI()
    {
        // A detached fragment cannot resolve views or strings, so nothing is updated.
        if (getContext() == null) return;

        FragmentSharedData sharedData = getSharedData();

        CloudUserLoginData loginData = null;

        if (sharedData != null)
        {
            loginData = sharedData.getLoginData();
        }

        // The edit fields are filled only on the first call, so user edits are not overwritten by
        // later calls.
        if (!this.isPreset)
        {
            if (this.editFirstName != null) this.editFirstName.setText(loginData != null ? loginData.getFirstName() : null);
            if (this.editLastName != null) this.editLastName.setText(loginData != null ? loginData.getLastName() : null);
            if (this.editPhoneNo != null) this.editPhoneNo.setText(loginData != null ? loginData.getPhoneNo() : null);
            this.isPreset = true;
        }

        // The email text and the email and password sections show only when there is no remote
        // login type.
        if (this.textEmail != null)
            this.textEmail.setText(loginData != null && loginData.getRemoteLoginType() == null ? loginData.getLoginUserName() : null);
        if (this.layoutEmail != null)
            this.layoutEmail.setVisibility(loginData != null && loginData.getRemoteLoginType() == null ? View.VISIBLE : View.GONE);
        if (this.editPasswordLayout != null)
            this.editPasswordLayout.setVisibility(loginData != null && loginData.getRemoteLoginType() == null ? View.VISIBLE : View.GONE);

        // Shows the remote login type's enum name, or "email" when there is no login data or no
        // remote type.
        if (this.textLoginType != null)
            this.textLoginType.setText(loginData != null && loginData.getRemoteLoginType() != null && !loginData.getRemoteLoginType().name().equals("") ? loginData.getRemoteLoginType().name() : "email");

        if (sharedData != null)
        {
            // The initials and full name come from shared data, so they change after a successful
            // save merges the new names.
            if (this.textInitials != null) this.textInitials.setText(sharedData.getUserInitials());
            if (this.textName != null) this.textName.setText(sharedData.getUserFullName());
        }

        // Validating with null clears stale errors on valid fields without marking invalid ones
        // while nothing has been edited.
        validateInputs(null);
    }

    protected void requestSetGeneralFields(String firstName, String lastName, String phoneNo, CloudUserLoginData loginData)
    {
        // The id returned by beforeRequest comes back in the callback and is passed on to
        // afterRequest when the reply is handled.
        if (firstName != null && lastName != null && phoneNo != null && loginData != null)
            getSharedData().getDataManager().setUserGeneralFields(beforeRequest(true), firstName, lastName, phoneNo, loginData, (userLogin, requestId, errorHolder) -> afterSetGeneralFieldsRequest(userLogin, errorHolder, requestId));
    }

    protected void afterResetPassword(UserLoginData userLogin)
    {
        // A null login result means the reset produced no user, and nothing happens, including no
        // navigation.
        if (userLogin != null)
        {
            CloudUserLoginData loginData = null;

            FragmentSharedData sharedData = getSharedData();

            if (sharedData != null)
            {
                loginData = sharedData.getLoginData();
                // The result is merged and saved only when it belongs to the user currently logged
                // in.
                if (loginData != null && loginData.getLoginUserId() != null && loginData.getLoginUserId().equals(userLogin.getId()))
                {
                    loginData.merge(userLogin);
                    Context context = sharedData.getApplicationContext();
                    if (context != null) loginData.saveAsCurrentPreferences(context);
                }
            }
            // Goes back three fragments whenever a result arrived, whether or not it was merged.
            getSharedData().getDoBackByFragCount().run(3, false);
        }
    }

    protected void afterResetEmail()
    {
        CloudUserLoginData loginData = null;

        FragmentSharedData sharedData = getSharedData();

        if (sharedData != null)
        {
            // The new address is read from the data manager, since the completion callback carries
            // no value.
            String email = getSharedData().getDataManager().getNewEmailString();

            if (email != null && !email.equals(""))
            {
                loginData = sharedData.getLoginData();
                if (loginData != null && loginData.getLoginUserId() != null)
                {
                    loginData.mergeEmail(email);
                    SmartHeaterDataManager dataManager = sharedData.getDataManager();
                    // Resetting the stored value to an empty string means a later call finds
                    // nothing to apply.
                    if (dataManager != null) dataManager.setNewEmailString("");
                    Context context = sharedData.getApplicationContext();
                    if (context != null)
                    {
                        loginData.saveAsCurrentPreferences(context);
                        ProjectUIUtils.showSuccessToast(R.string.email_changed, context);
                    }
                }
                // Goes back two fragments only when a new email was found, even if it could not be
                // merged.
                getSharedData().getDoBackByFragCount().run(2, false);
            }
        }
    }

    protected void afterSetGeneralFieldsRequest(UserLoginData userLogin, ClientErrorHolder errorHolder, long requestId)
    {
        // On error the result is dropped, so nothing is merged, but afterRequest below still runs.
        if (ProjectUIUtils.isError(errorHolder))
        {
            userLogin = null;
            this.delegate.displayError(errorHolder);
        }

        if (userLogin != null)
        {
            CloudUserLoginData loginData = null;

            FragmentSharedData sharedData = getSharedData();

            if (sharedData != null)
            {
                loginData = sharedData.getLoginData();
                if (loginData != null && loginData.getLoginUserId() != null && loginData.getLoginUserId().equals(userLogin.getId()))
                {
                    loginData.merge(userLogin);
                    Context context = sharedData.getApplicationContext();
                    if (context != null) loginData.saveAsCurrentPreferences(context);

                    // The UI is refreshed only while the screen is visible; setting isPreset first
                    // keeps refreshUI from refilling the edit fields, so only the header, email
                    // and login type change.
                    if (!isBecameInvisible())
                    {
                        this.isPreset = true;
                        refreshUI();
                    }
                    // The delegate is told of a successful edit even when the screen is not
                    // visible, but not when the result was dropped or belongs to another user.
                    this.delegate.applyEdit();
                }
            }
        }
        // Runs on every reply, success or error, closing the request that beforeRequest opened.
        afterRequest(requestId);
    }

    @Override
    public boolean isShowRootNavigation()
    {
        return true;
    }

    /**
     * Callbacks through which the host learns of save attempts, successful edits and server
     * errors.
     */
    public interface IDelegate
    {
        void applyEdit();
        void refreshFields(String firstName, String lastName);
        void displayError(ClientErrorHolder error);
    }

}
