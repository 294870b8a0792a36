/*
 * Collects a home name after a type was picked and hands the name and type to a delegate. setState
 * must run before the view is built: it stores the type and delegate and clears any earlier name.
 * Each text change runs onChangingName, which normalizes and validates the text and records the
 * outcome in editingGroupName and isNameOk. The OK button acts only while isNameOk is true; it
 * then calls transferData and runs the shared back-by-count action with 2.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.HomeType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

import java.util.List;

/**
 * Add a new group/home name
 */

public class FragGroupAdd extends FragBaseMain {
    /**
     * Gates the OK button. It starts false, so nothing is sent until some edit has passed
     * validation.
     */
    private boolean isNameOk = false;
    /**
     * Holds the normalized name from the last valid edit. It is null after setState or after any
     * edit that failed validation.
     */
    private String editingGroupName;
    private List<UserGroupWrapper> groups;
    private IDelegate delegate;
    private HomeType homeType;

    public interface IDelegate {
        void createGroup(String groupName, HomeType homeType);
    }

    public FragGroupAdd() {
    }

    /**
     * Clearing editingGroupName means a reused instance never sends a name typed for an earlier
     * state.
     */
    public void setState(List<UserGroupWrapper> groups, HomeType homeType, IDelegate delegate) {
        this.groups = groups;
        this.delegate = delegate;
        this.homeType = homeType;
        editingGroupName = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data only an empty layout is shown, because actionToGoBack needs
        // getSharedData.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_group_add, container, false);
        setProgressContentView(v);
        TextInputLayout editNameLayout = v.findViewById(R.id.editNameLayout);
        EditText editName = v.findViewById(R.id.editName);
        Button buttonOk = v.findViewById(R.id.button_ok);
        if (editName != null) {
            editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                @Override
                public void validate(EditText editText, TextInputLayout inputLayout, String text) {
                    // A null text is ignored and leaves the previous validation result in place.
                    if (text == null) {
                        return;
                    }
                    onChangingName(inputLayout, text);
                }
            });
            // The text is set after the listener is attached, so this change reaches the watcher
            // right away.
            editName.setText("");
        }
        if (buttonOk != null) {
            buttonOk.setOnClickListener(view -> {
                // transferData runs before actionToGoBack, so the delegate receives the name while
                // this fragment still holds it.
                if (isNameOk) {
                    transferData();
                    actionToGoBack();
                }
            });
        }
        return v;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.title_add_home);
    }

    private void transferData() {
        // A name counts only when it is non-null and non-empty; otherwise the delegate gets null
        // for the name but still gets the type.
        boolean isGroupNameChanged = editingGroupName != null && editingGroupName.length() > 0;
        if (delegate != null) {
            delegate.createGroup(isGroupNameChanged ? editingGroupName : null, homeType);
        }
    }

    /**
     * Returns a string resource id for the error, or 0 when the name is valid. The 128 limit
     * applies to the result of HTTPUtils.encodeHTTPString, so a name whose encoded form is longer
     * than 128 fails even if the raw text is shorter.
     */
    private int validateName(String name) {
        if (TextUtils.isEmpty(name)) {
            return R.string.validation_empty;
        }
        String encoded = HTTPUtils.encodeHTTPString(name);
        if (encoded.length() > 128) {
            return R.string.validation_too_long;
        }
        return 0;
    }

    /**
     * With no context the method returns without touching isNameOk or editingGroupName.
     * Normalizing first means validation and the stored name use the same text.
     */
    protected void onChangingName(TextInputLayout inputLayout, String name) {
        Context context = null;
        if (inputLayout != null) {
            context = inputLayout.getContext();
        }
        if (context == null) {
            return;
        }
        String resultingName = name;
        if (resultingName != null) {
            resultingName = ProjectUIUtils.normalizeName(resultingName, false, true, false);
        }
        int errorId = validateName(resultingName);
        // On an error the stored name and the flag are both cleared, so OK cannot submit an older
        // valid name that the field no longer shows.
        if (errorId != 0) {
            inputLayout.setError(context.getString(errorId));
            editingGroupName = null;
            isNameOk = false;
            return;
        }
        inputLayout.setError(null);
        editingGroupName = resultingName;
        isNameOk = true;
    }

    private void actionToGoBack() {
        getSharedData().getDoBackByFragCount().run(2, false);
    }
}
