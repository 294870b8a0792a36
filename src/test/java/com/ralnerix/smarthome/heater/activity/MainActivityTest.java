package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.fragments.FragHomes;
import com.ralnerix.smarthome.heater.fragments.FragPreWelcome;
import com.ralnerix.smarthome.heater.fragments.FragTerms;
import com.ralnerix.smarthome.heater.fragments.FragWelcome;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void pointTheAppAtTheStandIn() throws IOException {
        System.setProperty(ProjectPreferenceUtils.SERVICE_URL_PROPERTY, CloudStandIn.startOnce());
    }

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Closes the activity, so that its data manager and telemetry stop polling. */
    @After
    public void closeActivity() {
        controller.pause().stop().destroy();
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
    static void storeNewLogin(String email) {
        ClientErrorHolder error = new ClientErrorHolder();
        UserLoginData user = ProjectBaseActivity.createCloudClient(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication())
                .requestSignupNative(email, "secret12", null, "Anna", "Berg", 0, "UTC", "en", error);
        assertEquals(0L, error.getErrorTypeId());
        new CloudUserLoginData(user, null).saveAsCurrentPreferences(RuntimeEnvironment.getApplication());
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

    @Test
    public void withoutLoginTheIntroLeadsToTheWelcomeScreen() {
        MainActivity activity = start();
        assertTrue(shownFragment(activity) instanceof FragPreWelcome);

        for (int page = 0; page < 3 && shownFragment(activity) instanceof FragPreWelcome; page++) {
            View next = findShown(shownFragment(activity).requireView(), R.id.button_ok);
            assertNotNull("intro page " + page + " has a next button", next);
            next.performClick();
        }
        Fragment shown = shownFragment(activity);
        assertTrue("welcome after the intro, not " + shown, shown instanceof FragWelcome);
        assertNotNull(findShown(shown.requireView(), R.id.sign_up_button));
        assertNotNull(findShown(shown.requireView(), R.id.button_login));
        assertEquals(View.VISIBLE, shown.requireView().getVisibility());
    }

    @Test
    public void aStoredLoginGoesThroughTheTermsToTheHomesWithTheServicesZones() {
        storeNewLogin("main" + System.nanoTime() + "@example.com");
        MainActivity activity = start();
        CloudDataManagerTest.await("terms", () -> shownFragment(activity) instanceof FragTerms);

        View terms = shownFragment(activity).requireView();
        ((CheckBox) findShown(terms, R.id.check_accept_terms)).setChecked(true);
        findShown(terms, R.id.button_done).performClick();

        List<String> texts = new ArrayList<>();
        CloudDataManagerTest.await("homes with zones", () -> {
            texts.clear();
            if (shownFragment(activity) instanceof FragHomes) {
                collectTexts(activity.getWindow().getDecorView(), texts);
            }
            return texts.stream().anyMatch(t -> t.startsWith("Living room"))
                    && texts.stream().anyMatch(t -> t.startsWith("Bedroom"));
        });

    }
}
