/*
 * Checks the static rules in AdaxDeviceUtils that device adding and firmware upgrades rely on:
 * which transports and features each device type and firmware version has, how a device descriptor
 * maps to a type and id, how firmware versions and hardware are compared, how the A/B image pair
 * is chosen and which image a device is sent, how versions are read from a firmware binary, the
 * CRC-16 used on device messages, and how new device passwords look. Two private builders make
 * DeviceDescriptor and Firmware fixtures with only the fields these rules read. Each test builds
 * its own data, so the tests share no state and may run in any order.
 */
package com.ralnerix.smarthome.heater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptorDevice;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptorVersion;
import com.ralnerix.smart.heater.utils.FirmwareUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Firmware feature, slot and image rules that device adding and upgrades rest on. */
public class AdaxDeviceUtilsTest {

    /**
     * Fills only product, device id, firmware and hardware versions and user_bin. Nulls are passed
     * through unchanged, which the tests use to model a device that reports no running slot.
     */
    private static DeviceDescriptor descriptor(String product, Long id, String firmware, String hardware, String userBin) {
        DeviceDescriptorDevice device = new DeviceDescriptorDevice();
        device.setProduct(product);
        device.setId(id);
        DeviceDescriptorVersion version = new DeviceDescriptorVersion();
        version.setFirmware(firmware);
        version.setHardware(hardware);
        version.setUser_bin(userBin);
        DeviceDescriptor dd = new DeviceDescriptor();
        dd.setDevice(device);
        dd.setVersion(version);
        return dd;
    }

    /**
     * The device type is stored by its id, and the Firmware's type field holds the slot DB id, not
     * a device type. available may be null, and bestA below shows that a null value does not
     * exclude an image.
     */
    private static Firmware firmware(long id, DeviceType type, String version, String hardware, int slotDbId, Boolean available) {
        Firmware f = new Firmware();
        f.setId(id);
        f.setDeviceType(type.getId());
        f.setVersion(version);
        f.setHardwareVersion(hardware);
        f.setType(slotDbId);
        f.setAvailable(available);
        return f;
    }

    /* Transport and feature checks by device type */

    @Test
    public void transportsFollowTheDeviceFamily() {
        // ESP8266 Wi-Fi devices: local HTTP with A/B upgrade
        for (DeviceType t : new DeviceType[]{DeviceType.HEATER, DeviceType.PLUG, DeviceType.GLAMOX_HEATER, DeviceType.HEATER_VPS10}) {
            assertTrue(t.name(), AdaxDeviceUtils.isFirmwareWithWifi(t));
            assertTrue(t.name(), AdaxDeviceUtils.isFirmwareWithLocalHttp(t));
            assertFalse(t.name(), AdaxDeviceUtils.isFirmwareWithLocalUdp(t));
            assertTrue(t.name(), AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade("1.0.1.30", t));
            assertTrue(t.name(), AdaxDeviceUtils.isFirmwareWithQuickJoinCommand("1.0.1.30", t));
            assertFalse(t.name(), AdaxDeviceUtils.isFirmwareWithChangeRouter("1.0.1.30", t));
        }
        // Wi-Fi devices set up over BLE: local UDP, router change over BLE
        for (DeviceType t : new DeviceType[]{DeviceType.HEATER_BLE, DeviceType.PLUG_BLE_HEATER_SECURE, DeviceType.FLOOR_HEATER_S3}) {
            assertTrue(t.name(), AdaxDeviceUtils.isFirmwareWithWifi(t));
            assertFalse(t.name(), AdaxDeviceUtils.isFirmwareWithLocalHttp(t));
            assertTrue(t.name(), AdaxDeviceUtils.isFirmwareWithLocalUdp(t));
            assertFalse(t.name(), AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade("2.0.3.7", t));
            assertTrue(t.name(), AdaxDeviceUtils.isFirmwareWithChangeRouter("2.0.3.7", t));
            assertFalse(t.name(), AdaxDeviceUtils.isFirmwareWithBleControl(t));
        }
        // BLE-only and Sigfox devices have no Wi-Fi; only the BLE-only one is BLE controlled
        assertFalse(AdaxDeviceUtils.isFirmwareWithWifi(DeviceType.HEATER_ECO));
        // HEATER_ECO is the only type here that is BLE controlled, and it reads over BLE without
        // using local UDP.
        assertTrue(AdaxDeviceUtils.isFirmwareWithBleControl(DeviceType.HEATER_ECO));
        assertTrue(AdaxDeviceUtils.isFirmwareWithBleReadTest("1.0.0.1", DeviceType.HEATER_ECO));
        assertFalse(AdaxDeviceUtils.isFirmwareWithLocalUdp(DeviceType.HEATER_ECO));
        assertFalse(AdaxDeviceUtils.isFirmwareWithWifi(DeviceType.HEATER_SIGFOX));
        assertFalse(AdaxDeviceUtils.isFirmwareWithBleControl(DeviceType.HEATER_SIGFOX));
        assertFalse(AdaxDeviceUtils.isFirmwareWithLocalHttp(DeviceType.HEATER_SIGFOX));
        // a null type is read as UNKNOWN, which follows HEATER's rules
        assertTrue(AdaxDeviceUtils.isFirmwareWithLocalHttp(null));
        assertFalse(AdaxDeviceUtils.isFirmwareWithBleControl(null));
    }

    @Test
    public void powerMeterOnlyOnPlugBleTypes() {
        // Only the two PLUG_BLE types report a power meter; a null type gives false.
        assertTrue(AdaxDeviceUtils.isWithPowerMeter(DeviceType.PLUG_BLE));
        assertTrue(AdaxDeviceUtils.isWithPowerMeter(DeviceType.PLUG_BLE_HEATER_SECURE));
        assertFalse(AdaxDeviceUtils.isWithPowerMeter(DeviceType.PLUG));
        assertFalse(AdaxDeviceUtils.isWithPowerMeter(DeviceType.HEATER_BLE));
        assertFalse(AdaxDeviceUtils.isWithPowerMeter(null));
    }

    /* Feature checks by firmware version */

    @Test
    public void commandAuthenticationChangesAtTheHeaterThresholds() {
        // HEATER sends the password in commands from 1.0.0.18 up to 1.0.1.0, then signs them
        assertFalse(AdaxDeviceUtils.isFirmwareWithPasswordInCommands("1.0.0.17", DeviceType.HEATER));
        assertTrue(AdaxDeviceUtils.isFirmwareWithPasswordInCommands("1.0.0.18", DeviceType.HEATER));
        assertTrue(AdaxDeviceUtils.isFirmwareWithPasswordInCommands("1.0.0.99", DeviceType.HEATER));
        assertFalse(AdaxDeviceUtils.isFirmwareWithPasswordInCommands("1.0.1.0", DeviceType.HEATER));
        assertFalse(AdaxDeviceUtils.isFirmwareWithCommandSigning("1.0.0.99", DeviceType.HEATER));
        assertTrue(AdaxDeviceUtils.isFirmwareWithCommandSigning("1.0.1.0", DeviceType.HEATER));
        // A null version on HEATER gives no signing, while HEATER_BLE_SECURE below signs even with
        // a null version.
        assertFalse(AdaxDeviceUtils.isFirmwareWithCommandSigning(null, DeviceType.HEATER));
        // other types always sign and never put the password in commands
        assertFalse(AdaxDeviceUtils.isFirmwareWithPasswordInCommands("1.0.0.18", DeviceType.PLUG));
        assertTrue(AdaxDeviceUtils.isFirmwareWithCommandSigning("1.0.0.1", DeviceType.PLUG));
        assertTrue(AdaxDeviceUtils.isFirmwareWithCommandSigning(null, DeviceType.HEATER_BLE_SECURE));
    }

    @Test
    public void remoteUpgradeFollowsFirmwarePull() {
        // HEATER gains remote upgrade at 1.0.0.24. HEATER_BLE has it with no version at all, and
        // HEATER_ECO lacks it even at 9.9.9.9.
        assertFalse(AdaxDeviceUtils.isFirmwareWithRemoteFirmwareUpgrade("1.0.0.23", DeviceType.HEATER));
        assertTrue(AdaxDeviceUtils.isFirmwareWithRemoteFirmwareUpgrade("1.0.0.24", DeviceType.HEATER));
        assertTrue(AdaxDeviceUtils.isFirmwareWithRemoteFirmwareUpgrade(null, DeviceType.HEATER_BLE));
        assertFalse(AdaxDeviceUtils.isFirmwareWithRemoteFirmwareUpgrade("9.9.9.9", DeviceType.HEATER_ECO));
        // no type gives HEATER's rule instead of an exception
        assertTrue(AdaxDeviceUtils.isFirmwareWithRemoteFirmwareUpgrade("1.0.0.24", null));
    }

    @Test
    public void multiPskJoinNeedsAnAdvertisedVersionAndBleWifiSetup() {
        // This check takes an Integer advertised version rather than a version string; a missing
        // version, a type without this setup, or a null type all give false.
        assertFalse(AdaxDeviceUtils.isFirmwareWithBLEJoinMultiPSK(null, DeviceType.HEATER_BLE));
        assertTrue(AdaxDeviceUtils.isFirmwareWithBLEJoinMultiPSK(2000307, DeviceType.HEATER_BLE));
        assertTrue(AdaxDeviceUtils.isFirmwareWithBLEJoinMultiPSK(2000307, DeviceType.HEATER_VG11_BLE_SECURE));
        assertFalse(AdaxDeviceUtils.isFirmwareWithBLEJoinMultiPSK(2000307, DeviceType.HEATER_ECO));
        assertFalse(AdaxDeviceUtils.isFirmwareWithBLEJoinMultiPSK(2000307, null));
    }

    /* Descriptor */

    @Test
    public void descriptorGivesTypeAndInternalId() {
        // The product string "5" resolves to HEATER_BLE. A non-numeric product like "heater", or a
        // null descriptor, gives UNKNOWN rather than an exception.
        DeviceDescriptor dd = descriptor("5", 1234L, "2.0.1.0", "5.1", null);
        assertSame(DeviceType.HEATER_BLE, AdaxDeviceUtils.getDeviceType(dd));
        assertEquals(Long.valueOf(1234L), AdaxDeviceUtils.getInternalDeviceId(dd));

        assertSame(DeviceType.UNKNOWN, AdaxDeviceUtils.getDeviceType(descriptor("heater", 1L, null, null, null)));
        assertSame(DeviceType.UNKNOWN, AdaxDeviceUtils.getDeviceType(null));
        assertNull(AdaxDeviceUtils.getInternalDeviceId(null));
        // A descriptor with no device part gives a null id, just like a null descriptor.
        assertNull(AdaxDeviceUtils.getInternalDeviceId(new DeviceDescriptor()));
    }

    /* Firmware comparison and compatibility */

    @Test
    public void newerFirmwareIsStrictlyNewer() {
        assertTrue(AdaxDeviceUtils.isFirmwareNewer("1.0.1.31", "1.0.1.30"));
        assertTrue(AdaxDeviceUtils.isFirmwareNewer("1.0.2.0", "1.0.1.99"));
        // Equal versions are not newer, so an upgrade is only offered when the candidate is
        // strictly higher.
        assertFalse(AdaxDeviceUtils.isFirmwareNewer("1.0.1.30", "1.0.1.30"));
        // A version that differs only by a missing trailing zero part does not count as newer.
        assertFalse(AdaxDeviceUtils.isFirmwareNewer("1.2", "1.2.0"));
        assertFalse(AdaxDeviceUtils.isFirmwareNewer("1.0.1.29", "1.0.1.30"));
        // an unknown installed version counts as 0
        assertTrue(AdaxDeviceUtils.isFirmwareNewer("1.0.0.1", null));
    }

    @Test
    public void hardwareCompatibilityNeedsSameKnownTypeAndHardware() {
        assertTrue(AdaxDeviceUtils.isHardwareCompatible(DeviceType.HEATER, "4.7", DeviceType.HEATER, "4.7"));
        assertFalse(AdaxDeviceUtils.isHardwareCompatible(DeviceType.HEATER, "4.7", DeviceType.HEATER, "5.002A"));
        assertFalse(AdaxDeviceUtils.isHardwareCompatible(DeviceType.PLUG, "4.7", DeviceType.HEATER, "4.7"));
        // Matching UNKNOWN types are still incompatible, as are null hardware strings or a null
        // type.
        assertFalse(AdaxDeviceUtils.isHardwareCompatible(DeviceType.UNKNOWN, "4.7", DeviceType.UNKNOWN, "4.7"));
        assertFalse(AdaxDeviceUtils.isHardwareCompatible(DeviceType.HEATER, null, DeviceType.HEATER, null));
        assertFalse(AdaxDeviceUtils.isHardwareCompatible(DeviceType.HEATER, "4.7", null, "4.7"));
    }

    /* A/B images and slots */

    @Test
    public void bestABFirmwaresAreTheNewestFittingVersionInBothSlots() {
        // Only the distinctness of the two slot ids is relied on, never their values.
        int slotA = AdaxDeviceUtils.getFirmwareSlotDBId(true);
        int slotB = AdaxDeviceUtils.getFirmwareSlotDBId(false);
        assertNotEquals(slotA, slotB);

        Firmware oldA = firmware(1, DeviceType.HEATER, "1.0.1.30", "4.7", slotA, true);
        Firmware oldB = firmware(2, DeviceType.HEATER, "1.0.1.30", "4.7", slotB, true);
        Firmware bestB = firmware(3, DeviceType.HEATER, "1.0.1.31", "4.7", slotB, true);
        Firmware bestA = firmware(4, DeviceType.HEATER, "1.0.1.31", "4.7", slotA, null);
        Firmware otherHardware = firmware(5, DeviceType.HEATER, "1.0.2.0", "5.002A", slotA, true);
        Firmware otherType = firmware(6, DeviceType.PLUG, "1.0.3.0", "4.7", slotA, true);
        Firmware unavailable = firmware(7, DeviceType.HEATER, "1.0.4.0", "4.7", slotA, false);
        // The list is shuffled, so the result cannot depend on list position.
        List<Firmware> list = Arrays.asList(oldA, otherHardware, bestB, oldB, otherType, unavailable, bestA);

        AdaxDeviceUtils.FirmwaresAB ab = AdaxDeviceUtils.getBestABFirmwares(list, DeviceType.HEATER, "4.7");
        assertSame(bestA, ab.first());
        assertSame(bestB, ab.second());

        // the descriptor overload reads type and hardware from the device
        AdaxDeviceUtils.FirmwaresAB fromDescriptor = AdaxDeviceUtils.getBestABFirmwares(list, descriptor("0", 1L, "1.0.1.30", "4.7", "user1.bin"));
        assertSame(bestA, fromDescriptor.first());
        assertSame(bestB, fromDescriptor.second());

        // a newest version with only a second-slot image has no first image
        AdaxDeviceUtils.FirmwaresAB onlyB = AdaxDeviceUtils.getBestABFirmwares(Arrays.asList(oldA, oldB, bestB), DeviceType.HEATER, "4.7");
        assertNull(onlyB.first());
        assertSame(bestB, onlyB.second());

        // With no fitting image, a null list or a null type, the whole result is null rather than
        // an empty pair.
        assertNull(AdaxDeviceUtils.getBestABFirmwares(list, DeviceType.HEATER_VPS10, "4.7"));
        assertNull(AdaxDeviceUtils.getBestABFirmwares(null, DeviceType.HEATER, "4.7"));
        assertNull(AdaxDeviceUtils.getBestABFirmwares(list, null, null));
    }

    @Test
    public void upgradeImageTargetsTheSlotNotRunning() {
        int slotA = AdaxDeviceUtils.getFirmwareSlotDBId(true);
        int slotB = AdaxDeviceUtils.getFirmwareSlotDBId(false);
        Firmware a = firmware(1, DeviceType.HEATER, "1.0.1.31", "4.7", slotA, true);
        Firmware b = firmware(2, DeviceType.HEATER, "1.0.1.31", "4.7", slotB, true);
        AdaxDeviceUtils.FirmwaresAB ab = new AdaxDeviceUtils.FirmwaresAB(a, b);

        DeviceDescriptor onFirst = descriptor("0", 1L, "1.0.1.30", "4.7", "user1.bin");
        DeviceDescriptor onSecond = descriptor("0", 1L, "1.0.1.30", "4.7", "user2.bin");
        // "user1.bin" marks the first slot as running. "user2.bin", a null user_bin or a null
        // descriptor all read as not first.
        assertTrue(AdaxDeviceUtils.isUsingFirstSlotFirmware(onFirst));
        assertFalse(AdaxDeviceUtils.isUsingFirstSlotFirmware(onSecond));
        assertFalse(AdaxDeviceUtils.isUsingFirstSlotFirmware(descriptor("0", 1L, "1.0.1.30", "4.7", null)));
        assertFalse(AdaxDeviceUtils.isUsingFirstSlotFirmware(null));

        // the picked image passes the processors' check: its type is the DB id of the slot not running
        for (DeviceDescriptor dd : new DeviceDescriptor[]{onFirst, onSecond}) {
            // Traced for onFirst: the first slot is running, so getFirmwareSlotDBId(false) gives
            // slotB, and the picked image b carries that type.
            Firmware picked = AdaxDeviceUtils.pickSlotFirmware(ab, dd, false);
            Integer targetSlot = AdaxDeviceUtils.getFirmwareSlotDBId(!AdaxDeviceUtils.isUsingFirstSlotFirmware(dd));
            assertEquals(targetSlot, picked.getType());
        }
        assertSame(b, AdaxDeviceUtils.pickSlotFirmware(ab, onFirst, false));
        assertSame(a, AdaxDeviceUtils.pickSlotFirmware(ab, onSecond, false));
        // With the third argument true, the first image comes back even though the device runs the
        // first slot.
        assertSame(a, AdaxDeviceUtils.pickSlotFirmware(ab, onFirst, true));
        // a device that reports no slot gets the first image
        assertSame(a, AdaxDeviceUtils.pickSlotFirmware(ab, null, false));
        // A null pair gives a null image for any descriptor.
        assertNull(AdaxDeviceUtils.pickSlotFirmware(null, onFirst, false));
    }

    @Test
    public void versionsAreReadFromAFirmwareBinary() {
        // The versions sit as key=value pairs between other bytes. The parse stops at the next
        // '&', so the trailing ip text does not leak into the firmware version.
        byte[] bin = "xxhardwareVersion=4.7&firmwareVersion=1.0.1.31&ip=%d.%d.%d.%dxx".getBytes(StandardCharsets.US_ASCII);
        FirmwareUtils.Version v = AdaxDeviceUtils.parseFirmwareAndHardwareVersionsFromBinary(bin);
        assertEquals("1.0.1.31", v.parsedFirmwareVersionString());
        assertEquals("4.7", v.parsedHardwareVersionString());
    }

    /* CRC and passwords */

    private static int crcBitwise(byte[] data) {
        // Bitwise CRC-16 with initial value 0xFFFF and the reflected polynomial 0xA001. The 0xFF
        // mask turns a negative byte such as -1 into 255 before the xor, so sign extension cannot
        // set the high bits.
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    @Test
    public void crcIsCrc16Modbus() {
        // 0x4B37 is the standard check value of CRC-16/MODBUS over the ASCII digits 1 to 9.
        assertEquals(0x4B37L, AdaxDeviceUtils.crcMODBUS16FastBlock("123456789".getBytes(StandardCharsets.US_ASCII)));
        // Modbus request 01 03 00 00 00 01 carries the CRC bytes 84 0A (low byte first)
        assertEquals(0x0A84L, AdaxDeviceUtils.crcMODBUS16FastBlock(new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x01}));
        // With no bytes, the loop never runs and the initial 0xFFFF is returned.
        assertEquals(0xFFFFL, AdaxDeviceUtils.crcMODBUS16FastBlock(new byte[0]));
        // every byte value, including those with the sign bit set, matches the bitwise definition
        byte[] all = new byte[512];
        // Because 7 is odd, i*7+3 taken mod 256 visits each byte value once in every 256 steps.
        // For example, i=18 gives 129, stored as byte -127, so the 512 bytes cover all values
        // twice.
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) (i * 7 + 3);
        }
        // Compares the fast block version against the bitwise reference over that whole range.
        assertEquals(crcBitwise(all), AdaxDeviceUtils.crcMODBUS16FastBlock(all));
    }

    @Test
    public void newPasswordsAreRandomAlphanumericOfValidLength() {
        String p1 = AdaxDeviceUtils.generateNewPassword();
        String p2 = AdaxDeviceUtils.generateNewPassword();
        // The length is exactly 12, and only ASCII letters and digits are used.
        assertEquals(12, p1.length());
        assertTrue(p1, p1.matches("[A-Za-z0-9]+"));
        // Two calls in a row must differ, which only shows that the output varies between calls.
        assertNotEquals(p1, p2);
        assertNotEquals("magicpass123", p1);
    }
}
