/*
 * Runs Bluetooth LE scans through the adapter's startLeScan and stopLeScan calls. Every device it
 * reports, with its signal strength and raw advertisement bytes, goes to the inherited
 * parseRecord. The base class supplies the service UUID filters and the handler, and decides when
 * startScanImpl and stopScanImpl are called.
 */
package com.ralnerix.smarthome.heater.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.UUID;

public class BLEScanner18 extends BLEScanner {
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanResult) {
            parseRecord(device, rssi, scanResult);
        }
    };

    public BLEScanner18(UUID[][] serviceUuids, Handler handler) {
        super(serviceUuids, handler);
    }

    @Override
    protected IBLEScanCallbacks.ScanErrorType startScanImpl(BluetoothAdapter bluetoothAdapter) {
        // A null return means the scan started. A null adapter and a refused start both report
        // UNKNOWN_ERROR.
        if(bluetoothAdapter!=null &&
                bluetoothAdapter.startLeScan(leScanCallback))
            return null;
        else return IBLEScanCallbacks.ScanErrorType.UNKNOWN_ERROR;
    }

    @Override
    protected boolean stopScanImpl(BluetoothAdapter bluetoothAdapter) {
        if(bluetoothAdapter!=null) {
            // The same callback instance passed to startLeScan must be given here so the adapter
            // stops that scan.
            bluetoothAdapter.stopLeScan(leScanCallback);
            return true;
        } else return false;
    }
}
