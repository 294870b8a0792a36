package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HomesInfo;
import com.ralnerix.smart.heater.database.data.Zone;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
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

    /**
     * Signs a new user up at the stand-in, with the terms accepted at the time given (null: not
     * yet), and stores the login as the app keeps it.
     */
    static UserLoginData storeNewLogin(String email, Long termsAcceptTime) {
        UserLoginData user = signUpAtStandIn(email, termsAcceptTime);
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
        storeNewLogin(email, System.currentTimeMillis());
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

    // ---------------------------------------------------------------- screens of a signed-in user

    /** Signs a new user up with the terms accepted and stores the login as the app keeps it. */
    static UserLoginData signUpWithTerms(String name) {
        return storeNewLogin(name + System.nanoTime() + "@example.com", System.currentTimeMillis());
    }

    /** Starts the app on the homes screen with the stand-in's zones shown. */
    protected MainActivity startOnHomes() {
        MainActivity activity = start();
        awaitText(activity, "Bedroom");
        return activity;
    }

    static HomesInfo homesAt(UserLoginData user) {
        ClientErrorHolder error = new ClientErrorHolder();
        HomesInfo info = clientOf(user.getId(), user.getPrivateKey()).requestGetHomesInfo(0, "UTC", "en", error);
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

    static List<String> shownTexts(Activity activity) {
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

    /** The back key, pressed and let go. */
    static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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

    /**
     * Waits as CloudDataManagerTest.await does, but lets the main looper's clock run on meanwhile
     * (a little faster than the wall clock), so that what the app posts with a delay falls due.
     */
    protected static void awaitTicking(String what, BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Waits for the schedule list, scrolls to its add row and taps it; gives the wizard it opens. */
    static Fragment addFromScheduleList(MainActivity activity, Class<? extends Fragment> list) {
        CloudDataManagerTest.await("the schedule list", () -> list.isInstance(shownFragment(activity))
                && scrolledToEnd(activity) && findShown(activity.getWindow().getDecorView(), R.id.layout_add) != null);
        click(activity, R.id.layout_add);
        return shownFragment(activity);
    }

    /** Scrolls the shown list to its last row, as a swipe does. */
    static boolean scrolledToEnd(MainActivity activity) {
        RecyclerView list = (RecyclerView) findShown(activity.getWindow().getDecorView(), R.id.recycler_view);
        if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return list != null;
    }

    /** Waits for the wizard's page, then taps the button on it (the nth tab of its class). */
    static void nextOnPage(Fragment wizard, int page, Class<? extends Fragment> type, int nth, int buttonId) {
        ViewPager pager = wizard.requireView().findViewById(R.id.pager);
        CloudDataManagerTest.await("page " + page, () -> pager.getCurrentItem() == page);
        Fragment tab = wizard.getChildFragmentManager().getFragments().stream().filter(type::isInstance).skip(nth)
                .findFirst().orElseThrow();
        tab.requireView().findViewById(buttonId).performClick();
        shownFragment((MainActivity) wizard.requireActivity());
    }
}
