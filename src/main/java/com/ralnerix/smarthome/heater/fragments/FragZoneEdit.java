/*
 * An Android fragment screen for editing one heating zone: its name, the child lock, adaptive
 * start and open window detection switches, entry to the calibration and temperature event
 * sub-screens, and deletion. setState must supply the zone and its device list before the view is
 * built. Switch and name edits are held in nullable editing fields, where null means untouched,
 * and are only sent when the screen is removed. Each server call goes through the shared data
 * manager between beforeRequest and afterRequest with a request id. A successful write invalidates
 * shared data and re-fetches the zone, and the fetched data replaces the held entity's content and
 * discards any pending edits.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceClass;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

import java.util.List;

public class FragZoneEdit extends FragBaseMain {
    private static final String LOG_TAG = "FragZoneEdit";

    private ZoneWrapper zone;
    private List<DeviceWrapper> zoneDevices;
    /**
     * Set only by afterCalibrationChanged while the fragment is invisible. It is consumed by the
     * next forced outdated-data check made while visible, and reset by setState.
     */
    private boolean refreshZoneOnVisible;

    /**
     * Clearing the pending edits here means a reused instance sends nothing left over from a
     * previous zone when transferData later runs.
     */
    public void setState(ZoneWrapper zone, List<DeviceWrapper> zoneDevices) {
        this.zone = zone;
        this.zoneDevices = zoneDevices;
        editingZoneName = null;
        editingIsHeatersLocked = null;
        editingIsAdaptiveStartEnabled = null;
        editingIsOpenWindowDetectionEnabled = null;
        refreshZoneOnVisible = false;
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);

        // The deferred zone fetch runs only on a forced check while visible. The flag is cleared
        // before the request so a second forced check does not fetch again.
        if (!isBecameInvisible()) {
            if (force) {
                if (refreshZoneOnVisible) {
                    refreshZoneOnVisible = false;
                    tryRequestZone();
                }
            }
        }
    }

    // views
    private TextInputLayout editNameLayout;
    private EditText editName;
    private View layoutChildLock;
    private SwitchCompat switchChildLock;
    private View separatorChildLock;
    private View layoutAdaptiveStart;
    private SwitchCompat switchAdaptiveStart;
    private View separatorAdaptiveStart;
    private View layoutOpenWindow;
    private SwitchCompat switchOpenWindow;
    private View separatorOpenWindow;
    private View layoutCalibration;
    private View separatorCalibration;
    private View layoutTemperatureEvents;
    private View separatorTemperatureEvents;
    private Button buttonDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no shared data, an empty layout is returned and no view field is assigned, so every
        // later UI refresh finds null views and does nothing.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        ViewGroup progressContent = (ViewGroup) inflater.inflate(R.layout.frag_zone_edit, container, false);
        setProgressContentView(progressContent);

        editNameLayout = progressContent.findViewById(R.id.editNameLayout);
        editName = progressContent.findViewById(R.id.editName);
        if (editName != null) {
            // Null text is ignored. Any other value goes through onChangingName, which stores it
            // only if it passes zone-name validation.
            editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                @Override
                public void validate(EditText editText, TextInputLayout inputLayout, String value) {
                    if (value != null) {
                        onChangingName(inputLayout, value);
                    }
                }
            });
        }
        layoutChildLock = progressContent.findViewById(R.id.layout_child_lock);
        switchChildLock = progressContent.findViewById(R.id.switch_child_lock);
        // Toggling a switch only records the new value in its editing field; nothing is sent until
        // transferData runs on removal. CompoundButton also fires this listener on a programmatic
        // setChecked that changes state, so refreshUIForZone can fill an editing field with the
        // entity's own value. transferData then sends nothing, because the values are equal.
        if (layoutChildLock != null) {
            switchChildLock.setOnCheckedChangeListener((buttonView, isChecked) -> editingIsHeatersLocked = isChecked);
        }
        separatorChildLock = progressContent.findViewById(R.id.separator_child_lock);
        layoutAdaptiveStart = progressContent.findViewById(R.id.layout_adaptive_start);
        switchAdaptiveStart = progressContent.findViewById(R.id.switch_adaptive_start);
        if (switchAdaptiveStart != null) {
            switchAdaptiveStart.setOnCheckedChangeListener((buttonView, isChecked) -> editingIsAdaptiveStartEnabled = isChecked);
        }
        separatorAdaptiveStart = progressContent.findViewById(R.id.separator_adaptive_start);
        layoutOpenWindow = progressContent.findViewById(R.id.layout_open_window);
        switchOpenWindow = progressContent.findViewById(R.id.switch_open_window);
        if (switchOpenWindow != null) {
            switchOpenWindow.setOnCheckedChangeListener((buttonView, isChecked) -> editingIsOpenWindowDetectionEnabled = isChecked);
        }
        separatorOpenWindow = progressContent.findViewById(R.id.separator_open_window);
        layoutCalibration = progressContent.findViewById(R.id.layout_calibration);
        if (layoutCalibration != null) {
            layoutCalibration.setOnClickListener(v -> actionToZoneEditCalibration());
        }
        separatorCalibration = progressContent.findViewById(R.id.separator_calibration);
        layoutTemperatureEvents = progressContent.findViewById(R.id.layout_temperature_events);
        if (layoutTemperatureEvents != null) {
            layoutTemperatureEvents.setOnClickListener(v -> actionToZoneEditEvents());
        }
        separatorTemperatureEvents = progressContent.findViewById(R.id.separator_temperature_events);
        buttonDelete = progressContent.findViewById(R.id.button_delete);
        if (buttonDelete != null) {
            buttonDelete.setOnClickListener(v -> actionConfirmDelete());
        }

        // Passing false keeps pending edits, because onDestroyView leaves the editing fields
        // intact. A view rebuilt after a sub-screen therefore shows the user's unsent choices
        // rather than the stored values.
        refreshUIForZone(false);
        refreshUI();

        return progressContent;
    }

    @Override
    public void onDestroyView() {
        // Only view references are dropped. The zone, its devices and the pending edits survive
        // until the fragment itself goes away.
        editNameLayout = null;
        editName = null;
        layoutChildLock = null;
        switchChildLock = null;
        separatorChildLock = null;
        layoutAdaptiveStart = null;
        switchAdaptiveStart = null;
        separatorAdaptiveStart = null;
        layoutOpenWindow = null;
        switchOpenWindow = null;
        separatorOpenWindow = null;
        layoutCalibration = null;
        separatorCalibration = null;
        layoutTemperatureEvents = null;
        separatorTemperatureEvents = null;
        buttonDelete = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        // Falls back to an empty title when setState has not supplied a zone.
        return zone != null ? zone.getEntity().getName() : "";
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // Pending edits are committed when the screen is removed; this is the only place
        // transferData is called.
        transferData(true);
        super.beforeRemove(byBackKey);
    }

    /**
     * With forceFromUi false nothing happens. Each changed setting gets its own request, so up to
     * four independent requests can start here, each with its own request id and callback.
     */
    private void transferData(boolean forceFromUi) {
        if (forceFromUi) {
            // name change
            if (editingZoneName != null) {
                // A field is sent only when it was touched and differs from the entity. For
                // example, a name edited back to the stored "Kitchen" produces no request.
                if ((zone != null) && (!(editingZoneName.equals(zone.getEntity().getName())))) {
                    requestSetName(editingZoneName);
                }
            }

            // locked change
            if (editingIsHeatersLocked != null) {
                if ((zone != null) && (!(editingIsHeatersLocked.equals(zone.getEntity().isHeatersLocked())))) {
                    requestSetChildLock(editingIsHeatersLocked);
                }
            }

            // detect open window
            if (editingIsOpenWindowDetectionEnabled != null) {
                if ((zone != null) && (!(editingIsOpenWindowDetectionEnabled.equals(zone.getEntity().isOpenWindowDetectionEnabled())))) {
                    requestSetOpenWindowDetection(editingIsOpenWindowDetectionEnabled);
                }
            }

            // adaptive start
            if (editingIsAdaptiveStartEnabled != null) {
                if ((zone != null) && (!(editingIsAdaptiveStartEnabled.equals(zone.getEntity().isAdaptiveStartEnabled())))) {
                    requestSetAdaptiveStart(editingIsAdaptiveStartEnabled);
                }
            }
        }
    }

    private void refreshUI() {
        refresUIForDevices();
    }

    /**
     * isZoneRefresh true drops every pending edit so freshly fetched server values win. Each
     * control then shows the pending value if present, otherwise the entity value, otherwise false
     * or an empty string when there is no zone.
     */
    private void refreshUIForZone(boolean isZoneRefresh) {
        if (isZoneRefresh) {
            editingZoneName = null;
            editingIsHeatersLocked = null;
            editingIsOpenWindowDetectionEnabled = null;
            editingIsAdaptiveStartEnabled = null;
        }
        if (editName != null) {
            String name = editingZoneName;
            if (name == null) {
                name = (zone != null) ? zone.getEntity().getName() : "";
            }
            editName.setText(name);

            // The switch updates are nested inside the name-field check, so without the name field
            // none of the switches is set.
            if (switchChildLock != null) {
                boolean childLockEnabled = (editingIsHeatersLocked != null) ? editingIsHeatersLocked : ((zone != null) && zone.getEntity().isHeatersLocked());
                switchChildLock.setChecked(childLockEnabled);
            }

            if (switchAdaptiveStart != null) {
                boolean adaptiveStart = (editingIsAdaptiveStartEnabled != null) ? editingIsAdaptiveStartEnabled : ((zone != null) && zone.getEntity().isAdaptiveStartEnabled());
                switchAdaptiveStart.setChecked(adaptiveStart);
            }

            if (switchOpenWindow != null) {
                boolean openWindow = (editingIsOpenWindowDetectionEnabled != null) ? editingIsOpenWindowDetectionEnabled : ((zone != null) && zone.getEntity().isOpenWindowDetectionEnabled());
                switchOpenWindow.setChecked(openWindow);
            }
        }
    }

    /**
     * The three switch rows, their separators and the delete button are always shown. Calibration
     * and temperature events are shown or hidden, each row together with its separator, by their
     * checks.
     */
    private void refresUIForDevices() {
        if (layoutChildLock != null) {
            layoutChildLock.setVisibility(View.VISIBLE);
        }
        if (separatorChildLock != null) {
            separatorChildLock.setVisibility(View.VISIBLE);
        }
        if (layoutAdaptiveStart != null) {
            layoutAdaptiveStart.setVisibility(View.VISIBLE);
        }
        if (separatorAdaptiveStart != null) {
            separatorAdaptiveStart.setVisibility(View.VISIBLE);
        }
        if (layoutOpenWindow != null) {
            layoutOpenWindow.setVisibility(View.VISIBLE);
        }
        if (separatorOpenWindow != null) {
            separatorOpenWindow.setVisibility(View.VISIBLE);
        }
        // Computed once and reused for the row and its separator so the two always agree.
        boolean allowCalibration = isAllowCalibration();
        if (layoutCalibration != null) {
            layoutCalibration.setVisibility(allowCalibration ? View.VISIBLE : View.GONE);
        }
        if (separatorCalibration != null) {
            separatorCalibration.setVisibility(allowCalibration ? View.VISIBLE : View.GONE);
        }
        boolean allowEvents = isAllowEvents();
        if (layoutTemperatureEvents != null) {
            layoutTemperatureEvents.setVisibility(allowEvents ? View.VISIBLE : View.GONE);
        }
        if (separatorTemperatureEvents != null) {
            separatorTemperatureEvents.setVisibility(allowEvents ? View.VISIBLE : View.GONE);
        }
        if (buttonDelete != null) {
            buttonDelete.setVisibility(View.VISIBLE);
        }
    }

    private String editingZoneName;
    /**
     * The text is normalized first and then validated, where a nonzero resource id is an error
     * message. On an invalid value the pending name becomes null, so leaving the screen keeps the
     * stored name. For example, typing a valid "Hall" and then an invalid value sends no rename. A
     * missing context leaves the pending name unchanged.
     */
    protected void onChangingName(TextInputLayout inputLayout, String value) {
        Context context = (inputLayout != null) ? inputLayout.getContext() : null;
        if (context == null) {
            return;
        }
        if (value != null) {
            value = ProjectUIUtils.normalizeName(value, false, true, false);
        }
        int errorResId = ProjectUIUtils.validateZoneName(value);
        if (errorResId != 0) {
            inputLayout.setError(getString(errorResId));
            editingZoneName = null;
        } else {
            inputLayout.setError(null);
            editingZoneName = value;
        }
    }

    /**
     * Null means the user has not touched the switch; a value means it is sent on removal if it
     * differs from the entity.
     */
    protected Boolean editingIsHeatersLocked;
    protected Boolean editingIsAdaptiveStartEnabled;
    protected Boolean editingIsOpenWindowDetectionEnabled;

    /**
     * Calibration needs a zone with a current temperature reading and a non-empty device list.
     * Plugs are ignored, and every other device must have firmware with temperature calibration.
     * For example, a supported heater plus a plug gives true, while a supported heater plus an
     * unsupported heater gives false. A zone holding only plugs gives false, because no
     * calibration device was found.
     */
    private boolean isAllowCalibration() {
        ZoneWrapper zoneWrapper = zone;
        List<DeviceWrapper> deviceWrapperList = zoneDevices;

        if ((zoneWrapper == null) || (zoneWrapper.getEntity() == null) || (zoneWrapper.getEntity().getCurrentTemperature() == null)
                || (deviceWrapperList == null) || (deviceWrapperList.isEmpty())) {
            return false;
        }

        // plugs are skipped; every other device must support calibration
        boolean hasCalibrationDevice = false;
        for (DeviceWrapper deviceWrapper : deviceWrapperList) {
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
            if (deviceType.getDeviceClass() == DeviceClass.PLUG) {
                continue;
            }

            String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);

            if (AdaxDeviceUtils.isFirmwareWithTemperatureCalibration(firmwareVersionString, deviceType)) {
                hasCalibrationDevice = true;
            } else {
                // One non-plug device without calibration support is enough to hide calibration
                // for the whole zone.
                return false;
            }
        }

        return hasCalibrationDevice;
    }

    /**
     * The events row is shown only when this helper returns no device for the zone and its device
     * list. A null zone or list is passed to the helper as is.
     */
    private boolean isAllowEvents() {
        ZoneWrapper zoneWrapper = zone;
        List<DeviceWrapper> deviceWrapperList = zoneDevices;

        return EntityWrapperUtils.getZoneExclusiveBLEOnlyDevice(zoneWrapper, deviceWrapperList) == null;
    }

    /**
     * The request id from beforeRequest is carried through the callback so afterDeleteRequest can
     * close the same request. Unlike the setting writes, this passes true to beforeRequest, as
     * does the zone fetch.
     */
    protected void requestDelete() {
        if ((zone == null) || (zone.getEntityId() == null)) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long requestId = beforeRequest(true);

        dataManager.zoneRemove(zone.getEntityId(),
                (boolean result, long zoneId, ClientErrorHolder errorHolder) ->
                        afterDeleteRequest(result, zoneId, errorHolder, requestId));
    }

    /**
     * An error shows a message and forces failure. On success shared data is invalidated and
     * control goes home with the zone's group id, or null if the zone is gone. afterRequest runs
     * in every case so the request started in requestDelete is always closed.
     */
    protected void afterDeleteRequest(boolean result, long zoneId, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_deleting_zone, "delete zone", errorHolder);
            result = false;
        }

        if (result) {
            FragBaseCommon.IRunnableWithFragment doAfter = getSharedData().getDoAfterInvalidatedData();
            if (doAfter != null) {
                doAfter.run(this, false);
            }
            FragBaseCommon.IRunnableWith<Long> doToHome = getSharedData().getDoToHome();
            if (doToHome != null) {
                doToHome.run((zone != null) ? zone.getEntity().getGroupId() : null);
            }
        }

        afterRequest(requestId);
    }

    /**
     * A zone that still has devices cannot be deleted and only gets an error message; a null
     * device list counts as empty. Otherwise the zone name is formatted into the confirmation
     * text, and confirming runs requestDelete.
     */
    protected void actionConfirmDelete() {
        if ((zone == null) || (zone.getEntity() == null)) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            Log.e(LOG_TAG, "actionConfirmDelete: unexpected state");
            return;
        }

        if ((zoneDevices != null) && (zoneDevices.size() > 0)) {
            showErrorMessage(R.string.delete_home_has_devices);
            return;
        }

        String message = String.format(context.getString(R.string.delete_zone_confirm), zone.getEntity().getName());
        showConfirmationDialog(message, () -> requestDelete(), null);
    }

    protected void actionToZoneEditCalibration() {
        // Repeats the current-temperature precondition of isAllowCalibration. The zone itself is
        // dereferenced without a null check, relying on the row being reachable only when that
        // check passed.
        if (zone.getEntity().getCurrentTemperature() == null) {
            return;
        }

        FragZoneEditCalibration fragZoneEditCalibration = new FragZoneEditCalibration();
        // afterCalibrationChanged is handed over so the sub-screen can report back which zone it
        // changed.
        fragZoneEditCalibration.setState(zone, zoneDevices, this::afterCalibrationChanged);
        getSharedData().getDoForward().run(fragZoneEditCalibration, false);
    }

    protected void actionToZoneEditEvents() {
        FragZoneEditEvents fragZoneEvents = new FragZoneEditEvents();
        // The sub-screen starts from the entity's current limits and enabled flag, and returns its
        // result through afterEditedEvents.
        fragZoneEvents.setState(zone.getEntity().getUpperTemperatureLimit(), zone.getEntity().getLowerTemperatureLimit(), zone.getEntity().isTemperatureEventsEnabled(), this::afterEditedEvents);
        getSharedData().getDoForward().run(fragZoneEvents, false);
    }

    /**
     * Re-fetches the zone by id. The result, whether success or failure, arrives in afterGotZone
     * with the request id needed to close the request.
     */
    private void tryRequestZone() {
        if ((zone == null) || (zone.getEntityId() == null)) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long requestId = beforeRequest(true);

        dataManager.getZoneImmediate(zone.getEntityId(), true,
                (ZoneWrapper resultZone, long zoneId, ClientErrorHolder errorHolder) ->
                        afterGotZone(resultZone, errorHolder, requestId));
    }

    /**
     * A fetch error is only logged, not shown, and is treated as no result. afterRequest always
     * runs at the end.
     */
    protected void afterGotZone(ZoneWrapper resultZone, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("get zone", errorHolder);
            resultZone = null;
        }

        if (resultZone != null) {
            ZoneWrapper zoneWrapper = zone;
            // Data is applied only if it belongs to the zone currently shown. When the result is a
            // different object, its content is copied into the held entity, so anything else
            // sharing this wrapper sees the update.
            if ((zoneWrapper != null) && (zoneWrapper.isEqualId(resultZone.getEntityId()))) {
                if (resultZone != zoneWrapper) {
                    EntityUtils.copyZoneContent(resultZone.getEntity(), zoneWrapper.getEntity());
                }
                // Clearing the calibration edit data and refreshing with true makes the screen
                // reflect the server after any write.
                zoneWrapper.getLocalData().getMonitoringEditData().setCalibration(null);

                refreshUIForZone(true);
            }
        }

        afterRequest(requestId);
    }

    private void requestSetName(String newName) {
        if ((zone == null) || (zone.getEntityId() == null)) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        // Setting writes pass false to beforeRequest, unlike the delete and the zone fetch.
        long requestId = beforeRequest(false);

        dataManager.setZoneName(zone.getEntityId(), newName,
                (boolean result, long zoneId, ClientErrorHolder errorHolder) ->
                        afterSetZoneName(result, zoneId, errorHolder, requestId));
    }

    /**
     * An error shows a message and counts as failure. On success shared data is invalidated and,
     * if still visible, the zone is re-fetched. When invisible no fetch is scheduled, because only
     * afterCalibrationChanged sets refreshZoneOnVisible. A reply for another zone id is only
     * logged. The other setting callbacks below follow the same steps.
     */
    protected void afterSetZoneName(boolean result, long zoneId, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone, "set zone name", errorHolder);
            result = false;
        }

        if (result) {
            FragBaseCommon.IRunnableWithFragment doAfter = getSharedData().getDoAfterInvalidatedData();
            if (doAfter != null) {
                doAfter.run(this, false);
            }
            if ((zone != null) && (zone.isEqualIdPrim(zoneId))) {
                // refreshAll
                if (!isBecameInvisible()) {
                    tryRequestZone();
                }
            } else {
                Log.e(LOG_TAG, "set zone name unexpected ids");
            }
        }
        afterRequest(requestId);
    }

    /**
     * Called by the calibration sub-screen. Ids that do not match the shown zone are ignored. When
     * visible the zone is re-fetched at once; otherwise the fetch waits for the next forced check
     * in checkForOutdatedData.
     */
    protected void afterCalibrationChanged(long zoneId) {
        if ((zone != null) && (zone.isEqualIdPrim(zoneId))) {
            // refreshAll
            if (!isBecameInvisible()) {
                tryRequestZone();
            } else {
                refreshZoneOnVisible = true;
            }
        }
    }

    /**
     * Any null argument means no usable result and nothing is sent. One request is made when at
     * least one of the three values differs. For example, entity 25/18/disabled and result
     * 25/18/enabled sends all three values.
     */
    protected void afterEditedEvents(Integer upperLimit, Integer lowerLimit, Boolean enabled) {

        if ((zone == null) || (zone.getEntityId() == null)
                || (upperLimit == null) || (lowerLimit == null) || (enabled == null)) {
            return;
        }

        if (!upperLimit.equals(zone.getEntity().getUpperTemperatureLimit())
                || !lowerLimit.equals(zone.getEntity().getLowerTemperatureLimit())
                || !enabled.equals(zone.getEntity().isTemperatureEventsEnabled())) {
            requestSetZoneTemperatureEvents(enabled, upperLimit, lowerLimit);
        }
    }

    /**
     * Parameter order here is enabled, upper, lower, unlike afterEditedEvents; the null checks are
     * repeated because this method can be reached independently of that guard.
     */
    private void requestSetZoneTemperatureEvents(Boolean enabled, Integer upperLimit, Integer lowerLimit) {

        if ((zone == null) || (zone.getEntityId() == null)
                || (enabled == null) || (upperLimit == null) || (lowerLimit == null)) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long requestId = beforeRequest(false);

        dataManager.setZoneTemperatureEvents(zone.getEntityId(), enabled, upperLimit, lowerLimit,
                (boolean result, long zoneId, ClientErrorHolder errorHolder) ->
                        afterSetZoneTemperatureEvents(result, zoneId, errorHolder, requestId));
    }

    /**
     * Same error, invalidation and re-fetch handling as afterSetZoneName, with its own error text
     * and log tag.
     */
    protected void afterSetZoneTemperatureEvents(boolean result, long zoneId, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone_temperature_events, "set zone temperature events", errorHolder);
            result = false;
        }

        if (result) {
            FragBaseCommon.IRunnableWithFragment doAfter = getSharedData().getDoAfterInvalidatedData();
            if (doAfter != null) {
                doAfter.run(this, false);
            }
            if ((zone != null) && (zone.isEqualIdPrim(zoneId))) {
                // refreshAll
                if (!isBecameInvisible()) {
                    tryRequestZone();
                }
            } else {
                Log.e(LOG_TAG, "set zone temperature events unexpected ids");
            }
        }
        afterRequest(requestId);
    }

    /**
     * The requested lock state reaches afterSetZoneChildLock along with the request id.
     */
    private void requestSetChildLock(boolean enable) {
        if ((zone == null) || (zone.getEntityId() == null)) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long requestId = beforeRequest(false);

        dataManager.setZoneChildLock(zone.getEntityId(), enable,
                (boolean result, long zoneId, ClientErrorHolder errorHolder) ->
                        afterSetZoneChildLock(result, zoneId, errorHolder, requestId));
    }

    /**
     * Same handling as afterSetZoneName. After the re-fetch, refreshUIForZone discards the pending
     * lock value so the switch shows the server state.
     */
    protected void afterSetZoneChildLock(boolean result, long zoneId, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone_child_lock, "set zone child lock", errorHolder);
            result = false;
        }

        if (result) {
            FragBaseCommon.IRunnableWithFragment doAfter = getSharedData().getDoAfterInvalidatedData();
            if (doAfter != null) {
                doAfter.run(this, false);
            }
            if ((zone != null) && (zone.isEqualIdPrim(zoneId))) {
                // refreshAll
                if (!isBecameInvisible()) {
                    tryRequestZone();
                }
            } else {
                Log.e(LOG_TAG, "set zone child lock unexpected ids");
            }
        }
        afterRequest(requestId);
    }

    /**
     * The requested state reaches afterSetOpenWindowDetection along with the request id.
     */
    private void requestSetOpenWindowDetection(boolean enable) {
        if ((zone == null) || (zone.getEntityId() == null)) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long requestId = beforeRequest(false);

        dataManager.setOpenWindowDetection(zone.getEntityId(), enable,
                (boolean result, long zoneId, ClientErrorHolder errorHolder) ->
                        afterSetOpenWindowDetection(result, zoneId, errorHolder, requestId));
    }

    /**
     * Same handling as afterSetZoneName, with the open window detection error text.
     */
    protected void afterSetOpenWindowDetection(boolean result, long zoneId, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_open_window_detection, "set zone open window detection", errorHolder);
            result = false;
        }

        if (result) {
            FragBaseCommon.IRunnableWithFragment doAfter = getSharedData().getDoAfterInvalidatedData();
            if (doAfter != null) {
                doAfter.run(this, false);
            }
            if ((zone != null) && (zone.isEqualIdPrim(zoneId))) {
                // refreshAll
                if (!isBecameInvisible()) {
                    tryRequestZone();
                }
            } else {
                Log.e(LOG_TAG, "set zone open window detection unexpected ids");
            }
        }
        afterRequest(requestId);
    }

    /**
     * The requested state reaches afterSetAdaptiveStart along with the request id.
     */
    private void requestSetAdaptiveStart(boolean enable) {
        if ((zone == null) || (zone.getEntityId() == null)) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long requestId = beforeRequest(false);

        dataManager.setAdaptiveStart(zone.getEntityId(), enable,
                (boolean result, long zoneId, ClientErrorHolder errorHolder) ->
                        afterSetAdaptiveStart(result, zoneId, errorHolder, requestId));
    }

    /**
     * Same handling as afterSetZoneName, with the adaptive start error text; afterRequest closes
     * the request even on failure.
     */
    protected void afterSetAdaptiveStart(boolean result, long zoneId, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_adaptive_start, "set zone adaptive start", errorHolder);
            result = false;
        }

        if (result) {
            FragBaseCommon.IRunnableWithFragment doAfter = getSharedData().getDoAfterInvalidatedData();
            if (doAfter != null) {
                doAfter.run(this, false);
            }
            if ((zone != null) && (zone.isEqualIdPrim(zoneId))) {
                // refreshAll
                if (!isBecameInvisible()) {
                    tryRequestZone();
                }
            } else {
                Log.e(LOG_TAG, "set zone adaptive start unexpected ids");
            }
        }
        afterRequest(requestId);
    }
}
