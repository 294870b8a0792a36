/*
 * Runs the app's Wi-Fi heater flows end to end: zone control, adding a heater over its hotspot or
 * by SmartConfig, firmware upgrades and locating. These run against WifiHeaterStandIn heaters
 * serving HTTP or UDP on loopback addresses, and against CloudStandIn. Heaters come from heater(),
 * which gives each a new internal id and records it so that stopHeaters stops them once the
 * activity is closed. signUpAndLogIn stores a new login and sets the client field that joinZone
 * and later asserts use, so it must come first. joinWifi sets the phone's network as the shadows
 * report it, and openHomes gets past the terms to a homes screen with two plus buttons.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HomesInfo;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smarthome.heater.fragments.FragDeviceAddDeviceType;
import com.ralnerix.smarthome.heater.fragments.FragDeviceAddSmartConfig;
import com.ralnerix.smarthome.heater.fragments.FragHomes;
import com.ralnerix.smarthome.heater.fragments.FragTerms;
import com.ralnerix.smarthome.heater.scan.ESPTouchScanner;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.MutableInt;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.stubs.cloud.CloudStandIn;
import com.ralnerix.stubs.wifiheater.WifiHeaterStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Wi-Fi heaters from the app's screens against the heater stand-in (stubs/wifiheater) and the
 * cloud stand-in; the phone's Wi-Fi is set with Robolectric's shadows.
 */
public class WifiDeviceScreenTest extends ScreenTestBase {

    /**
     * The network that joinWifi reports whenever the phone is not on a heater's hotspot.
     */
    private static final String HOME_SSID = "Home net";
    private static final String HOME_BSSID = "0a:00:00:00:00:01";
    /** firmware is offered for this hardware only, so heaters of the other tests get none */
    private static final String FIRMWARE_HARDWARE = "7.1";

    /**
     * Static, so it keeps counting across the test instances of one run, starting from 4000.
     */
    private static long nextInternalId;
    /**
     * Every heater that heater() made, stopped after each test.
     */
    private final List<WifiHeaterStandIn> heaters = new ArrayList<>();
    /**
     * Set by signUpAndLogIn; cloud calls made as that user go through it.
     */
    private SmartHeaterCloudClient client;

    /** The activity first, so that its pollers don't call heaters that are gone. */
    @After
    public void stopHeaters() {
        closeActivity();
        controller = null;
        heaters.forEach(WifiHeaterStandIn::stop);
    }

    @Test
    public void aZonesPlusReachesAWifiHeaterOverHttpAndOverUdpAndTheirStatusShows() throws IOException {
        // Port 0 lets the HTTP heater take any free port, while the UDP heater sits on a second
        // loopback address, so each is reached by its own transport.
        WifiHeaterStandIn http = heater(DeviceType.HEATER, "1.0.1.25");
        http.serveHttp("127.0.0.1", 0);
        WifiHeaterStandIn udp = heater(DeviceType.HEATER_BLE_SECURE, "2.1.0");
        udp.serveUdp("127.0.0.3");
        HomesInfo homes = signUpAndLogIn("zone");
        joinZone(homes, "Living room", http);
        joinZone(homes, "Bedroom", udp);
        joinWifi(HOME_SSID, HOME_BSSID);
        MainActivity activity = openHomes();

        // one step above the zone's target, which its schedule gives at this time of day
        int httpTarget = zoneTarget(homes, "Living room");
        // Row 0 is the Living room zone and row 1 the Bedroom. One press adds 100 in hundredths of
        // a degree, so a target of 2100 must become 2200 on the heater.
        pressPlus(activity, 0);
        awaitTicking("the HTTP heater's new target", () -> http.getTarget() == httpTarget + 100);
        int udpTarget = zoneTarget(homes, "Bedroom");
        pressPlus(activity, 1);
        awaitTicking("the UDP heater's new target", () -> udp.getTarget() == udpTarget + 100);
        // Hundredths of a degree: 1830 shows as 18.3° and 1740 as 17.4° in the overview.
        udp.setCurrent(1830);
        http.setCurrent(1740);
        // Tab 1 is the overview that lists the devices by name.
        toTab(activity, 1);
        // the overview shows what each heater answered to the app's status reads (stat, signed UDP)
        awaitTicking("the heaters' own temperatures", () -> shownTexts(activity)
                .containsAll(List.of("Living room heater (17.4°)", "Bedroom heater (18.3°)")));
    }

    @Test
    public void aHeaterAddedOverItsHotspotEndsInTheHomeWithThePasswordAndKeyItWasSent() throws IOException {
        WifiHeaterStandIn heater = heater(DeviceType.HEATER, "1.0.1.25");
        HomesInfo homes = signUpAndLogIn("hotspot");
        // The typed password matches the one addOverHotspot gives the heater for the home network,
        // so the heater can join it.
        MainActivity activity = addOverHotspot(heater, "home-psk-1");
        awaitRegistered(activity);

        // The heater kept the network and password the app sent it over the hotspot.
        assertEquals(HOME_SSID, heater.getSsid());
        assertEquals("home-psk-1", heater.getPsk());
        HeaterInfo added = CloudStandIn.deviceInfo(heater.getCloudId());
        assertEquals(homes.getUserGroups().get(0).getId(), added.getGroupId());
        assertEquals(HOME_SSID, added.getConnectedWiFi());
        // The app replaced the factory password during the add and gave the cloud the same
        // password as the local one.
        assertNotEquals(WifiHeaterStandIn.FACTORY_PASSWORD, heater.getPassword());
        assertEquals(heater.getPassword(), added.getLocalPassword());
        // The key the cloud issued for the new device reached the heater.
        assertEquals(CloudStandIn.deviceKeyText(heater.getCloudId()), heater.getKeyText());
        // The cloud records the heater's internal id as the device's MAC id.
        assertEquals(Long.valueOf(heater.getInternalId()), added.getMacId());
    }

    @Test
    public void aHotspotAddWithAWrongHomeNetworkPasswordFailsAsTheAppReportsIt() throws IOException {
        WifiHeaterStandIn heater = heater(DeviceType.HEATER, "1.0.1.25");
        HomesInfo homes = signUpAndLogIn("wrongpsk");
        // The heater's home network won't take this password, so the heater is told to join but
        // never reports to the cloud.
        MainActivity activity = addOverHotspot(heater, "not-the-psk");
        String failed = activity.getString(R.string.toast_device_not_reported_to_cloud);
        // the app asks the service every 5 s, then gives up
        awaitTicking("the app's failure", () -> {
            // Each poll also calls idleFor(1000), so the app's timed asks and its final give-up
            // come without real waiting.
            idleFor(1000);
            return shownTexts(activity).contains(failed);
        });
        // No cloud id means the heater never registered, and the home's device count is the same
        // as before the add.
        assertNull(heater.getCloudId());
        assertEquals(homes.getDevices().size(), client.requestGetHomesInfo(0, "UTC", "en", new ClientErrorHolder()).getDevices().size());
    }

    @Test
    public void aSmartConfigAddEndsInTheHomeWithTheHeatersAddress() throws IOException {
        WifiHeaterStandIn heater = heater(DeviceType.HEATER, "1.0.1.25");
        // The password typed on the SmartConfig screen below must match this one.
        heater.networks.put(HOME_SSID, "home-psk-2");
        // Port 80 on a third loopback address, the address the cloud is then expected to record as
        // the heater's IP.
        heater.serveHttp("127.0.0.2", 80);
        heater.answerSmartConfig("127.0.0.1"); // where runs and tests point ESP-Touch (esptouch.target)
        HomesInfo homes = signUpAndLogIn("smartconfig");
        joinWifi(HOME_SSID, HOME_BSSID);
        MainActivity activity = openHomes();
        allowLocation();
        click(activity, R.id.button_add);
        click(activity, R.id.button_ok);
        awaitTicking("the type list", () -> shownFragment(activity) instanceof FragDeviceAddDeviceType);
        // what the type list does for a Wi-Fi heater below SDK 28
        Fragment types = shownFragment(activity);
        // Given the type list's own state, read from its private fields by name, so renaming those
        // fields breaks this test when it runs.
        FragDeviceAddSmartConfig next = new FragDeviceAddSmartConfig();
        next.setState(ReflectionHelpers.getField(types, "group"), ReflectionHelpers.getField(types, "groupZones"),
                ReflectionHelpers.getField(types, "preselectedZone"), ReflectionHelpers.getField(types, "usedDevices"),
                DeviceType.HEATER, new MutableInt(0));
        // Shown through the activity's shared forward action, the way the app's screens move from
        // one to the next.
        activity.getFragmentSharedData().getDoForward().run(next, true);
        click(activity, R.id.button_ok);
        click(activity, R.id.button_ok);
        ((EditText) onScreen(activity, R.id.editPass)).setText("home-psk-2");
        click(activity, R.id.button_ok);
        click(activity, R.id.button_ok);
        awaitRegistered(activity);

        assertEquals(HOME_SSID, heater.getSsid());
        assertEquals("home-psk-2", heater.getPsk());
        HeaterInfo added = CloudStandIn.deviceInfo(heater.getCloudId());
        assertEquals(homes.getUserGroups().get(0).getId(), added.getGroupId());
        // The cloud holds the address the heater serves from, 127.0.0.2.
        assertEquals("127.0.0.2", added.getIp());
        assertEquals(heater.getPassword(), added.getLocalPassword());
        assertEquals(CloudStandIn.deviceKeyText(heater.getCloudId()), heater.getKeyText());
    }

    @Test
    public void anEspTouchScanThatNoHeaterAnswersEndsAtTheScannersTimeout() {
        joinWifi(HOME_SSID, HOME_BSSID);
        // A 1000 timeout with no heater answering, so the scan can only end by its own timeout.
        ESPTouchScanner scanner = new ESPTouchScanner(RuntimeEnvironment.getApplication(), 1000);
        scanner.setParams(HOME_SSID, HOME_BSSID, "home-psk");
        assertTrue(scanner.startScan());
        // Both flags must clear: a scan that stopped but is still changing state has not settled
        // yet.
        awaitTicking("the scan's end", () -> !scanner.isScanning() && !scanner.isChangingState());
    }

    @Test
    public void aFirmwareUpgradeOverHttpSwitchesTheHeatersSlotAndVersion() throws IOException {
        // Hardware FIRMWARE_HARDWARE, so the firmware offered below applies to this heater.
        WifiHeaterStandIn heater = heater(DeviceType.HEATER, "1.0.0.20", FIRMWARE_HARDWARE); // commands carry sign=
        heater.serveHttp("127.0.0.1", 0);
        // Offered before the app opens, so the device screen can show a newer version.
        offerFirmware("1.0.2.0");
        joinZone(signUpAndLogIn("upgrade"), "Living room", heater);
        joinWifi(HOME_SSID, HOME_BSSID);
        MainActivity activity = openHomes();
        openFirmwareUpgrade(activity, "Living room heater");
        awaitTicking("the new firmware running", () -> heater.getFirmware().equals("1.0.2.0"));
        // The heater ends on the user2.bin slot image after the switch, and the cloud records the
        // new version.
        assertEquals("user2.bin", heater.getUserBin());
        assertEquals("1.0.2.0", CloudStandIn.deviceInfo(heater.getCloudId()).getFirmware());
    }

    @Test
    public void aFirmwareUpgradeByTheHeatersPullIsReportedDone() throws IOException {
        WifiHeaterStandIn heater = heater(DeviceType.HEATER, "1.0.1.25", FIRMWARE_HARDWARE);
        heater.serveHttp("127.0.0.1", 0);
        offerFirmware("1.0.2.0");
        joinZone(signUpAndLogIn("pull"), "Living room", heater);
        joinWifi(HOME_SSID, HOME_BSSID);
        MainActivity activity = openHomes();
        openFirmwareUpgrade(activity, "Living room heater");
        awaitTicking("the cloud asked to have the heater pull", () -> CloudStandIn.pendingFirmware(heater.getCloudId()) != null);
        // The heater fetches the pending image itself. The cloud then records the new version and
        // clears the pending entry.
        assertTrue(heater.pullFirmware());
        assertEquals("user2.bin", heater.getUserBin());
        HeaterInfo reported = CloudStandIn.deviceInfo(heater.getCloudId());
        assertEquals("1.0.2.0", reported.getFirmware());
        assertNull(CloudStandIn.pendingFirmware(heater.getCloudId()));
    }

    @Test
    public void locatingWithAWrongDevicePasswordIsRefusedAndReported() throws IOException {
        WifiHeaterStandIn heater = heater(DeviceType.HEATER, "1.0.1.25");
        // A second heater, used to show that a refused locate doesn't hold up the next one.
        WifiHeaterStandIn other = heater(DeviceType.HEATER, "1.0.1.25");
        heater.serveHttp("127.0.0.1", 0);
        other.serveHttp("127.0.0.1", 0);
        HomesInfo homes = signUpAndLogIn("wrongpass");
        joinZone(homes, "Living room", heater);
        joinZone(homes, "Bedroom", other);
        // The cloud now holds a password the heater doesn't have, so the heater refuses the app's
        // locate command.
        assertTrue(client.requestSetDevicePassword(heater.getCloudId(), "not-the-heaters", new ClientErrorHolder()));
        joinWifi(HOME_SSID, HOME_BSSID);
        MainActivity activity = openHomes();
        openDevice(activity, "Living room heater");
        click(activity, R.id.button_locate_device);
        String refused = activity.getString(R.string.toast_could_not_connect_to_device_invalid_password);
        awaitTicking("the refusal shown", () -> shownTexts(activity).contains(refused));
        // The refused command must not start the heater blinking.
        assertFalse(heater.isBlinking());

        // The refused blink leaves no connection behind that would turn away another heater.
        pressBack(activity);
        openDevice(activity, "Bedroom heater");
        click(activity, R.id.button_locate_device);
        awaitTicking("the other heater blinking", other::isBlinking);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The hotspot add from the homes, with the home network's password typed, up to the phone back
     * on the home network after the heater was told to join it; the heater sees that network with
     * the password home-psk-1.
     */
    private MainActivity addOverHotspot(WifiHeaterStandIn heater, String typedPassword) throws IOException {
        heater.networks.put(HOME_SSID, "home-psk-1");
        heater.serveHttp("127.0.0.4", 80); // the hotspot address runs and tests give the app
        joinWifi(HOME_SSID, HOME_BSSID);
        MainActivity activity = openHomes();
        allowLocation();
        click(activity, R.id.button_add);
        click(activity, R.id.button_ok);
        // The Wi-Fi heater row of the add flow; each button_ok click after it moves one screen,
        // waiting until that button shows on the current page.
        click(activity, R.id.layout_add_heater);
        click(activity, R.id.button_ok);
        click(activity, R.id.button_ok);
        ((EditText) onScreen(activity, R.id.editPass)).setText(typedPassword);
        click(activity, R.id.button_ok);
        click(activity, R.id.button_ok);
        // The app sends the user to the Wi-Fi settings. The phone then joins the heater's hotspot,
        // named by the prefix plus the heater's internal id.
        click(activity, R.id.button_wifi_settings);
        joinWifi(ProjectPreferenceUtils.HEATER_HOTSPOT_SSID_PREFIX + heater.getInternalId(), heater.getBssid());
        // A PSK set on the heater shows the app told it to join the home network, and only then
        // does the phone go back to that network.
        awaitTicking("the heater told to join the home network", () -> heater.getPsk() != null);
        joinWifi(HOME_SSID, HOME_BSSID);
        return activity;
    }

    /** The images of a version for both slots, for heaters of FIRMWARE_HARDWARE only. */
    private static void offerFirmware(String version) {
        // Slots 1 and 2 go with the user1.bin and user2.bin images, and each is added as its own
        // offer.
        for (int slot = 1; slot <= 2; slot++) {
            Firmware firmware = new Firmware();
            firmware.setVersion(version);
            firmware.setHardwareVersion(FIRMWARE_HARDWARE);
            firmware.setDeviceType(DeviceType.HEATER.getId());
            firmware.setType(slot);
            firmware.setAvailable(true);
            // The image bytes are plain ASCII naming the slot, hardware and version; the four %d
            // placeholders stay literal in them.
            firmware.setData(("image for user" + slot + ".bin: hardwareVersion=" + FIRMWARE_HARDWARE + "&firmwareVersion="
                    + version + "&ip=%d.%d.%d.%d").getBytes(StandardCharsets.US_ASCII));
            CloudStandIn.addFirmware(firmware, "stand-in image");
        }
    }

    /** The device's screen, from the overview. */
    private static void openDevice(MainActivity activity, String deviceName) {
        toTab(activity, 1);
        // The row can show up only after the overview loads, so it is polled for and then looked
        // up again to click.
        awaitTicking("the device in the overview", () -> deviceRow(activity, deviceName) != null);
        deviceRow(activity, deviceName).performClick();
    }

    /** The device's firmware row, then the upgrade. */
    private static void openFirmwareUpgrade(MainActivity activity, String deviceName) {
        openDevice(activity, deviceName);
        // The arrow shows only once a newer firmware is known for the device.
        awaitTicking("a newer firmware offered", () -> onScreen(activity, R.id.firmware_arrow) != null);
        click(activity, R.id.layout_firmware);
        click(activity, R.id.button_upgrade);
    }

    private static View deviceRow(MainActivity activity, String deviceName) {
        for (View row : shownButtons(activity.getWindow().getDecorView(), R.id.layout_device)) {
            // Matched by prefix, because the name text can carry more after it, as in Living room
            // heater (17.4°).
            if (row.findViewById(R.id.text_name) instanceof TextView name && name.getText().toString().startsWith(deviceName)) {
                return row;
            }
        }
        return null;
    }

    /** Location permissions granted and location on, as the Wi-Fi screens ask. */
    private static void allowLocation() {
        Context context = RuntimeEnvironment.getApplication();
        // Both location permissions, the GPS provider and the Bluetooth LE system feature are set
        // on the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Clicks the view on screen (a pager's other pages count as shown too). */
    private static void click(MainActivity activity, int id) {
        // Waits until a view with this id shows on the current page, clicks it, then idles the
        // main looper one second so the next screen can come up.
        awaitTicking("a shown " + activity.getResources().getResourceEntryName(id), () -> onScreen(activity, id) != null);
        onScreen(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View onScreen(MainActivity activity, int id) {
        // Of the shown views with this id, the first on a current page wins; null if there is
        // none.
        List<View> shown = shownButtons(activity.getWindow().getDecorView(), id);
        for (View view : shown) {
            if (onCurrentPage(view)) {
                return view;
            }
        }
        return null;
    }

    private static void awaitRegistered(MainActivity activity) {
        // The add is done once the title on screen reads the registered-successfully text.
        awaitTicking("the registered heater", () -> onScreen(activity, R.id.text_title) instanceof TextView title
                && title.getText().toString().equals(activity.getString(R.string.toast_device_registered_successfully)));
    }

    private WifiHeaterStandIn heater(DeviceType type, String firmware) {
        // Hardware 2.0 by default, which gets no firmware offers, since offerFirmware offers only
        // FIRMWARE_HARDWARE.
        return heater(type, firmware, "2.0");
    }

    private WifiHeaterStandIn heater(DeviceType type, String firmware, String hardware) {
        // a new internal id each, as the cloud stand-in holds the devices of every test
        WifiHeaterStandIn heater = new WifiHeaterStandIn(type, 4000L + nextInternalId++, firmware, hardware,
                WifiHeaterStandIn.FACTORY_PASSWORD);
        heaters.add(heater);
        return heater;
    }

    /** A new user, logged in as the app stores it; gives the stand-in's homes for that user. */
    private HomesInfo signUpAndLogIn(String name) {
        UserLoginData user = storeNewLogin(name + System.nanoTime() + "@example.com", null);
        // Kept for later cloud calls as this user, so each test must call this before joinZone or
        // any check that uses client.
        client = clientOf(user.getId(), user.getPrivateKey());
        return homesAt(user);
    }

    private static int zoneTarget(HomesInfo homes, String zoneName) {
        // The first zone with that name; orElseThrow fails the test if there is none.
        return homes.getZones().stream().filter(z -> zoneName.equals(z.getName())).findFirst().orElseThrow().getTargetTemperature();
    }

    /** The zone's heater becomes this stand-in, as if it had been added with its password before. */
    private void joinZone(HomesInfo homes, String zoneName, WifiHeaterStandIn heater) {
        // With duplicate names the last matching zone wins. With no match zoneId stays null, no
        // device matches, and the AssertionError below is thrown.
        Long zoneId = null;
        for (Zone zone : homes.getZones()) {
            if (zoneName.equals(zone.getName())) {
                zoneId = zone.getId();
            }
        }
        for (HeaterInfo device : homes.getDevices()) {
            if (device.getZone() != null && device.getZone().equals(zoneId)) {
                // The cloud's device gets the heater's password, so the app can talk to it as if
                // it had been added earlier.
                assertTrue(client.requestSetDevicePassword(device.getId(), heater.getPassword(), new ClientErrorHolder()));
                // The heater takes this device's cloud id and key, which links it to the zone's
                // device.
                heater.joinCloud(device.getId(), CloudStandIn.deviceKeyText(device.getId()));
                // Only the first device in the zone is linked.
                return;
            }
        }
        throw new AssertionError("no heater in " + zoneName);
    }

    /** The phone on a Wi-Fi network, as the system reports it to the app. */
    private static void joinWifi(String ssid, String bssid) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The active network is reported as connected Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = context.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi).setConnectionInfo(info);
        // The DHCP info gives the app an address and a netmask to read for this network.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The connectivity broadcast tells the app's receivers the network changed, as a real
        // switch would.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private MainActivity openHomes() {
        MainActivity activity = start();
        // The new login has no accept time, so the terms screen comes first.
        awaitTicking("terms", () -> shownFragment(activity) instanceof FragTerms);
        View terms = shownFragment(activity).requireView();
        ((CheckBox) findShown(terms, R.id.check_accept_terms)).setChecked(true);
        findShown(terms, R.id.button_done).performClick();
        // The wait needs exactly two plus buttons, so a homes screen showing any other number of
        // zones never passes it.
        awaitTicking("homes", () -> shownFragment(activity) instanceof FragHomes
                && shownButtons(activity.getWindow().getDecorView(), R.id.button_increase).size() == 2);
        return activity;
    }

    /** A tap on the zone row's "+" (a touch listener, not a click). */
    private static void pressPlus(MainActivity activity, int row) {
        // Buttons are taken in view order, so row 0 is the first zone shown.
        touch(shownButtons(activity.getWindow().getDecorView(), R.id.button_increase).get(row));
        // a new target over the schedule's asks first
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Only a dialog still showing is confirmed; a latest dialog that was already dismissed
            // is ignored.
            dialog.findViewById(R.id.button_ok).performClick();
        }
    }

    /** Not on a pager's page other than its current one, the one its adapter shows as primary. */
    private static boolean onCurrentPage(View view) {
        try {
            // isMenuVisible is false for a pager's fragments other than its primary one, so views
            // on those pages are skipped.
            return FragmentManager.findFragment(view).isMenuVisible();
        } catch (IllegalStateException e) {
            return true; // in no fragment
        }
    }

    private static List<View> shownButtons(View view, int id) {
        List<View> found = new ArrayList<>();
        collectShown(view, id, found);
        return found;
    }

    private static void collectShown(View view, int id, List<View> found) {
        // isShown needs the view and all its ancestors visible and attached, and matches are
        // gathered depth-first with parents before children.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShown(group.getChildAt(i), id, found);
            }
        }
    }
}
