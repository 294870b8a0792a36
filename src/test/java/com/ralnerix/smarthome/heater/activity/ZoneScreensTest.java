package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smarthome.heater.fragments.FragHomeZone;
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
        touch(plus);
        clickInDialog(R.id.button_ok);
        for (int i = 0; i < 15; i++) {
            touch(plus);
        }
        awaitText(activity, "35");
        idleFor(2100);
        CloudDataManagerTest.await("35° at the service", () -> zoneAt(user, "Living room").getTargetTemperature() == 3500);

        // On the zone's own screen: below 5° comes off, and no lower.
        tapText(activity, "Bedroom");
        assertTrue(shownFragment(activity) instanceof FragHomeZone);
        View minus = findShown(shownFragment(activity).requireView(), R.id.button_decrease);
        touch(minus);
        clickInDialog(R.id.button_ok);
        for (int i = 0; i < 17; i++) {
            touch(minus);
        }
        idleFor(2100);
        CloudDataManagerTest.await("off at the service", () -> zoneAt(user, "Bedroom").getTargetTemperature() == 0);
        assertEquals(Integer.valueOf(3500), zoneAt(user, "Living room").getTargetTemperature());
    }
    @Test
    public void thePlugSwitchTurnsThePlugOnAndOffAtTheService() {
        UserLoginData user = signUpWithTerms("plug");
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
        plugSwitch = (Switch) besideText(activity, "Hall", R.id.plug_on_switch);
        plugSwitch.performClick();
        CloudDataManagerTest.await("off at the service", () -> !plugAt(user, plugId).isPlugTargetState());
        assertTrue(plugAt(user, plugId).isPlugManualControl());
    }

    private static HeaterInfo plugAt(UserLoginData user, long plugId) {
        return cloudAs(user).requestGetDevice(plugId, null);
    }
}
