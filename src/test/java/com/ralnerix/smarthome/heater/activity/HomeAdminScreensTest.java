package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.UserGroup;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smarthome.heater.fragments.FragGroupAdd;
import com.ralnerix.smarthome.heater.fragments.FragGroupEdit;
import com.ralnerix.smarthome.heater.fragments.FragGroups;
import com.ralnerix.smarthome.heater.fragments.FragIntegrationRemoteUserAPIList;
import com.ralnerix.smarthome.heater.fragments.FragOverview;
import com.ralnerix.smarthome.heater.fragments.FragRemoteUserApiLinkEdit;
import com.ralnerix.smarthome.heater.fragments.FragZoneAdd;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.util.List;

import org.junit.Test;

/** Homes, rooms and integrations managed by their owner, against the cloud stand-in. */
public class HomeAdminScreensTest extends ScreenTestBase {

    /** The app of the user last signed up, on the tab (1 overview, 2 account), the texts tapped in turn. */
    private MainActivity openOnTab(int tab, String... taps) {
        MainActivity activity = startOnHomes();
        toTab(activity, tab);
        // Taps in order; each text must be on screen after the tap before it.
        for (String text : taps) {
            tapText(activity, text);
        }
        return activity;
    }

    @Test
    public void aHomeAndARoomAreCreatedButNotWithAnEmptyName() {
        UserLoginData user = signUpWithTerms("create");
        MainActivity activity = openOnTab(1, "Add home", "Next step");
        assertTrue(shownFragment(activity) instanceof FragGroupAdd);
        View screen = shownFragment(activity).requireView();
        // Saving with an empty name keeps FragGroupAdd and sets an error on the name layout.
        findShown(screen, R.id.button_ok).performClick();
        assertTrue(shownFragment(activity) instanceof FragGroupAdd);
        assertNotNull(((TextInputLayout) findShown(screen, R.id.editNameLayout)).getError());
        ((EditText) findShown(screen, R.id.editName)).setText("Cabin");
        findShown(screen, R.id.button_ok).performClick();
        assertTrue(shownFragment(activity) instanceof FragOverview);
        awaitText(activity, "Cabin");
        // The new home's id at the service, used below to prove the room did not land in it.
        long cabinId = homesAt(user).getUserGroups().stream().filter(g -> "Cabin".equals(g.getGroupName())).findAny().get().getGroupId();

        // A room, from the room choice of a heater, in the heater's home.
        tapText(activity, "Bedroom heater");
        tapText(activity, "Bedroom");
        tapText(activity, "Add room");
        assertTrue(shownFragment(activity) instanceof FragZoneAdd);
        ((EditText) findShown(shownFragment(activity).requireView(), R.id.editName)).setText("Study");
        // Back from the room screen stores the room; it shows in the list, then is read at the
        // service.
        pressBack(activity);
        awaitText(activity, "Study");
        Zone study = zoneAt(user, "Study");
        assertEquals(zoneAt(user, "Bedroom").getGroupId(), study.getGroupId());
        assertNotEquals(Long.valueOf(cabinId), study.getGroupId());
    }

    @Test
    public void aHomeIsRenamedAMemberRemovedAndOnlyAnEmptyHomeDeleted() {
        UserLoginData member = signUpWithTerms("member");
        // The owner signs up last, so openOnTab below runs the app as the owner.
        UserLoginData owner = signUpWithTerms("owner");
        long homeId = homesAt(owner).getUserGroups().get(0).getGroupId();
        assertTrue(clientOf(owner.getId(), owner.getPrivateKey()).requestInvitationAdd(member.getName(), null, homeId, false, null));
        assertTrue(clientOf(member.getId(), member.getPrivateKey()).requestAcceptInvitation(CloudStandIn.lastMailTo(member.getName()), null));
        // A second home with no devices, deleted at the end.
        clientOf(owner.getId(), owner.getPrivateKey()).requestGroupAdd("Cabin", 0L, null);
        MainActivity activity = openOnTab(2, "My homes", "My home");
        assertTrue(shownFragment(activity) instanceof FragGroupEdit);

        ((EditText) findShown(shownFragment(activity).requireView(), R.id.editName)).setText("Main house");
        // The more button on the member's row, then OK, removes the member from the home.
        besideText(activity, "Anna Berg", R.id.image_more).performClick();
        clickInDialog(R.id.button_ok);
        CloudDataManagerTest.await("the member gone", () -> homeNamed(member, "My home", homeId) == null);
        // With its devices the home stays.
        tapText(activity, "Delete home");
        // Deleting a home with devices asks to remove all devices; after OK and back the home is
        // still there, now under its new name.
        awaitText(activity, "Remove all devices");
        clickInDialog(R.id.button_ok);
        pressBack(activity);
        CloudDataManagerTest.await("the new name at the service", () -> homeNamed(owner, "Main house", homeId) != null);

        tapText(activity, "Cabin");
        tapText(activity, "Delete home");
        clickInDialog(R.id.button_ok);
        // One home left means Cabin is gone and the renamed home kept.
        CloudDataManagerTest.await("the empty home gone", () -> homesAt(owner).getUserGroups().size() == 1);
        assertTrue(shownFragment(activity) instanceof FragGroups);
    }

    @Test
    public void aRemoteApiCredentialIsCreatedRenamedAndDeleted() {
        UserLoginData user = signUpWithTerms("api");
        MainActivity activity = openOnTab(2, "Third-party integrations", "Remote API");
        assertTrue(shownFragment(activity) instanceof FragIntegrationRemoteUserAPIList);
        // Adding creates the credential at the service at once, so one link exists before any name
        // is typed.
        findShown(shownFragment(activity).requireView(), R.id.button_add).performClick();

        // The new credential opens for editing; an empty name is not taken.
        CloudDataManagerTest.await("the editor", () -> shownFragment(activity) instanceof FragRemoteUserApiLinkEdit);
        View screen = shownFragment(activity).requireView();
        assertEquals(1, links(user).size());
        ((EditText) findShown(screen, R.id.editName)).setText("");
        assertNotNull(((TextInputLayout) findShown(screen, R.id.editNameLayout)).getError());
        ((EditText) findShown(screen, R.id.editName)).setText("Heat script");
        pressBack(activity);
        // The typed name is stored as the link's client id.
        CloudDataManagerTest.await("the new name at the service", () -> "Heat script".equals(links(user).get(0).getClientId()));

        tapText(activity, "Heat script");
        tapText(activity, "Delete");
        clickInDialog(R.id.button_ok);
        CloudDataManagerTest.await("the credential gone", () -> links(user).isEmpty());
        assertTrue(shownFragment(activity) instanceof FragIntegrationRemoteUserAPIList);
    }

    private static List<RemoteUserServiceClientLink> links(UserLoginData user) {
        // Fetched anew on each call, so await sees changes at the service.
        return clientOf(user.getId(), user.getPrivateKey()).requestGetRemoteUserServiceClientLinks(null);
    }

    /** The user's home of the name and id at the service, or null. */
    private static UserGroup homeNamed(UserLoginData user, String name, long id) {
        // Both id and name must match, so a rename not yet stored, or a membership already
        // removed, gives null.
        for (UserGroup home : homesAt(user).getUserGroups()) {
            if (home.getGroupId() == id && name.equals(home.getGroupName())) {
                return home;
            }
        }
        return null;
    }
}
