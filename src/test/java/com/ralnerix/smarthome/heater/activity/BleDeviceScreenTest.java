/*
 * Drives the app's Bluetooth LE device flows end to end under Robolectric and checks both the
 * device object and the user's cloud record read back through cloud(). Each test powers on one
 * BleHeaterStandIn through device(), signs a fresh user up, and walks the add wizard page by page
 * with step. Helpers build on one another: addDevice opens a type's add screen, registerEcoHeater
 * and findGeneration2Heater pass the shared pages, joinWifi answers the Wi-Fi pages, and
 * nameAndPlace finishes on the homes screen. bluetoothOn runs before each test and powerOff after
 * it, sharing the devices list. cloud() reads the user field that startSignedUp sets, so it only
 * works after a test has signed up.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserAppData;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smarthome.heater.fragments.FragDeviceEdit;
import com.ralnerix.smarthome.heater.fragments.FragDeviceEditFirmwareUpgrade;
import com.ralnerix.smarthome.heater.fragments.FragDeviceEditSelectSchedule;
import com.ralnerix.smarthome.heater.fragments.FragHomes;
import com.ralnerix.smarthome.heater.fragments.FragScheduleAddPlug;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.stubs.bleheater.BleHeaterStandIn;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Heaters and plugs over Bluetooth LE, played by the BLE heater stand-in, through the app's screens. */
public class BleDeviceScreenTest extends ScreenTestBase {

    /**
     * Each device made through device(), kept so powerOff reaches all of them after the test.
     */
    private final List<BleHeaterStandIn> devices = new ArrayList<>();

    /** The host's part: Bluetooth LE there and on, its permissions granted. */
    @Before
    public void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        // The LE feature, the four permissions and an enabled adapter are set before each test, so
        // the app's screens find Bluetooth LE available and allowed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @After
    public void powerOff() {
        // JUnit runs this after every test, also after a failing one, so no device is left powered
        // on for the next test.
        for (BleHeaterStandIn device : devices) {
            device.powerOff();
        }
    }

    /**
     * The address, type and internal id vary per test; the other three constructor values are the
     * same for every device. The device is listed before powerOn, and powerOn's result is what is
     * returned.
     */
    private BleHeaterStandIn device(String address, int type, long internalId) {
        BleHeaterStandIn device = new BleHeaterStandIn(address, type, internalId, 1020304, 2, 1);
        devices.add(device);
        return device.powerOn();
    }

    /**
     * Set by startSignedUp and read by cloud(); null until a test has signed up.
     */
    private UserLoginData user;

    /** The user's own client of the cloud stand-in, to read what the app left there. */
    private SmartHeaterCloudClient cloud() {
        return clientOf(user.getId(), user.getPrivateKey());
    }

    /**
     * A fresh user with terms accepted for each test, then the app opened on the homes screen.
     */
    private MainActivity startSignedUp() {
        user = signUpWithTerms("ble");
        return startOnHomes();
    }

    /** Waits for the add screen's step titled so, then goes on with that step's "Next step". */
    private static void step(MainActivity activity, String title) {
        // awaitTicking keeps checking until the title shows, so a page that appears only after a
        // Bluetooth or cloud round trip is waited for.
        awaitTicking(title, () -> findText(activity.getWindow().getDecorView(), title) != null);
        View page = findText(activity.getWindow().getDecorView(), title);
        // Climbs from the title until an ancestor also holds a "Next step", so the click goes to
        // the button nearest that title rather than the first "Next step" anywhere in the window,
        // such as another page's button still laid out.
        while (findText(page, "Next step") == null) {
            page = (View) page.getParent();
        }
        findText(page, "Next step").performClick();
        // Idling the main looper runs the work the click posted before the next step looks for its
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes straight into the editName field of whatever fragment is shown at that moment;
     * callers wait for the name page first.
     */
    private static void typeName(MainActivity activity, String name) {
        ((EditText) findShown(shownFragment(activity).requireView(), R.id.editName)).setText(name);
    }

    /** Goes from the homes through "Add device" to the add screen of the device type behind that entry. */
    private static void addDevice(MainActivity activity, int typeEntry) {
        // After this tap, step waits for the "Add device" title and presses its "Next step";
        // typeEntry is then clicked on the fragment shown after that.
        tapText(activity, "Add device");
        step(activity, "Add device");
        findShown(shownFragment(activity).requireView(), typeEntry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names the added device, leaves it in the offered room and waits for the homes. */
    private static void nameAndPlace(MainActivity activity, String name) {
        // The name page is awaited before typing, since typeName looks the field up in the
        // fragment shown right now.
        awaitTicking("the name step", () -> findText(activity.getWindow().getDecorView(), "Name the device") != null);
        typeName(activity, name);
        step(activity, "Name the device");
        // The room page is passed without a choice, keeping the room the app offered.
        step(activity, "Select room");
        // The flow is over only once FragHomes is the shown fragment again.
        awaitTicking("the homes", () -> shownFragment(activity) instanceof FragHomes);
    }

    /** From the homes, the eco heater's add steps up to its registration. */
    private static void registerEcoHeater(MainActivity activity) {
        // The eco heater has no Wi-Fi password page: after "Heater found" it goes straight to the
        // registration message, unlike findGeneration2Heater, whose callers run joinWifi in
        // between.
        addDevice(activity, R.id.layout_add_heater_eco_bl);
        step(activity, "Prepare the heater");
        step(activity, "Turn on the heater");
        step(activity, "Connect the heater to Wi-Fi");
        step(activity, "Heater found");
        step(activity, "The device was registered successfully.");
    }

    /**
     * The whole eco heater add: registration, then name and room.
     */
    private static void addEcoHeater(MainActivity activity, String name) {
        registerEcoHeater(activity);
        nameAndPlace(activity, name);
    }

    /** The Play Store's part: the review library's own fake, counting the reviews it launched. */
    @Implements(ReviewManagerFactory.class)
    public static class PlayReview {
        /**
         * Static count of launched review flows; the eco heater test waits for it to be exactly 1.
         */
        static int launched;

        /**
         * Takes the place of ReviewManagerFactory.create while a test lists this class in its
         * Config shadows, so the app gets a FakeReviewManager.
         */
        @Implementation
        protected static ReviewManager create(Context context) {
            return new FakeReviewManager(context) {
                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                    // Counted first, then the fake's own flow is kept by delegating to it.
                    launched++;
                    return super.launchReviewFlow(activity, info);
                }
            };
        }
    }

    @Test
    @Config(shadows = PlayReview.class)
    public void anEcoHeaterIsAddedUnderItsNameAndTheReviewIsLaunchedAndRecorded() {
        BleHeaterStandIn heater = device("AA:BB:CC:00:00:01", 13, 0x1122334455L);
        MainActivity activity = startSignedUp();
        registerEcoHeater(activity);
        awaitTicking("the name step", () -> findText(activity.getWindow().getDecorView(), "Name the device") != null);
        // An empty name first: "Next step" must keep the name page and show "Cannot be empty";
        // nameAndPlace then types the real name on that same page.
        typeName(activity, "");
        step(activity, "Name the device");
        assertTrue("an empty name is refused", shownTexts(activity).contains("Cannot be empty"));
        nameAndPlace(activity, "Hall heater");

        assertTrue(heater.isRegistered());
        ClientErrorHolder error = new ClientErrorHolder();
        // The record the app created, read back as the user; the test requires error type 0 after
        // the call.
        HeaterInfo info = cloud().requestGetDevice(heater.getCloudId(), error);
        assertEquals(0L, error.getErrorTypeId());
        assertEquals("Hall heater", info.getName());
        // Living room is the room nameAndPlace left as offered.
        assertEquals("Living room", info.getZoneName());
        // Local password and hardware version must have been copied from the heater into the cloud
        // record.
        assertEquals(heater.getPassword(), info.getLocalPassword());
        assertEquals(heater.getHardwareVersion(), info.getHardware());

        // The review launches after the add, so it is awaited; the user's app data must then hold
        // a rate offer time and rateOk true.
        awaitTicking("the review launched", () -> PlayReview.launched == 1);
        UserAppData appData = cloud().requestGetAppData(error);
        assertNotNull(appData.getRateOfferTime());
        assertEquals(Boolean.TRUE, appData.getRateOk());
    }

    /** Picks the network from the heater's list and sends it the Wi-Fi password typed in. */
    private static void joinWifi(MainActivity activity, String network, String password) {
        // The password page is titled by the network name itself, so step(activity, network) at
        // the end is what sends the password.
        awaitTicking("the heater's networks", () -> findText(activity.getWindow().getDecorView(), network) != null);
        tapText(activity, network);
        step(activity, "Select your Wi-Fi network");
        awaitTicking("the password", () -> findShown(activity.getWindow().getDecorView(), R.id.editPass) != null);
        ((EditText) findShown(activity.getWindow().getDecorView(), R.id.editPass)).setText(password);
        step(activity, network);
    }

    /** From the homes, a generation 2 heater's add steps (that entry's) up to its Wi-Fi list. */
    private static void findGeneration2Heater(MainActivity activity, int typeEntry) {
        addDevice(activity, typeEntry);
        step(activity, "Prepare the heater");
        step(activity, "Turn on the heater");
        step(activity, "Connect the heater to Wi-Fi");
        // Stops at "Heater found" so a test can run joinWifi itself, for example with a wrong
        // password first.
        step(activity, "Heater found");
    }

    /** From the homes, adds a generation 2 heater through that entry, joined to the network, under the name. */
    private static void addGeneration2Heater(MainActivity activity, int typeEntry, String network, String password, String name) {
        findGeneration2Heater(activity, typeEntry);
        joinWifi(activity, network, password);
        step(activity, "The device was registered successfully.");
        nameAndPlace(activity, name);
    }

    @Test
    public void aGeneration2HeaterJoinsTheWifiAfterAWrongPasswordAndIsFoundInTheHome() {
        BleHeaterStandIn heater = device("AA:BB:CC:00:00:02", 5, 0x2233445566L);
        // A second network in the heater's list, so picking HomeNet is a real choice.
        heater.networks.put("Neighbours", "theirs");
        heater.networks.put("HomeNet", "right-pass1");
        MainActivity activity = startSignedUp();
        findGeneration2Heater(activity, R.id.layout_add_heater_ble);
        joinWifi(activity, "HomeNet", "wrong-pass");
        awaitTicking("the wrong password", () -> shownTexts(activity).contains("Wrong Wi-Fi name or password."));
        // A refused password leaves the heater unjoined, which getJoinedNetwork reports as null.
        assertNull(heater.getJoinedNetwork());
        // "Try again" leads back to the Wi-Fi connect page, so that page and "Heater found" are
        // stepped through again before the list.
        tapText(activity, "Try again");
        step(activity, "Connect the heater to Wi-Fi");
        step(activity, "Heater found");
        joinWifi(activity, "HomeNet", "right-pass1");
        step(activity, "The device was registered successfully.");
        nameAndPlace(activity, "Kitchen heater");

        assertEquals("HomeNet", heater.getJoinedNetwork());
        ClientErrorHolder error = new ClientErrorHolder();
        HeaterInfo info = cloud().requestGetDevice(heater.getCloudId(), error);
        assertEquals(0L, error.getErrorTypeId());
        assertEquals("Kitchen heater", info.getName());
        assertEquals(heater.getPassword(), info.getLocalPassword());
    }

    @Test
    public void aSecureHeaterKnownBeforeSaleIsAddedThroughTheServicesCommands() {
        BleHeaterStandIn heater = device("AA:BB:CC:00:00:08", 11, 0x8899AABBCCL);
        heater.networks.put("Neighbours", "theirs");
        heater.networks.put("HomeNet", "right-pass1");
        MainActivity activity = startSignedUp();
        addGeneration2Heater(activity, R.id.layout_add_heater_ble_secure, "HomeNet", "right-pass1", "Bedroom heater");

        assertEquals("HomeNet", heater.getJoinedNetwork());
        // The heater logs the commands it received; the secure flow must have sent exactly two,
        // both "p".
        assertEquals(List.of("p", "p"), heater.getCommands());
        ClientErrorHolder error = new ClientErrorHolder();
        HeaterInfo info = cloud().requestGetDevice(heater.getCloudId(), error);
        assertEquals("Bedroom heater", info.getName());
        // The cloud record carries the type the device was created with, 11.
        assertEquals(11L, info.getType());
        assertEquals(heater.getPassword(), info.getLocalPassword());
    }

    /** Opens the device screen of the named device from its room on the homes screen. */
    private static void openDevice(MainActivity activity, String room, String device) {
        // Rows are matched by prefix, since their shown text starts with the name and may carry
        // more; the first match is tapped.
        awaitTicking(room, () -> shownTexts(activity).stream().anyMatch(t -> t.startsWith(room)));
        tapText(activity, shownTexts(activity).stream().filter(t -> t.startsWith(room)).findFirst().get());
        awaitTicking(device, () -> shownTexts(activity).stream().anyMatch(t -> t.startsWith(device)));
        tapText(activity, shownTexts(activity).stream().filter(t -> t.startsWith(device)).findFirst().get());
        awaitTicking("the device screen", () -> shownFragment(activity) instanceof FragDeviceEdit);
    }

    @Test
    public void aPlugIsAddedOverBluetoothAndItsScheduleMadeAndListed() {
        BleHeaterStandIn plug = device("AA:BB:CC:00:00:03", 6, 0x3344556677L);
        plug.networks.put("HomeNet", "right-pass1");
        MainActivity activity = startSignedUp();
        addDevice(activity, R.id.layout_add_plug_ble);
        // The plug entry is clicked a second time, on the fragment shown after addDevice.
        findShown(shownFragment(activity).requireView(), R.id.layout_add_plug_ble).performClick();
        step(activity, "Prepare the plug");
        step(activity, "Turn on the plug");
        step(activity, "Connect the plug to Wi-Fi");
        step(activity, "Plug found");
        joinWifi(activity, "HomeNet", "right-pass1");
        // The plug's last page has its own message instead of the heater's registration message.
        step(activity, "The plug has been added to your home.");
        nameAndPlace(activity, "Desk lamp");

        ClientErrorHolder error = new ClientErrorHolder();
        HeaterInfo info = cloud().requestGetDevice(plug.getCloudId(), error);
        assertEquals("Desk lamp", info.getName());
        assertEquals(6L, info.getType());
        assertEquals(plug.getPassword(), info.getLocalPassword());

        openDevice(activity, "Living room", "Desk lamp");
        findShown(shownFragment(activity).requireView(), R.id.layout_schedule).performClick();
        // The returned wizard is driven page by page: start, on-mode, then name, each by its own
        // button.
        Fragment wizard = addFromScheduleList(activity, FragDeviceEditSelectSchedule.class);
        nextOnPage(wizard, 0, FragScheduleAddPlug.TabFragStartingInfo.class, 0, R.id.button_ok);
        nextOnPage(wizard, 1, FragScheduleAddPlug.TabFragOnModeAdd.class, 0, R.id.button_next);
        nextOnPage(wizard, 2, FragScheduleAddPlug.TabFragAssignScheduleName.class, 0, R.id.button_ok);
        // After the name page the app asks in a dialog whether to activate the new schedule; OK
        // confirms.
        awaitTicking("asked to activate", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickInDialog(R.id.button_ok);
        // New schedules are named from new_week_program, so the list is checked by prefix.
        String newName = activity.getString(R.string.new_week_program);
        awaitTicking("the plug's schedule listed", () -> shownFragment(activity) instanceof FragDeviceEditSelectSchedule
                && shownTexts(activity).stream().anyMatch(t -> t.startsWith(newName)));
    }

    @Test
    public void locateBlinksTheHeaterAndReadTestReadsIt() {
        BleHeaterStandIn heater = device("AA:BB:CC:00:00:04", 13, 0x4455667788L);
        MainActivity activity = startSignedUp();
        addEcoHeater(activity, "Hall heater");
        openDevice(activity, "Living room", "Hall heater");

        awaitTicking("Locate", () -> findShown(activity.getWindow().getDecorView(), R.id.button_locate_device) != null);
        // Counted before the click, so exactly one more blink is awaited.
        int blinksBefore = heater.getBlinks();
        findShown(activity.getWindow().getDecorView(), R.id.button_locate_device).performClick();
        // The heater stops blinking a moment before its answer closes the app's "blinking" dialog.
        awaitTicking("the blink", () -> heater.getBlinks() == blinksBefore + 1 && !heater.isBlinking()
                && !ShadowDialog.getLatestDialog().isShowing());

        // Read test starts once no other Bluetooth request of the app is running.
        awaitTicking("the read test", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing() && shown.findViewById(R.id.textView) != null) {
                return true;
            }
            // Each false return lets awaitTicking try again, so Read test is pressed on every tick
            // until a dialog with a textView shows.
            findShown(activity.getWindow().getDecorView(), R.id.button_read_test).performClick();
            return false;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView log = dialog.findViewById(R.id.textView);
        // The dialog's log is polled until it shows a read, then the dialog is closed.
        awaitTicking("a read", () -> log.getText().toString().contains("Read 0"));
        dialog.dismiss();
    }

    @Test
    public void aGeneration2HeaterIsMovedToAnotherRouter() {
        BleHeaterStandIn heater = device("AA:BB:CC:00:00:05", 5, 0x5566778899L);
        heater.networks.put("HomeNet", "right-pass1");
        heater.networks.put("NewRouter", "new-pass22");
        MainActivity activity = startSignedUp();
        addGeneration2Heater(activity, R.id.layout_add_heater_ble, "HomeNet", "right-pass1", "Kitchen heater");

        openDevice(activity, "Living room", "Kitchen heater");
        // Change router opens the Wi-Fi connect page; the heater's list then offers NewRouter.
        findShown(shownFragment(activity).requireView(), R.id.layout_change_router).performClick();
        step(activity, "Connect the heater to Wi-Fi");
        joinWifi(activity, "NewRouter", "new-pass22");
        awaitTicking("the change", () -> shownTexts(activity).contains("The device is now connected to the new Wi-Fi network."));
        assertEquals("NewRouter", heater.getJoinedNetwork());
        // OK closes the success message and returns to the device screen.
        tapText(activity, "OK");
        awaitTicking("the device screen", () -> shownFragment(activity) instanceof FragDeviceEdit);
        // the screen shows the network of the device's record, as the app last read it: open it again
        awaitTicking("the new network on the device screen", () -> {
            // When the device screen is not shown, its row is tapped to open it; when it shows the
            // old network, back leaves it. Each tick thus reopens the screen until it reads
            // NewRouter.
            if (!(shownFragment(activity) instanceof FragDeviceEdit)) {
                tapText(activity, "Kitchen heater");
                return false;
            }
            TextView network = (TextView) findShown(shownFragment(activity).requireView(), R.id.text_network_name);
            if (!"NewRouter".equals(network.getText().toString())) {
                pressBack(activity);
                return false;
            }
            return true;
        });
    }

    /**
     * An available firmware entry for the device type, hardware and version, with a 5000-byte
     * image that is zero except for the descriptor text written at offset 3000.
     */
    private static Firmware firmware(int type, String hardware, String version) {
        byte[] image = new byte[5000];
        // ASCII text naming the hardware and firmware versions; the ip part keeps its %d
        // placeholders as they are.
        byte[] names = ("hardwareVersion=" + hardware + "&firmwareVersion=" + version + "&ip=%d.%d.%d.%d").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(names, 0, image, 3000, names.length);
        Firmware firmware = new Firmware();
        firmware.setDeviceType((long) type);
        firmware.setHardwareVersion(hardware);
        firmware.setVersion(version);
        firmware.setType(1);
        firmware.setAvailable(true);
        firmware.setData(image);
        firmware.setHash("00112233445566778899aabbccddeeff");
        return firmware;
    }

    @Test
    public void theFirmwareOfferedForItsHardwareIsWrittenToTheHeaterOverBluetooth() {
        BleHeaterStandIn heater = device("AA:BB:CC:00:00:06", 13, 0x66778899AAL);
        Firmware offered = firmware(13, heater.getHardwareVersion(), "1.3.0.0");
        CloudStandIn.addFirmware(offered, "Faster heating");
        CloudStandIn.addFirmware(firmware(13, "3.0", "1.4.0.0"), "For other hardware");
        MainActivity activity = startSignedUp();
        addEcoHeater(activity, "Hall heater");
        openDevice(activity, "Living room", "Hall heater");
        // The firmware row is clicked on each tick while the device screen shows, until the
        // upgrade screen replaces it.
        awaitTicking("the upgrade screen", () -> {
            if (shownFragment(activity) instanceof FragDeviceEdit) {
                findShown(shownFragment(activity).requireView(), R.id.layout_firmware).performClick();
            }
            return shownFragment(activity) instanceof FragDeviceEditFirmwareUpgrade;
        });
        assertTrue(shownTexts(activity).contains("New version: 1.3.0.0"));
        tapText(activity, "Upgrade");
        awaitTicking("the upgraded heater", () -> shownFragment(activity) instanceof FragDeviceEdit
                && shownTexts(activity).contains("1.3.0.0"));
        assertEquals("1.3.0.0", heater.firmwareText());
        assertArrayEquals(offered.getData(), heater.getFirmwareImage());
    }

    @Test
    public void aZonesPlusReachesABleOnlyHeater() {
        BleHeaterStandIn heater = device("AA:BB:CC:00:00:09", 13, 0x99AABBCCDDL);
        MainActivity activity = startSignedUp();
        addEcoHeater(activity, "Hall heater");
        // The zone's target before the change; one tap of increase must reach the heater as 100
        // more, so a scheduled 2000 arrives as 2100.
        int scheduled = zoneAt(user, "Living room").getTargetTemperature();
        touch(besideText(activity, "Living room", R.id.button_increase));
        // A target over the schedule's asks in a dialog first; OK confirms it.
        clickInDialog(R.id.button_ok); // a new target over the schedule's asks first
        awaitTicking("the new target at the heater", () -> heater.getTarget() == scheduled + 100);
    }

    @Test
    public void theBackgroundSyncWritesAZonesNewOpenWindowSettingAndReportsTheTemperature() {
        BleHeaterStandIn heater = device("AA:BB:CC:00:00:07", 13, 0x778899AABBL);
        MainActivity activity = startSignedUp();
        addEcoHeater(activity, "Hall heater");
        awaitTicking("the first settings", () -> heater.getSettings() != null);
        // The first sync writes the heater's settings, with open window detection "0".
        assertEquals("0", heater.getSettings().get("ow"));

        tapText(activity, shownTexts(activity).stream().filter(t -> t.startsWith("Living room")).findFirst().get());
        awaitTicking("the room", () -> shownTexts(activity).contains("Edit"));
        tapText(activity, "Edit");
        awaitTicking("the room's settings", () -> findShown(activity.getWindow().getDecorView(), R.id.switch_open_window) != null);
        ((CompoundButton) findShown(activity.getWindow().getDecorView(), R.id.switch_open_window)).toggle();
        // Back leaves the room's settings; the background sync must then carry "ow" as "1" to the
        // heater.
        pressBack(activity);
        awaitTicking("open window detection on the heater", () -> "1".equals(heater.getSettings().get("ow")));

        // Temperatures are in hundredths of a degree: 2150 must show as 21.5° and reach the cloud
        // record as 2150.
        heater.setTemperature(2150);
        awaitTicking("the new temperature", () -> shownTexts(activity).contains("21.5°"));
        ClientErrorHolder error = new ClientErrorHolder();
        assertEquals(Integer.valueOf(2150), cloud().requestGetDevice(heater.getCloudId(), error).getCurrentTemperature());
    }
}
