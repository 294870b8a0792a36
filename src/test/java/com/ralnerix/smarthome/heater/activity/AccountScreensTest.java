/*
 * Drives MainActivity and JoinGroupActivity under Robolectric against CloudStandIn, using
 * ScreenTestBase helpers to sign up, click, type, press back and wait for a fragment. Each test
 * builds its own e-mail address from System.nanoTime(), so accounts created at CloudStandIn do not
 * collide between tests. After the UI steps, results are checked in the app's stored login and at
 * the service, through a client signed with the stored user id and private key or by logging in.
 * Steps within a test depend on their order: the password is changed before the e-mail, and the
 * final login checks use both the new address and the new password. The join-link test goes from a
 * link with no token, to an invitee who is already logged in, to a new user who signs up through
 * the link.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserInGroup;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.fragments.FragAccount;
import com.ralnerix.smarthome.heater.fragments.FragAccountEdit;
import com.ralnerix.smarthome.heater.fragments.FragChangeEmail;
import com.ralnerix.smarthome.heater.fragments.FragChangeEmailConfirmCode;
import com.ralnerix.smarthome.heater.fragments.FragCloseAccount;
import com.ralnerix.smarthome.heater.fragments.FragResetNativePassword;
import com.ralnerix.smarthome.heater.fragments.FragResetNativePasswordCode;
import com.ralnerix.smarthome.heater.fragments.FragResetNativePasswordNewPassword;
import com.ralnerix.smarthome.heater.fragments.FragTerms;
import com.ralnerix.smarthome.heater.fragments.FragWelcome;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The account tab's jobs (profile, password, e-mail, log out, close) and joining a home by link. */
public class AccountScreensTest extends ScreenTestBase {

    /** A new user's homes, then the account tab. */
    private MainActivity startAtAccountTab(String email) {
        // startAtHomes leaves the app on the homes screen before the tab switch.
        MainActivity activity = startAtHomes(email);
        openAccountTab(activity);
        return activity;
    }

    private static UserLoginData standInUser(MainActivity activity) {
        CloudUserLoginData login = storedLogin(activity);
        ClientErrorHolder error = new ClientErrorHolder();
        // This asks the service rather than the app's cache, so it shows what was actually stored;
        // any error fails the test.
        UserLoginData user = clientOf(login.getLoginUserId(), login.getLoginPrivateKey()).requestGetUserInfo(error);
        assertEquals(0L, error.getErrorTypeId());
        return user;
    }

    @Test
    public void logOutReturnsToWelcomeWithoutTheStoredLogin() {
        MainActivity activity = startAtAccountTab("logout" + System.nanoTime() + "@example.com");
        clickTo(activity, R.id.button_logout, FragWelcome.class);
        // Logging out clears the stored user id.
        assertNull(storedLogin(activity).getLoginUserId());
    }

    @Test
    public void profileNamesAndPhoneAreStoredWhenLeft() {
        MainActivity activity = startAtAccountTab("profile" + System.nanoTime() + "@example.com");
        clickTo(activity, R.id.layout_my_profile, FragAccountEdit.class);
        // A 64-character first name brings up the invalid-value message.
        type(activity, R.id.editFirstName, "A".repeat(64));
        awaitText(activity, R.string.validation_invalid);
        pressBack(activity);
        awaitShown(activity, FragAccount.class);
        // Leaving while the name is invalid must not change the name the service holds.
        assertEquals("Anna", standInUser(activity).getFirstName());

        clickTo(activity, R.id.layout_my_profile, FragAccountEdit.class);
        type(activity, R.id.editFirstName, "Kari");
        type(activity, R.id.editLastName, "Holm");
        type(activity, R.id.edit_phone_no, "+47 12345678");
        pressBack(activity);
        awaitShown(activity, FragAccount.class);
        // Storing happens after the screen is left and is not immediate, so this polls until the
        // service reports the new first name before the other fields are read.
        CloudDataManagerTest.await("names stored", () -> "Kari".equals(standInUser(activity).getFirstName()));
        UserLoginData user = standInUser(activity);
        assertEquals("Holm", user.getLastName());
        assertEquals("+47 12345678", user.getPhoneNo());
        // The account screen shows first and last name joined by a space.
        assertTrue(shownTexts(activity).contains("Kari Holm"));
    }

    @Test
    public void changedPasswordAndEmailAreStoredAndLogIn() {
        String email = "change" + System.nanoTime() + "@example.com";
        MainActivity activity = startAtAccountTab(email);
        clickTo(activity, R.id.layout_my_profile, FragAccountEdit.class);
        clickTo(activity, R.id.edit_password, FragResetNativePassword.class);
        // OK here has the service mail a reset code, which lastMailTo then reads for the address.
        clickTo(activity, R.id.button_ok, FragResetNativePasswordCode.class);
        type(activity, R.id.editCode, CloudStandIn.lastMailTo(email));
        clickTo(activity, R.id.button_ok, FragResetNativePasswordNewPassword.class);
        type(activity, R.id.editPass, "changed56");
        type(activity, R.id.editPass2, "changed56");
        // With both password fields matching, the flow returns to profile editing.
        clickTo(activity, R.id.button_ok, FragAccountEdit.class);

        String newEmail = "changed" + System.nanoTime() + "@example.com";
        clickTo(activity, R.id.textEmail, FragChangeEmail.class);
        type(activity, R.id.editEmail, newEmail);
        clickTo(activity, R.id.button_ok, FragChangeEmailConfirmCode.class);
        String code = CloudStandIn.lastMailTo(newEmail);
        // A wrong code must leave the address at the service unchanged, as checked next.
        typeWrongCode(activity, code);
        assertEquals(email, standInUser(activity).getName());

        type(activity, R.id.editCode, code);
        clickTo(activity, R.id.button_ok, FragAccountEdit.class);
        assertTrue(shownTexts(activity).contains(newEmail));
        // After the correct code, the app's stored login name follows the new address.
        assertEquals(newEmail, storedLogin(activity).getLoginUserName());
        ClientErrorHolder error = new ClientErrorHolder();
        assertNotNull(logInAtStandIn(newEmail, "changed56", error));
        // The old address no longer logs in, even with the new password.
        assertNull(logInAtStandIn(email, "changed56", error));
    }

    @Test
    public void closedAccountIsGoneAtTheServiceAndTheAppIsBackOnWelcome() {
        String email = "close" + System.nanoTime() + "@example.com";
        MainActivity activity = startAtAccountTab(email);
        clickTo(activity, R.id.button_close_account, FragCloseAccount.class);
        clickTo(activity, R.id.button_close_account, FragWelcome.class);
        assertNull(storedLogin(activity).getLoginUserId());
        ClientErrorHolder error = new ClientErrorHolder();
        assertNull(logInAtStandIn(email, "secret12", error));
        // The closed account's login fails with the same error as a wrong password.
        assertEquals(ClientErrorType.BadLoginOrPassword.getId(), error.getErrorTypeId());
    }

    /** An invitation from a new owner's home; the stand-in mails its token to the invitee. */
    private static String invite(UserLoginData owner, String inviteeEmail) {
        ClientErrorHolder error = new ClientErrorHolder();
        // The id of the owner's first user group is used as the home id, so the new owner must
        // already have at least one group.
        long homeId = clientOf(owner.getId(), owner.getPrivateKey()).requestGetHomesInfo(0, "UTC", "en", error)
                .getUserGroups().get(0).getId();
        // The invitation is sent as the owner, and the call must report true.
        assertTrue(clientOf(owner.getId(), owner.getPrivateKey()).requestInvitationAdd(inviteeEmail, null, homeId, false, error));
        // The invitation token is whatever CloudStandIn last mailed to the invitee.
        return CloudStandIn.lastMailTo(inviteeEmail);
    }

    private static List<UserInGroup> members(UserLoginData owner) {
        // A fresh holder is passed, and any error it gets is not checked.
        return clientOf(owner.getId(), owner.getPrivateKey()).requestGetOwnedGroupUsers(new ClientErrorHolder());
    }

    private static ActivityController<JoinGroupActivity> openLink(String path) {
        // A VIEW intent carrying a URL on CloudStandIn's base address opens the activity as a link
        // would; setup runs it through create, start and resume.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(CloudStandIn.getBaseUrl() + path));
        return Robolectric.buildActivity(JoinGroupActivity.class, link).setup();
    }

    @Test
    public void anInvitationLinkMakesTheInviteeAMember() {
        UserLoginData owner = signUpAtStandIn("owner" + System.nanoTime() + "@example.com", System.currentTimeMillis());
        ActivityController<JoinGroupActivity> noToken = openLink("/join/");
        // With no token after the path, the activity finishes at once and shows invalid_parameters
        // in its toast's custom text view.
        assertTrue(noToken.get().isFinishing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_parameters), toast.getText().toString());

        // a logged-in invitee accepts it
        String memberEmail = "member" + System.nanoTime() + "@example.com";
        UserLoginData member = signUpAtStandIn(memberEmail, System.currentTimeMillis());
        // Saving the member as the current login makes the join screen treat the invitee as
        // already logged in.
        new CloudUserLoginData(member, null).saveAsCurrentPreferences(RuntimeEnvironment.getApplication());
        JoinGroupActivity join = openLink("/join/" + invite(owner, memberEmail)).get();
        click(join, R.id.button_join_group);
        // Joining finishes the activity only after the service answers, so the test waits for
        // that.
        CloudDataManagerTest.await("joined", join::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        // Only the member is listed among the owner's group users.
        assertEquals(List.of(member.getId()), members(owner).stream().map(UserInGroup::id).toList());

        // a new user signs up through it and is signed in
        String newEmail = "invited" + System.nanoTime() + "@example.com";
        // An empty login saved as current leaves no one logged in, so the next link goes through
        // sign-up.
        new CloudUserLoginData().saveAsCurrentPreferences(RuntimeEnvironment.getApplication());
        join = openLink("/join/" + invite(owner, newEmail)).get();
        click(join, R.id.button_join_group);
        CloudDataManagerTest.await("registered", join::isFinishing);
        assertTrue(members(owner).stream().anyMatch(m -> newEmail.equals(m.email())));
        // MainActivity is started from the intent the join screen launched, and the new user
        // should land on the terms screen with the invited address stored.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(join).getNextStartedActivity()).setup();
        awaitShown(controller.get(), FragTerms.class);
        assertEquals(newEmail, storedLogin(controller.get()).getLoginUserName());
    }
}
