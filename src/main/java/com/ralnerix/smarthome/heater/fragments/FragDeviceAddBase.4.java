package com.ralnerix.smarthome.heater.fragments;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;

import java.nio.charset.StandardCharsets;

/**
 * Base for the add-device flow. It holds the WiFi configuration tab as a nested class.
 */
public abstract class FragDeviceAddBase extends FragBaseMain {
    private static final String LOG_TAG;

    private UserGroupWrapper group;

    /**
     * Paged tab that records its order and tab number within the add-device pager.
     */
    public static class TabFragDeviceAddBasePaged extends FragBasePaged {
        private int orderIndex;
        private int tabNr;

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
     * Tab collecting the WiFi SSID and password sent to the device. Without a preselected SSID it
     * works from the phone's current WiFi connection. Otherwise it uses the preselected network.
     */
    public static class TabFragWifiConfig extends TabFragDeviceAddBasePaged {
        private View layoutConnected;
        private TextInputLayout editSSIDLayout;
        protected EditText editSSID;
        private TextInputLayout editPassLayout;
        protected EditText editPass;
        private View layoutNotConnected;
        private TextView textMessage;
        private TextView textMessage2;
        private Button buttonWifi2GHzInfo;
        private Button buttonWifi2GHzInfo2;
        private Button buttonToWifiSettings;
        private Button buttonOK;
        private View wifiWarning;
        private TextView textTitle;

        private Runnable runnableToWifiSettings;
        private Runnable runnableToWifiInfo;
        private FragBaseCommon.IRunnableWith<NetworkInfo> runnableNext;
        private FragBaseCommon.IRunnableWith<Integer> runnableError;

        private byte[] preselectedSSID;
        private int preselectedSSIDNo;
        private String preselectedSSIDStr;
        private boolean isFirmwareWithBLEJoinMultiPSK;
        private NetworkInfo currentNetworkInfo;

        private String filledPassForSSID;

        private boolean passwordStartedTyping = false; // Flag to track if user started typing password
        /**
         * This is kept in a field so fillDefaultParams can remove and re-add it.
         */
        TextWatcher editChangeListenerPass = new EditTextChangeListener(() -> {
            passwordStartedTyping = true;
            checkParamsAndRefreshUI(false);
        });

        /**
         * Must be called before use. It resets per-network state, reads the current connection and
         * prefills the fields.
         */
        public void setState(byte[] preselectedSSID, int preselectedSSIDNo, String preselectedSSIDStr, boolean isFirmwareWithBLEJoinMultiPSK, Context context, Runnable runnableToWifiSettings, Runnable runnableToWifiInfo, FragBaseCommon.IRunnableWith<NetworkInfo> runnableNext, FragBaseCommon.IRunnableWith<Integer> runnableError) {
            this.preselectedSSID = preselectedSSID;
            this.preselectedSSIDNo = preselectedSSIDNo;
            this.preselectedSSIDStr = preselectedSSIDStr;
            this.isFirmwareWithBLEJoinMultiPSK = isFirmwareWithBLEJoinMultiPSK;
            this.runnableToWifiSettings = runnableToWifiSettings;
            this.runnableToWifiInfo = runnableToWifiInfo;
            this.runnableNext = runnableNext;
            this.runnableError = runnableError;
            // This is cleared before setStateForCurrentNetwork so a stale network is never kept
            // when WiFi is off.
            this.currentNetworkInfo = null;
            this.filledPassForSSID = null;
            setStateForCurrentNetwork(context);
            // This is cleared after the fill, so the weak-password warning waits for the user's
            // own typing.
            passwordStartedTyping = false;
            if (this.preselectedSSID != null) {
                fillDefaultParams(preselectedSSIDStr, true);
            } else {
                fillDefaultParams(currentNetworkInfo != null ? currentNetworkInfo.getSsidStr() : null, false);
            }
        }

        /**
         * Re-reads the connection. In manual entry it may refill the fields for a new SSID.
         */
        public void connectionChanged(Context context) {
            setStateForCurrentNetwork(context);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                // Without shared data an empty layout is returned and every view field stays null.
                // This is why all view use below is null-checked.
                return (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_wifi_config, container, false);
            textTitle = rootView.findViewById(R.id.text_title);
            layoutConnected = rootView.findViewById(R.id.layout_connected);
            editSSIDLayout = rootView.findViewById(R.id.editSSIDLayout);
            editSSID = rootView.findViewById(R.id.editWifiSSID);
            if (editSSID != null) {
                editSSID.addTextChangedListener(new EditTextChangeListener(() -> checkParamsAndRefreshUI(false)));
            }
            editPassLayout = rootView.findViewById(R.id.editPassLayout);
            editPass = rootView.findViewById(R.id.editPass);
            if (editPass != null) {
                editPass.addTextChangedListener(editChangeListenerPass);
            }
            textMessage2 = rootView.findViewById(R.id.text_message2);
            buttonWifi2GHzInfo2 = rootView.findViewById(R.id.button_what_is_2ghz2);
            if (buttonWifi2GHzInfo2 != null) {
                buttonWifi2GHzInfo2.setOnClickListener((View view) -> actionToWifi2GHzInfo());
            }
            layoutNotConnected = rootView.findViewById(R.id.layout_not_connected);
            textMessage = rootView.findViewById(R.id.text_message);
            buttonWifi2GHzInfo = rootView.findViewById(R.id.button_what_is_2ghz);
            if (buttonWifi2GHzInfo != null) {
                buttonWifi2GHzInfo.setOnClickListener((View view) -> actionToWifi2GHzInfo());
            }
            buttonToWifiSettings = rootView.findViewById(R.id.button_wifi_settings);
            if (buttonToWifiSettings != null) {
                buttonToWifiSettings.setOnClickListener((View view) -> actionToWifiSettings());
            }
            buttonOK = rootView.findViewById(R.id.button_ok);
            if (buttonOK != null) {
                buttonOK.setOnClickListener((View view) -> actionNext());
            }
            wifiWarning = rootView.findViewById(R.id.wifi_warning);
            this.filledPassForSSID = null;
            if (this.preselectedSSID != null) {
                fillDefaultParams(preselectedSSIDStr, true);
            } else {
                fillDefaultParams(currentNetworkInfo != null ? currentNetworkInfo.getSsidStr() : null, false);
            }
            checkParamsAndRefreshUI(false);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            // References are dropped so the destroyed view hierarchy is not retained.
            textTitle = null;
            layoutConnected = null;
            editSSIDLayout = null;
            editSSID = null;
            editPassLayout = null;
            editPass = null;
            layoutNotConnected = null;
            textMessage = null;
            buttonWifi2GHzInfo = null;
            buttonToWifiSettings = null;
            buttonOK = null;
            wifiWarning = null;
            super.onDestroyView();
        }

        private void setStateForCurrentNetwork(Context context) {
            if (NetworkUtils.getNetworkMode(context) != NetworkUtils.NetworkMode.WIFI) {
                currentNetworkInfo = null;
            } else {
                String ssidStr = NetworkUtils.getWifiSSId(context, true);
                // ISO-8859-1 maps each char to one byte. Chars above U+00FF become '?', so
                // non-Latin-1 SSIDs are not sent exactly.
                byte[] ssid = ssidStr != null ? ssidStr.getBytes(StandardCharsets.ISO_8859_1) : null;
                String bssid = NetworkUtils.getWifiBSSId(context);
                // A password is assumed needed unless a non-empty SSID is known to allow a null
                // password.
                boolean needsPassword = ssidStr == null || ssidStr.length() <= 0 || !NetworkUtils.getNetworkAllowsNullPassword(ssidStr, bssid, context, LOG_TAG);
                Boolean is24Ghz = AndroidUtils.getWifiIs2Ghz(context);
                currentNetworkInfo = new NetworkInfo(ssid, ssidStr, -1, bssid, "", needsPassword, is24Ghz);
                // Only in manual entry does the connected network overwrite the fields. A
                // preselected SSID keeps its own values.
                if (this.preselectedSSID == null) {
                    fillDefaultParams(ssidStr, false);
                }
            }
            checkParamsAndRefreshUI(false);
        }

        /**
         * SSID prefixes of the device's own access points.
         */
        protected boolean isConnectedToDeviceHotSpot(String currentSSID) {
            return currentSSID != null && (currentSSID.startsWith("SH-ADAX-") || currentSSID.startsWith("SP-ADAX-") || currentSSID.startsWith("SH-GLAM-") || currentSSID.startsWith("SV-ADAX-"));
        }

        private void fillDefaultParams(String wifiSSID, boolean forConnectedSSID) {
            if (editPass != null) {
                PreferenceData preferences = getSharedData().getPreferences();
                if (preferences != null) {
                    String password;
                    if (forConnectedSSID) {
                        String lastSSID = preferences.getAutoConfLastWifiSSID();
                        String lastPass = preferences.getAutoConfLastWifiPass();

                        boolean isAP = isConnectedToDeviceHotSpot(wifiSSID);
                        if (isAP) {
                            // On a device hotspot the hotspot SSID is replaced by the last saved
                            // SSID, so the home network and its password are offered instead.
                            // Those values are stored by actionToWifi2GHzInfo.
                            wifiSSID = lastSSID;
                        }
                        if (wifiSSID != null && wifiSSID.equals(lastSSID)) {
                            password = lastPass;
                        } else {
                            password = preferences.getWifiPassword(wifiSSID);
                        }
                    } else {
                        password = preferences.getWifiPassword(wifiSSID);
                    }
                    // The password is refilled only when the SSID differs from the one last
                    // filled. Repeated connection changes on the same network then keep what the
                    // user typed. setState and onCreateView reset filledPassForSSID to force one
                    // fill.
                    if (filledPassForSSID == null || !filledPassForSSID.equals(wifiSSID)) {
                        // The password listener is detached while the field is filled in code, so
                        // a prefilled password neither sets passwordStartedTyping nor triggers a
                        // refresh as if the user had typed.
                        editPass.removeTextChangedListener(editChangeListenerPass);
                        editPass.setText(password);
                        editPass.addTextChangedListener(editChangeListenerPass);
                        filledPassForSSID = wifiSSID;
                    }

                    // Also populate the SSID field
                    if (editSSID != null) {
                        // The SSID field is rewritten on every call, unlike the password.
                        editSSID.setText(wifiSSID);
                    }
                }
            }
        }

        private boolean isValidNetwork() {
            boolean isValid = currentNetworkInfo != null && currentNetworkInfo.getBssid() != null && (currentNetworkInfo.getSsid() != null && currentNetworkInfo.getSsidStr().length() > 0);
            // This is true only when the band is reported as not 2.4 GHz. A null (unknown) band
            // counts as acceptable.
            boolean is24Ghz = Boolean.FALSE.equals(currentNetworkInfo != null ? currentNetworkInfo.getIs24Ghz() : null);
            // With a preselected SSID the connected network is not checked at all.
            return preselectedSSID == null ? isValid && !is24Ghz : true;
        }

        protected void showNonAsciiUpdatableDialog() {
            Context context = getContext();
            if (context == null) {
                Log.e(LOG_TAG, "howNonAsciiUpdatableDialog: unexpected state");
            } else {
                AppCompatDialog dialog = new AppCompatDialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_info);
                TextView textTitle = dialog.findViewById(R.id.textTitle);
                if (textTitle != null) {
                    textTitle.setVisibility(View.GONE);
                }
                TextView textInfo = dialog.findViewById(R.id.textView);
                if (textInfo != null) {
                    textInfo.setText(context.getString(R.string.non_ascii_siid_or_wifi_upgradable));
                }
                Button buttonOK = dialog.findViewById(R.id.button_ok);
                buttonOK.setOnClickListener(v -> dialog.dismiss());
                dialog.show();
            }
        }

        /**
         * Refreshes the errors and visibility. With next set it may also show the upgrade dialog
         * instead of passing.
         */
        protected boolean checkParamsAndRefreshUI(boolean next) {
            // Manual entry means no SSID was preselected.
            boolean userManualEntry = preselectedSSID == null;

            boolean validWifiData = isValidNetwork();
            boolean fillPassError = !FieldsValidator.isWiFiPasswordValid(editPass, isFirmwareWithBLEJoinMultiPSK, userManualEntry);
            int fillPassResId = fillPassError ? R.string.validation_invalid : 0;
            boolean fillSSIDNotError = FieldsValidator.isSsidValid(editSSID, isFirmwareWithBLEJoinMultiPSK, userManualEntry);
            int fillSSIDResId = fillSSIDNotError ? 0 : R.string.validation_invalid;

            boolean valid = !fillPassError && fillSSIDNotError && validWifiData;

            if (editPassLayout != null) {
                if (!fillPassError) {
                    editPassLayout.setError(null);
                } else {
                    editPassLayout.setError(getString(fillPassResId));
                }
            }
            if (editSSIDLayout != null) {
                if (fillSSIDResId == 0) {
                    editSSIDLayout.setError(null);
                } else {
                    editSSIDLayout.setError(getString(fillSSIDResId));
                }
            }
            if (wifiWarning != null) {
                // The weak-password warning shows only for a valid but weak password that is
                // non-empty or has been edited. A field the user cleared after typing still shows
                // it.
                wifiWarning.setVisibility(!fillPassError && FieldsValidator.isWiFiPasswordWeak(editPass) && (editPass.getText().toString().length() > 0 || passwordStartedTyping) ? View.VISIBLE : View.GONE);
            }

            if (buttonOK != null) {
                // The button also stays enabled when the network data is invalid. Tapping it then
                // reaches actionNext's else branch, which reports the problem through
                // runnableError.
                buttonOK.setEnabled(valid || !validWifiData);
            }
            if (textTitle != null) {
                textTitle.setVisibility(userManualEntry ? View.VISIBLE : View.GONE);
            }
            if (layoutConnected != null) {
                layoutConnected.setVisibility(validWifiData ? View.VISIBLE : View.GONE);
            }
            if (textMessage2 != null) {
                textMessage2.setVisibility(validWifiData && userManualEntry ? View.VISIBLE : View.GONE);
            }
            if (buttonWifi2GHzInfo2 != null) {
                buttonWifi2GHzInfo2.setVisibility(validWifiData && userManualEntry ? View.VISIBLE : View.GONE);
            }
            if (layoutNotConnected != null) {
                layoutNotConnected.setVisibility(!validWifiData ? View.VISIBLE : View.GONE);
            }

            // Without multi-PSK firmware, credentials failing the strict check need a firmware upgrade
            boolean hasToShowDialog = valid && !userManualEntry && !isFirmwareWithBLEJoinMultiPSK && next
                    && (!FieldsValidator.isWiFiPasswordValid(editPass, false, true) || !FieldsValidator.isSsidValid(editSSID, false, true));
            if (hasToShowDialog) {
                showNonAsciiUpdatableDialog();
                // Returning false blocks runnableNext. In preselected mode isValidNetwork is true,
                // so actionNext raises no error on top of the dialog.
                return false;
            }

            return valid;
        }

        protected void actionToWifi2GHzInfo() {
            String ssid = editSSID.getText().toString();
            String pass = editPass.getText().toString();
            PreferenceData preferences = getSharedData().getPreferences();
            // The typed credentials are saved before leaving, so they can be restored on return
            // while connected to a device hotspot.
            preferences.setAutoConfLastWifiInfo(ssid, pass);
            if (runnableToWifiInfo != null) {
                runnableToWifiInfo.run();
            }
        }

        protected void actionToWifiSettings() {
            if (runnableToWifiSettings != null) {
                runnableToWifiSettings.run();
            }
        }

        protected void actionNext() {
            if (checkParamsAndRefreshUI(true)) {
                if (runnableNext != null) {
                    NetworkInfo networkInfo = null;
                    // Both values are trimmed before being sent, so leading and trailing spaces
                    // never reach the device.
                    String wifiPass = editPass.getText().toString().trim();

                    if (preselectedSSID == null) {
                        String wifiSSID = editSSID.getText().toString().trim();
                        byte[] ssidBytes = wifiSSID != null ? wifiSSID.getBytes(StandardCharsets.ISO_8859_1) : null;
                        // currentNetworkInfo is non-null here, because a true result in manual
                        // mode requires it. The same object is updated in place and handed on.
                        currentNetworkInfo.set(ssidBytes, wifiSSID, -1, wifiPass);
                        networkInfo = currentNetworkInfo;
                    } else {
                        // A preselected network has no BSSID or band and always requires a
                        // password.
                        networkInfo = new NetworkInfo(preselectedSSID, preselectedSSIDStr, preselectedSSIDNo, "", wifiPass, true, null);
                    }

                    runnableNext.run(networkInfo);
                }
            } else {
                // Field errors are already shown inline. runnableError is raised only for an
                // unusable network.
                if (!isValidNetwork()) {
                    if (runnableError != null) {
                        runnableError.run(R.string.device_add_wifi_message);
                    }
                }
            }
        }

    }
}
