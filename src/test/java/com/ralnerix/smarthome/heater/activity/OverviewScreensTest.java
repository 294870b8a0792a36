/*
 * Drives MainActivity as a newly signed-up user and checks each result both on screen and by
 * reading the service back through clientOf. One test sets a heater's rated power from the energy
 * card, reports heater states through a second client, and compares the chart total with the sum
 * totalText builds from the service's energy points. The other renames a heater from the overview
 * and waits for the new name in the list and at the service.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ralnerix.smart.heater.com.slabs.service.data.EnergyInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyPoint;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smarthome.heater.fragments.FragDeviceEdit;
import com.ralnerix.smarthome.heater.fragments.FragDeviceEditSelectPower;
import com.ralnerix.smarthome.heater.fragments.FragEnergyChart;
import com.ralnerix.smarthome.heater.fragments.FragOverview;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;

import org.junit.Test;

/** Energy, rated power and the overview of a signed-in user's homes, against the cloud stand-in. */
public class OverviewScreensTest extends ScreenTestBase {
    /**
     * In milliseconds, HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long DAY = 24L * HOUR;

    @Test
    public void theRatedPowerIsSetAndTheChartShowsTheEnergyTheServiceComputed() {
        UserLoginData user = signUpWithTerms("energy");
        long heaterId = heaterOf(user, "Bedroom");
        MainActivity activity = startOnHomes();
        tapText(activity, "Bedroom");

        // With no rated power known, the energy card asks for it first.
        tapText(activity, "Energy used today");
        tapText(activity, "Bedroom heater");
        assertTrue(shownFragment(activity) instanceof FragDeviceEditSelectPower);
        besideText(activity, "750", R.id.check).performClick();
        pressBack(activity);
        CloudDataManagerTest.await("the power at the service",
                () -> Integer.valueOf(750).equals(clientOf(user.getId(), user.getPrivateKey()).requestGetDevice(heaterId, null).getRatedPower()));
        pressBack(activity);

        // The heater reports, as a device does: an hour below its target today, and nine days ago.
        SmartHeaterCloudClient device = clientOf(user.getId(), user.getPrivateKey());
        // This is the start of the current UTC day in milliseconds: the time is divided down to
        // whole days and multiplied back, so 1.5 days past the epoch gives 86,400,000.
        long today = Math.floorDiv(System.currentTimeMillis(), DAY) * DAY;
        for (long start : new long[] {today - 9 * DAY, today}) {
            device.requestSetBleDeviceState(heaterId, 1800, 2000, null, start, null);
            // Each run reports the first value below the second (1800 under 2000) at start and
            // again an hour later, then 2100, above it, one millisecond after that hour.
            device.requestSetBleDeviceState(heaterId, 1800, 2000, null, start + HOUR, null);
            device.requestSetBleDeviceState(heaterId, 2100, 2000, null, start + HOUR + 1, null);
        }
        tapText(activity, "Energy used today");
        assertTrue(shownFragment(activity) instanceof FragEnergyChart);
        awaitText(activity, totalText(activity, user, 0));
        findShown(shownFragment(activity).requireView(), R.id.interval_switch_monthly).performClick();
        awaitText(activity, totalText(activity, user, 1));
    }

    @Test
    public void theOverviewRowsFollowADeviceRenamedOnItsOwnScreen() {
        UserLoginData user = signUpWithTerms("overview");
        MainActivity activity = startOnHomes();
        toTab(activity, 1);
        assertTrue(shownFragment(activity) instanceof FragOverview);
        tapText(activity, "Bedroom heater");
        assertTrue(shownFragment(activity) instanceof FragDeviceEdit);
        ((EditText) findShown(shownFragment(activity).requireView(), R.id.editName)).setText("Radiator");
        pressBack(activity);
        assertTrue(shownFragment(activity) instanceof FragOverview);
        awaitText(activity, "Radiator");
        // findText matches by prefix, so no shown text may still start with the old name.
        assertNull(findText(activity, "Bedroom heater"));
        long heaterId = heaterOf(user, "Bedroom");
        CloudDataManagerTest.await("the name at the service", () -> "Radiator".equals(clientOf(user.getId(), user.getPrivateKey()).requestGetDevice(heaterId, null).getName()));
    }

    /** The chart's total for this week (0) or month (1), from the energy the service holds. */
    private static String totalText(MainActivity activity, UserLoginData user, int monthly) {
        // The second argument picks the week (0) or the month (1), matching the chart's switch.
        EnergyInfo energy = clientOf(user.getId(), user.getPrivateKey()).requestGetZoneEnergyInfo(zoneAt(user, "Bedroom").getId(), monthly, 0, null);
        long wattHours = 0;
        for (EnergyPoint point : energy.getPoints()) {
            wattHours += point.getEnergy();
        }
        // The sum must reach 750 Wh, which is the rated power set above times the hour the heater
        // ran below its target.
        assertTrue(wattHours >= 750);
        // Watt-hours become kilowatt-hours for the format string, so 1500 gives 1.5.
        return String.format(activity.getString(R.string.energy_chart_total_energy_consumption), wattHours / 1000.0);
    }
}
