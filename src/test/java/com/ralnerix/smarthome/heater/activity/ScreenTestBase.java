package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.google.android.material.tabs.TabLayout;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.fragments.FragAccount;
import com.ralnerix.smarthome.heater.fragments.FragHomes;
import com.ralnerix.smarthome.heater.fragments.FragPreWelcome;
import com.ralnerix.smarthome.heater.fragments.FragWelcome;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The launcher's start with no login, through the intro to the welcome screen. */
    protected MainActivity startAtWelcome() {
        MainActivity activity = start();
        for (int page = 0; page < 3 && shownFragment(activity) instanceof FragPreWelcome; page++) {
            click(activity, R.id.button_ok);
        }
        awaitShown(activity, FragWelcome.class);
        return activity;
    }

    /** A stored login of a new user who has accepted the terms; the app opens on the homes. */
    protected MainActivity startAtHomes(String email) {
        new CloudUserLoginData(signUpAtStandIn(email, System.currentTimeMillis()), null).saveAsCurrentPreferences(RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        awaitHomes(activity);
        return activity;
    }

    /** A new account at the stand-in (password secret12), with the terms accepted at the time given. */
    static UserLoginData signUpAtStandIn(String email, Long termsAcceptTime) {
        ClientErrorHolder error = new ClientErrorHolder();
        UserLoginData user = clientOf(null, null).requestSignupNative(email, "secret12", termsAcceptTime, "Anna", "Berg", 0, "UTC", "en", error);
        assertEquals(0L, error.getErrorTypeId());
        return user;
    }

    /** Waits for the homes screen with the stand-in's starter zones. */
    static void awaitHomes(MainActivity activity) {
        CloudDataManagerTest.await("homes with zones", () -> shownFragment(activity) instanceof FragHomes
                && shownTexts(activity).stream().anyMatch(t -> t.startsWith("Living room")));
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T awaitShown(MainActivity activity, Class<T> type) {
        CloudDataManagerTest.await(type.getSimpleName(), () -> type.isInstance(shownFragment(activity)));
        return (T) shownFragment(activity);
    }

    /** Waits until the window shows the string resource's text (a field error, a snack). */
    static void awaitText(Activity activity, int stringId) {
        String text = activity.getString(stringId);
        CloudDataManagerTest.await("\"" + text + "\"", () -> shownTexts(activity).stream().anyMatch(t -> t.contains(text)));
    }

    static List<String> shownTexts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Types into the shown field, as the keyboard does. */
    static void type(Activity activity, int id, String text) {
        View field = findShown(activity.getWindow().getDecorView(), id);
        assertNotNull("field " + activity.getResources().getResourceEntryName(id), field);
        ((EditText) field).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = findShown(activity.getWindow().getDecorView(), id);
        assertNotNull("shown " + activity.getResources().getResourceEntryName(id), view);
        assertTrue(activity.getResources().getResourceEntryName(id) + " enabled", view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UserLoginData logInAtStandIn(String email, String password, ClientErrorHolder error) {
        return clientOf(null, null).requestLoginNative(email, password, null, 0, "UTC", "en", error);
    }

    /** The login the app keeps in its preferences. */
    static CloudUserLoginData storedLogin(Activity activity) {
        CloudUserLoginData stored = new CloudUserLoginData();
        stored.loadCurrentPreferences(activity);
        return stored;
    }

    /** Clicks and waits for the screen that the click leads to. */
    static <T extends Fragment> T clickTo(MainActivity activity, int id, Class<T> next) {
        click(activity, id);
        return awaitShown(activity, next);
    }

    /** Types the mailed code with its first digit changed, and waits for the app to refuse it. */
    static void typeWrongCode(MainActivity activity, String mailedCode) {
        type(activity, R.id.editCode, (mailedCode.charAt(0) == '1' ? "2" : "1") + mailedCode.substring(1));
        click(activity, R.id.button_ok);
        awaitText(activity, R.string.error_code_invalid);
    }

    /** The bottom navigation's account tab. */
    static void openAccountTab(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs_bottom_nav);
        tabs.getTabAt(FragAccount.NAVIGATION_INDEX).view.performClick();
        awaitShown(activity, FragAccount.class);
    }

    /** The app's cloud client, logged in as the user, to read what the stand-in holds. */
    static SmartHeaterCloudClient clientOf(Long userId, String privateKey) {
        SmartHeaterCloudClient client = ProjectBaseActivity.createCloudClient(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        client.setLoginData(userId, privateKey);
        client.setCloudVersionInfo(client.requestServiceVersionInfo(new ClientErrorHolder()));
        return client;
    }
}
