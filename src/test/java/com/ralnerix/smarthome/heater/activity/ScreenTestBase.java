package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    /** The shown view whose text is the given one, or null. */
    static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
