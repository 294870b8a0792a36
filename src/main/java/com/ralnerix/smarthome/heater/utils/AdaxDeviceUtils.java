package com.ralnerix.smarthome.heater.utils;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.FirmwareUtils;

import java.security.SecureRandom;
import java.util.List;

/**
 * Device and firmware rules used when adding, controlling and upgrading devices.
 *
 * Device types fall into four groups, as the add screens and the local connection paths use them:
 * <ul>
 * <li>Wi-Fi devices controlled over local HTTP, with A/B ("user1.bin"/"user2.bin") firmware slots:
 * HEATER, PLUG, GLAMOX_HEATER, HEATER_VPS10. As in EntityUtils, HEATER is the default branch, so
 * UNKNOWN (and a null type, read as UNKNOWN) follows the HEATER rules.</li>
 * <li>Wi-Fi devices set up over BLE and controlled over local UDP: the *_BLE and *_BLE_SECURE
 * types, PLUG_BLE_HEATER(_SECURE) and FLOOR_HEATER_S3.</li>
 * <li>BLE-only devices, controlled over BLE: HEATER_ECO.</li>
 * <li>HEATER_SIGFOX, with no local connection.</li>
 * </ul>
 * Firmware version thresholds are used only where the code names them (EntityUtils and the older
 * AdaxDeviceConnector). Every other isFirmwareWith* check names no threshold anywhere, so it
 * decides by device type alone and does not read the version.
 */
public final class AdaxDeviceUtils {

    /**
     * DB ids of the two firmware slots, stored in Firmware.type. They match the "userN.bin" number
     * the device reports and the slot number sent with the firmware start command.
     */
    private static final int FIRMWARE_SLOT_FIRST_DB_ID = 1;
    private static final int FIRMWARE_SLOT_SECOND_DB_ID = 2;

    /**
     * user_bin value of a device running the first slot.
     */
    private static final String FIRST_SLOT_USER_BIN = "user1.bin";

    /**
     * Same length as the default device password; letters and digits only, so
     * AdaxDevice.getWifiPassVariations gives a single encoding and validateDevicePass (8..30
     * characters) accepts it.
     */
    private static final int NEW_PASSWORD_LENGTH = 12;
    private static final String NEW_PASSWORD_SYMBOLS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * CRC-16/MODBUS: polynomial 0x8005 reflected (0xA001), initial value 0xFFFF, no final xor.
     */
    private static final int CRC16_MODBUS_POLYNOMIAL_REFLECTED = 0xA001;
    private static final int[] CRC16_MODBUS_TABLE = createCrc16ModbusTable();

    private AdaxDeviceUtils() {
        //only static methods
    }

    /**
     * The image built for the first slot (or, for devices without slots, the single image) and
     * the image built for the second slot, both of the same firmware version. Either may be null.
     */
    public static final record FirmwaresAB(Firmware first, Firmware second) {
    }

    /* Device types */

    /**
     * Reads the type id the device reports as its product. A missing descriptor, or a product
     * that is not a number, gives UNKNOWN. Never returns null.
     */
    public static DeviceType getDeviceType(DeviceDescriptor deviceDescriptor) {
        String product = (deviceDescriptor != null && deviceDescriptor.getDevice() != null) ? deviceDescriptor.getDevice().getProduct() : null;
        if (product != null) {
            try {
                return DeviceType.getType(Long.parseLong(product.trim()));
            } catch (NumberFormatException e) {
                // not a type id
            }
        }
        return DeviceType.UNKNOWN;
    }

    /**
     * The device's own id from its descriptor, or null when the descriptor or its device part is
     * missing.
     */
    public static Long getInternalDeviceId(DeviceDescriptor deviceDescriptor) {
        return (deviceDescriptor != null && deviceDescriptor.getDevice() != null) ? deviceDescriptor.getDevice().getId() : null;
    }

    /**
     * Only the four PLUG_BLE types carry a power meter.
     */
    public static boolean isWithPowerMeter(DeviceType deviceType) {
        return deviceType != null && deviceType.isHasPowerMeter();
    }

    /**
     * Every device except the BLE-only HEATER_ECO and HEATER_SIGFOX joins a Wi-Fi network.
     */
    public static boolean isFirmwareWithWifi(DeviceType deviceType) {
        switch (nonNull(deviceType)) {
            case HEATER_ECO:
            case HEATER_SIGFOX:
                return false;
            default:
                return true;
        }
    }

    /**
     * The ESP8266 Wi-Fi devices (and HEATER's default branch) answer local HTTP commands.
     */
    public static boolean isFirmwareWithLocalHttp(DeviceType deviceType) {
        return isLocalHttpType(nonNull(deviceType));
    }

    /**
     * The Wi-Fi devices set up over BLE answer local UDP commands (RSA, or EC with the new crypto
     * schema).
     */
    public static boolean isFirmwareWithLocalUdp(DeviceType deviceType) {
        return isLocalUdpType(nonNull(deviceType));
    }

    /**
     * Only the BLE-only HEATER_ECO is controlled over BLE (control advertisements, direct BLE
     * settings and schedules).
     */
    public static boolean isFirmwareWithBleControl(DeviceType deviceType) {
        return nonNull(deviceType) == DeviceType.HEATER_ECO;
    }

    /* Feature checks by firmware version and device type */

    /**
     * Wi-Fi schedule sync (compare the device's schedule time, then ask for a quick update). Taken
     * to be the Wi-Fi devices set up over BLE; the code names neither a type list nor a version
     * threshold, so the version is not read.
     */
    public static boolean isFirmwareWithScheduleSyncTime(String firmwareVersion, DeviceType deviceType) {
        return isLocalUdpType(nonNull(deviceType));
    }

    /**
     * firmwareVersion is the packed version from the BLE config advertisement, which only newer
     * advertisements carry. A device that advertises its version and joins Wi-Fi over BLE takes
     * several password encodings (p0..pN). No version threshold is named, so any advertised
     * version counts.
     */
    public static boolean isFirmwareWithBLEJoinMultiPSK(Integer firmwareVersion, DeviceType deviceType) {
        return firmwareVersion != null && isLocalUdpType(nonNull(deviceType));
    }

    /**
     * "set_temp" over local HTTP (older connector).
     */
    public static boolean isFirmwareWithSetTargetCommand(String firmwareVersion, DeviceType deviceType) {
        return isLocalHttpType(nonNull(deviceType));
    }

    /**
     * "set_temp" over local HTTP.
     */
    public static boolean isFirmwareWithSetTargetHttpCommand(String firmwareVersion, DeviceType deviceType) {
        return isLocalHttpType(nonNull(deviceType));
    }

    /**
     * "stat" over local HTTP.
     */
    public static boolean isFirmwareWithGetStatusHttpCommand(String firmwareVersion, DeviceType deviceType) {
        return isLocalHttpType(nonNull(deviceType));
    }

    /**
     * "refresh_data" over local HTTP.
     */
    public static boolean isFirmwareWithQuickUpdateHttpCommand(String firmwareVersion, DeviceType deviceType) {
        return isLocalHttpType(nonNull(deviceType));
    }

    /**
     * "qj" (quick join) over local HTTP, used by the manual quick add.
     */
    public static boolean isFirmwareWithQuickJoinCommand(String firmwareVersion, DeviceType deviceType) {
        return isLocalHttpType(nonNull(deviceType));
    }

    /**
     * "set_password" over local HTTP.
     */
    public static boolean isFirmwareWithChangePasswordCommand(String firmwareVersion, DeviceType deviceType) {
        return isLocalHttpType(nonNull(deviceType));
    }

    /**
     * A/B slot upgrade over local HTTP ("start", "data", "reset").
     */
    public static boolean isFirmwareWithDirectHttpFirmwareUpgrade(String firmwareVersion, DeviceType deviceType) {
        return isLocalHttpType(nonNull(deviceType));
    }

    /**
     * The device pulls firmware from the service itself; EntityUtils holds the rule.
     */
    public static boolean isFirmwareWithRemoteFirmwareUpgrade(String firmwareVersion, DeviceType deviceType) {
        return EntityUtils.isFirmwareWithFirmwarePull(firmwareVersion, nonNull(deviceType));
    }

    /**
     * The password goes in the command URL from 1.0.0.18 up to (excluding) 1.0.1.0 on HEATER's
     * default branch; no other type has it. Thresholds as in the older AdaxDeviceConnector.
     */
    public static boolean isFirmwareWithPasswordInCommands(String firmwareVersion, DeviceType deviceType) {
        switch (nonNull(deviceType)) {
            case HEATER:
            case UNKNOWN:
                return !EntityUtils.isFirmwareNewer("1.0.0.18", firmwareVersion) && EntityUtils.isFirmwareNewer("1.0.1.0", firmwareVersion);
            default:
                return false;
        }
    }

    /**
     * Commands are signed from 1.0.1.0 on HEATER's default branch; every other type signs them.
     * Threshold as in the older AdaxDeviceConnector.
     */
    public static boolean isFirmwareWithCommandSigning(String firmwareVersion, DeviceType deviceType) {
        switch (nonNull(deviceType)) {
            case HEATER:
            case UNKNOWN:
                return !EntityUtils.isFirmwareNewer("1.0.1.0", firmwareVersion);
            default:
                return true;
        }
    }

    /**
     * Zone temperature calibration: every type but HEATER_SIGFOX (BLE-only devices apply it to
     * the temperature they advertise). No version threshold is named.
     */
    public static boolean isFirmwareWithTemperatureCalibration(String firmwareVersion, DeviceType deviceType) {
        return nonNull(deviceType) != DeviceType.HEATER_SIGFOX;
    }

    /**
     * Moving to another Wi-Fi network goes over BLE setup, so only the Wi-Fi devices set up over
     * BLE have it. No version threshold is named.
     */
    public static boolean isFirmwareWithChangeRouter(String firmwareVersion, DeviceType deviceType) {
        return isLocalUdpType(nonNull(deviceType));
    }

    /**
     * The BLE read test goes to a BLE control device. No version threshold is named.
     */
    public static boolean isFirmwareWithBleReadTest(String firmwareVersion, DeviceType deviceType) {
        return isFirmwareWithBleControl(deviceType);
    }

    /**
     * The zone power limit reaches devices through the service, so every Wi-Fi device takes it.
     * No version threshold is named.
     */
    public static boolean isFirmwareWithPowerSaving(String firmwareVersion, DeviceType deviceType) {
        return isFirmwareWithWifi(deviceType);
    }

    /* Firmware versions and images */

    /**
     * True if newVersion is strictly newer than deviceFirmware; EntityUtils holds the rule.
     */
    public static boolean isFirmwareNewer(String newVersion, String deviceFirmware) {
        return EntityUtils.isFirmwareNewer(newVersion, deviceFirmware);
    }

    public static long mapDeviceFirmwareVersionToDataModelVersion(String firmwareVersion) {
        return EntityUtils.mapDeviceFirmwareVersionToDataModelVersion(firmwareVersion);
    }

    public static FirmwareUtils.Version parseFirmwareAndHardwareVersionsFromBinary(byte[] bin) {
        return FirmwareUtils.parseFirmwareAndHardwareVersionsFromBinary(bin);
    }

    /**
     * A firmware fits a device when both are of the same known type and the firmware is built for
     * the device's hardware version.
     */
    public static boolean isHardwareCompatible(DeviceType firmwareDeviceType, String firmwareHardwareVersion, DeviceType deviceType, String deviceHardwareVersion) {
        return deviceType != null && deviceType != DeviceType.UNKNOWN && firmwareDeviceType == deviceType
                && firmwareHardwareVersion != null && firmwareHardwareVersion.equals(deviceHardwareVersion);
    }

    /**
     * Type and hardware version are taken from the descriptor.
     */
    public static FirmwaresAB getBestABFirmwares(List<Firmware> firmwares, DeviceDescriptor deviceDescriptor) {
        String hardwareVersion = (deviceDescriptor != null && deviceDescriptor.getVersion() != null) ? deviceDescriptor.getVersion().getHardware() : null;
        return getBestABFirmwares(firmwares, getDeviceType(deviceDescriptor), hardwareVersion);
    }

    /**
     * Among the images that fit the device and are not marked unavailable, takes the newest
     * version, then that version's first-slot image (or an image of no slot) and its second-slot
     * image. Returns null when no image fits.
     */
    public static FirmwaresAB getBestABFirmwares(List<Firmware> firmwares, DeviceType deviceType, String hardwareVersion) {
        if (firmwares == null) {
            return null;
        }

        String bestVersion = null;
        for (Firmware firmware : firmwares) {
            if (isUsableFirmware(firmware, deviceType, hardwareVersion)
                    && (bestVersion == null || EntityUtils.isFirmwareNewer(firmware.getVersion(), bestVersion))) {
                bestVersion = firmware.getVersion();
            }
        }
        if (bestVersion == null) {
            return null;
        }

        Firmware first = null;
        Firmware second = null;
        Integer secondSlotDbId = getFirmwareSlotDBId(false);
        for (Firmware firmware : firmwares) {
            if (isUsableFirmware(firmware, deviceType, hardwareVersion) && EntityUtils.isFirmwareEquals(firmware.getVersion(), bestVersion)) {
                if (secondSlotDbId.equals(firmware.getType())) {
                    if (second == null) {
                        second = firmware;
                    }
                } else if (first == null) {
                    first = firmware;
                }
            }
        }
        return new FirmwaresAB(first, second);
    }

    /**
     * With runningSlot false, picks the image for the slot the device is not running, which is
     * the one an upgrade writes; with true, the image for the running slot. A device that reports
     * no slot counts as not running the first slot, so it gets the first image.
     */
    public static Firmware pickSlotFirmware(FirmwaresAB firmwares, DeviceDescriptor deviceDescriptor, boolean runningSlot) {
        if (firmwares == null) {
            return null;
        }
        boolean usingFirstSlot = isUsingFirstSlotFirmware(deviceDescriptor);
        boolean pickFirst = runningSlot ? usingFirstSlot : !usingFirstSlot;
        return pickFirst ? firmwares.first() : firmwares.second();
    }

    /**
     * True when the device reports it runs "user1.bin".
     */
    public static boolean isUsingFirstSlotFirmware(DeviceDescriptor deviceDescriptor) {
        String userBin = (deviceDescriptor != null && deviceDescriptor.getVersion() != null) ? deviceDescriptor.getVersion().getUser_bin() : null;
        return FIRST_SLOT_USER_BIN.equals(userBin);
    }

    /**
     * The Firmware.type of images built for the first (1) or second (2) slot.
     */
    public static Integer getFirmwareSlotDBId(boolean firstSlot) {
        return firstSlot ? FIRMWARE_SLOT_FIRST_DB_ID : FIRMWARE_SLOT_SECOND_DB_ID;
    }

    /**
     * CRC-16/MODBUS of the whole block, computed a byte at a time from a table. For example,
     * "123456789" in ASCII gives 0x4B37.
     */
    public static long crcMODBUS16FastBlock(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = (crc >>> 8) ^ CRC16_MODBUS_TABLE[(crc ^ b) & 0xFF];
        }
        return crc & 0xFFFF;
    }

    /* Passwords */

    /**
     * A new random local device password of 12 letters and digits.
     */
    public static String generateNewPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(NEW_PASSWORD_LENGTH);
        for (int i = 0; i < NEW_PASSWORD_LENGTH; i++) {
            sb.append(NEW_PASSWORD_SYMBOLS.charAt(random.nextInt(NEW_PASSWORD_SYMBOLS.length())));
        }
        return sb.toString();
    }

    /* Helpers */

    /**
     * A null type is treated as UNKNOWN, as in DeviceType.isPlug.
     */
    private static DeviceType nonNull(DeviceType deviceType) {
        return deviceType != null ? deviceType : DeviceType.UNKNOWN;
    }

    /**
     * The Wi-Fi devices that are not set up over BLE.
     */
    private static boolean isLocalHttpType(DeviceType deviceType) {
        return isFirmwareWithWifi(deviceType) && !isLocalUdpType(deviceType);
    }

    private static boolean isLocalUdpType(DeviceType deviceType) {
        switch (deviceType) {
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
            case FLOOR_HEATER_S3:
                return true;
            default:
                return false;
        }
    }

    private static boolean isUsableFirmware(Firmware firmware, DeviceType deviceType, String hardwareVersion) {
        return firmware != null && !Boolean.FALSE.equals(firmware.getAvailable())
                && isHardwareCompatible(DeviceType.getType(firmware.getDeviceType()), firmware.getHardwareVersion(), deviceType, hardwareVersion);
    }

    private static int[] createCrc16ModbusTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ CRC16_MODBUS_POLYNOMIAL_REFLECTED : crc >>> 1;
            }
            table[i] = crc;
        }
        return table;
    }
}
