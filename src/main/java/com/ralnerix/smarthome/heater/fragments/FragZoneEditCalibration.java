/*
 * Lets the user calibrate a zone's temperature reading by choosing, in whole degrees plus tenths,
 * the temperature the zone should show, within ten degrees of the reported value. Temperatures are
 * integers in hundredths of a degree, and the calibration is the picked temperature minus the
 * reported one. Each picker change stores the new calibration in the zone's local edit data and
 * schedules a send on the shared UI handler two seconds later, cancelling the previous scheduled
 * send. Only the last value of a burst of changes is therefore sent. The server reply triggers
 * quick device updates, the shared invalidation action and the change callback. setState supplies
 * the zone before the view is built; without a zone the pickers centre on the comfort-mode default
 * and picker changes are ignored.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.ZoneEditData;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.List;

public class FragZoneEditCalibration extends FragBaseMain {

	/**
	 * Called with the zone id after every reply to a calibration request, whether it succeeded or
	 * failed.
	 */
	public interface IRunnableChanged { void run(long zoneId); }

	private ZoneWrapper zone;
	private List<DeviceWrapper> zoneDevices;
	private IRunnableChanged runnableChanged;

	/**
	 * Bounds, in whole degrees, of the degree picker's labels; the picker itself holds indexes
	 * 0..max-min, so a picked degree is its index plus pickerMinDeg.
	 */
	private int pickerMinDeg, pickerMaxDeg;
	/**
	 * Set while refreshUI writes the pickers, so that afterPickersChanged does not treat those
	 * writes as user edits.
	 */
	private boolean ignorePickerChange;

	private ViewGroup layoutOuter;
	private TextView textReportedTemperature;
	private TextView textCalibratedTemperature;
	private View layoutCalibratedTempAdjust;
	private NumberPicker pickerCalibratedDegrees;
	private NumberPicker pickerCalibratedSubDegrees;
	private TextView calibrationText;

	public void setState(ZoneWrapper zone, List<DeviceWrapper> zoneDevices, IRunnableChanged runnableChanged)
	{
		this.zone = zone;
		this.zoneDevices = zoneDevices;
		this.runnableChanged = runnableChanged;

		// Both bounds stay 0 until onCreateView recomputes them from the reported temperature.
		pickerMinDeg = pickerMaxDeg = 0;
	}




	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstance)
	{
		if (getSharedData() == null)
			return inflater.inflate(R.layout.frag_empty, container, false);

		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.frag_zone_edit_calibration, container, false);
		setProgressContentView(view);

		layoutOuter = view;
		textReportedTemperature = (TextView)view.findViewById(R.id.text_reported_temperature);
		View layoutCalibratedTemperature = view.findViewById(R.id.layout_calibrated_temp);
		if (layoutCalibratedTemperature != null) {
			layoutCalibratedTemperature.setOnClickListener(v -> actionToggleAdjustmentVisible());
		}
		textCalibratedTemperature = (TextView)view.findViewById(R.id.text_calibrated_temp);
		layoutCalibratedTempAdjust = view.findViewById(R.id.layout_calibrated_temp_adjust);
		if (layoutCalibratedTempAdjust != null)
			layoutCalibratedTempAdjust.setVisibility(View.GONE);

		// The picker spans the reported temperature plus or minus 10 degrees; e.g. a reported 2137
		// rounds to 21, giving labels 11..31 at indexes 0..20.
		int reportedDegrees = (int)Math.round(getReportedTemp() / 100.);
		pickerMaxDeg = reportedDegrees + 10;
		pickerMinDeg = reportedDegrees - 10;
		int range = pickerMaxDeg - pickerMinDeg;
		String []items = new String[range + 1];
		for (int i=0; i<range+1; i++) {
			items[i] = Integer.toString(pickerMinDeg + i);
		}

		textCalibratedTemperature = (TextView)view.findViewById(R.id.text_calibrated_temp);
		pickerCalibratedDegrees = (NumberPicker)view.findViewById(R.id.picker_deg);
		if (pickerCalibratedDegrees != null) {
			pickerCalibratedDegrees.setMaxValue(range + 0);
			pickerCalibratedDegrees.setMinValue(0);
			pickerCalibratedDegrees.setWrapSelectorWheel(false);
			pickerCalibratedDegrees.setDisplayedValues(items);
			pickerCalibratedDegrees.setOnValueChangedListener(
					(picker, oldVal, newVal) -> afterPickersChanged() );
		}

		pickerCalibratedSubDegrees = (NumberPicker)view.findViewById(R.id.picker_subdeg);
		if (pickerCalibratedSubDegrees != null) {
			pickerCalibratedSubDegrees.setMaxValue(9);
			pickerCalibratedSubDegrees.setMinValue(0);
			pickerCalibratedSubDegrees.setWrapSelectorWheel(false);
			pickerCalibratedSubDegrees.setOnValueChangedListener(
					(picker, oldVal, newVal) -> afterPickersChanged() );
		}

		calibrationText = (TextView)view.findViewById(R.id.calibration_text);
		calibrationText.setVisibility(View.INVISIBLE);
		// Fills the texts and moves the pickers to the current calibrated temperature without
		// scheduling a send.
		refreshUI(true);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		layoutOuter = null;
		textReportedTemperature = null;
		textCalibratedTemperature = null;
		layoutCalibratedTempAdjust = null;
		pickerCalibratedDegrees = null;
		pickerCalibratedSubDegrees = null;

		super.onDestroyView();
	}

	@Override
	public String getTitle(Context ctx)
	{
		return ctx.getString(R.string.temperature_calibration);
	}

	/**
	 * Shows or hides the picker panel when the calibrated temperature row is tapped, animating the
	 * change if the outer layout still exists.
	 */
	protected void actionToggleAdjustmentVisible()
	{
		if (layoutCalibratedTempAdjust != null) {
			if (layoutOuter != null)
				TransitionManager.beginDelayedTransition(layoutOuter);
			layoutCalibratedTempAdjust.setVisibility(layoutCalibratedTempAdjust.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	protected void afterPickersChanged()
	{
		if (zone == null || ignorePickerChange)
			return;

		// Example: index 10 with min 11 and sub 5 gives 21 degrees and a newTemp of 2150; for -3
		// degrees and sub 5 the tenths are subtracted, giving -350. A degree value of 0 counts as
		// positive.
		int calibratedTemp = (pickerCalibratedDegrees != null ? pickerCalibratedDegrees.getValue() : 0) + pickerMinDeg;
		int calibratedSubTemp = (pickerCalibratedSubDegrees != null ? pickerCalibratedSubDegrees.getValue() : 0);
		int newTemp = calibratedTemp * 100 + (calibratedTemp >= 0 ? 1 : -1) * calibratedSubTemp * 10;
		// The offset from the reported value is rounded to a multiple of 10 (a tenth of a degree):
		// a reported 2137 and a newTemp of 2150 differ by 13, which becomes 10.
		int newCalibration = (int)Math.round((newTemp - getReportedTemp()) / 10.) * 10;
		// try save to local edit data and dispatch then save to server
		ZoneEditData data = zone.getLocalData().getMonitoringEditData();

		// try remove all pending runnables with setZoneCalibrationTemp
		Runnable runOld = data.getPendingSetCalibrationRunnable();

		Handler handler = getSharedData().getUiHandler();

		// Cancels the send scheduled by the previous change, so that only the latest value is
		// sent.
		if (runOld != null) {
			handler.removeCallbacks(runOld);
			data.setPendingSetCalibrationRunnable(runOld);
		}

		ZoneWrapper zoneFinal = zone;
		// post new dispatch task and save to edit data
		Runnable runCalibrationEdit = () -> applyEditingCalibration(zoneFinal, newCalibration);
		// Stores the value with its runnable before posting, so getCalibratedTemp and
		// applyEditingCalibration see the newest calibration; the send runs after two seconds
		// unless a later change cancels it.
		data.setCalibration(newCalibration, runCalibrationEdit);
		handler.postDelayed(runCalibrationEdit, 2000L);

		// The pickers are not rewritten here because the user is moving them.
		refreshUI(false); // update reported and calibrated temperatures
	}

	/**
	 * Writes the reported and calibrated temperatures in the user's unit; with updatePickers true
	 * it also moves both pickers to the calibrated value.
	 */
	public void refreshUI(boolean updatePickers)
	{
		int reportedTemp = getReportedTemp();
		int calibratedTemp = getCalibratedTemp();

		if (textReportedTemperature != null) {
			Context ctx = textReportedTemperature.getContext();
			UnitType unitType = getSharedData().getPreferences().getUnitType();
			textReportedTemperature.setText(ProjectUIUtils.formatTemperature(reportedTemp, null, unitType, false, ctx));
		}
		if (textCalibratedTemperature != null) {
			Context ctx = textCalibratedTemperature.getContext();
			UnitType unitType = getSharedData().getPreferences().getUnitType();
			String calibrationTemp = ProjectUIUtils.formatTemperature(calibratedTemp, null, unitType, false, ctx);
			textCalibratedTemperature.setText(calibrationTemp);
		}

		if (updatePickers) {
			ignorePickerChange = true;

			if (pickerCalibratedDegrees != null) {
				// Integer division truncates toward zero, then the index is clamped into the
				// picker range; e.g. 2147 with min 11 gives index 10, and 4500 with max 31 clamps
				// to index 20.
				int calibratedDeg = calibratedTemp / 100;
				calibratedDeg = Math.max(Math.min(calibratedDeg - pickerMinDeg, pickerMaxDeg-pickerMinDeg), 0);
				pickerCalibratedDegrees.setValue(calibratedDeg);
			}

			if (pickerCalibratedSubDegrees != null) {
				int calibratedDeg = calibratedTemp / 100;
				int calibratedSubDeg = (calibratedTemp - calibratedDeg * 100);
				// Takes the tens digit of the remainder without its sign: 2147 gives 4 and -350
				// gives 5, matching how afterPickersChanged reapplies the sign.
				int subValue = Math.min(Math.max(Math.abs(calibratedSubDeg / 10), 0), 9);
				pickerCalibratedSubDegrees.setValue(subValue);
			}

			ignorePickerChange = false;
		}
	}

	/**
	 * Runs on the UI handler two seconds after a picker change, using the zone and value captured
	 * at that change rather than the fragment's current fields.
	 */
	protected void applyEditingCalibration(ZoneWrapper zone, int calibration)
	{
		// try save to local ZoneEditData
		ZoneEditData data = zone.getLocalData().getMonitoringEditData();
		if (data.getCalibration() == null) // if calibration was already reset or successfully sent, do nothing
			return;
		if (data.getCalibration() != calibration) // if calibration differs from value to send, do nothing. That means we have more recent value and task for dispatch of that value.
			return;

		// send calibration to server if all ok;
		requestSetZoneCalibrationTemp(zone.getEntityId(), calibration);
		// Cleared as soon as the request is issued, before its reply arrives.
		data.setPendingSetCalibrationRunnable(null); // set to null after all
	}

	private void requestSetZoneCalibrationTemp(Long zoneId, Integer calibrationTemp)
	{
		if (zoneId != null && calibrationTemp != null) {
			SmartHeaterDataManager dataManager = getSharedData().getDataManager();
			// The id from beforeRequest travels through the callback to afterRequest.
			long requestId = beforeRequest(false);
			dataManager.setZoneCalibrationTemp(zoneId, calibrationTemp,
					(isSuccess, affectedId, errorHolder) -> afterSetZoneCalibrationTemp(isSuccess, affectedId, errorHolder, requestId));
		}
	}

	/**
	 * A reported error forces the failure path. On success, quick device updates are requested
	 * only if the fragment still shows the zone that replied. The change callback and afterRequest
	 * run in every case.
	 */
	protected void afterSetZoneCalibrationTemp(boolean isSuccess, long entityId, ClientErrorHolder errorHolder, long requestId)
	{
		if (ProjectUIUtils.isError(errorHolder)) {
			showCommonErrorMessage(R.string.toast_error_updating_zone_calibration, "set zone calibration temp", errorHolder);
			isSuccess = false;
		}

		if (isSuccess) {
			if (zone != null && zone.getEntityId() == entityId) {
				getSharedData().getDataManager().requestDirectWifiQuickUpdates(
						zoneDevices, null, entityId, DeviceType.HEATER, null);
			}
			FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
			// do action stored in shared data
			if (doAfterInvalidatedData != null)
				doAfterInvalidatedData.run(this, false);
		}

		if (runnableChanged != null)
			runnableChanged.run(entityId);

		afterRequest(requestId);
	}

	/**
	 * In hundredths of a degree; falls back to the comfort-mode default temperature when there is
	 * no zone or no current reading.
	 */
	private int getReportedTemp()
	{
		return (zone != null && zone.getEntity().getCurrentTemperature() != null ?
				zone.getEntity().getCurrentTemperature() :
				DefaultHeatingModeType.Comfort.getDefaultTemperature());
	}

	/**
	 * Prefers the unsent calibration in the local edit data, then the zone's stored calibration,
	 * then 0, and adds it to the reported temperature.
	 */
	private int getCalibratedTemp()
	{
		int temperatureCalibration = (zone != null ?
				(zone.getLocalData().getMonitoringEditData().getCalibration() != null ? zone.getLocalData().getMonitoringEditData().getCalibration() :
						(zone.getEntity().getTemperatureCalibration() != null ? zone.getEntity().getTemperatureCalibration() : 0)) : 0);
		int reportedTemp = getReportedTemp();
		return reportedTemp + temperatureCalibration;
	}

}
