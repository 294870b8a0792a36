/*
 * Opens a new user's Bedroom schedules in MainActivity, changes them through the screens, and
 * reads the service back to check what was stored. Each test starts with openBedroomSchedules,
 * which sets the user field that the waiting lambdas read. The tests cover activating and
 * deactivating a schedule, moving two mode temperatures by key presses on their sliders, and
 * editing the week's intervals, which modeAt then checks at chosen times.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smarthome.heater.fragments.FragSchedule;
import com.ralnerix.smarthome.heater.fragments.FragScheduleEdit;
import com.ralnerix.smarthome.heater.fragments.FragZoneEditSelectSchedule;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.smarthome.heater.views.CustomTimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The schedule screens of a zone, against the cloud stand-in. */
public class ScheduleScreensTest extends ScreenTestBase {
    /**
     * These are the ids of the two heating modes, compared with what modeAt returns for a stored
     * interval.
     */
    private static final long COMFORT = DefaultHeatingModeType.Comfort.getId();
    private static final long REDUCED = DefaultHeatingModeType.Reduced.getId();

    /**
     * Set by openBedroomSchedules and read inside the await conditions, so every test must call it
     * before anything else.
     */
    private UserLoginData user;

    /** A new user's Bedroom, from the homes through its schedule button to the list of schedules. */
    private MainActivity openBedroomSchedules(String name) {
        user = signUpWithTerms(name);
        MainActivity activity = startOnHomes();
        tapText(activity, "Bedroom");
        tapText(activity, "Home");
        assertTrue(shownFragment(activity) instanceof FragZoneEditSelectSchedule);
        return activity;
    }

    @Test
    public void anotherScheduleIsActivatedThenManualControl() {
        MainActivity activity = openBedroomSchedules("sched");

        tapText(activity, "Office");
        assertTrue(shownFragment(activity) instanceof FragSchedule);
        tapText(activity, "Activate");
        clickInDialog(R.id.button_ok);
        pressBack(activity);
        CloudDataManagerTest.await("Office at the service", () -> "Office".equals(zoneAt(user, "Bedroom").getScheduleName()));
        assertFalse(zoneAt(user, "Bedroom").isManualSchedule());

        tapText(activity, "Office");
        tapText(activity, "Deactivate");
        clickInDialog(R.id.button_ok);
        pressBack(activity);
        // Deactivating the active schedule leaves the zone under manual control, which
        // isManualSchedule reports.
        CloudDataManagerTest.await("manual control at the service", () -> zoneAt(user, "Bedroom").isManualSchedule());
    }

    @Test
    public void twoModeTemperaturesChangedReachTheService() {
        MainActivity activity = openBedroomSchedules("modes");
        tapText(activity, "Home");
        assertTrue(shownFragment(activity) instanceof FragSchedule);

        // A step of the slider is a degree: Home 20° up to 22°, Sleep 15° down to 14°.
        View homeSlider = besideText(activity, "Home", R.id.seekbar);
        key(homeSlider, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(homeSlider, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(besideText(activity, "Sleep", R.id.seekbar), KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("22°", ((TextView) besideText(activity, "Home", R.id.text_value)).getText().toString());
        assertEquals("14°", ((TextView) besideText(activity, "Sleep", R.id.text_value)).getText().toString());
        // Runs the main looper's clock 2.1 seconds on, so that updates the app posts with a delay
        // are sent before the service is polled.
        idleFor(2100);
        CloudDataManagerTest.await("both at the service", () -> {
            Schedule home = scheduleAt(user, "Bedroom", "Home");
            // The service holds targets in hundredths of a degree: 22° is 2200 and 14° is 1400.
            return home.getTargetComfort() == 2200 && home.getTargetReduced() == 1400;
        });
    }

    @Test
    public void twoIntervalsOnTwoDaysAreChangedAndStored() {
        MainActivity activity = openBedroomSchedules("week");
        tapText(activity, "Home");
        // Only waits for the Sleep slider, so that the schedule screen is shown before its edit
        // menu item is clicked.
        besideText(activity, "Sleep", R.id.seekbar);
        shadowOf(activity).clickMenuItem(R.id.menu_option_edit);
        assertTrue(shownFragment(activity) instanceof FragScheduleEdit);

        // Sleep on weekday evenings from 21:00, not 22:00, and none on Wednesday's office hours.
        tapText(activity, "22:00");
        Dialog popup = ShadowDialog.getLatestDialog();
        ((CustomTimePicker) popup.findViewById(R.id.timePickerFrom)).setCurrentHour(21);
        popup.findViewById(R.id.updateButton).performClick();
        // toggleDay3 is the Wednesday toggle in the row that starts at 08:00.
        besideText(activity, "08:00", R.id.toggleDay3).performClick();
        pressBack(activity);

        long homeId = scheduleAt(user, "Bedroom", "Home").getId();
        // Monday 21:30 reading Reduced shows the new start is stored. The checks after it confirm
        // that Monday 20:30 stays Comfort, that Wednesday 10:00 is Comfort without the office
        // interval, that Tuesday 10:00 keeps it, and that Wednesday evening also starts early.
        CloudDataManagerTest.await("the week at the service", () -> modeAt(user, homeId, 1, 21, 30) == REDUCED);
        assertEquals(COMFORT, modeAt(user, homeId, 1, 20, 30));
        assertEquals(COMFORT, modeAt(user, homeId, 3, 10, 0));
        assertEquals(REDUCED, modeAt(user, homeId, 2, 10, 0));
        assertEquals(REDUCED, modeAt(user, homeId, 3, 21, 30));
    }

    /** The heating mode the stored schedule runs at the time of the week (day 1 is Monday). */
    private static long modeAt(UserLoginData user, long scheduleId, int day, int hour, int minute) {
        // Converts the day and time to the week time that interval bounds use; both bounds count
        // as inside.
        int time = ScheduleInterval.getIntervalTime(day, hour, minute);
        for (ScheduleInterval interval : clientOf(user.getId(), user.getPrivateKey()).requestGetScheduleInfo(scheduleId, null).getPackedIntervals()) {
            if (interval.getFromTime() <= time && time <= interval.getToTime()) {
                return interval.getMode();
            }
        }
        // Returns -1 when no stored interval covers the time.
        return -1;
    }

    private static void key(View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Gives the first of the zone's schedules at the service with that name, or null when none has
     * it.
     */
    private static Schedule scheduleAt(UserLoginData user, String zoneName, String name) {
        for (Schedule schedule : clientOf(user.getId(), user.getPrivateKey()).requestGetSchedulesForZone(zoneAt(user, zoneName).getId(), null)) {
            if (name.equals(schedule.getName())) {
                return schedule;
            }
        }
        return null;
    }
}
