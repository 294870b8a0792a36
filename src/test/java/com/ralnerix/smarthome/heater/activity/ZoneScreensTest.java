/*
 * Drives the app's zone screens through Robolectric for newly signed-up users, and checks each
 * change both on screen and at CloudStandIn. It reads the stored zone or device back through a
 * client signed with the user's key. Each test starts on the homes list and acts on views found
 * beside a zone's name or on the shown fragment. It then idles the looper and polls with
 * CloudDataManagerTest.await until the service agrees. Targets show in whole degrees and are
 * stored in hundredths, so 35° on screen is 3500 at the service.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smarthome.heater.fragments.FragHomeZone;
import com.ralnerix.smarthome.heater.fragments.FragHomes;
import com.ralnerix.smarthome.heater.fragments.FragZoneEdit;
import com.ralnerix.smarthome.heater.fragments.FragZoneEditCalibration;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.stubs.cloud.CloudStandIn;

import org.junit.Test;

/** The zone screens of a signed-in user, against the cloud stand-in. */
public class ZoneScreensTest extends ScreenTestBase {

    @Test
    public void plusAndMinusOnTwoZonesReachTheServiceClampedAtTheLimits() {
        UserLoginData user = signUpWithTerms("zone");
        MainActivity activity = startOnHomes();

        // On the homes list: the first step leaves the schedule, which the app asks about first.
        View plus = besideText(activity, "Living room", R.id.button_increase);
        // The starting target comes from the zone's schedule, so the assertions below work
        // relative to it.
        int scheduled = degrees(besideText(activity, "Living room", R.id.text_target_temperature));
        touch(plus);
        // The first press only opens a confirmation dialog; after OK the target moves by one
        // degree.
        clickInDialog(R.id.button_ok);
        assertEquals((scheduled + 1) + "°", targetText(besideText(activity, "Living room", R.id.text_target_temperature)));
        // Thirty more presses are enough to pass the top from any scheduled value, so the display
        // has to stop at 35°.
        for (int i = 0; i < 30; i++) {
            touch(plus);
        }
        assertEquals("35°", targetText(besideText(activity, "Living room", R.id.text_target_temperature)));
        // Looper time moves 2.1 s ahead before polling, and only the final 35° is checked at the
        // service.
        idleFor(2100);
        CloudDataManagerTest.await("35° at the service", () -> zoneAt(user, "Living room").getTargetTemperature() == 3500);

        // On the zone's own screen: below 5° comes off, and no lower.
        tapText(activity, "Bedroom");
        assertTrue(shownFragment(activity) instanceof FragHomeZone);
        // A zone of Wi-Fi heaters shows its temperature in the main colour, as its target.
        assertEquals(activity.getColor(R.color.main1),
                ((TextView) findShown(shownFragment(activity).requireView(), R.id.text_current_temp)).getCurrentTextColor());
        View minus = findShown(shownFragment(activity).requireView(), R.id.button_decrease);
        View target = findShown(shownFragment(activity).requireView(), R.id.text_target_temperature);
        scheduled = degrees(target);
        touch(minus);
        clickInDialog(R.id.button_ok);
        touch(minus);
        // The confirmed first press counts as a step, so two presses give the scheduled value
        // minus two, e.g. 20° becomes 18°.
        assertEquals((scheduled - 2) + "°", targetText(target));
        for (int i = 0; i < 30; i++) {
            touch(minus);
        }
        // Off is text, not a number, so degrees() would throw here; the service holds it as a
        // target of 0.
        assertEquals("Off", targetText(target));
        idleFor(2100);
        CloudDataManagerTest.await("off at the service", () -> zoneAt(user, "Bedroom").getTargetTemperature() == 0);
        // Living room still holds 3500, so changing Bedroom left the other zone as it was.
        assertEquals(Integer.valueOf(3500), zoneAt(user, "Living room").getTargetTemperature());
    }
    @Test
    public void thePlugSwitchTurnsThePlugOnAndOffAtTheService() {
        UserLoginData user = signUpWithTerms("plug");
        // The plug is added at the service before the app starts, so it is already listed when the
        // switch is looked up.
        long plugId = CloudStandIn.addPlug(user.getId(), "Hall");
        MainActivity activity = startOnHomes();
        Switch plugSwitch = (Switch) besideText(activity, "Hall", R.id.plug_on_switch);

        // The plug follows its schedule: the app asks first, and a cancel leaves it off.
        plugSwitch.performClick();
        clickInDialog(R.id.button_cancel);
        assertFalse(plugSwitch.isChecked());
        plugSwitch.performClick();
        clickInDialog(R.id.button_ok);
        CloudDataManagerTest.await("on at the service", () -> plugAt(user, plugId).isPlugTargetState());

        // Now under manual control (seen at the next refresh), it goes off with no question.
        idleFor(10_000);
        awaitText(activity, "Manual control");
        // The switch is looked up again after the refresh rather than reused, so the click reaches
        // the view now shown beside Hall.
        plugSwitch = (Switch) besideText(activity, "Hall", R.id.plug_on_switch);
        plugSwitch.performClick();
        CloudDataManagerTest.await("off at the service", () -> !plugAt(user, plugId).isPlugTargetState());
        assertTrue(plugAt(user, plugId).isPlugManualControl());
    }

    @Test
    public void zoneSettingsAreStoredAndOnlyAnEmptyRoomIsDeleted() {
        UserLoginData user = signUpWithTerms("zedit");
        // Attic is added at the service to the user's first group with a 2000 (20°) target and no
        // devices, making it the room that can be deleted.
        clientOf(user.getId(), user.getPrivateKey()).requestZoneAdd("Attic", 2000, homesAt(user).getUserGroups().get(0).getGroupId(), null);
        MainActivity activity = startOnHomes();
        openZoneEdit(activity, "Bedroom");

        View screen = shownFragment(activity).requireView();
        EditText name = (EditText) findShown(screen, R.id.editName);
        name.setText("");
        // An empty name puts an error on its input layout.
        assertNotNull(((TextInputLayout) findShown(screen, R.id.editNameLayout)).getError());
        name.setText("Guest room");
        // Each switch is clicked once, and the check below expects all three on, so they start off
        // for this zone.
        findShown(screen, R.id.switch_child_lock).performClick();
        findShown(screen, R.id.switch_adaptive_start).performClick();
        findShown(screen, R.id.switch_open_window).performClick();
        // Bedroom still has devices, so delete only shows a notice to remove them and the room
        // stays.
        tapText(activity, "Delete room");
        awaitText(activity, "Remove all devices");
        pressBack(activity);
        // The zone is looked up by its new name, so the result stays null until the rename reaches
        // the service.
        CloudDataManagerTest.await("the settings at the service", () -> {
            Zone stored = zoneAt(user, "Guest room");
            return stored != null && stored.isHeatersLocked() && stored.isAdaptiveStartEnabled() && stored.isOpenWindowDetectionEnabled();
        });

        pressBack(activity);
        openZoneEdit(activity, "Attic");
        tapText(activity, "Delete room");
        // With no devices the delete asks for confirmation; OK removes the zone and the app
        // returns to the homes list.
        clickInDialog(R.id.button_ok);
        CloudDataManagerTest.await("the empty room gone", () -> zoneAt(user, "Attic") == null);
        assertTrue(shownFragment(activity) instanceof FragHomes);
    }

    @Test
    public void theCalibrationOffsetIsStored() {
        UserLoginData user = signUpWithTerms("calib");
        // The Bedroom heater has reported 21.5°, as a device does.
        clientOf(user.getId(), user.getPrivateKey()).requestSetBleDeviceState(heaterOf(user, "Bedroom"), 2150, 2000, null, System.currentTimeMillis(), null);
        MainActivity activity = startOnHomes();
        openZoneEdit(activity, "Bedroom");
        tapText(activity, "Temperature calibration");
        assertTrue(shownFragment(activity) instanceof FragZoneEditCalibration);
        tapText(activity, "Calibrated temperature");

        // The tenths typed into their picker: 21.8°, an offset of 0.3°.
        View tenths = findShown(findShown(shownFragment(activity).requireView(), R.id.picker_subdeg), v -> v instanceof EditText);
        tenths.requestFocus();
        ((EditText) tenths).setText("8");
        // The typed digit is taken once focus leaves the field, after which the screen shows 21.8.
        tenths.clearFocus();
        awaitText(activity, "21.8");
        idleFor(2100);
        // The stored offset is 2180 − 2150 = 30 hundredths.
        CloudDataManagerTest.await("the offset at the service", () -> Integer.valueOf(30).equals(zoneAt(user, "Bedroom").getTemperatureCalibration()));
    }

    /**
     * The zone's name must be on screen; the edit screen is opened through the options menu item
     * via Robolectric's activity shadow.
     */
    private static void openZoneEdit(MainActivity activity, String zoneName) {
        tapText(activity, zoneName);
        shadowOf(activity).clickMenuItem(R.id.menu_option_edit);
        assertTrue(shownFragment(activity) instanceof FragZoneEdit);
    }

    private static String targetText(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The whole degrees a target text shows, e.g. 20 for "20°". */
    private static int degrees(View view) {
        // Integer.parseInt throws on "Off", so this works only while the zone has a numeric
        // target.
        return Integer.parseInt(targetText(view).replace("°", ""));
    }

    /**
     * Each call builds a new client with the user's id and key and reads the plug as stored now,
     * so polling sees the latest state.
     */
    private static HeaterInfo plugAt(UserLoginData user, long plugId) {
        return clientOf(user.getId(), user.getPrivateKey()).requestGetDevice(plugId, null);
    }
}
