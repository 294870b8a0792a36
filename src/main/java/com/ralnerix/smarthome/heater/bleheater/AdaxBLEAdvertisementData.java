package com.ralnerix.smarthome.heater.bleheater;

/**
 * What a scanned heater advertises: the configuration data of a device that is not set up yet
 * (AdaxBLEAdvertisementDataConfig) or the control data of a registered one
 * (AdaxBLEAdvertisementDataControl).
 */
abstract class AdaxBLEAdvertisementData {
}
