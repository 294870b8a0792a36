/*
 * Keeps the service UUIDs to match and the one command characteristic found on a device, and
 * reports whether that characteristic is ready to use.
 */
package com.ralnerix.smarthome.heater.bleheater;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.Nullable;

import com.ralnerix.smarthome.heater.ble.BLEDevice;

import java.util.UUID;

class AdaxBLECharacteristics {
    static final UUID UUID_CONTROL_SERVICE = UUID.fromString("3885cc10-7c18-4ad4-a48d-bf11abf7cb93");
    static final UUID UUID_CONFIG_SERVICE = UUID.fromString("3885cc10-7c18-4ad4-a48d-bf11abf7cb92");
    /**
     * Uses the standard Bluetooth base UUID form, unlike the two custom service UUIDs.
     */
    static final UUID UUID_CHARACTERISTIC_COMMAND = UUID.fromString("0000cc11-0000-1000-8000-00805f9b34fb");
    @Nullable
    private BluetoothGattCharacteristic command;

    public static final UUID[] ALL_SUPPORTED_SERVICES = {UUID_CONFIG_SERVICE, UUID_CONTROL_SERVICE};

    public AdaxBLECharacteristics() {}

    @Nullable
    public BluetoothGattCharacteristic getCommand() {
        return command;
    }

    public void setCommand(BluetoothGattCharacteristic command) {
        this.command = command;
    }

    /**
     * Returns false only when the command is set and has the descriptor named by
     * BLEDevice.UUID_CHARACTERISTIC_CONFIG.
     */
    public boolean isMissingOrIncompleteRequiredCharacteristics() {
        return command == null ||
                command.getDescriptor(BLEDevice.UUID_CHARACTERISTIC_CONFIG) == null ;
    }

    /**
     * Gives a label for logs: the command UUID maps to its constant name, any other UUID to its
     * string, and null to null.
     */
    public static String getName(UUID characteristic) {
        if (characteristic != null) {
            if (UUID_CHARACTERISTIC_COMMAND.equals(characteristic)) return "UUID_CHARACTERISTIC_COMMAND";
            return characteristic.toString();
        } else {
            return null;
        }
    }
}
