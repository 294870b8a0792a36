package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.HomesInfo;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.fragments.FragHomes;
import com.ralnerix.smarthome.heater.fragments.FragSetAway;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs of the homes, zone, schedule, home and invitation screens, each through the screens
 * against the cloud stand-in, read back at the stand-in as the signed-up user.
 */
public class HomeMendsScreenTest extends ScreenTestBase {

    /** The stand-in, asked as the test's user. */
    private SmartHeaterCloudClient standIn;

    @Test
    public void awayIsSetForTheWholeHomeWithTheZonesAwayTemperatureUnsetAndCancelled() {
        MainActivity activity = openHomes();
        for (Zone zone : homesInfo().getZones()) {
            assertEquals(null, zone.getAwayTemperature());
        }

        click(activity, R.id.button_away);
        assertTrue(shownFragment(activity) instanceof FragSetAway);
        click(activity, R.id.button_ok);
        confirmDialog();
        CloudDataManagerTest.await("away at the stand-in", () -> homesInfo().getZones().stream().allMatch(Zone::isAway));
        for (Zone zone : homesInfo().getZones()) {
            assertEquals(Integer.valueOf(DefaultHeatingModeType.Antifrost.getDefaultTemperature()), zone.getAwayTemperature());
        }

        assertTrue(shownFragment(activity) instanceof FragHomes);
        click(activity, R.id.button_away);
        CloudDataManagerTest.await("away cancelled", () -> homesInfo().getZones().stream().noneMatch(Zone::isAway));
    }

    // ---------------------------------------------------------------- helpers

    /** Signs a new user up (terms accepted), and starts the app on its homes screen. */
    private MainActivity openHomes() {
        standIn = ProjectBaseActivity.createCloudClient(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        ClientErrorHolder error = new ClientErrorHolder();
        UserLoginData user = standIn.requestSignupNative("mends" + System.nanoTime() + "@example.com", "secret12",
                System.currentTimeMillis(), "Anna", "Berg", 0, "UTC", "en", error);
        assertEquals(0L, error.getErrorTypeId());
        standIn.setLoginData(user.getId(), user.getPrivateKey());
        standIn.setCloudVersionInfo(standIn.requestServiceVersionInfo(error));
        new CloudUserLoginData(user, null).saveAsCurrentPreferences(RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        CloudDataManagerTest.await("homes with zones", () -> shownFragment(activity) instanceof FragHomes
                && shownTexts(activity).stream().anyMatch(t -> t.startsWith("Living room")));
        return activity;
    }

    private HomesInfo homesInfo() {
        ClientErrorHolder error = new ClientErrorHolder();
        HomesInfo info = standIn.requestGetHomesInfo(0, "UTC", "en", error);
        assertEquals(0L, error.getErrorTypeId());
        return info;
    }

    private static List<String> shownTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void click(MainActivity activity, int id) {
        shownFragment(activity);
        View view = findShown(activity.getWindow().getDecorView(), id);
        assertNotNull("shown: " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shownFragment(activity);
    }

    private static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.button_ok).performClick();
        assertFalse(dialog.isShowing());
    }
}
