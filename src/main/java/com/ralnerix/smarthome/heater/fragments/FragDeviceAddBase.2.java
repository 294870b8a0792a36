package com.ralnerix.smarthome.heater.fragments;
import android.content.Context;
import android.util.Log;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.connectors.AdaxHttpDeviceConnector;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.storage.IFirmwareUpdateCallbacks;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public abstract class FragDeviceAddBase extends FragBaseMain {
    private static final String LOG_TAG = FragDeviceAddBase.class.getSimpleName();

    private NetworkInfo wifiNetworkInfo;

    private boolean isPendingWiFiDeviceBlinking = false;
    private PotentialWifiDevice pendingPotentialWifiDevice;
    private DeviceDescriptor pendingWiFiDeviceDescriptor;
    private AdaxHttpDeviceConnector pendingWiFiHttpDeviceConnector;
    private Long cloudPollDeviceId;
    private DeviceDescriptor blinkedWifiDeviceDescriptor;
    private String devicePassword;

    private void doFirmwareUpgradePreemptiveSilentDirectHttp(final DeviceWrapper finalDevice, final DeviceDescriptor descriptor, final Firmware finalBestFirmware) {

        final String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(finalDevice, descriptor, false);
        final DeviceType deviceType = EntityWrapperUtils.getDeviceType(finalDevice, descriptor, false);
        final SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        final Context context = getContext();

        if (finalBestFirmware != null && finalDevice != null && descriptor != null && context != null) {
            if (!isBecameInvisible()) {
                // The upgrade starts only if a direct request is allowed for this device, its
                // firmware supports upgrading over direct HTTP, and no other shared direct HTTP
                // request is running. Otherwise the failure is reported without opening a request,
                // so no afterRequest is owed.
                if (!isDirectWifiDeviceRequestAllowed(finalDevice) || !AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersionString, deviceType) || dataManager.isSharedDirectHttpRequestInProgress()) {

                    Log.e(LOG_TAG, "doFirmwareUpgradePreemptiveSilent: unexpected state");

                    afterFirmwareUpgradePreemptiveSilent(finalDevice, false, false, false, null);
                } else {

                    // This request id is released exactly once: in afterFinished, or just below if
                    // the update fails to start.
                    final long requestId = beforeRequest(false);
                    final IFirmwareUpdateCallbacks callbacks = new IFirmwareUpdateCallbacks() {
                        @Override
                        public void afterDeterminedStepCount(int stepCount) {

                        }

                        @Override
                        public void afterStep(int stepNr) {

                        }

                        @Override
                        public void afterFinished(boolean isSuccess, boolean isInterrupted, boolean isCancelled, ClientErrorHolder error) {

                            // The result is handed on before the request is released. Any code
                            // that waits for the request count to drop therefore sees the reset
                            // already scheduled.
                            afterFirmwareUpgradePreemptiveSilent(finalDevice, isSuccess, isInterrupted, isCancelled, error);
                            afterRequest(requestId);
                        }
                    };
                    final Long entityId = finalDevice.getEntityId();
                    final String ipString = EntityWrapperUtils.getIpString(finalDevice);

                    if (getSharedData().getDataManager().startDirectHttpFirmwareUpdate(entityId, ipString, null, EntityWrapperUtils.getCachedPassword(finalDevice), firmwareVersionString, deviceType, finalBestFirmware, callbacks) == false) {
                        Log.e(LOG_TAG, "doFirmwareUpgradePreemptiveSilent failed to start");
                        afterFirmwareUpgradePreemptiveSilent(finalDevice, false, false, false, null);
                        afterRequest(requestId);
                        return;
                    }

                    Log.i(LOG_TAG, "firmware upgrading");
                }
            } else {
                Log.e(LOG_TAG, "doFirmwareUpgradePreemptiveSilent: became invisible");

                afterFirmwareUpgradePreemptiveSilent(finalDevice, false, false, false, null);
            }
        } else {
            Log.e(LOG_TAG, "doFirmwareUpgradePreemptiveSilent: unexpected state");

            // finalDevice may be the null that failed the check, so null is passed explicitly.
            afterFirmwareUpgradePreemptiveSilent(null, false, false, false, null);
        }
    }

    protected void afterFirmwareUpgradePreemptiveSilent(DeviceWrapper finalDevice, boolean isSuccess, boolean isInterrupted, boolean isCancelled, ClientErrorHolder error) {
        if (ProjectUIUtils.isError(error)) {
            ProjectUIUtils.logCommonError("update firmware", error);
        }
        if (isSuccess) {
            Log.i(LOG_TAG, "firmware upgraded");
        } else if (isInterrupted) {
            Log.i(LOG_TAG, "firmware upgraded network changed");
        }

        if ((isSuccess || isInterrupted) && getSharedData() != null) {
            // Success and an interrupted upgrade both wait 5 * 1000 = 5000 ms, then reset with the
            // success flag forced to true. An interruption is logged as a network change, so it
            // counts as a completed upgrade. Any other outcome resets at once.
            getSharedData().getUiHandler().postDelayed(() -> resetRegisterSteps(false, true, false, false), 5 * 1000);
        } else {
            resetRegisterSteps(false, isSuccess, false, false);
        }
    }

    protected boolean isWithConnectedToWiFiHttpDevice() {
        return pendingWiFiHttpDeviceConnector != null;
    }

    protected void tryDisconnectPendingWifiHttpDevice() {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (isPendingWiFiDeviceBlinking) {
                pendingWiFiHttpDeviceConnector.writeStopBlink(new AdaxHttpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean isStop, ClientErrorHolder error) {
                        if (ProjectUIUtils.isError(error)) {
                            ProjectUIUtils.logCommonError("writeStopBlink with reset", error);
                        }
                    }
                });
                // isCanceling is false, and the connector is cleared below before this write
                // completes. Its callback therefore finds no connector, shows nothing and only
                // releases its request.
                wifiHttpDeviceStopBlink(false);
            }
            // The connector is stopped before the fields are cleared, so the writes queued above
            // are issued while it still exists. Clearing all pending state lets
            // isWithConnectedToWiFiHttpDevice report false afterwards.
            pendingWiFiHttpDeviceConnector.stop(true, false, false);
            pendingWiFiHttpDeviceConnector = null;
            pendingPotentialWifiDevice = null;
            pendingWiFiDeviceDescriptor = null;
            isPendingWiFiDeviceBlinking = false;
        }
    }

    protected boolean tryConnectToLocalWifiHttpDevice(PotentialWifiDevice potentialDevice, String defaultPassword, DeviceDescriptor deviceDescriptor) {
        String ipAddress = potentialDevice.getIpAddress();
        String bssid = potentialDevice.getBssId();

        if (ipAddress != null) {
            // Only one pending connector exists at a time. Any earlier one is stopped and its
            // state dropped before it is replaced.
            tryDisconnectPendingWifiHttpDevice();

            AdaxHttpDeviceConnector.INetStateAccessor netStateAccessor = new AdaxHttpDeviceConnector.INetStateAccessor() {
                @Override
                public String getCurrentBSSID() {
                    // The BSSID is read on each call instead of once, so it reflects whichever
                    // Wi-Fi network is current at that moment.
                    return NetworkUtils.getWifiBSSId(getContext());
                }
            };

            pendingWiFiHttpDeviceConnector = new AdaxHttpDeviceConnector(ipAddress, bssid, defaultPassword, null, getSharedData().getUiHandler(), netStateAccessor, 5000, 10000, 15000, 120000, 300L, 6000L, 3);
            pendingWiFiDeviceDescriptor = deviceDescriptor;
            if (pendingWiFiDeviceDescriptor != null) {
                String firmwareString = null;

                if (pendingWiFiDeviceDescriptor.getVersion() != null) {
                    firmwareString = pendingWiFiDeviceDescriptor.getVersion().getFirmware();
                }
                DeviceType deviceType = AdaxDeviceUtils.getDeviceType(pendingWiFiDeviceDescriptor);

                // The firmware version is set before start() below. If the descriptor has no
                // version, a null firmware string is passed together with the derived device type.
                pendingWiFiHttpDeviceConnector.setFirmwareVersionStr(firmwareString, deviceType, true);
            }
            // The device is recorded before start() so that later steps can store its internal id.
            pendingPotentialWifiDevice = potentialDevice;
            pendingWiFiHttpDeviceConnector.start();

            return true;
        } else {
            Log.w(LOG_TAG, "can't connect to local device unexpected state");

            return false;
        }
    }

    protected void wifiHttpDeviceStartBlink() {
        if (pendingWiFiHttpDeviceConnector != null) {
            final long finalRequestId = beforeRequest(false);
            pendingWiFiHttpDeviceConnector.writeStartBlink(new AdaxHttpDeviceConnector.IWriteCallback() {
                @Override
                public void onWrote(boolean isSuccess, ClientErrorHolder error) {
                    boolean isWrongPass = false;

                    if (ProjectUIUtils.isError(error)) {
                        ProjectUIUtils.logCommonError("writeStartBlink", error);

                        // Only an InvalidSignature error is treated as a wrong password and may
                        // trigger the default-password retry. Every other error is a plain
                        // connection failure.
                        if (error.getErrorTypeId() == ClientErrorType.InvalidSignature.getId()) {
                            isSuccess = false;
                            isWrongPass = true;
                        } else {
                            isSuccess = false;
                        }
                    }
                    afterWifiHttpDeviceStartBlink(isSuccess, isWrongPass, finalRequestId);
                }
            });
        } else {
            Log.e(LOG_TAG, "start blink missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceStartBlink(boolean isSuccess, boolean isWrongPass, long finalRequestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (isSuccess) {
                isPendingWiFiDeviceBlinking = true;
                // This keeps the descriptor of the device that actually blinked. A later read may
                // replace pendingWiFiDeviceDescriptor.
                blinkedWifiDeviceDescriptor = pendingWiFiDeviceDescriptor;

                if (blinkedWifiDeviceDescriptor != null) {
                    afterConfirmedCorrectWifiDeviceBlink(blinkedWifiDeviceDescriptor != null);
                } else {
                    Log.e(LOG_TAG, "ui corrupt");
                    showErrorMessage(R.string.toast_find_heaters_process_error);
                    afterProcessFailure();
                }
            } else if (isWrongPass) {
                // Retry once with the factory default password before giving up
                if (!"magicpass123".equals(devicePassword)) {
                    Log.e(LOG_TAG, "Incorrect known password, retrying with default");

                    userSetPassword("magicpass123");
                    // This starts a new blink request before this call releases its own at the
                    // end. The two request counts overlap briefly. The retry loop ends only once
                    // devicePassword equals the default, and then the next wrong-password result
                    // takes the branch below.
                    wifiHttpDeviceStartBlink();
                } else {
                    Log.e(LOG_TAG, "Incorrect device password");
                    afterBlinkPassFailure();
                }
            } else {
                Log.e(LOG_TAG, "write start blink failed");
                showErrorMessage(R.string.toast_could_not_connect_to_device);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "set wifi params missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        // The request is released on every branch, including the retry and failure paths.
        afterRequest(finalRequestId);
    }

    protected void wifiHttpDeviceStopBlink(boolean isCanceling) {
        if (pendingWiFiHttpDeviceConnector != null) {
            final boolean finalIsCanceling = isCanceling;
            final long finalRequestId = beforeRequest(false);

            pendingWiFiHttpDeviceConnector.writeStopBlink(new AdaxHttpDeviceConnector.IWriteCallback() {
                @Override
                public void onWrote(boolean isSuccess, ClientErrorHolder error) {
                    if (ProjectUIUtils.isError(error)) {
                        ProjectUIUtils.logCommonError("writeStopBlink", error);

                        isSuccess = false;
                    }
                    afterWifiHttpDeviceStopBlink(isSuccess, finalIsCanceling, finalRequestId);
                }
            });
        } else {
            Log.e(LOG_TAG, "stop blink missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceStopBlink(boolean isSuccess, boolean isCanceling, long finalRequestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (isSuccess) {
                // The blinking flag is cleared whether or not the write succeeded, so a later
                // disconnect does not send stop-blink again. A failure is shown only when
                // cancelling.
                isPendingWiFiDeviceBlinking = false;

                if (isCanceling) {
                    afterProcessFailure();
                }
            } else {
                isPendingWiFiDeviceBlinking = false;

                if (isCanceling) {
                    Log.e(LOG_TAG, "write stop blink failed");
                    showErrorMessage(R.string.toast_could_not_connect_to_device);
                    afterProcessFailure();
                }
            }
        } else if (isCanceling) {
            Log.e(LOG_TAG, "write stop blink missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        afterRequest(finalRequestId);
    }

    protected void wifiHttpDeviceReadDescriptor() {
        if (pendingWiFiHttpDeviceConnector != null) {
            final long requestId = beforeRequest(false);

            pendingWiFiHttpDeviceConnector.readDeviceDescriptor(false, new AdaxHttpDeviceConnector.IReadCallback() {
                @Override
                public void onRead(Object response, ClientErrorHolder error) {
                    DeviceDescriptor descriptor = null;

                    if (ProjectUIUtils.isError(error)) {
                        ProjectUIUtils.logCommonError("readDeviceDescriptor", error);
                        // An error discards any response. A response that is not a
                        // DeviceDescriptor is also treated as missing.
                        response = null;
                    }
                    if (response instanceof DeviceDescriptor) {
                        descriptor = (DeviceDescriptor) response;
                    }

                    afterWifiHttpDeviceReadDescriptor(descriptor, requestId);
                }
            });
        } else {
            Log.e(LOG_TAG, "get device descriptor missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceReadDescriptor(DeviceDescriptor deviceDescriptor, long requestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            // The descriptor may be null here. A missing internal id ends the process as a
            // connection failure.
            Long internalId = AdaxDeviceUtils.getInternalDeviceId(deviceDescriptor);

            if (internalId != null) {
                if (pendingPotentialWifiDevice != null) {
                    pendingPotentialWifiDevice.setInternalId(internalId);
                }

                String knownPass = getKnownPasswordByInternalId(internalId);
                // A stored password for this internal id replaces the current one. If none is
                // stored, the current password is kept, and a wrong-password result later falls
                // back to the default.
                final boolean isCorrectPass = knownPass != null;

                if (isCorrectPass) {
                    userSetPassword(knownPass);
                }

                // If the procedure is unsupported, nothing further starts here. The request is
                // still released below.
                if (checkForSupportedProcedure(pendingPotentialWifiDevice, deviceDescriptor)) {
                    // The freshly read descriptor replaces the one given at connect time before
                    // blinking, so the blinked descriptor matches the device just read.
                    pendingWiFiDeviceDescriptor = deviceDescriptor;
                    wifiHttpDeviceStartBlink();
                }
            } else {
                Log.e(LOG_TAG, "read hardware info invalid descriptor");
                showErrorMessage(R.string.toast_could_not_connect_to_device);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "read hardware info missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        afterRequest(requestId);
    }

    private void wifiHttpDeviceSetPasswordBeforeCloudParams(final String finalNewPassword, final HeaterLoginData finalDeviceLoginData) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (finalNewPassword != null) {
                final long requestId = beforeRequest(false);

                pendingWiFiHttpDeviceConnector.writePassword(false, finalNewPassword, new AdaxHttpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean success, ClientErrorHolder error) {
                        if (ProjectUIUtils.isError(error)) {
                            ProjectUIUtils.logCommonError("write password", error);

                            success = false;
                        }
                        afterWifiHttpDeviceSetPasswordBeforeCloudParams(success, finalNewPassword, finalDeviceLoginData, requestId);
                    }
                });
            } else {
                Log.e(LOG_TAG, "write password bad params");
                showErrorMessage(R.string.toast_find_heaters_process_error);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "write password missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceSetPasswordBeforeCloudParams(boolean success, String finalNewPassword, HeaterLoginData finalDeviceLoginData, long requestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (success) {
                userSetPassword(finalNewPassword);

                wifiHttpDeviceSetCloudParams(finalDeviceLoginData);
            } else {
                Log.e(LOG_TAG, "write password failed");

                // A failed password write is not fatal. Cloud params are still written, and the
                // stored password stays as it was.
                wifiHttpDeviceSetCloudParams(finalDeviceLoginData);
            }
        } else {
            Log.e(LOG_TAG, "write password missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        afterRequest(requestId);
    }

    private void wifiHttpDeviceSetCloudParams(HeaterLoginData loginData) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (loginData != null) {
                final long requestId = beforeRequest(false);

                // The poll target is recorded before the write, together with the device IP. The
                // quick-join path records a null IP instead.
                setCloudPollParams(loginData.getId(), pendingWiFiHttpDeviceConnector.getIpString());
                pendingWiFiHttpDeviceConnector.writeCouldParams(loginData, new AdaxHttpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean success, ClientErrorHolder error) {
                        if (ProjectUIUtils.isError(error)) {
                            ProjectUIUtils.logCommonError("write could params", error);

                            success = false;
                        }
                        afterWifiHttpDeviceSetCloudParams(success, requestId);
                    }
                });
            } else {
                Log.e(LOG_TAG, "write could params bad params");
                showErrorMessage(R.string.toast_find_heaters_process_error);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "write could params missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceSetCloudParams(boolean success, long requestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (success) {
                // The cloud is polled for the added device after a delay, not at once.
                requestGetAddedDeviceDelayed();
            } else {
                Log.e(LOG_TAG, "write could params failed");
                showErrorMessage(R.string.toast_could_not_connect_to_device);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "write could params missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        afterRequest(requestId);
    }

    protected void wifiHttpDeviceSetQuickJoinParams(String ssid, String pass, HeaterLoginData loginData, String macString) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (ssid != null && pass != null && loginData != null && macString != null) {
                final long requestId = beforeRequest(false);

                setCloudPollParams(loginData.getId(), null);
                // These values are captured before the asynchronous write, so a failure report
                // uses the values that applied when the write was sent.
                final Long dbId = loginData.getId();
                final DeviceType deviceType = AdaxDeviceUtils.getDeviceType(pendingWiFiDeviceDescriptor);

                pendingWiFiHttpDeviceConnector.writeQuickJoin(ssid, pass, loginData, macString, new AdaxHttpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean success, ClientErrorHolder error) {
                        if (ProjectUIUtils.isError(error)) {
                            ProjectUIUtils.logCommonError("writeQuickJoin", error);

                            success = false;
                        }
                        afterWifiHttpDeviceSetQuickJoinParams(success, requestId, dbId, deviceType);
                    }
                });
            } else {
                Log.e(LOG_TAG, "writeQuickJoin bad params");
                showErrorMessage(R.string.toast_find_heaters_process_error);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "writeQuickJoin missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }


    protected void afterWifiHttpDeviceSetQuickJoinParams(boolean success, long requestId, Long dbId, DeviceType deviceType) {
        // The BSSID comes from the stored network info, and it is null if none was set.
        final String bssid = wifiNetworkInfo != null ? wifiNetworkInfo.getBssid() : null;

        if (pendingWiFiHttpDeviceConnector == null && bssid != null) {
            Log.e(LOG_TAG, "writeQuickJoin missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        } else if (success) {
            Long deviceInternalId = null;

            if (pendingPotentialWifiDevice != null) {
                deviceInternalId = pendingPotentialWifiDevice.getInternalId();
            }
            // The new password is adopted only after quick join succeeds. On failure the previous
            // password stays in effect.
            userSetPassword(getNewPassword(false));

            afterWroteQuickJoin(bssid, deviceInternalId);
        } else {
            reportRegistrationFailure(dbId, deviceType);

            Log.e(LOG_TAG, "writeQuickJoin failed");
            showErrorMessage(R.string.toast_could_not_connect_to_device);
            afterProcessFailure();
        }

        afterRequest(requestId);
    }

    private void reportRegistrationFailure(Long dbId, DeviceType deviceType) {
        // Null ids and types become empty strings, so the report text is never built from null.
        // The Wi-Fi password is always written as "***" and never sent in the report.
        String deviceIp = dbId != null ? dbId.toString() : "";
        String deviceTypeStr = deviceType != null ? Long.toString(deviceType.getId()) : "";
        NetworkInfo networkInfo = getWifiNetworkInfo();
        String ssidStr = networkInfo != null && networkInfo.getSsidStr() != null ? networkInfo.getSsidStr() : "";

        // The report runs as its own request, and its callback releases it whatever the outcome.
        getSharedData().getDataManager().addAppReport(beforeRequest(false), "Add wifi device android failed: " + deviceIp + " " + deviceTypeStr + "; ssid: \"" + ssidStr + "\"; psk: \"***\"; reason: local http or cancelled", (isSuccess, requestId2, error2) -> {
            afterRequest(requestId2);
        });
    }

    protected void requestGetAddedDeviceDelayed() {
        // 5000 ms passes before the cloud is asked for the device.
        getSharedData().getUiHandler().postDelayed(() -> requestGetAddedDevice(), 5000);
    }

    protected void requestGetAddedDevice() {
        // This requires cloudPollDeviceId to have been set by an earlier step. Without it the
        // process fails with a connection error.
        if (cloudPollDeviceId != null) {
            final SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            final long requestId = beforeRequest(false);

            dataManager.getDeviceAfterAdding(cloudPollDeviceId, (device, requestId2, error2) -> {
                // Both ids are passed on: the one from the data manager and the one opened here,
                // which the handler must release.
                afterGetAddedDeviceRequest(device, requestId2, error2, requestId);
            });
        } else {
            Log.e(LOG_TAG, "requestGetAddedDevice: unexpected state");
            showErrorMessage(R.string.toast_could_not_connect_to_device);
            afterProcessFailure();
        }
    }
}
