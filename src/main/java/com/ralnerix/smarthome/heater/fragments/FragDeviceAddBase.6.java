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
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

/**
 * Holds the paged tabs of the add-device flow. Each tab only shows the state it gets through
 * setState and hands its result back through the runnables it is given.
 */
public abstract class FragDeviceAddBase extends FragBaseMain {

    private UserGroupWrapper group;

    // Tabs
    public static class TabFragDeviceAddBasePaged extends FragBasePaged {
        /**
         * Plain values set by whoever builds the pager. Nothing in these tabs reads them.
         */
        private int tabNr;
        private int orderIndex;

        public int getOrderIndex() {
            return orderIndex;
        }

        public void setOrderIndex(int orderIndex) {
            this.orderIndex = orderIndex;
        }

        public int getTabNr() {
            return tabNr;
        }

        public void setTabNr(int tabNr) {
            this.tabNr = tabNr;
        }
    }

    /**
     * Name entry for a zone. The field is filled from setState once per created view and validated
     * on every edit. The normalized name is what reaches runnableNext.
     */
    public static class TabFragRegisteredZoneParams extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private TextInputLayout editNameLayout;
        private EditText editName;
        protected Button buttonOK;

        private String name;
        private FragBaseCommon.IRunnableWith<String> runnableNext;

        private boolean isPrefilled;

        /**
         * Can run before the view exists. The values are stored and refreshUI skips the null
         * views. Clearing isPrefilled makes the next refresh with a live view overwrite the field
         * with this name.
         */
        public void setState(String name, FragBaseCommon.IRunnableWith<String> runnableNext) {
            this.name = name;
            this.runnableNext = runnableNext;
            this.isPrefilled = false;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without shared data the tab shows an empty layout and keeps every view field null,
            // so refreshUI and actionNext do nothing to the UI.
            if (getSharedData() == null) {
                return (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_zone_params, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);
            editNameLayout = layout.findViewById(R.id.editNameLayout);
            editName = layout.findViewById(R.id.editName);
            buttonOK = layout.findViewById(R.id.button_ok);

            if (editName != null) {
                editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                    @Override
                    public void validate(EditText temp, TextInputLayout editLayout, String value) {
                        TabFragRegisteredZoneParams.this.refreshUI();
                    }
                });
                // Both the hardware Enter key and the IME Done action advance, but only while the
                // button is enabled, meaning the last validation passed. Returning false leaves
                // the event unconsumed, so the default editor handling still runs.
                editName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (buttonOK != null && buttonOK.isEnabled()) {
                            actionNext();
                        }
                    }
                    return false;
                });
            }

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            // A recreated view starts with an empty field. Clearing the flag puts the stored name,
            // the last normalized value, back into it.
            this.isPrefilled = false;
            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            // With the views released, later setState or refreshUI calls skip all UI work until
            // onCreateView runs again.
            this.textTitle = null;
            this.textMessage = null;
            this.editNameLayout = null;
            this.editName = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        // Helpers

        protected void refreshUI() {
            // Syncs the field, the error text and the button with the stored name. The prefill
            // runs first so that the validation below sees the new text.
            Button buttonOK = this.buttonOK;

            String temp_name;
            if (editName != null && !this.isPrefilled) {
                // The flag is raised before setText because setText notifies the text watcher
                // added in onCreateView, which can call refreshUI again. With the flag already
                // set, that nested call does not refill the field.
                this.isPrefilled = true;
                editName.setText(name);
            }

            if(editName != null) {
                temp_name = editName.getText().toString();
            } else {
                temp_name = null;
            }

            if (editNameLayout != null && temp_name != null) {
                String newName = ProjectUIUtils.normalizeName(temp_name, false, true, false);
                int nameValidMessage = ProjectUIUtils.validateDeviceName(newName);
                if (nameValidMessage != 0) {
                    Context context = editNameLayout.getContext();
                    editNameLayout.setError(context.getString(nameValidMessage));
                } else {
                    editNameLayout.setError(null);
                }
                // The stored name is replaced by the normalized text even when it is invalid.
                // actionNext only sends it while the button is enabled, so an invalid name never
                // leaves this tab.
                this.name = newName;

                if (buttonOK != null) {
                    // The button's enabled state is the only validity gate. Both actionNext and
                    // the editor action read it.
                    buttonOK.setEnabled(nameValidMessage == 0);
                }
            }
        }

        protected void actionNext() {
            // The field is read once into a local. A null button, meaning no view, means nothing
            // is sent.
            Button buttonOK = this.buttonOK;
            if (buttonOK != null && buttonOK.isEnabled()) {
                if (this.runnableNext != null) {
                    this.runnableNext.run(name);
                }
            }
        }
    }

    /**
     * Same flow as the zone tab, but with its own name rule in validateName instead of
     * ProjectUIUtils.validateDeviceName.
     */
    public static class TabFragRegisteredGroupParams extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private TextInputLayout editNameLayout;
        private EditText editName;
        protected Button buttonOK;

        private String name;
        private FragBaseCommon.IRunnableWith<String> runnableNext;

        private boolean isPrefilled;

        public void setState(String name, FragBaseCommon.IRunnableWith<String> runnableNext) {
            this.name = name;
            this.runnableNext = runnableNext;
            this.isPrefilled = false;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_group_params, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);
            editNameLayout = layout.findViewById(R.id.editNameLayout);
            editName = layout.findViewById(R.id.editName);
            buttonOK = layout.findViewById(R.id.button_ok);

            if (editName != null) {
                editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                    @Override
                    public void validate(EditText temp, TextInputLayout editLayout, String value) {
                        TabFragRegisteredGroupParams.this.refreshUI();
                    }
                });
                editName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (buttonOK != null && buttonOK.isEnabled()) {
                            actionNext();
                        }
                    }
                    return false;
                });
            }

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            this.isPrefilled = false;
            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.editNameLayout = null;
            this.editName = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        // Helpers

        private int validateName(String temp) {
            // Returns 0 for a valid name, otherwise the string resource of the message. Empty
            // input gives validation_empty. The limit of 128 is checked against the length after
            // HTTPUtils.encodeHTTPString, not the typed length, so a shorter name can still be
            // rejected if encoding lengthens it.
            int nameValidMessage = 0;
            if (TextUtils.isEmpty(temp)) {
                nameValidMessage = R.string.validation_empty;
            } else {
                int maxGroupNameLength = 128;
                int currentNameLength = HTTPUtils.encodeHTTPString(temp).length();
                if (currentNameLength > maxGroupNameLength) {
                    nameValidMessage = R.string.validation_too_long;
                }
            }
            return nameValidMessage;
        }

        protected void refreshUI() {
            Button buttonOK = this.buttonOK;

            String temp_name;
            if (editName != null && !this.isPrefilled) {
                this.isPrefilled = true;
                editName.setText(name);
            }

            if(editName != null) {
                temp_name = editName.getText().toString();
            } else {
                temp_name = null;
            }

            if (editNameLayout != null && temp_name != null) {
                String newName = ProjectUIUtils.normalizeName(temp_name, false, true, false);
                int nameValidMessage = validateName(newName);
                if (nameValidMessage != 0) {
                    Context context = editNameLayout.getContext();
                    editNameLayout.setError(context.getString(nameValidMessage));
                } else {
                    editNameLayout.setError(null);
                }
                this.name = newName;

                if (buttonOK != null) {
                    buttonOK.setEnabled(nameValidMessage == 0);
                }
            }
        }

        protected void actionNext() {
            Button buttonOK = this.buttonOK;
            if (buttonOK != null && buttonOK.isEnabled()) {
                if (this.runnableNext != null) {
                    this.runnableNext.run(name);
                }
            }
        }
    }

    /**
     * Confirmation tab after registration. It has no validation, so its button always calls
     * runnableNext when one is set.
     */
    public static class TabFragRegisteredInfo extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private ImageView image;
        private View layoutVG11BleImage;
        private Button buttonOK;

        private DeviceWrapper device;
        private Runnable runnableNext;

        /**
         * Both arguments may be null. Without a device, the message and the image keep their
         * layout defaults.
         */
        public void setState(@Nullable DeviceWrapper device, @Nullable Runnable runnableNext) {
            this.device = device;
            this.runnableNext = runnableNext;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);
            image = layout.findViewById(com.google.android.material.R.id.image);
            layoutVG11BleImage = layout.findViewById(R.id.layout_vg11_ble_image);
            buttonOK = layout.findViewById(R.id.button_ok);

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.image = null;
            this.buttonOK = null;
            this.layoutVG11BleImage = null;

            super.onDestroyView();
        }

        // Helpers

        private void refreshUI() {
            // If there is no device or DeviceType.getType returns null, neither the message nor
            // the image is touched.
            DeviceType currentDeviceType = null;
            if (device != null) {
                byte currentType = device.getEntity().getType();
                currentDeviceType = DeviceType.getType(currentType);
            }

            if (currentDeviceType != null) {
                if (textMessage != null) {
                    Context context = textMessage.getContext();
                    String message = null;
                    // This switch matches constants by name, unlike the image switch below.
                    switch (currentDeviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                            message = context.getString(R.string.device_add_device_registered_message_plug);
                            break;
                        case FLOOR_HEATER_S3:
                            message = context.getString(R.string.device_add_device_registered_message_floor_heater);
                            break;
                        default:
                            message = context.getString(R.string.device_add_device_registered_message_heater);
                            break;
                    }
                    textMessage.setText(message);
                }

                // Image chosen by DeviceType ordinal
                switch (currentDeviceType.ordinal()) {
                    // The case labels are DeviceType ordinals, so they follow the declaration
                    // order of the enum constants. Inserting or reordering constants there changes
                    // which picture each type gets, and nothing fails to compile.
                    case 2:
                        if (image != null) {
                            Context context = image.getContext();
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plug_old_success));
                            image.setScaleType(ImageView.ScaleType.FIT_START);
                        }
                        break;
                    case 7:
                    case 8:
                        if (image != null) {
                            Context context = image.getContext();
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plug_ble_success));
                            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                        break;
                    // This case only shows a separate layout. The shared image view is left as the
                    // layout defines it.
                    case 11:
                        if (layoutVG11BleImage != null) {
                            layoutVG11BleImage.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 17:
                        if (image != null) {
                            Context context = image.getContext();
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_floor_heater_success));
                            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                        break;
                    default:
                        if (image != null) {
                            Context context = image.getContext();
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heater_success));
                            image.setScaleType(ImageView.ScaleType.FIT_START);
                        }
                        break;
                }
            }
        }

        protected void actionNext() {
            if (this.runnableNext != null) {
                this.runnableNext.run();
            }
        }
    }

    /**
     * Power step. The button stays disabled until a power value is known, either from the device's
     * rated power or through setSelectedPower.
     */
    public static class TabFragRegisteredDevicePowerSelect extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private TextView textPower;
        private Button buttonOK;

        private DeviceWrapper device;
        private Integer selectedPower;
        private Runnable runnableToSelectPower;
        private Runnable runnableNext;

        public void setState(@Nullable DeviceWrapper device, @Nullable Runnable runnableToSelectPower, @Nullable Runnable runnableNext) {
            this.device = device;
            // Starts from the entity's rated power. Without a device nothing is selected and the
            // button stays disabled.
            this.selectedPower = device != null ? device.getEntity().getRatedPower() : null;
            this.runnableToSelectPower = runnableToSelectPower;
            this.runnableNext = runnableNext;

            refreshUI();
        }

        /**
         * Passing null clears the selection, which brings back the select_watt prompt and disables
         * the button.
         */
        public void setSelectedPower(@Nullable Integer selectedPower) {
            this.selectedPower = selectedPower;
            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_power_info, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);

            // The whole power row is the tap target. It only runs runnableToSelectPower; the value
            // comes back through setSelectedPower.
            View layoutPower = layout.findViewById(R.id.layout_power);
            if (layoutPower != null) {
                layoutPower.setOnClickListener(view -> actionToSelectPower());
            }

            textPower = layout.findViewById(R.id.text_power);

            buttonOK = layout.findViewById(R.id.button_ok);

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.textPower = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        // Helpers

        private void refreshUI() {
            DeviceType currentDeviceType = null;
            if (device != null) {
                byte currentType = device.getEntity().getType();
                currentDeviceType = DeviceType.getType(currentType);
            }

            // The message is the same for every type; the type check only decides whether it is
            // set at all.
            if (currentDeviceType != null) {
                if (textMessage != null) {
                    Context context = textMessage.getContext();
                    String message = context.getString(R.string.select_power_info);
                    textMessage.setText(message);
                }
            }

            if (textPower != null) {
                Context context = textPower.getContext();
                // Shows the bare number with no unit, e.g. 1500 becomes "1500".
                textPower.setText(selectedPower != null ? selectedPower.toString() : context.getString(R.string.select_watt));
            }

            if(buttonOK != null) {
                buttonOK.setEnabled(selectedPower != null);
            }
        }

        protected void actionToSelectPower() {
            if (this.runnableToSelectPower != null) {
                this.runnableToSelectPower.run();
            }
        }

        protected void actionNext() {
            Button buttonOK = this.buttonOK;
            if (buttonOK != null && buttonOK.isEnabled()) {
                if (this.runnableNext != null) {
                    this.runnableNext.run();
                }
            }
        }
    }

    /**
     * Device name tab. Unlike the other name tabs, setState takes the initial name from the device
     * entity, using "" when there is no device.
     */
    public static class TabFragRegisteredDeviceParams extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private TextInputLayout editNameLayout;
        protected EditText editName;
        protected Button buttonOK;

        private DeviceWrapper device;
        private String name;
        private FragBaseCommon.IRunnableWith<String> runnableNext;

        private boolean isPrefilled;

        public void setState(@Nullable DeviceWrapper device, FragBaseCommon.IRunnableWith<String> runnableNext) {
            this.device = device;
            this.name = device != null ? device.getEntity().getName() : "";
            this.isPrefilled = false;
            this.runnableNext = runnableNext;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_device_params, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);
            editNameLayout = layout.findViewById(R.id.editNameLayout);
            if (editNameLayout != null) {
                // Without a device the generic hint is used. The hint is set only here, so a later
                // setState with another device does not change it until the view is recreated.
                boolean isNotPlug = device == null || !device.isSomePlug();
                editNameLayout.setHint(editNameLayout.getContext().getString(isNotPlug ? R.string.hint_device_name : R.string.hint_device_name_plug));
            }
            editName = layout.findViewById(R.id.editName);
            buttonOK = layout.findViewById(R.id.button_ok);

            if (editName != null) {
                editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                    @Override
                    public void validate(EditText temp, TextInputLayout editLayout, String value) {
                        TabFragRegisteredDeviceParams.this.refreshUI();
                    }
                });
                editName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (buttonOK != null && buttonOK.isEnabled()) {
                            actionNext();
                        }
                    }
                    return false;
                });
            }

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            this.isPrefilled = false;
            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.editNameLayout = null;
            this.editName = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        // Helpers

        private void refreshUI() {
            Button buttonOK = this.buttonOK;

            // Same prefill rule as the zone tab. The flag is raised before setText so the nested
            // refresh from the watcher does not refill the field.
            if (editName != null && !this.isPrefilled) {
                this.isPrefilled = true;
                editName.setText(name);
            }

            DeviceType currentDeviceType = null;
            if (device != null) {
                byte currentType = device.getEntity().getType();
                currentDeviceType = DeviceType.getType(currentType);
            }

            if (currentDeviceType != null) {
                if (textMessage != null) {
                    Context context = textMessage.getContext();
                    String message;
                    switch (currentDeviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                            message = context.getString(R.string.device_add_device_params_message_plug);
                            break;
                        case FLOOR_HEATER_S3:
                            message = context.getString(R.string.device_add_device_params_message_floor_heater);
                            break;
                        default:
                            message = context.getString(R.string.device_add_device_params_message_heater);
                            break;
                    }
                    textMessage.setText(message);
                }
            }

            String temp_name;
            if (editName != null) {
                temp_name = editName.getText().toString();
            } else {
                temp_name = null;
            }

            if (editNameLayout != null && temp_name != null) {
                // Same rules as the zone tab: normalize, validate with
                // ProjectUIUtils.validateDeviceName, store the result and gate the button on it.
                String newName = ProjectUIUtils.normalizeName(temp_name, false, true, false);
                int nameValidMessage = ProjectUIUtils.validateDeviceName(newName);
                if (nameValidMessage != 0) {
                    Context context = editNameLayout.getContext();
                    editNameLayout.setError(context.getString(nameValidMessage));
                } else {
                    editNameLayout.setError(null);
                }
                this.name = newName;

                if(buttonOK != null) {
                    buttonOK.setEnabled(nameValidMessage == 0);
                }
            }
        }

        protected void actionNext() {
            Button buttonOK = this.buttonOK;
            if (buttonOK != null && buttonOK.isEnabled()) {
                if (this.runnableNext != null) {
                    this.runnableNext.run(name);
                }
            }
        }
    }
}
