/*
 * Collects a name for a new zone in a given group. The field is prefilled with a name generated
 * from the existing zones. Every edit is normalized and validated, and editingName keeps the name
 * only while it is valid. When the screen is removed, transferData reports to the delegate:
 * createZone(group, name) for a valid name, or createZone(null, null) otherwise, which lets the
 * caller tell a cancel from a create. setState must run before the view is built, since the zones
 * list feeds the default name.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

import java.util.List;

public class FragZoneAdd extends FragBaseMain {

    public static interface IDelegate {

        void createZone(UserGroupWrapper userGroupWrapper,String name);
    }

    private UserGroupWrapper group;
    private List<ZoneWrapper> zones;
    private IDelegate delegate;

    private TextInputLayout editNameLayout;
    private EditText editName;
    private String editingName;

    public FragZoneAdd() {
    }

    public void setState(UserGroupWrapper userGroupWrapper, List<ZoneWrapper> zones, IDelegate delegate) {
        this.group = userGroupWrapper;
        this.zones = zones;
        this.delegate = delegate;
        // Clears any earlier name so a reused instance cannot submit a stale one.
        editingName = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root;
        if (getSharedData() == null) {
            root = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
        } else {
            root = (ViewGroup) inflater.inflate(R.layout.frag_zone_add, container, false);
            setProgressContentView(root);

            editNameLayout = (TextInputLayout) root.findViewById(R.id.editNameLayout);
            editName = (EditText) root.findViewById(R.id.editName);
            if (editName != null) {
                editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {

                    @Override
                    public void validate(EditText editText, TextInputLayout editLayout, String s) {
                        if (s != null) {
                            onChangingName(editLayout, s);
                        }
                    }
                });

                // The watcher is attached before this default text is set, so it also sees the
                // initial text.
                String defaultName = EntityWrapperUtils.generateNewName(zones, getString(R.string.new_zone));
                editName.setText(defaultName);
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        editNameLayout = null;
        editName = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.title_add_zone);
    }



    @Override
    public void beforeRemove(boolean byBackKey) {
        // Called for back-key and other removals alike, so the delegate always gets exactly one
        // createZone call here.
        transferData(true);
        super.beforeRemove(byBackKey);
    }

    private void transferData(boolean doNotify) {
        String name = editingName;

        // A null or empty editingName, which is what a failed validation leaves, counts as no
        // change.
        boolean hasChanges = (doNotify && name != null && name.length() > 0);

        if (delegate != null) {
            if (hasChanges) {
                delegate.createZone(group,editingName);
            } else {
                delegate.createZone(null,null);
            }
        }
    }

    private int validateName(String s) {
        if (TextUtils.isEmpty(s)) {
            return R.string.validation_empty;
        } else if (HTTPUtils.encodeHTTPString(s).length() > ProjectPreferenceUtils.MAX_NAME_LENGTH) {
            return R.string.validation_too_long;
        } else {
            // Zero means valid; any other value is the string resource of the error to show.
            return 0;
        }
    }

    protected void onChangingName(TextInputLayout editLayout, String s) {
        Context context;
        if (editLayout != null) {
            context = editLayout.getContext();
        } else {
            context = null;
        }
        // Without a layout there is no context, so nothing is updated and editingName keeps its
        // previous value.
        if (context != null) {
            if (s != null) {
                // Normalizing before validation means both the checks and the stored name use the
                // normalized text.
                s = ProjectUIUtils.normalizeName(s, false, true, false);
            }
            int ret = validateName(s);
            if (ret != 0) {
                editLayout.setError(context.getString(ret));
                editingName = null;
            } else {
                editLayout.setError(null);
                editingName = s;
            }
        }
    }
}
