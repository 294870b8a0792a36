package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.utils.AdaxTranslationUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.views.ImageViewAnimator;

/**
 * The nested static classes are the pages used in the device-add flow.
 */
public abstract class FragDeviceAddBase extends FragBaseMain {

    /**
     * This page takes a Sigfox ID as hex text and passes the parsed long to the callback given to
     * setState.
     */
    public static class TabFragRegisterSigfox extends TabFragDeviceAddBasePaged {

        private TextView        textTitle;
        private TextInputLayout editSigfoxIdLayout;
        protected EditText      editSigfoxId;
        private Button          buttonOK;
        private FragBaseCommon.IRunnableWith<Long> runnableNext;
        protected boolean       showToast;

        public void setState(FragBaseCommon.IRunnableWith<Long> runnableNext) {
            this.runnableNext = runnableNext;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Each new view starts with error reporting enabled again.
            this.showToast = true;
            // With no shared data, an empty layout is returned and every view field stays null.
            // All later view access is guarded for that case.
            if (getSharedData()==null) {
                return (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            EditTextChangeListener listener = new EditTextChangeListener(() -> {
                validateHexString();
            });

            ViewGroup layoutContent = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_sigfox_config, container, false);

            this.textTitle = layoutContent.findViewById(R.id.text_title);
            this.editSigfoxIdLayout = layoutContent.findViewById(R.id.edit_sigfox_id_layout);
            this.editSigfoxId = layoutContent.findViewById(R.id.edit_sigfox_id);
            if (this.editSigfoxId!=null) {
                this.editSigfoxId.addTextChangedListener(listener);
            }
            this.buttonOK = layoutContent.findViewById(R.id.button_ok);
            if (this.buttonOK!=null) {
                this.buttonOK.setOnClickListener(v->actionNext());
            }
            return layoutContent;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.buttonOK = null;
            this.editSigfoxId = null;
            super.onDestroyView();
        }

        /**
         * This re-validates on every text change and enables OK only for a valid ID. It returns
         * the result so actionNext can reuse it.
         */
        protected boolean validateHexString() {
            boolean validSFID = FieldsValidator.isSigfoxIdValid(this.editSigfoxId);

            if (this.editSigfoxId!=null) {
                if (validSFID) {
                    this.editSigfoxId.setError(null);
                } else if (this.showToast){
                    this.editSigfoxId.setError("Invalid hex string");
                } else {
                    this.editSigfoxId.setError(null);
                }
            }

            if (this.buttonOK!=null) {
                this.buttonOK.setEnabled(validSFID);
            }

            return validSFID;
        }

        protected void actionNext() {
            // Parsing happens only after validation passes. Long.parseLong with radix 16 throws
            // NumberFormatException on non-hex text or values beyond the long range, so
            // FieldsValidator.isSigfoxIdValid alone decides whether this call can succeed.
            if (validateHexString()) {
                // This is cleared before the callback runs, so errors raised while it navigates
                // away are not shown.
                this.showToast = false;
                if (this.runnableNext!=null) {
                    // The text is trimmed because surrounding spaces would make parseLong fail.
                    // For example, " ab12 " becomes "AB12", which is 0xAB12 or 43794.
                    String sigfoxString = this.editSigfoxId.getText().toString().trim().toUpperCase();
                    this.runnableNext.run(Long.parseLong(sigfoxString, 16));
                }
            }
        }

    }

    /**
     * This page is shown when a device was not found. Its text and reset illustration depend on
     * the DeviceType, and it offers retry and, optionally, manual entry.
     */
    public static class TabFragNotFound extends TabFragDeviceAddBasePaged {

        private TextView          textTitle;
        private TextView          textMessage1;
        private TextView          textMessage2;
        private ImageView         imageHeaterEco;
        private View              layoutImageHeaterEco;
        private ImageView         imageHeater;
        private View              layoutImageHeater;
        private View              layoutImagePlug;
        private View              layoutImagePlugBle;
        private View              layoutImageVG11Ble;
        private View              layoutImageFloorHeater;
        private ImageViewAnimator animator;
        private Button            buttonRetry;
        private Button            buttonToManual;
        private Handler           uiHandler;
        private DeviceType        deviceType;
        private Runnable          runnableRetry;
        private Runnable          runnableToManual;

        /**
         * This is called both from setState and from onCreateView, so the page is filled in
         * whichever order the two happen. Before the view exists every view field is null, and
         * only the animator teardown has any effect.
         */
        private void refreshUI() {

            // Any running animator is stopped first. Calling setState repeatedly would otherwise
            // leave an earlier animator driving the same ImageView.
            if (this.animator!=null) {
                this.animator.stop();
                this.animator = null;
            }
            if (this.buttonToManual!=null) {
                // The manual-entry button is shown only when a callback for it was supplied.
                this.buttonToManual.setVisibility(this.runnableToManual==null ? View.GONE : View.VISIBLE);
            }
            if (this.deviceType!=null) {
                if (this.textMessage1!=null) {
                    Context context = this.textMessage1.getContext();
                    this.textMessage1.setText(AdaxTranslationUtils.getIPhoneDeviceText(R.string.try_resetting, deviceType, context));
                }

                if (this.textMessage2!=null) {
                    Context context = this.textMessage2.getContext();

                    String message = null;
                    // Cases are DeviceType ordinals
                    switch (this.deviceType.ordinal()) {
                        case 2:
                            message = context.getString(R.string.device_add_device_info2_message_1_plug);
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            // Devices in this group get two strings joined by a single space.
                            String tryResetText  = context.getString(R.string.try_resetting_plug_ble);
                            String leavePlugText = context.getString(R.string.device_add_device_info2_message_1_plug_2);
                            message = tryResetText+" "+leavePlugText;
                            break;
                        case 17:
                            message = context.getString(R.string.device_add_device_info2_message_1_floor_heater);
                            break;
                        case 16:
                            message = context.getString(R.string.device_add_device_info2_message_1_heater_eco);
                            break;
                        case 5:
                        case 6:
                        case 13:
                        case 14:
                            message = context.getString(R.string.device_add_device_info2_message_1_heater_ble);
                            break;
                        case 11:
                        case 12:
                            message = context.getString(R.string.reset_vg_11_ble_message);
                            break;
                        default:
                            message = context.getString(R.string.device_add_device_info2_message_1_heater);
                            break;
                    }
                    Spannable text = new SpannableString(message);
                    // Only the first occurrence of each marker is bolded, and each span includes
                    // the spaces around it. If " + " starts at index 10, the span covers 10 to 13;
                    // " OK " is four characters, so its span ends at pos3 + 4.
                    int pos1 = message.indexOf(" + ");
                    int pos2 = message.indexOf(" - ");
                    int pos3 = message.indexOf(" OK ");
                    if (pos1 != -1) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), pos1, pos1 + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (pos2 != -1) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), pos2, pos2 + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (pos3 != -1) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), pos3, pos3 + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    this.textMessage2.setText(text);
                }

                // Cases are DeviceType ordinals
                switch (this.deviceType.ordinal()) {
                    case 1:
                        // The drawable is swapped only when the ImageView exists. The layout is
                        // made visible either way.
                        if (this.imageHeater!=null) {
                            Context context = this.imageHeater.getContext();
                            this.imageHeater.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heater_reset));
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        } else if (this.layoutImageHeater!=null) {
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (this.layoutImagePlug!=null) {
                            this.layoutImagePlug.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        if (this.layoutImagePlugBle!=null) {
                            this.layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 5:
                    case 6:
                    case 13:
                    case 14:
                        // This is the same as the ordinal 1 case, but with the BLE reset drawable.
                        if (this.imageHeater!=null) {
                            Context context = this.imageHeater.getContext();
                            this.imageHeater.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heater_ble_reset));
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        } else if (this.layoutImageHeater!=null) {
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 11:
                    case 12:
                        if (this.layoutImageVG11Ble!=null) {
                            this.layoutImageVG11Ble.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 16: {
                        if (this.layoutImageHeaterEco!=null) {
                            this.layoutImageHeaterEco.setVisibility(View.VISIBLE);
                        }
                        // This uses the fragment's context rather than a view's. When the fragment
                        // is detached it is null and no animator is created.
                        Context context = getContext();
                        if (this.imageHeaterEco!=null && context!=null) {
                            Drawable iLow   = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_turn_min);
                            Drawable iHigh  = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_turn_max);
                            Drawable iMax   = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_max);
                            Drawable iMaxR  = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_max_red);
                            Drawable iMaxB  = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_max_blue);

                            // Eighteen frames: iLow and iHigh alternate three times, then iMaxR
                            // and iMaxB alternate five times, and the sequence ends on iMax twice.
                            // The sequence is built and started only when the layout is inflated
                            // and the fragment has a context.
                            Drawable[] drawables = new Drawable[] {iLow, iHigh, iLow, iHigh, iLow, iHigh, iMaxR, iMaxB, iMaxR, iMaxB, iMaxR, iMaxB, iMaxR, iMaxB, iMaxR, iMaxB, iMax, iMax};
                            this.animator = new ImageViewAnimator(this.uiHandler, this.imageHeaterEco, drawables, 500L, true);
                            this.animator.start();
                        }
                        break;
                    }
                    case 17:
                        if (this.layoutImageFloorHeater!=null) {
                            this.layoutImageFloorHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (this.layoutImageHeater!=null) {
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }

        /**
         * State can be set before or after the view exists. refreshUI applies whatever part of it
         * can be shown now, and onCreateView applies it again.
         */
        public void setState(Handler uihandler, DeviceType deviceType, Runnable runnableRetry, Runnable runnableToManual) {
            this.uiHandler = uihandler;
            this.deviceType = deviceType;
            this.runnableRetry = runnableRetry;
            this.runnableToManual = runnableToManual;
            refreshUI();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            if (getSharedData()==null) {
                return (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }
            ViewGroup layoutContent = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_fail, container, false);

            this.textTitle = layoutContent.findViewById(R.id.text_title);
            this.textMessage1 = layoutContent.findViewById(R.id.text_message1);
            this.textMessage2 = layoutContent.findViewById(R.id.text_message2);
            this.layoutImageHeater = layoutContent.findViewById(R.id.layout_heater_image);
            this.imageHeater = layoutContent.findViewById(R.id.image_heater);
            this.layoutImagePlug = layoutContent.findViewById(R.id.layout_plug_image);
            this.layoutImagePlugBle = layoutContent.findViewById(R.id.layout_plug_ble_image);
            this.layoutImageFloorHeater = layoutContent.findViewById(R.id.layout_floor_heater_image);
            this.layoutImageVG11Ble = layoutContent.findViewById(R.id.layout_vg11_ble_image);
            this.layoutImageHeaterEco = layoutContent.findViewById(R.id.layout_heater_eco_image);
            this.imageHeaterEco = layoutContent.findViewById(R.id.image_heater_eco);
            this.buttonRetry = layoutContent.findViewById(R.id.button_retry);
            if (this.buttonRetry!=null) {
                this.buttonRetry.setOnClickListener(v->actionRetry());
            }
            this.buttonToManual = layoutContent.findViewById(R.id.button_manual);
            if (this.buttonToManual!=null) {
                this.buttonToManual.setOnClickListener(v->actionToManual());
            }

            refreshUI();

            return layoutContent;
        }

        @Override
        public void onDestroyView() {
            // The animator holds the handler and the ImageView, so it must be stopped before the
            // view references are dropped.
            if (this.animator!=null) {
                this.animator.stop();
                this.animator = null;
            }
            this.textTitle = null;
            this.textMessage1 = null;
            this.textMessage2 = null;
            this.layoutImageHeater = null;
            this.imageHeater = null;
            this.layoutImagePlug = null;
            this.layoutImageFloorHeater = null;
            this.layoutImageVG11Ble = null;
            this.layoutImageHeaterEco = null;
            this.imageHeaterEco = null;
            this.buttonRetry = null;
            this.buttonToManual = null;
            super.onDestroyView();
        }

        @Override
        public void setUserVisibleHint(boolean aVisible) {
            super.setUserVisibleHint(aVisible);
            if (aVisible) {
                if (this.animator!=null) {
                    this.animator.start();
                }
            } else {
                if (this.animator!=null) {
                    this.animator.stop();
                }
            }
        }

        protected void actionRetry() {
            if (this.runnableRetry!=null) {
                this.runnableRetry.run();
            }
        }

        protected void actionToManual() {
            if (this.runnableToManual!=null) {
                this.runnableToManual.run();
            }
        }
    }

    /**
     * Unlike the pages above, this page switches on DeviceType constants by name, so it does not
     * depend on enum order.
     */
    public static class TabFragDeviceInfoTurnOn extends TabFragDeviceAddBasePaged {

        private TextView          textTitle;
        private TextView          textMessage;
        private View              layoutImageHeater;
        private View              layoutImageHeaterEco;
        private View              layoutImagePlugBle;
        private View              layoutImageVG11Ble;
        private Button            buttonOK;
        private DeviceType        deviceType;
        private Runnable          runnableNext;

        private void refreshUI() {

            if (this.deviceType!=null) {
                if (this.textTitle!=null) {
                    Context context = this.textTitle.getContext();
                    String text = null;
                    switch (this.deviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.turn_on_plug);
                            break;

                        case HEATER_ECO:
                        case HEATER:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                            text = context.getString(R.string.turn_on_heater);
                            break;
                        // The default gives the same text as the listed heater types, so unlisted
                        // types also get the heater title.
                        default:
                            text = context.getString(R.string.turn_on_heater);
                    }
                    this.textTitle.setText(text);
                }

                if (this.textMessage!=null) {
                    Context context = this.textMessage.getContext();
                    String text = null;
                    switch (this.deviceType) {
                        case HEATER_ECO:
                            text = context.getString(R.string.turn_on_heater_eco_message);
                            break;
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.turn_on_plug_message);
                            break;
                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                            text = context.getString(R.string.turn_on_vg11_ble_message);
                            break;

                        case HEATER:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                            text = context.getString(R.string.turn_on_heater_message);
                            break;
                        default:
                            text = context.getString(R.string.turn_on_heater_message);
                    }
                    this.textMessage.setText(text);
                }

                switch (this.deviceType) {
                    case HEATER_ECO:
                        if (this.layoutImageHeaterEco!=null) {
                            this.layoutImageHeaterEco.setVisibility(View.VISIBLE);
                        }
                        break;
                    // PLUG_BLE_SECURE and PLUG_BLE_HEATER_SECURE are not listed here. They get
                    // plug text above but reach the default branch, which shows the heater layout.
                    case PLUG_BLE:
                    case PLUG_BLE_HEATER:
                        if (this.layoutImagePlugBle!=null) {
                            this.layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;
                    case HEATER_VG11_BLE:
                    case HEATER_VG11_BLE_SECURE:
                        if (this.layoutImageVG11Ble!=null) {
                            this.layoutImageVG11Ble.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (this.layoutImageHeater!=null) {
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }

        /**
         * As in TabFragNotFound, refreshUI here is a no-op until the view has been created.
         */
        public void setState(DeviceType deviceType, Runnable runnableNext) {
            this.deviceType = deviceType;
            this.runnableNext = runnableNext;
            refreshUI();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            if (getSharedData()==null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }
            ViewGroup layoutContent = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_device_info_turnon, container, false);

            this.textTitle = layoutContent.findViewById(R.id.text_title);
            this.textMessage = layoutContent.findViewById(R.id.text_message);
            this.layoutImagePlugBle = layoutContent.findViewById(R.id.layout_plug_ble_image);
            this.layoutImageHeater = layoutContent.findViewById(R.id.layout_heater_image);
            this.layoutImageVG11Ble = layoutContent.findViewById(R.id.layout_vg11_ble_image);
            this.layoutImageHeaterEco = layoutContent.findViewById(R.id.layout_heater_eco_image);
            this.buttonOK = layoutContent.findViewById(R.id.button_ok);
            if (this.buttonOK!=null) {
                this.buttonOK.setOnClickListener(v->actionNext());
            }

            refreshUI();
            return layoutContent;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.buttonOK = null;
            this.layoutImagePlugBle = null;
            this.layoutImageHeater = null;
            this.layoutImageVG11Ble = null;
            this.layoutImageHeaterEco = null;
            super.onDestroyView();
        }

        protected void actionNext() {
            runIfNotNull(this.runnableNext);
        }
    }

    /**
     * This is a shared base for the device-add pages. tabNr and orderIndex are plain holders that
     * default to 0 until set.
     */
    public static class TabFragDeviceAddBasePaged extends FragBasePaged {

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

    private   UserGroupWrapper            group;
}
