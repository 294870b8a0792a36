/*
 * A form that invites a user by email into one user group, with full or limited rights. setState
 * must supply the group and an optional delegate before use. The email field is validated on every
 * edit and gates the OK button, and either the button or the keyboard's Enter/Done sends the
 * invitation through the data manager. The reply shows a message, ends the request, and tells the
 * delegate whether to navigate back.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragInviteUser extends FragBaseMain
{
    protected Button buttonOK;
    protected EditText editEmail;
    /**
     * Starts false, and the limited radio button is checked by default. It becomes true only while
     * the full-rights button is checked, and it is sent as the invitation's owner flag.
     */
    protected boolean makeOwner = false;
    protected RadioButton buttonInvitationFull;
    protected RadioButton buttonInvitationLimited;
    private IDelegate delegate;
    private TextInputLayout editEmailLayout;
    private UserGroupWrapper userGroup;

    /**
     * Without a group, actionInviteUser sends nothing, so this must be called before the user can
     * submit.
     */
    public void setState(UserGroupWrapper userGroup, IDelegate delegate)
    {
        this.userGroup = userGroup;
        this.delegate = delegate;
    }

    /**
     * the onCreateView defines the design of the fragment:
     * <ol>
     * <li>create the view for the fragment with the root being of the type <code>ViewGroup</code>;</li>
     * <li>set the view to be the content view for interaction with the fragment methods;</li>
     * <li>do other main initializations the role of the fragment: add the actions, register the listeners, etc.</li>
     * </ol>
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        if (getSharedData() == null)
        {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_invite_user, container, false);

        setProgressContentView(layout);

        editEmailLayout = layout.findViewById(R.id.editEmailLayout);
        editEmail = layout.findViewById(R.id.editEmail);
        if (editEmail != null)
        {
            // Passing editEmail as the current view lets validation show an error message under
            // the field while the user types.
            editEmail.addTextChangedListener(new EditTextChangeListener(() -> validateInputs(editEmail)));
            editEmail.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                // Enter or Done submits only when the OK button exists and is enabled, so invalid
                // input is never sent. Returning false leaves the keyboard's default handling in
                // place.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (buttonOK != null && buttonOK.isEnabled())
                        actionInviteUser();
                }
                return false;
            });
        }

        buttonOK = layout.findViewById(R.id.button_ok);
        if (buttonOK != null)
            buttonOK.setOnClickListener(v -> {
                AndroidUtils.dismissKeyboard(v);
                actionInviteUser();
            });

        buttonInvitationFull = layout.findViewById(R.id.button_invitation_full);
        if (buttonInvitationFull != null)
            buttonInvitationFull.setOnClickListener(v -> {
                // Both radio buttons recompute makeOwner from their own checked state on click.
                makeOwner = buttonInvitationFull.isChecked();
            });

        buttonInvitationLimited = layout.findViewById(R.id.button_invitation_limited);
        if (buttonInvitationLimited != null)
        {
            buttonInvitationLimited.setChecked(true);
            makeOwner = false;
            buttonInvitationLimited.setOnClickListener(v -> {
                makeOwner = !buttonInvitationLimited.isChecked();
            });
        }

        // Called with null so the OK button starts disabled on empty input without showing an
        // error before the user types.
        validateInputs(null);

        return layout;
    }

    @Override
    public void onDestroyView()
    {
        // Drops the view references so they are not held after the view is destroyed. The text
        // listener and the submit path both check them for null.
        editEmailLayout = null;
        editEmail = null;
        buttonOK = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(final Context context)
    {
        return context.getString(R.string.invite_user);
    }

    /**
     * Checks the trimmed email: it must be non-empty and pass FieldsValidator.isValidEmail. Error
     * text is set only when the call comes from the email field itself, but a valid email always
     * clears any shown error. The result also enables or disables OK.
     */
    protected boolean validateInputs(final EditText currentTextEditView)
    {
        String email = null;
        if (editEmail != null)
            email = editEmail.getText().toString().trim();

        boolean valid = true;

        if (TextUtils.isEmpty(email))
        {
            valid = false;

            if (currentTextEditView == editEmail && editEmailLayout != null)
                editEmailLayout.setError(getString(R.string.validation_empty));
        }
        else if (!FieldsValidator.isValidEmail(email))
        {
            valid = false;

            if (currentTextEditView == editEmail && editEmailLayout != null)
                editEmailLayout.setError(getString(R.string.validation_invalid));
        }
        else
        {
            if (editEmailLayout != null)
                editEmailLayout.setError(null);
        }

        if (buttonOK != null)
            buttonOK.setEnabled(valid);

        return valid;
    }

    private void actionInviteUser()
    {
        // Validates again, so a direct call can never send an empty or badly formed email.
        if (!validateInputs(null))
            return;

        String email = null;
        if (editEmail != null)
            email = editEmail.getText().toString().trim();

        Long userGroupId = userGroup != null ? userGroup.getEntityId() : null;

        // If the group or its id is missing, nothing is sent and beforeRequest is not called, so
        // no progress state is left open.
        if (email != null && userGroupId != null)
            getSharedData().getDataManager().invitationAdd(beforeRequest(true), email, " ", userGroupId, makeOwner,
                    (success, requestId, error) -> afterInviteUser(success, error, requestId));
    }

    protected void afterInviteUser(boolean success, ClientErrorHolder error, long requestId)
    {
        boolean invited = false;

        // An error reply gets the general error message. A reply with neither an error nor success
        // is shown as an invalid email.
        if (ProjectUIUtils.isError(error))
            showCommonErrorMessage(R.string.toast_error_inviting_user, "invite user", error);
        else if (success)
        {
            invited = true;

            FragBaseCommon.IRunnableWith<Integer> top = getSharedData().getShowMessageOnTop();
            if (top != null)
                top.run(R.string.user_has_been_invited);
        }
        else
            showCommonErrorMessage(R.string.toast_error_invalid_email, "invite user", error);

        afterRequest(requestId);

        // Runs after afterRequest. goBack is true only when this fragment is still visible.
        if (invited && delegate != null)
            delegate.afterInvitedUser(!isBecameInvisible());
    }

    /**
     * Implemented by the screen that opened this form. goBack is false if this fragment is no
     * longer visible when the reply arrives.
     */
    public interface IDelegate
    {
        void afterInvitedUser(boolean goBack);
    }
}
