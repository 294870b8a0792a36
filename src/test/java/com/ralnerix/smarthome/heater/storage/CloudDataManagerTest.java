/*
 * Exercises sign-up, login, the homes fetch and a zone target change against CloudStandIn, whose
 * address is set as a system property before any test runs. Clients are built as the app builds
 * them, with a Handler on the main looper. The await helper idles that looper between short sleeps
 * so that queued results are delivered, and ZoneScreensTest reuses it. fetchZones turns the
 * manager's stream of callbacks into one final, fresh list of zones.
 */
package com.ralnerix.smarthome.heater.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smarthome.heater.activity.ProjectBaseActivity;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud client and data manager joined as MainActivity joins them (createCloudClient,
 * setLoginData, startUp), against the service stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDataManagerTest {
    /**
     * One password serves every account, so the login tests can repeat it and build a wrong one
     * from it.
     */
    private static final String PASSWORD = "secret12";

    @BeforeClass
    public static void pointTheAppAtTheStandIn() throws IOException {
        // This has to run before any client is created, so that all of them reach CloudStandIn at
        // the address startOnce returns.
        System.setProperty(ProjectPreferenceUtils.SERVICE_URL_PROPERTY, CloudStandIn.startOnce());
    }

    /**
     * Polls done up to 400 times, each time running the main looper's due tasks and then sleeping
     * 25 ms, about 10 s in all. Done is checked once more, so a late success still passes, while a
     * false result fails with what.
     */
    public static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure, so callers need not declare the checked
                // exception.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    private static SmartHeaterCloudClient newClient() {
        Context context = RuntimeEnvironment.getApplication();
        // Each call gives a new client whose Handler is on the main looper that await drives.
        return ProjectBaseActivity.createCloudClient(new Handler(Looper.getMainLooper()), context);
    }

    /**
     * The check for no error means callers always get a usable id and private key.
     */
    static UserLoginData signUp(String email) {
        ClientErrorHolder error = new ClientErrorHolder();
        UserLoginData user = newClient().requestSignupNative(email, PASSWORD, System.currentTimeMillis(),
                "Anna", "Berg", 0, "UTC", "en", error);
        assertEquals(ClientErrorType.NoError.getId(), error.getErrorTypeId());
        return user;
    }

    private static List<ZoneWrapper> fetchZones(CloudDataManager dataManager) {
        AtomicReference<List<ZoneWrapper>> zones = new AtomicReference<>();
        SmartHeaterDataManager.IAsyncGetHomesCallback callback = new SmartHeaterDataManager.IAsyncGetHomesCallback() {
            @Override
            public void gotResult(List<ZoneWrapper> z, List<DeviceWrapper> devices, List<UserGroupWrapper> groups,
                                  List<Long> integrations, boolean isCached, boolean isFinal, ClientErrorHolder error) {
                // Cached and non-final results are skipped, and error is read only for a final,
                // fresh result; only an error type id of 0 fills zones.
                if (isFinal && !isCached && error.getErrorTypeId() == 0L) {
                    // A copy is kept so that later changes the manager makes to its list do not
                    // alter what the test checks.
                    zones.set(List.copyOf(z));
                }
            }

            @Override
            public void beforeRemoteCall() {
            }

            @Override
            public void afterRemoteCall() {
            }
        };
        dataManager.addGetHomesInfoCallback(callback, false);
        await("homes", () -> zones.get() != null);
        // Removing the callback stops it receiving results once this fetch is done.
        dataManager.removeGetHomesInfoCallback(callback);
        return zones.get();
    }

    @Test
    public void signUpThenLogInHandsOutAKeyThatSigns() {
        // nanoTime makes each address new, since every test signs up against the same running
        // service.
        String email = "signup" + System.nanoTime() + "@example.com";
        UserLoginData signedUp = signUp(email);

        ClientErrorHolder error = new ClientErrorHolder();
        UserLoginData login = newClient().requestLoginNative(email, PASSWORD, null, 0, "UTC", "en", error);
        assertEquals(ClientErrorType.NoError.getId(), error.getErrorTypeId());
        assertEquals(signedUp.getId(), login.getId());
        assertEquals(email, login.getName());
        // The key handed out at login must be able to sign a request.
        assertNotNull(new Keys().signClientData(login.getPrivateKey(), login.getId(), "homes"));

        // The reused holder held NoError; a second sign-up with the same address returns null and
        // overwrites the holder with SignupDuplicateUser.
        assertNull(newClient().requestSignupNative(email, PASSWORD, null, null, null, 0, "UTC", "en", error));
        assertEquals(ClientErrorType.SignupDuplicateUser.getId(), error.getErrorTypeId());
    }

    @Test
    public void wrongPasswordIsBadLoginOrPassword() {
        String email = "wrong" + System.nanoTime() + "@example.com";
        signUp(email);
        ClientErrorHolder error = new ClientErrorHolder();
        assertNull(newClient().requestLoginNative(email, "not-" + PASSWORD, null, 0, "UTC", "en", error));
        assertEquals(ClientErrorType.BadLoginOrPassword.getId(), error.getErrorTypeId());
    }

    @Test
    public void homesShowTheStandInsZonesAndATargetSetIsSeenInTheNextFetch() {
        UserLoginData user = signUp("homes" + System.nanoTime() + "@example.com");
        SmartHeaterCloudClient client = newClient();
        client.setLoginData(user.getId(), user.getPrivateKey());
        CloudDataManager dataManager = new CloudDataManager(client, RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), () -> { });
        dataManager.startUp(true);
        dataManager.afterConnectedToViableSourceChanged(true, false, null);

        List<ZoneWrapper> zones = fetchZones(dataManager);
        assertFalse(zones.isEmpty());
        ZoneWrapper zone = zones.get(0);
        assertNotNull(zone.getEntity().getName());
        // The new target always differs from the current one: 2300 becomes 2200, and any other
        // value, say 2000, becomes 2300. The second fetch can therefore pass only if the change
        // was stored.
        int newTarget = zone.getEntity().getTargetTemperature() == 2300 ? 2200 : 2300;

        AtomicReference<ClientErrorHolder> setError = new AtomicReference<>();
        dataManager.setZoneTargetTemp(zone.getEntityId(), newTarget, false, (result, id, error) -> setError.set(error));
        // Completion shows as a non-null error holder handed to the callback.
        await("target set", () -> setError.get() != null);
        assertEquals(ClientErrorType.NoError.getId(), setError.get().getErrorTypeId());

        ZoneWrapper refreshed = null;
        // The zone is matched by id, since the order of the refreshed list is not relied on.
        for (ZoneWrapper z : fetchZones(dataManager)) {
            if (z.getEntityId().equals(zone.getEntityId())) {
                refreshed = z;
            }
        }
        assertEquals(Integer.valueOf(newTarget), refreshed.getEntity().getTargetTemperature());
        dataManager.shutDown(true);
    }
}
