/*
 * Runs the BLE scan through the adapter's BluetoothLeScanner and feeds each result's raw
 * scan-record bytes into the inherited parseRecord matching. The base class drives it through
 * startScanImpl and stopScanImpl. currentScanBLEScanner is set only after startScan is issued and
 * is cleared on stop, so it marks a running hardware scan. Scan failures reported by the platform
 * become a posted stop plus an INTERNAL_ERROR callback.
 */
package com.ralnerix.smarthome.heater.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.ralnerix.smarthome.heater.ble.IBLEScanCallbacks.ScanErrorType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLEScanner21 extends BLEScanner {
	private BluetoothLeScanner currentScanBLEScanner;
	private final ScanCallback scanCallback;
	private final int bleScanModeId21;

	
	public BLEScanner21(UUID[][] wantedServiceIds, Handler callbackInvokingHandler,int bleScanModeId21) {
		super(wantedServiceIds, callbackInvokingHandler);
		this.bleScanModeId21=bleScanModeId21;
		scanCallback = new ScanCallback() {

			@Override
			public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
				// Every result with a scan record goes through parseRecord, which decides the group
				// index from the raw bytes.
				final android.bluetooth.le.ScanRecord scanRecord = result.getScanRecord();
				if (scanRecord != null)
					parseRecord(result.getDevice(), result.getRssi(), scanRecord.getBytes());
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				for (ScanResult result : results) {
					// Batched results are replayed one by one, so they take the same path as
					// immediate results.
					onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				// invokeCallbackErrorOnUi reads the callback right away, before the posted stop
				// clears it, so the error still arrives. On the handler, the stop and its
				// onScanFinished run before onError.
				stopOnUI();
				invokeCallbackErrorOnUi(ScanErrorType.INTERNAL_ERROR, errorCode);
			}

		};

	}

	@Override
	protected ScanErrorType startScanImpl(BluetoothAdapter scanBTAdapter) {
		if (currentScanBLEScanner != null)
			return ScanErrorType.ALREADY_SCANNING;
		if (scanBTAdapter == null)
			return ScanErrorType.UNKNOWN_ERROR;
		BluetoothLeScanner newScanBLEScanner = scanBTAdapter.getBluetoothLeScanner();
		if (newScanBLEScanner == null)
			return ScanErrorType.NOT_ENABLED;
		ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(bleScanModeId21).setReportDelay(0).build();
		ArrayList<ScanFilter> filters = new ArrayList<>();
		final UUID[][] wantedIds = getWantedServiceIds();
		final int len = wantedIds != null ? wantedIds.length : 0;
		// A hardware filter is built only for a single group, with one ScanFilter per UUID, and
		// the platform reports a device that matches any of them. With zero groups or several
		// groups the list stays empty, every result is delivered, and parseRecord alone decides
		// the group index.
		if (len == 1) {
			for (UUID uuid : wantedIds[0]) {
				filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
			}
		}
		newScanBLEScanner.startScan(filters, scanSettings, scanCallback);
		currentScanBLEScanner = newScanBLEScanner;
		return null;
	}

	@Override
	protected boolean stopScanImpl(BluetoothAdapter currentScanningBTAdapter) {
		final BluetoothLeScanner currentScanBLEScanner = this.currentScanBLEScanner;
		if (currentScanBLEScanner != null) {
			try
			{
				// A failure here is only logged. The scanner reference is still dropped and true
				// is returned, so the base stop clears its state and reports onScanFinished.
				currentScanBLEScanner.stopScan(scanCallback);
			}catch (RuntimeException re)
			{
				Log.e("", re.getLocalizedMessage(), re);
			}
			this.currentScanBLEScanner = null;
			return true;
		}
		return false;

	}

}
