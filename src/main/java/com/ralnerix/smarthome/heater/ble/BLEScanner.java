package com.ralnerix.smarthome.heater.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.ralnerix.smarthome.heater.ble.IBLEScanCallbacks.ScanErrorType;
import com.ralnerix.smarthome.heater.ble.utils.ByteConversionUtils;

import java.util.UUID;

/**
 * Base for a BLE scan: a scan counts as running exactly while a callback is stored. Subclasses
 * start and stop the hardware scan and pass raw advertising records to parseRecord.
 */
public abstract class BLEScanner {
	private BluetoothAdapter currentScanningBTAdapter;
	private IBLEScanCallbacks currentScanningCallBack;
	private final UUID[][] wantedServiceIds;
	private final Handler uiHandler;
	private Runnable pendingTimeoutRunnable;

	public BLEScanner(UUID[][] wantedServiceIds, Handler callbackInvokingHandler) {
		super();
		this.wantedServiceIds = wantedServiceIds;
		uiHandler = callbackInvokingHandler;
	}

	public boolean isScanning() {
		return currentScanningCallBack != null;
	}

	/**
	 * Any failure returns false and leaves the state unchanged. Every failure except a null
	 * callback is reported through onError with reason 0, on the calling thread.
	 */
	public boolean start(IBLEScanCallbacks callbacks, long timeout, BluetoothAdapter scanAdapter) {
		if (callbacks == null)
			return false;
		if (isScanning()) {
			callbacks.onError(ScanErrorType.ALREADY_SCANNING, 0);
			return false;
		}
		if (scanAdapter == null || !scanAdapter.isEnabled()) {
			callbacks.onError(ScanErrorType.NOT_ENABLED, 0);
			return false;
		}
		ScanErrorType startError = startScanImpl(scanAdapter);
		if (startError != null) {
			callbacks.onError(startError, 0);
			return false;
		}
		// State is stored only after startScanImpl succeeds, so a failed start keeps isScanning
		// false.
		currentScanningCallBack = callbacks;
		currentScanningBTAdapter = scanAdapter;
		// A timeout of zero or less posts nothing, so the scan runs until stop is called.
		startDelayedTimeout(timeout);
		currentScanningCallBack.onScanStarted();
		return true;
	}

	public boolean stop() {
		if (!isScanning())
			return false;
		// If the subclass reports it could not stop, the callback and adapter are kept and
		// isScanning stays true.
		if (!stopScanImpl(currentScanningBTAdapter))
			return false;
		// Fields are cleared before onScanFinished, so the callback may start a new scan from
		// inside it.
		IBLEScanCallbacks callbackCache = currentScanningCallBack;
		currentScanningCallBack = null;
		currentScanningBTAdapter = null;
		if (callbackCache != null)
			callbackCache.onScanFinished();
		return true;
	}

	/**
	 * Implement this in you sub-class in order to issue your own scan on your BLE-HW interface. 
	 * It must issue the scan an return null if started successfully or an ScanErrorType in case of an error.
	 * @param scanBTAdapter
	 * @return Returns null on success. If was an error, you should return error type which will not be invoked on the UI-thread to the app.
	 */
	protected abstract ScanErrorType startScanImpl(BluetoothAdapter scanBTAdapter);

	/**
	 * Implement this method to stop your scan on your implementation
	 * @return true for successfully stopped, false if not
	 */
	protected abstract boolean stopScanImpl(BluetoothAdapter currentScanningBTAdapter);

	/**
	 * Posts stop to the handler thread so it can be requested from scan callback threads.
	 */
	protected void stopOnUI() {
		uiHandler.post(() -> stop());
	}

	protected void invokeCallbackErrorOnUi(ScanErrorType errorType, int reason) {
		final IBLEScanCallbacks callbackCache = currentScanningCallBack;
		if (callbackCache != null)
			uiHandler.post(() -> callbackCache.onError(errorType, reason));
	}

	protected UUID[][] getWantedServiceIds() {
		return wantedServiceIds;
	}


	/**
	 * Any earlier timeout is removed first, so at most one is pending. Returns whether a new one
	 * was posted.
	 */
	private boolean startDelayedTimeout(long timeout) {
		stopDelayedTimeout();
		if (timeout > 0) {
			pendingTimeoutRunnable = () -> doAfterTimeout();
			uiHandler.postDelayed(pendingTimeoutRunnable, timeout);

			return true;
		} else
			return false;
	}

	private void stopDelayedTimeout() {
		if (pendingTimeoutRunnable != null) {
			uiHandler.removeCallbacks(pendingTimeoutRunnable);
			pendingTimeoutRunnable = null;
		}
	}

	/**
	 * Runs on the handler after the delay. The reference is dropped first because this runnable
	 * has already been consumed.
	 */
	protected void doAfterTimeout() {
		pendingTimeoutRunnable = null;
		if (isScanning()) {
			stop();
		}
	}

	private static final byte GAP_ADV_TYPE_16BIT_MORE = 0x02; /* More 16-bit UUID service class UUIDs available */

	private static final byte GAP_ADV_TYPE_128BIT_MORE = 0x06; /* More 128-bit UUID service class UUIDs available */
	private static final byte GAP_ADV_TYPE_128BIT_COMPLETE = 0x07; /* Complete 128-bit UUID service class UUIDs */
	
	private static final byte GAP_ADV_TYPE_16BIT_COMPLETE = 0x03; /* Complete 16-bit UUID service class UUIDs */

	
	/**
	 * Posts onDeviceFound once per matching UUID group, with index being that group's position in
	 * wantedServiceIds. A record matching two groups is reported twice.
	 */
	protected void parseRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
		int length=wantedServiceIds != null ? wantedServiceIds.length : 0;
		for (int i = 0; i < length; i++) {
			if (contains(scanRecord, wantedServiceIds[i])) {
				final IBLEScanCallbacks callbackCache = currentScanningCallBack;
				if (callbackCache != null)
				{
					final String address = device.getAddress();
					final int index=i;
					final byte[] record=scanRecord;
					uiHandler.post(() -> callbackCache.onDeviceFound(address, rssi,index,record));
				}
			}

		}
	}

	/**
	 * Walks advertising structures, each a length byte followed by a type byte and len - 1 data
	 * bytes. Example: 03 03 34 12 gives len 3, type 0x03 and one 16-bit UUID read as 0x1234.
	 */
	private static boolean contains(byte[] scanRecord, UUID[] wantedServiceIds) {
		int i = 0;
		// A structure needs at least a length and a type byte, so the last byte is never read as a
		// length. An empty record returns false.
		while (i < scanRecord.length - 1) {
			int len = scanRecord[i] & 0xFF;
			// A structure longer than the remaining bytes ends the walk, and later structures are
			// not checked.
			if (i + len >= scanRecord.length) // element exceeds the record
				break;
			// A zero length byte is skipped by advancing a single byte.
			if (len > 0) // is flagged as non-empty
			{
				final byte b = scanRecord[i + 1];
				if (b == GAP_ADV_TYPE_16BIT_MORE || b == GAP_ADV_TYPE_16BIT_COMPLETE) {
					// found a 16-bit UUID-List
					int pos = i + 2;
					int remaining = len - 1;
					// Each 16-bit UUID takes two bytes, and a single odd trailing byte is ignored.
					while (remaining > 1) {
						UUID foundUuid = ByteConversionUtils.parse16BitUUID(scanRecord, pos);
						pos += 2;
						remaining -= 2;
						for (UUID wantedSid : wantedServiceIds) {
							if (foundUuid.equals(wantedSid)) {
								return true;
							}
						}
					}

				} else if (b == GAP_ADV_TYPE_128BIT_MORE || b == GAP_ADV_TYPE_128BIT_COMPLETE) {
					// found a 128-bit UUID-List
					int pos = i + 2;
					int remaining = len - 1;
					// Each 128-bit UUID takes sixteen bytes, and a shorter remainder is ignored.
					while (remaining > 15) {
						UUID foundUuid = ByteConversionUtils.parse128BitUUID(scanRecord, pos);
						pos += 16;
						remaining -= 16;
						for (UUID wantedSid : wantedServiceIds) {
							if (foundUuid.equals(wantedSid)) {
								return true;
							}
						}
					}
				}
			}
			i += 1 + len;
		}
		return false;
	}

}
