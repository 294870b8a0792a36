package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HomesInfo;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smarthome.heater.data.HomeType;
import com.ralnerix.smarthome.heater.fragments.FragDeviceEditSelectSchedule;
import com.ralnerix.smarthome.heater.fragments.FragGroupAddSelectType;
import com.ralnerix.smarthome.heater.fragments.FragGroupEdit;
import com.ralnerix.smarthome.heater.fragments.FragGroupEditSelectRegion;
import com.ralnerix.smarthome.heater.fragments.FragGroups;
import com.ralnerix.smarthome.heater.fragments.FragHomeZone;
import com.ralnerix.smarthome.heater.fragments.FragHomes;
import com.ralnerix.smarthome.heater.fragments.FragInviteUser;
import com.ralnerix.smarthome.heater.fragments.FragSchedule;
import com.ralnerix.smarthome.heater.fragments.FragScheduleAddHeating;
import com.ralnerix.smarthome.heater.fragments.FragScheduleAddPlug;
import com.ralnerix.smarthome.heater.fragments.FragSetAway;
import com.ralnerix.smarthome.heater.fragments.FragZoneEdit;
import com.ralnerix.smarthome.heater.fragments.FragZoneEditEvents;
import com.ralnerix.smarthome.heater.fragments.FragZoneEditSelectSchedule;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs of the homes, zone, schedule, home and invitation screens, each through the screens
 * against the cloud stand-in, read back at the stand-in as the signed-up user.
 */
public class HomeMendsScreenTest extends ScreenTestBase {

    /** The stand-in, asked as the test's user. */
    private UserLoginData user;
    /**
     * Signed in as user; null, like user, until signUp runs.
     */
    private SmartHeaterCloudClient standIn;

    @Test
    public void awayIsSetForTheWholeHomeWithTheZonesAwayTemperatureUnsetAndCancelled() {
        MainActivity activity = openHomes();
        for (Zone zone : homesInfo().getZones()) {
            // No zone has an away temperature before away is set.
            assertEquals(null, zone.getAwayTemperature());
        }

        click(activity, R.id.button_away);
        assertTrue(shownFragment(activity) instanceof FragSetAway);
        // OK on the away screen, then OK in the confirming dialog, sets away for every zone.
        click(activity, R.id.button_ok);
        clickInDialog(R.id.button_ok);
        CloudDataManagerTest.await("away at the stand-in", () -> homesInfo().getZones().stream().allMatch(Zone::isAway));
        for (Zone zone : homesInfo().getZones()) {
            // Each zone takes the Antifrost mode's default temperature as its away temperature.
            assertEquals(Integer.valueOf(DefaultHeatingModeType.Antifrost.getDefaultTemperature()), zone.getAwayTemperature());
        }

        assertTrue(shownFragment(activity) instanceof FragHomes);
        // The same button on the homes screen now cancels away for every zone.
        click(activity, R.id.button_away);
        CloudDataManagerTest.await("away cancelled", () -> homesInfo().getZones().stream().noneMatch(Zone::isAway));
    }

    @Test
    public void alertLimitsAreStoredAsEntered() {
        MainActivity activity = openHomes();
        tapText(activity, "Living room");
        assertTrue(shownFragment(activity) instanceof FragHomeZone);
        shadowOf(activity).clickMenuItem(R.id.menu_option_edit);
        assertTrue(shownFragment(activity) instanceof FragZoneEdit);
        click(activity, R.id.layout_temperature_events);
        assertTrue(shownFragment(activity) instanceof FragZoneEditEvents);

        View events = shownFragment(activity).requireView();
        ((CompoundButton) events.findViewById(R.id.switch_enabled)).setChecked(true);
        // The test expects picker values 100 above the degree: 110 is stored as 1000 and 126 as
        // 2600, whole degrees in hundredths.
        pick(events.findViewById(R.id.pickerMinDeg), 100 + 10);
        pick(events.findViewById(R.id.pickerMaxDeg), 100 + 26);
        // Back from the events screen is what sends the limits.
        activity.onBackPressed();
        CloudDataManagerTest.await("limits at the stand-in", () -> {
            Zone zone = zoneAt(user, "Living room");
            return zone.isTemperatureEventsEnabled() && Integer.valueOf(1000).equals(zone.getLowerTemperatureLimit())
                    && Integer.valueOf(2600).equals(zone.getUpperTemperatureLimit());
        });
    }

    @Test
    public void theHomeTypeIsKeptWhenThePickerIsLeftWithoutAChoice() {
        signUp();
        long homeId = homesInfo().getUserGroups().get(0).getGroupId();
        // House is set at the service before the app starts, so the edit screen opens with it.
        assertTrue(standIn.requestSetGroupData(homeId, "My home", HomeType.House.getId(), null, new ClientErrorHolder()));
        MainActivity activity = startOnHomes();
        openHomeSettings(activity);

        click(activity, R.id.editType);
        assertTrue(shownFragment(activity) instanceof FragGroupAddSelectType);
        // Back from the type picker with no choice made.
        activity.onBackPressed();
        assertTrue(shownFragment(activity) instanceof FragGroupEdit);
        assertEquals(activity.getString(HomeType.House.getStringId()),
                ((TextView) findShown(activity.getWindow().getDecorView(), R.id.editType)).getText().toString());
        activity.onBackPressed();
        shownFragment(activity);
        // The service must still hold House's id after leaving the home's screen.
        assertEquals(Long.valueOf(HomeType.House.getId()), homesInfo().getUserGroups().get(0).getHouseTypeId());
    }

    @Test
    public void aLimitedInvitationIsStoredAsNotOwnerAndListedAsPending() {
        MainActivity activity = openHomes();
        openHomeSettings(activity);
        click(activity, R.id.button_add);
        assertTrue(shownFragment(activity) instanceof FragInviteUser);

        // nanoTime makes the address new on each run, so the lookup below finds only this
        // invitation.
        String invitee = "guest" + System.nanoTime() + "@example.com";
        ((EditText) findShown(activity.getWindow().getDecorView(), R.id.editEmail)).setText(invitee);
        click(activity, R.id.button_invitation_limited);
        click(activity, R.id.button_ok);
        CloudDataManagerTest.await("the invitation at the stand-in", () -> CloudStandIn.invitationMakesOwner(invitee) != null);
        assertEquals(Boolean.FALSE, CloudStandIn.invitationMakesOwner(invitee));

        CloudDataManagerTest.await("the pending row", () -> shownFragment(activity) instanceof FragGroupEdit
                && shownTexts(activity).contains(invitee + " (invitation pending)"));
    }

    @Test
    public void aHeatingScheduleIsCreatedAndActivatedForAZone() {
        MainActivity activity = openHomes();
        tapText(activity, "Living room");
        click(activity, R.id.button_schedule);
        Fragment wizard = addFromScheduleList(activity, FragZoneEditSelectSchedule.class);
        assertTrue(wizard instanceof FragScheduleAddHeating);
        // Page indexes 0 to 4 follow the wizard's order; the two mode pages share one class and
        // are told apart by the instance index 0 and 1.
        nextOnPage(wizard, 0, FragScheduleAddHeating.TabFragStartingInfo.class, 0, R.id.button_ok);
        nextOnPage(wizard, 1, FragScheduleAddHeating.TabFragComfortTemp.class, 0, R.id.button_ok);
        nextOnPage(wizard, 2, FragScheduleAddHeating.TabFragModeAdd.class, 0, R.id.button_next);
        nextOnPage(wizard, 3, FragScheduleAddHeating.TabFragModeAdd.class, 1, R.id.button_next);
        nextOnPage(wizard, 4, FragScheduleAddHeating.TabFragAssignScheduleName.class, 0, R.id.button_ok);
        CloudDataManagerTest.await("the new schedule", () -> shownFragment(activity) instanceof FragSchedule);

        // The toggle on the new schedule's screen, confirmed in the dialog, activates it for the
        // zone.
        click(activity, R.id.button_toggle);
        clickInDialog(R.id.button_ok);
        activity.onBackPressed();
        String newName = activity.getString(R.string.new_week_program);
        CloudDataManagerTest.await("the zone runs it", () -> {
            Zone zone = zoneAt(user, "Living room");
            // The zone runs it once its schedule name starts with new_week_program and the zone is
            // not on a manual schedule.
            return zone.getScheduleName().startsWith(newName) && !zone.isManualSchedule();
        });
    }

    @Test
    public void aPlugScheduleIsMadeAndListed() {
        signUp();
        HeaterInfo plug = homesInfo().getDevices().stream().filter(d -> d.getName().startsWith("Bedroom")).findFirst().orElseThrow();
        ClientErrorHolder error = new ClientErrorHolder();
        // The Bedroom device is registered as a plug at the service before the app starts, with
        // the PLUG type id.
        assertNotNull(standIn.requestDeviceBleRegistered(plug.getId(), 0, (int) DeviceType.PLUG.getId(), null, error));
        MainActivity activity = startOnHomes();

        View plugSchedule = zoneScheduleButton(activity, "Bedroom");
        // With no plug schedule yet, the zone's button reads Off.
        assertEquals("Off", ((TextView) plugSchedule).getText().toString());
        plugSchedule.performClick();
        Fragment wizard = addFromScheduleList(activity, FragDeviceEditSelectSchedule.class);
        assertTrue(wizard instanceof FragScheduleAddPlug);
        nextOnPage(wizard, 0, FragScheduleAddPlug.TabFragStartingInfo.class, 0, R.id.button_ok);
        nextOnPage(wizard, 1, FragScheduleAddPlug.TabFragOnModeAdd.class, 0, R.id.button_next);
        nextOnPage(wizard, 2, FragScheduleAddPlug.TabFragAssignScheduleName.class, 0, R.id.button_ok);
        CloudDataManagerTest.await("asked to activate", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickInDialog(R.id.button_ok);

        String newName = activity.getString(R.string.new_week_program);
        CloudDataManagerTest.await("the plug's schedule listed", () -> shownFragment(activity) instanceof FragDeviceEditSelectSchedule
                && shownTexts(activity).stream().anyMatch(t -> t.startsWith(newName)));
        tapText(activity, newName);
        assertTrue(shownFragment(activity) instanceof FragSchedule);
        // The schedule id comes from the device's record, then the schedule itself from the
        // service; it must not be the default one.
        Schedule made = standIn.requestGetSchedule(deviceNamed(plug.getName()).getPlugScheduleId(), error);
        assertTrue(made.getName().startsWith(newName));
        assertFalse(made.getIsDefault());
    }

    @Test
    public void aHomesRegionIsPickedFromTheOverviewResetAndFoundByLocation() {
        long regionId = CloudStandIn.addRegion("Fjordland", Locale.getDefault().getCountry(), 60.4, 5.3);
        MainActivity activity = openHomes();
        toTab(activity, 1);
        tapText(activity, "My home");
        assertTrue(shownFragment(activity) instanceof FragGroupEdit);
        // A home with no region shows None.
        assertEquals("None", regionText(activity));

        pickRegion(activity, "Fjordland");
        CloudDataManagerTest.await("the region at the stand-in", () -> Long.valueOf(regionId).equals(homesInfo().getUserGroups().get(0).getRegionId()));
        CloudDataManagerTest.await("the region's name in the row", () -> "Fjordland".equals(regionText(activity)));
        // Picking None clears the region at the service and in the row.
        pickRegion(activity, "None");
        CloudDataManagerTest.await("no region at the stand-in", () -> homesInfo().getUserGroups().get(0).getRegionId() == null);
        CloudDataManagerTest.await("none in the row", () -> "None".equals(regionText(activity)));

        // the phone's last known position, through the network provider, with GPS off
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // Fine location is granted only now, just before the region's location button is pressed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(activity, R.id.layout_region);
        click(activity, R.id.button_location);
        // The position is shown rounded to one decimal: 59.91 becomes 59.9 and 10.75 becomes 10.8.
        awaitText(activity, "Automatic (59.9, 10.8)");
    }

    // ---------------------------------------------------------------- helpers

    private static String regionText(MainActivity activity) {
        return ((TextView) findShown(shownFragment(activity).requireView(), R.id.text_region)).getText().toString();
    }

    /** From the home's screen, its region row, the region's row in the list, and back. */
    private static void pickRegion(MainActivity activity, String name) {
        click(activity, R.id.layout_region);
        assertTrue(shownFragment(activity) instanceof FragGroupEditSelectRegion);
        // The check beside the name selects that row; None is a row of its own.
        besideText(activity, name, R.id.check).performClick();
        activity.onBackPressed();
        assertTrue(shownFragment(activity) instanceof FragGroupEdit);
    }

    private MainActivity openHomes() {
        signUp();
        return startOnHomes();
    }

    /** Signs a new user up (terms accepted) at the stand-in, and keeps the login as the app does. */
    private void signUp() {
        user = signUpWithTerms("mends");
        // The client keeps the same login, so tests read the service as this user.
        standIn = clientOf(user.getId(), user.getPrivateKey());
    }

    private HomesInfo homesInfo() {
        return homesAt(user);
    }

    /** The Account tab, its homes, then the home's row. */
    private static void openHomeSettings(MainActivity activity) {
        openAccountTab(activity);
        click(activity, R.id.layout_my_homes);
        CloudDataManagerTest.await("my homes", () -> shownFragment(activity) instanceof FragGroups
                && shownTexts(activity).contains("My home"));
        tapText(activity, "My home");
        CloudDataManagerTest.await("home settings", () -> shownFragment(activity) instanceof FragGroupEdit);
    }

    /** Turns the picker to the value as a user's swipe does. */
    private static void pick(NumberPicker picker, int value) {
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand
        // with the old and new values.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private HeaterInfo deviceNamed(String name) {
        // orElseThrow fails the test when no device has that exact name.
        return homesInfo().getDevices().stream().filter(d -> name.equals(d.getName())).findFirst().orElseThrow();
    }

    /** The schedule button in the homes screen's row of the zone. */
    private static View zoneScheduleButton(MainActivity activity, String zoneName) {
        CloudDataManagerTest.await("the zone's row", () -> shownFragment(activity) instanceof FragHomes
                && shownTexts(activity).contains(zoneName));
        View row = findText(activity.getWindow().getDecorView(), zoneName);
        // Climbs to the RecyclerView's direct child, the zone's row, so the button found belongs
        // to that row and not to another zone.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return findShown(row, R.id.button_schedule);
    }
}
