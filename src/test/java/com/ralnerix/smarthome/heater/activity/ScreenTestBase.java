package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HomesInfo;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The helpers that the screen tests share: MainActivity built as the launcher builds it, against
 * the cloud stand-in, and ways to find, read and wait for what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    @BeforeClass
    public static void pointTheAppAtTheStandIn() throws IOException {
        System.setProperty(ProjectPreferenceUtils.SERVICE_URL_PROPERTY, CloudStandIn.startOnce());
    }

    protected ActivityController<MainActivity> controller;

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Closes the activity, so that its data manager and telemetry stop polling. */
    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Signs a new user up at the stand-in and stores the login as the app keeps it. */
    static UserLoginData storeNewLogin(String email) {
        ClientErrorHolder error = new ClientErrorHolder();
        UserLoginData user = ProjectBaseActivity.createCloudClient(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication())
                .requestSignupNative(email, "secret12", null, "Anna", "Berg", 0, "UTC", "en", error);
        assertEquals(0L, error.getErrorTypeId());
        new CloudUserLoginData(user, null).saveAsCurrentPreferences(RuntimeEnvironment.getApplication());
        return user;
    }

    static Fragment shownFragment(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    static View findShown(View view, int id) {
        return findShown(view, v -> v.getId() == id);
    }

    static View findShown(View view, Predicate<View> wanted) {
        if (wanted.test(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- screens of a signed-in user

    /** Signs a new user up with the terms accepted and stores the login as the app keeps it. */
    static UserLoginData signUpWithTerms(String name) {
        ClientErrorHolder error = new ClientErrorHolder();
        UserLoginData user = ProjectBaseActivity.createCloudClient(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication())
                .requestSignupNative(name + System.nanoTime() + "@example.com", "secret12", System.currentTimeMillis(),
                        "Anna", "Berg", 0, "UTC", "en", error);
        assertEquals(0L, error.getErrorTypeId());
        new CloudUserLoginData(user, null).saveAsCurrentPreferences(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Starts the app on the homes screen with the stand-in's zones shown. */
    protected MainActivity startOnHomes() {
        MainActivity activity = start();
        awaitText(activity, "Bedroom");
        return activity;
    }

    /** A cloud client signed in as the user, to read and set what the stand-in holds. */
    static SmartHeaterCloudClient cloudAs(UserLoginData user) {
        SmartHeaterCloudClient client = ProjectBaseActivity.createCloudClient(new Handler(Looper.getMainLooper()),
                RuntimeEnvironment.getApplication());
        client.setLoginData(user.getId(), user.getPrivateKey());
        client.setCloudVersionInfo(client.requestServiceVersionInfo(null));
        return client;
    }

    static HomesInfo homesAt(UserLoginData user) {
        ClientErrorHolder error = new ClientErrorHolder();
        HomesInfo info = cloudAs(user).requestGetHomesInfo(0, "UTC", "en", error);
        assertEquals(0L, error.getErrorTypeId());
        return info;
    }

    static Zone zoneAt(UserLoginData user, String name) {
        for (Zone zone : homesAt(user).getZones()) {
            if (name.equals(zone.getName())) {
                return zone;
            }
        }
        return null;
    }

    /** Lets the app's clock run on, so that its delayed posts (debounces, refreshes) come due. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<String> shownTexts(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    static void awaitText(MainActivity activity, String start) {
        CloudDataManagerTest.await("a text starting with " + start,
                () -> shownTexts(activity).stream().anyMatch(t -> t.startsWith(start)));
    }

    /** The shown view with a text that starts with the given one, in the open dialog or else the screen. */
    static TextView findText(MainActivity activity, String start) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView found = dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), start) : null;
        return found != null ? found : findText(activity.getWindow().getDecorView(), start);
    }

    /** The shown text view that holds the text, or else the first that starts with it. */
    static TextView findText(View view, String start) {
        View exact = findShown(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(start));
        return (TextView) (exact != null ? exact
                : findShown(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)));
    }

    /** Taps the text, or the nearest clickable view holding it, once it shows. */
    static void tapText(MainActivity activity, String start) {
        awaitText(activity, start);
        TextView text = findText(activity, start);
        View view = text;
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with the id in the nearest row (ancestor) of the text on the shown screen. */
    static View besideText(MainActivity activity, String start, int id) {
        CloudDataManagerTest.await(start + " on the screen", () -> findText(shownFragment(activity).requireView(), start) != null);
        View row = findText(shownFragment(activity).requireView(), start);
        while (findShown(row, id) == null) {
            row = (View) row.getParent();
        }
        return findShown(row, id);
    }

    /** A finger put down on the view and lifted, for views that listen to touches, not clicks. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0f, 0f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog on top (R.id.button_ok or R.id.button_cancel). */
    static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is open", dialog != null && dialog.isShowing());
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressBack(MainActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The id of the device in the zone, as the stand-in holds it. */
    static long heaterOf(UserLoginData user, String zoneName) {
        long zoneId = zoneAt(user, zoneName).getId();
        for (HeaterInfo device : homesAt(user).getDevices()) {
            if (device.getZone() != null && device.getZone() == zoneId) {
                return device.getId();
            }
        }
        throw new AssertionError("no device in " + zoneName);
    }

    /** Taps a tab of the bottom navigation: 0 homes, 1 overview, 2 account. */
    static void toTab(MainActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabs_bottom_nav)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
