package com.ralnerix.smarthome.heater.ble;

public interface IBLEScanCallbacks {

	void onScanStarted();

	/**
	 * index is the position of the matching group in wantedServiceIds.
	 */
	void onDeviceFound(String address, int rssi, int index,byte[] scanRecord);

	void onScanFinished();
	
	/**
	 * reason is the platform scan error code for INTERNAL_ERROR, otherwise 0.
	 */
	void onError(ScanErrorType errorType, int reason);
	
	
	public static enum ScanErrorType {
		/** Bluetooth not ready to use for scanning*/
		NOT_ENABLED,
		
		/** Already scanning*/
		ALREADY_SCANNING,
		
		/**Scan error depending on BTLE HW interface */
		INTERNAL_ERROR,
		
		/** Something went wrong, but not clearly interpretable*/
		UNKNOWN_ERROR
	}
}
