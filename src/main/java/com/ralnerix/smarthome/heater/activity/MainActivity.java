/*
 * Runs the app's single main screen. It hosts every fragment in one container: bottom tabs swap
 * root screens, deeper screens are pushed on the back stack, and a FragFail overlay is inserted
 * whenever getFragFailError reports a problem. initData builds one FragmentSharedData that bundles
 * login data, preferences, the Bluetooth manager, the current data manager and callbacks into this
 * activity, and fragments drive navigation, progress and sync modes through it. Sign-in and logout
 * replace the data manager by shutting the old one down and starting a new one on AsyncTasks. Work
 * that arrives while the activity is paused is stored and replayed in onResume. While constant
 * Bluetooth scanning or Wi-Fi syncing is on, homes results and scan rounds feed per-device code
 * that reports state to the cloud and pushes settings, schedules and targets to devices one step
 * at a time.
 */
package com.ralnerix.smarthome.heater.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserAppData;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.bleheater.AdaxBleClientManager;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.bleheater.BleEcoSettings;
import com.ralnerix.smarthome.heater.bleheater.ControlBlobData;
import com.ralnerix.smarthome.heater.data.BleEcoReadSchedule;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.data.PushMessageTokenData;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.fragments.FragAccount;
import com.ralnerix.smarthome.heater.fragments.FragBaseCommon;
import com.ralnerix.smarthome.heater.fragments.FragBaseCommon.IRunnableWith;
import com.ralnerix.smarthome.heater.fragments.FragBaseCommon.IRunnableWithFragment;
import com.ralnerix.smarthome.heater.fragments.FragBaseCommon.IRunnableWithFragmentId;
import com.ralnerix.smarthome.heater.fragments.FragBaseCommon.IRunnableWithResultAndParam;
import com.ralnerix.smarthome.heater.fragments.FragBaseCommon.ISetProgress;
import com.ralnerix.smarthome.heater.fragments.FragBaseMain;
import com.ralnerix.smarthome.heater.fragments.FragBaseRoot;
import com.ralnerix.smarthome.heater.fragments.FragEmpty;
import com.ralnerix.smarthome.heater.fragments.FragFail;
import com.ralnerix.smarthome.heater.fragments.FragHomes;
import com.ralnerix.smarthome.heater.fragments.FragOverview;
import com.ralnerix.smarthome.heater.fragments.FragPreWelcome;
import com.ralnerix.smarthome.heater.fragments.FragTerms;
import com.ralnerix.smarthome.heater.fragments.FragWelcome;
import com.ralnerix.smarthome.heater.storage.CloudDataManager;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.storage.TelemetryAgent;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.DeviceEnvironment;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.NotificationUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.utils.SequentialIdGenerator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends ProjectBaseActivity implements FragBaseCommon.ISharedDataActivity {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Two presses of the hardware back key at the root, less than this many milliseconds apart,
     * finish the activity; see navigateBack.
     */
    private static final long BACK_TO_QUIT_INTERVAL_MS = 2000;
    /**
     * Static and public, so it outlives this instance. It is set true when the Bluetooth enable
     * request is cancelled, a Bluetooth permission request is denied or the location prompt is
     * declined, and it is cleared once isBluetoothEnabled finds Bluetooth usable. While it is
     * true, getFragFailError reports the missing permission if constant scanning is on, and
     * maybeStartPeriodicBleScanForControl passes null callbacks, so no new prompt is shown.
     */
    public static boolean REFUSED_BLUETOOTH_ACCESS = false;

    /**
     * Created once in initData and handed to every fragment through getFragmentSharedData. It
     * holds the login data, data manager, Bluetooth manager, preferences, UI handler and the
     * callbacks fragments use to drive this activity. Most methods still guard against null,
     * although it is set from onCreate on.
     */
    private FragBaseCommon.FragmentSharedData sharedData;
    /**
     * The fragment last reported through the afterFragmentVisible callback. Toolbar state, menus,
     * back handling, progress overlays and BLE control notifications all query it, and it may be
     * null before the first fragment reports.
     */
    protected FragBaseMain visibleFragment;
    private Toolbar toolbar;
    private ImageView imageNoConnection;
    private ImageButton buttonToolbarX;
    private ImageView imageToolbarLogo;
    private TextView textToolbarTitle;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private View bottomNavFrame;
    private TabLayout tabsBottomNav;
    private View navAttentionDotIndicator;
    private View viewJobsOverlayMajor;
    private View viewMinorProgress;
    private AppBarLayout appBar;

    /**
     * Tri-state: null until the first updateNetworkConnectionState run. This lets getFragFailError
     * report no internet only after a real check has returned false.
     */
    private Boolean isConnected;
    /**
     * True while a FragFail overlay sits on the back stack. toggleErrorFragmentOverlay sets it
     * when it adds the overlay and clears it when it pops it, so repeated calls do not stack
     * overlays.
     */
    private boolean isShowingErrorOverlay;
    /**
     * Set when a later syncJobUI call says minor progress is no longer needed. A minor-progress
     * show that was posted with a one second delay checks this flag and is skipped.
     */
    private boolean dontShowJobsOverlay;
    private boolean isJobsOverlayVisible;
    private boolean isJobsOverlayMajorVisible;
    /**
     * Set once the user double-presses back to quit. afterDataManagerStarted,
     * isWantPeriodicBleScanForControl and every fragment transition then refuse to act.
     */
    private boolean isRequestedShuttingDown;
    /**
     * Set by the shared preference listener and in initData. onResume reloads stored preferences
     * into sharedData only when this is set, so changes written elsewhere are picked up when the
     * screen returns.
     */
    private boolean isPreferencesDirty;
    private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChange;

    /**
     * Mirrors onResume and onPause. Fragment transactions, sign-in handling and the rating flow
     * run only while this is true; otherwise the pending fields below record the work for
     * onResume.
     */
    private boolean isResumed;
    /**
     * Pending replay state that onResume consumes once, in priority order: a started data manager
     * first, then a sign-in whose newLoginDataOnResume may be null to keep the current login, then
     * the welcome screen.
     */
    private Boolean useDataManagerStartedOnResume;
    private CloudUserLoginData newLoginDataOnResume;
    private boolean useLoginDataOnResume;
    /**
     * Null means no welcome screen is pending; true adds the pre-welcome step. onResume clears it
     * only if doToWelcomeFragment actually committed, so a refused transaction is tried again on
     * the next resume.
     */
    private Boolean useWelcomeWithPreOnResume;

    /**
     * Public flag set while a Bluetooth permission request, enable request or location prompt
     * started by the Bluetooth checks is open. isBluetoothAvailable, isBluetoothEnabled and
     * isWantPeriodicBleScanForControl return false meanwhile, so prompts are not stacked on top of
     * each other.
     */
    public boolean isCheckingBlePermission;
    /**
     * One-shot callback for the pending permission or location-settings request. Both
     * onRequestPermissionsResult and the location launcher null it before running it, so it fires
     * at most once per request.
     */
    private IRunnableWith<Boolean> requestPermissionsResultCallback;

    /**
     * Toggled by fragments through enableConstantBTScan. While it is on, each resume tries to
     * restart the periodic scan, and a recorded Bluetooth refusal turns into an error overlay.
     */
    private boolean isConstantBleScan;
    private boolean isConstantWifiSyncs;
    /**
     * Filled by afterGotHomes from the homes callback and read by the BLE and Wi-Fi sync code to
     * find each device's zone. Both lists are recreated empty whenever a data manager starts and
     * stay null before that.
     */
    protected List<ZoneWrapper> zonesForSyncs;
    protected List<DeviceWrapper> devicesForSyncs;

    private View mainLayout;
    /**
     * Epoch milliseconds of the previous back press at the root. It starts at zero, so the first
     * press can only show the toast.
     */
    private long lastBackPressedTime;

    protected Runnable updateNetworkConnectionStateRunnable = () -> updateNetworkConnectionState();

    /**
     * Registered in onResume for connectivity broadcasts and unregistered in onPause, so network
     * changes are only followed while the activity is in front.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkConnectionStateMaybeDelay();
        }
    };

    /**
     * Listens for the "pushTokenChanged" broadcast and re-reads the stored push token into the
     * current data manager.
     */
    private BroadcastReceiver pushMessageTokenChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePushMessageToken();
        }
    };

    protected void updateNetworkConnectionStateMaybeDelay() {
        if (sharedData == null) return;
        // Drops the cached net mask so the connection check that follows works with the new
        // network rather than the old one.
        sharedData.setCachedNetMask(null);
        updateNetworkConnectionState();
    }

    /**
     * Recomputes whether the data manager can reach a usable source for the current network mode,
     * passing the Wi-Fi SSID and BSSID only when on Wi-Fi. If the data manager reports a change,
     * the visible fragment rechecks outdated data with force. Every run then forwards SSID and
     * BSSID to the fragment and shows or hides the no-connection icon. Without a data manager it
     * does nothing, and isConnected keeps its old value.
     */
    protected void updateNetworkConnectionState() {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager == null) return;
        NetworkUtils.NetworkMode networkMode = NetworkUtils.getNetworkMode(this);
        String ssid = networkMode == NetworkUtils.NetworkMode.WIFI ? NetworkUtils.getWifiSSId(this, true) : null;
        String bssid = networkMode == NetworkUtils.NetworkMode.WIFI ? NetworkUtils.getWifiBSSId(this) : null;
        Log.i(LOG_TAG, "updateNetworkConnectionState SSID: " + ssid);
        boolean newIsConnected = dataManager.isConnectedToViableSource(networkMode, bssid);
        // The second argument is true only after an earlier check found no connection, so the very
        // first run is treated as having been connected before.
        boolean changed = dataManager.afterConnectedToViableSourceChanged(newIsConnected, isConnected != null && !isConnected, bssid);
        isConnected = newIsConnected;
        if (changed) {
            if (visibleFragment != null) {
                visibleFragment.checkForOutdatedData(false, true);
            }
        }
        if (visibleFragment != null) {
            visibleFragment.afterNetworkStateChanged(ssid, bssid);
        }
        if (imageNoConnection != null) {
            imageNoConnection.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The toolbar X button behaves exactly like the hardware back key, including the double-press
     * exit at the root.
     */
    protected void actionToolbarX() {
        onBackPressed();
    }

    /**
     * Derives the toolbar mode from the visible fragment. The X button, cancel, root navigation
     * and back arrow exclude one another, except that cancel and back can show together when the
     * fragment asks for both.
     */
    protected void updateActionBarState() {
        boolean wantX = visibleFragment != null && visibleFragment.isShowX();
        boolean wantCancel = visibleFragment != null && visibleFragment.isShowCancel();
        boolean wantRootNav = !wantCancel && !wantX &&
                visibleFragment != null && visibleFragment instanceof FragBaseRoot && ((FragBaseRoot)visibleFragment).isShowRootNavigation();
        // isShowCancelAndBack() is evaluated only when wantCancel is true, and that already
        // implies a non-null fragment, so this line cannot dereference null.
        boolean wantBack = (!wantCancel || visibleFragment.isShowCancelAndBack()) && !wantX && !wantRootNav && visibleFragment != null && !visibleFragment.isPreventBackPress();

        if (appBar != null) {
            // The whole app bar is hidden only for the pre-welcome screen; with no visible
            // fragment the instanceof test is false and the bar stays visible.
            appBar.setVisibility(visibleFragment instanceof FragPreWelcome ? View.GONE : View.VISIBLE);
        }

        // Both branches lock the drawer closed and disable the drawer indicator. They differ only
        // in the final home-as-up value, which decides whether the toolbar shows the navigation
        // icon that the drawer toggle routes to navigateBack.
        if (wantBack) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
            actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
            actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
        }
        if (buttonToolbarX != null) {
            buttonToolbarX.setVisibility(wantX ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack(true, false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key, so it never opens the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Keeps the action bar's own title empty and uses the custom title view or the logo instead.
     * With no visible fragment the logo shows and the title is hidden.
     */
    private void updateActionBarUI() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle("");
        if (textToolbarTitle != null) {
            textToolbarTitle.setText(visibleFragment != null ? visibleFragment.getTitle(this) : null);
            textToolbarTitle.setVisibility(visibleFragment != null && !visibleFragment.isShowTitleLogo() ? View.VISIBLE : View.GONE);
        }
        if (imageToolbarLogo != null) {
            imageToolbarLogo.setVisibility(visibleFragment == null || visibleFragment.isShowTitleLogo() ? View.VISIBLE : View.GONE);
        }
        updateActionBarState();
        invalidateOptionsMenu();
    }

    /**
     * Only root fragments report the attention dot, and other fragments leave it as it was.
     * INVISIBLE keeps the dot's layout space.
     */
    private void updateNavAttentionDotIndicator() {
        if (visibleFragment != null && visibleFragment instanceof FragBaseRoot && navAttentionDotIndicator != null) {
            navAttentionDotIndicator.setVisibility(((FragBaseRoot)visibleFragment).isNavAttentionDotVisible() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Called by fragments after they switch an inner tab, because title, toolbar mode and menu may
     * depend on that tab.
     */
    protected void afterSubTabBecameVisible() {
        updateActionBarUI();
        invalidateOptionsMenu();
    }

    /**
     * Target of the afterFragmentVisible callback: records the fragment, refreshes the toolbar and
     * the group filter, and for root fragments selects the matching bottom tab.
     */
    protected void afterFragmentBecameVisible(FragBaseMain fragmentBecameVisible) {
        visibleFragment = fragmentBecameVisible;
        updateActionBarUI();
        updateGroupFilter();
        if (bottomNavFrame != null && tabsBottomNav != null) {
            if (fragmentBecameVisible instanceof FragBaseRoot) {
                int navIndex = ((FragBaseRoot)fragmentBecameVisible).getNavigationIndex();
                if (navIndex != -1) {
                    // Selecting the tab fires onTabSelected, but afterNavigationItemSelected
                    // returns at once because visibleFragment is already this fragment with the
                    // same index, so no navigation loop occurs.
                    TabLayout.Tab navTab = tabsBottomNav.getTabAt(navIndex);
                    if (navTab != null) {
                        navTab.select();
                    }
                }
            }
            // The bottom bar shows only for fragments whose isShowRootNavigation is true; the
            // FragBaseCommon test also turns a null fragment into GONE.
            bottomNavFrame.setVisibility(fragmentBecameVisible instanceof FragBaseCommon &&
                    visibleFragment.isShowRootNavigation() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes to shared preferences only when setGroupFilterId reports a change, so repeated calls
     * with the same id cost nothing.
     */
    protected void setGroupFilter(Long groupId) {
        PreferenceData preferenceData = sharedData != null ? sharedData.getPreferences() : null;
        if (preferenceData != null) {
            if (preferenceData.setGroupFilterId(groupId)) {
                ProjectPreferenceUtils.savePreferenceData(ProjectPreferenceUtils.getPreferences(this), this, preferenceData);
            }
        }
    }

    /**
     * Clears a stored group filter that matches none of the visible root fragment's groups. An
     * empty group list leaves the filter untouched, so it survives a load that has no groups yet.
     * Example: filter 42 with groups 7 and 9 is reset to null, while filter 9 stays.
     */
    protected void updateGroupFilter() {
        if (visibleFragment instanceof FragBaseRoot)  {
            List<UserGroupWrapper> groups = ((FragBaseRoot)visibleFragment).getUserGroups();
            if (groups.size() > 0) {
                Long groupFilterId = sharedData.getPreferences().getGroupFilterId();
                if (groupFilterId != null && EntityWrapperUtils.getIndexById(groups, groupFilterId) == -1) {
                    setGroupFilter(null);
                }
            }
        }
    }

    /**
     * Another fragment changed data, so the visible one, if it is a different fragment, rechecks
     * for outdated data without forcing.
     */
    protected void afterInvalidatedData(FragBaseMain invalidatedFragment) {
        if (visibleFragment != null && visibleFragment != invalidatedFragment) {
            visibleFragment.checkForOutdatedData(false, false);
        }
    }

    @Override
    protected void onDestroy() {
        if (onPreferenceChange != null) {
            SharedPreferences preferences = ProjectPreferenceUtils.getPreferences(this);
            preferences.unregisterOnSharedPreferenceChangeListener(onPreferenceChange);
        }
        // The visible homes page is saved as the preferred group before teardown, so the next
        // launch preselects it in createFragHomes.
        trySavePreferredTab();
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager != null) {
            // With isConfirmed true the task calls shutDown(false) and afterDataManagerShutDown
            // does not start a replacement manager.
            new ShutDownDataManagerTask(dataManager, true, true).execute();
        }
        AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;
        if (bleClientManager != null) {
            // Listener removal and search stop only apply to a running search; deinit runs
            // whenever a Bluetooth manager exists.
            if (bleClientManager.isSearchEnabled()) {
                bleClientManager.removeListener(periodicBleDeviceListener);
                bleClientManager.doStopDeviceSearch();
            }
            bleClientManager.deinit();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Pairs with the unregister calls in onPause; unregisterReceiver throws for a receiver
        // that is not registered, so registration and removal must stay symmetric.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter intentFilter = new IntentFilter("pushTokenChanged");
        // On API 33 and later this registration passes RECEIVER_EXPORTED, which that level expects
        // for receivers of non-system broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushMessageTokenChangedReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(pushMessageTokenChangedReceiver, intentFilter);
        }
        // Re-reading the token on every resume covers broadcasts that were missed while paused.
        updatePushMessageToken();
        // This also runs on the first resume, because initData starts with preferences marked
        // dirty.
        if (isPreferencesDirty && sharedData != null) {
            SharedPreferences preferences = ProjectPreferenceUtils.getPreferences(this);
            ProjectPreferenceUtils.loadPreferenceData(preferences, this, sharedData.getPreferences());
            isPreferencesDirty = false;
        }

        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager != null) {
            // Telemetry starts only for a logged-in user, while onPause pauses it unconditionally.
            boolean isLoggedIn = sharedData.getLoginData() != null && sharedData.getLoginData().isLoggedIn();
            TelemetryAgent telemetryAgent = dataManager.getTelemetryAgent();
            if (telemetryAgent != null && isLoggedIn) {
                telemetryAgent.startTelemetry();
            }
        }
        // Replays at most one deferred action, and each branch clears the lower-priority pending
        // fields so a stale welcome or sign-in is not replayed later. Example: a sign-in stored
        // while paused sets useLoginDataOnResume, but if a data manager also finished starting
        // before the resume, the started branch wins and the stored sign-in is dropped.
        if (useDataManagerStartedOnResume != null) {
            afterDataManagerStarted(useDataManagerStartedOnResume);
            useDataManagerStartedOnResume = null;
            newLoginDataOnResume = null;
            useLoginDataOnResume = false;
            useWelcomeWithPreOnResume = null;
        } else if (useLoginDataOnResume) {
            // A null newLoginDataOnResume, as set by onCreate for an already logged-in user, keeps
            // the stored login and only starts a data manager with quickSignIn false.
            afterSignIn(newLoginDataOnResume, false);
            newLoginDataOnResume = null;
            useLoginDataOnResume = false;
            useWelcomeWithPreOnResume = null;
        } else if (useWelcomeWithPreOnResume != null && doToWelcomeFragment(useWelcomeWithPreOnResume)) {
            useWelcomeWithPreOnResume = null;
        }
        // Resuming may reopen Bluetooth prompts when constant scanning is on and no refusal is
        // recorded.
        maybeStartPeriodicBleScanForControl();
        if (isConstantWifiSyncs) {
            syncUpdateForSyncsEnabled();
        }
        NotificationUtils.clearNotifications(this);
    }

    @Override
    protected void onPause() {
        // Receivers, the homes callback, telemetry and the Bluetooth search are all stopped here;
        // onResume and the sync toggles restart what is still wanted.
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(pushMessageTokenChangedReceiver);
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager != null) {
            dataManager.removeGetHomesInfoCallback(getHomesForSyncsCallback);
            TelemetryAgent telemetryAgent = dataManager.getTelemetryAgent();
            if (telemetryAgent != null) {
                telemetryAgent.pauseTelemetry();
            }
        }
        AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;
        if (bleClientManager != null) {
            if (bleClientManager.isSearchEnabled()) {
                bleClientManager.removeListener(periodicBleDeviceListener);
                bleClientManager.doStopDeviceSearch();
            }
        }
        // The preferred home group is stored on every pause as well as on destroy.
        trySavePreferredTab();
        if (dataManager != null) {
            dataManager.beforePause();
        }
        // Cleared before super.onPause, so callbacks that arrive from now on defer their work
        // instead of committing fragment transactions.
        isResumed = false;
        super.onPause();
    }

    /**
     * Builds the homes root fragment and preselects the stored preferred group, if one is saved.
     */
    private FragHomes createFragHomes() {
        FragHomes fragHomes = new FragHomes();
        PreferenceData preferenceData = sharedData != null ? sharedData.getPreferences() : null;
        if (preferenceData != null) {
            Long preselectGroupId = preferenceData.getPreferredHomeGroupId();
            if (preselectGroupId != null) {
                fragHomes.setPreselectGroupId(preselectGroupId);
            }
        }
        return fragHomes;
    }

    /**
     * Maps a bottom tab index to a root fragment: 0 is homes, 1 overview, 2 account. Any other
     * index, or the index of the root fragment already visible, returns false without changing
     * anything.
     */
    protected boolean afterNavigationItemSelected(int index) {
        if (visibleFragment instanceof FragBaseRoot && index == ((FragBaseRoot)visibleFragment).getNavigationIndex()) return false;
        FragBaseRoot rootFragment = null;
        switch (index) {
            case 0:
                rootFragment = createFragHomes();
                break;
            case 1:
                rootFragment = new FragOverview();
                break;
            case 2:
                rootFragment = new FragAccount();
                break;
        }
        if (rootFragment != null) {
            setRootFragment(rootFragment, true, false);
            return true;
        }
        return false;
    }

    private void initUI() {
        setContentView(R.layout.activity_main);

        appBar = findViewById(R.id.appBar);
        this.toolbar = appBar.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            // Non-production environments get a different toolbar background so the build
            // environment can be seen on screen.
            if (ProjectPreferenceUtils.DEVICE_ENV != DeviceEnvironment.Production) {
                this.toolbar.setBackgroundColor(0x7F1D40FF);
            }
        }
        setSupportActionBar(toolbar);
        ImageButton buttonToolbarX = toolbar != null ? toolbar.findViewById(R.id.button_toolbar_x) : null;
        this.buttonToolbarX = buttonToolbarX;
        if (buttonToolbarX != null) {
            buttonToolbarX.setOnClickListener(v -> actionToolbarX());
            buttonToolbarX.setVisibility(View.GONE);
        }
        imageNoConnection = toolbar != null ? toolbar.findViewById(R.id.indicator_no_connection) : null;
        if (imageNoConnection != null) {
            imageNoConnection.setVisibility(View.GONE);
        }
        viewMinorProgress = toolbar != null ? toolbar.findViewById(R.id.indicator_minor_progress) : null;
        if (viewMinorProgress != null) {
            viewMinorProgress.setVisibility(View.GONE);
        }
        textToolbarTitle = toolbar != null ? toolbar.findViewById(R.id.toolbar_title) : null;
        imageToolbarLogo = toolbar != null ? toolbar.findViewById(R.id.toolbar_logo) : null;
        drawerLayout = findViewById(R.id.drawer_layout);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // Toolbar navigation clicks go through navigateBack as a toolbar action, so fragments can
        // intercept them in handleSpecialBack and the double-press exit does not apply.
        actionBarDrawerToggle.setToolbarNavigationClickListener(v -> navigateBack(false, true));
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Every back stack change refreshes the back arrow and drawer lock, so pushes and pops
        // made by any path keep the toolbar consistent.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            updateActionBarState();
        });
        mainLayout = findViewById(R.id.main_layout);
        viewJobsOverlayMajor = findViewById(R.id.progress_main);
        if (viewJobsOverlayMajor != null) {
            // The major progress overlay swallows all touches, blocking the screen beneath while
            // sync attempts run.
            viewJobsOverlayMajor.setOnTouchListener(createCaptureAllTouchesListener());
        }

        bottomNavFrame = findViewById(R.id.tabs_bottom_nav_frame);
        tabsBottomNav = findViewById(R.id.tabs_bottom_nav);
        if (tabsBottomNav != null) {
            // Only onTabSelected acts; reselecting the current tab does nothing.
            tabsBottomNav.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int tabPosition = tab.getPosition();
                    afterNavigationItemSelected(tabPosition);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            navAttentionDotIndicator = findViewById(R.id.attention_dot_indicator);
        }
    }

    private void initData() {
        // Starts dirty so the first onResume loads stored preferences into preferenceData.
        isPreferencesDirty = true;
        onPreferenceChange = (sharedPreferences, key) -> {
            isPreferencesDirty = true;
        };
        PreferenceData preferenceData = new PreferenceData();
        // The device's default time zone and display pattern are set before any stored preferences
        // are loaded.
        preferenceData.setTimeZone(TimeZone.getDefault(), "yyyy-MM-dd HH:mm");

        SharedPreferences preferences = ProjectPreferenceUtils.getPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(onPreferenceChange);

        Handler uiHandler = new Handler(this.getMainLooper());
        SequentialIdGenerator sequentialIdGenerator = new SequentialIdGenerator();
        CloudUserLoginData loginData = new CloudUserLoginData();
        loginData.loadCurrentPreferences(this);
        // The lambdas below adapt this activity's methods to the callback interfaces stored in
        // sharedData; fragments call these callbacks rather than the activity itself.
        IRunnableWith<Runnable> doLogout = (afterLogout) -> doLogout(afterLogout);
        Runnable fragmentNavigateBack = () -> navigateBack(false, false);
        IRunnableWithFragmentId fragmentNavigateBackBy = (fragId, isForced) -> navigateBackBy(fragId, isForced);
        IRunnableWith<Integer> fragmentShowDelegatedMessage = messageId -> {
            if (messageId != null) {
                showDelegatedMessage(messageId, true);
            }
        };
        // Choosing a home group stores it as preferred and rebuilds the home screen so the new
        // preselection applies.
        IRunnableWith<Long> setPreferredHomeGroup = groupId -> {
            trySavePreferredHomeGroup(groupId);
            doToHomeOrForcedFragment(false);
        };
        Runnable fragmentToOverview = () -> doToOverview();
        IRunnableWithFragment addDeeperFragment = (fragment, force) -> addDeeperFragment(fragment, force);
        IRunnableWithFragment afterFragmentVisible = (fragment, force) -> afterFragmentBecameVisible(fragment);
        IRunnableWithFragment afterInvalidatedData = (fragment, force) -> afterInvalidatedData(fragment);
        ISetProgress setProgress = (fragProgress, needMinorProgress, hasSyncAttempts) -> syncJobUI(fragProgress, needMinorProgress, hasSyncAttempts);
        // Boolean.TRUE.equals treats a null argument as off.
        IRunnableWith<Boolean> enableConstantBTScan = (on) -> enableConstantBTScan(Boolean.TRUE.equals(on));
        IRunnableWith<Boolean> enableConstantWifiSyncs = (on) -> enableConstantWifiSyncs(Boolean.TRUE.equals(on));
        IRunnableWith<Long> afterReadWifiDeviceStatus = (deviceId) -> afterReadWifiDeviceStatus(deviceId);
        IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isBluetoothAvailable = this::isBluetoothAvailable;
        IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isBluetoothEnabled = this::isBluetoothEnabled;
        IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isLocationAvailable = this::isLocationAvailable;
        // The Bluetooth manager is created and initialised with the UI handler once per activity
        // instance; onDestroy deinitialises it.
        AdaxBleClientManager bleClientManager = new AdaxBleClientManager(20000L, ScanSettings.SCAN_MODE_LOW_LATENCY, -60, 5, 300000L);
        bleClientManager.init(this, uiHandler);
        // sharedData is built once here; later code replaces only its data manager through
        // setDataManager and its cached net mask.
        this.sharedData = new FragBaseCommon.FragmentSharedData(loginData, null, bleClientManager, sequentialIdGenerator, doLogout, fragmentNavigateBack, fragmentNavigateBackBy, setPreferredHomeGroup, fragmentToOverview, this::doMaybeRateApp, this::updateActionBarUI, this::updateNavAttentionDotIndicator, addDeeperFragment, fragmentShowDelegatedMessage, afterFragmentVisible, afterInvalidatedData, this::afterSubTabBecameVisible, this::updateGroupFilter, setProgress, enableConstantBTScan, enableConstantWifiSyncs, afterReadWifiDeviceStatus, this::toggleErrorFragmentOverlay, isBluetoothAvailable, isBluetoothEnabled, isLocationAvailable, preferenceData, uiHandler, getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is cleared before super.onCreate, so the fragment manager restores nothing
        // and the activity always rebuilds its screens itself.
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, letting the sensor choose between normal and upside-down
        // portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // initData runs first because the login check below reads sharedData.
        initData();
        initUI();
        Intent mainIntent = getIntent();
        // A sign-in intent that launched the activity takes precedence. The activity is not
        // resumed yet, so onIntentSignedIn stores the login for onResume.
        if (ACTION_SIGNED_IN.equals(mainIntent.getAction())) {
            onIntentSignedIn(mainIntent);
            return;
        }
        // Otherwise the stored login decides: a logged-in user is started with the current login
        // data, anyone else sees the pre-welcome flow.
        if (sharedData.getLoginData() != null && sharedData.getLoginData().isLoggedIn()) {
            newLoginDataOnResume = null;
            useLoginDataOnResume = true;
            useWelcomeWithPreOnResume = null;
        } else {
            newLoginDataOnResume = null;
            useLoginDataOnResume = false;
            useWelcomeWithPreOnResume = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a sign-in delivered to an already running instance; other intent actions are
        // ignored.
        if (ACTION_SIGNED_IN.equals(intent.getAction())) {
            onIntentSignedIn(intent);
        }
    }

    /**
     * Applies a new login at once with quick sign-in when resumed, or stores it for onResume,
     * which then calls afterSignIn with quickSignIn false. An intent without login data changes
     * nothing.
     */
    private void onIntentSignedIn(@NonNull Intent intent) {
        CloudUserLoginData loginData = ProjectBaseActivity.getCloudUserLoginDataFromIntent(intent);
        Log.d(LOG_TAG, "onIntentSignedIn with login: " + (loginData != null ? loginData.getLoginUserId() : null));
        if (loginData != null) {
            if (isResumed) {
                afterSignIn(loginData, true);
            } else {
                newLoginDataOnResume = loginData;
                useLoginDataOnResume = true;
                useWelcomeWithPreOnResume = null;
            }
        }
    }

    /**
     * Runs on the UI thread when StartUpDataManagerTask finishes. It unlocks the drawer, then
     * shows terms or homes when resumed or defers that to onResume, refreshes the connection state
     * and resets the sync lists. After a quit request the whole call is ignored.
     */
    protected void afterDataManagerStarted(boolean isDeviceSelect) {
        if (!isRequestedShuttingDown) {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            if (isResumed) {
                useDataManagerStartedOnResume = null;
                doToHomeOrForcedFragment(true);
            } else {
                Log.i(LOG_TAG, "afterDataManagerStarted, not resumed, postponing");
                useDataManagerStartedOnResume = isDeviceSelect;
            }
            // Runs even when navigation is deferred, so the new data manager receives the current
            // connection state.
            updateNetworkConnectionState();

            // Fresh empty lists let afterGotHomes copy results into them; until the first start
            // they are null and afterGotHomes skips the copy.
            zonesForSyncs = new ArrayList<>();
            devicesForSyncs = new ArrayList<>();
        } else {
            Log.w(LOG_TAG, "ignoring afterDataManagerStarted " + isFinishing() + " " + isRequestedShuttingDown + " " + isResumed);
        }
    }

    /**
     * Called on the UI thread after ShutDownDataManagerTask. A non-final shutdown, as from
     * sign-in, is followed by a new data manager; a final one, as from onDestroy, is not.
     */
    protected void afterDataManagerShutDown(boolean isFinishing, boolean ignoreCache) {
        if (!isFinishing) {
            startNewDataManger(ignoreCache);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synchronises the drawer indicator after the activity's state is restored, as
        // ActionBarDrawerToggle expects.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows FragFail when getFragFailError reports an error and no overlay is up, and pops it when
     * the error has gone; repeated calls in the same state do nothing. Example: offline with no
     * overlay pushes FragFail with no_internet; once a connection check succeeds, the next call
     * pops it.
     */
    protected void toggleErrorFragmentOverlay() {
        Integer errorResId = getFragFailError();
        if (!isShowingErrorOverlay) {
            if (errorResId != null) {
                FragFail fragFail = new FragFail();
                fragFail.setState(errorResId);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                fragmentTransaction.replace(R.id.main_fragment_container, fragFail);
                // Added to the back stack so that a single popBackStack removes exactly this
                // overlay.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                isShowingErrorOverlay = true;
            }
        } else {
            if (errorResId == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                fragmentManager.popBackStack();
                isShowingErrorOverlay = false;
            }
        }
    }

    /**
     * Replaces everything with a root fragment: clears the back stack, then commits a replace
     * without a back stack entry. Returns false for null, for the fragment already visible, for a
     * finishing, quitting or paused activity, or when the error overlay is or becomes shown.
     */
    protected boolean setRootFragment(FragBaseRoot rootFragment, boolean fadeAnimation, boolean backVector) {
        if (rootFragment != null && rootFragment != visibleFragment) {
            tryHideKeyboard();
            if (!isFinishing() && !isRequestedShuttingDown && isResumed) {
                // Errors are checked first so an error overlay takes the new screen's place; the
                // requested fragment is then dropped rather than queued.
                toggleErrorFragmentOverlay();
                if (!isShowingErrorOverlay) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // Pops every back stack entry, so the new root sits at the bottom and
                    // navigateBack sees zero entries there.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (fadeAnimation) {
                        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    } else {
                        // With fade off, backVector picks the reversed slide animations; fade
                        // takes priority over both slide directions.
                        if (backVector) {
                            fragmentTransaction.setCustomAnimations(R.anim.move_back_in, R.anim.move_back_out, R.anim.move_in, R.anim.move_out);
                        } else {
                            fragmentTransaction.setCustomAnimations(R.anim.move_in, R.anim.move_out, R.anim.move_back_in, R.anim.move_back_out);
                        }
                    }
                    fragmentTransaction.replace(R.id.main_fragment_container, rootFragment);
                    fragmentTransaction.commit();
                    return true;
                }
            } else {
                Log.w(LOG_TAG, "ignoring setRootFragment " + isFinishing() + " " + isRequestedShuttingDown + " " + isResumed);
            }
        }
        return false;
    }

    /**
     * Pushes a fragment onto the back stack with slide animations, under the same activity-state
     * and error-overlay checks as setRootFragment. Returns true only when the transaction was
     * committed.
     */
    protected boolean addDeeperFragment(FragBaseMain deeperFragment, boolean forced) {
        if (deeperFragment != null) {
            tryHideKeyboard();
            if (!isFinishing() && !isRequestedShuttingDown && isResumed) {
                toggleErrorFragmentOverlay();
                if (!isShowingErrorOverlay) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.move_in, R.anim.move_out, R.anim.move_back_in, R.anim.move_back_out);
                    fragmentTransaction.replace(R.id.main_fragment_container, deeperFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return true;
                }
            } else {
                Log.w(LOG_TAG, "ignoring addDeeperFragment " + isFinishing() + " " + isRequestedShuttingDown + " " + isResumed);
            }
        }
        return false;
    }

    /**
     * Picks the error to show, in priority order: no internet, but only after a check found no
     * connection; a non-responding service, split by whether the last error id maps to
     * HTTPServiceNotAvailable; then a recorded Bluetooth refusal while constant scanning is on.
     * Null means no error and lets screens change normally.
     */
    private Integer getFragFailError() {
        if (isConnected != null && !isConnected) {
            return R.string.no_internet;
        }
        SmartHeaterDataManager dataManager = sharedData.getDataManager();
        if (dataManager != null && dataManager.isServiceNotResponding()) {
            ClientErrorType lastError = ClientErrorType.getById(SmartHeaterDataManager.LAST_ERROR_ID);
            if (lastError == ClientErrorType.HTTPServiceNotAvailable) {
                return R.string.service_error_response;
            } else {
                return R.string.service_failed;
            }
        }
        if (isConstantBleScan && REFUSED_BLUETOOTH_ACCESS) {
            return R.string.bt_permission_for_eco_missing;
        }
        return null;
    }

    /**
     * Pops one back stack level. beforeRemove is called on the visible fragment even if the pop is
     * then refused because the activity is finishing, quitting or paused; with an empty back stack
     * nothing happens.
     */
    protected boolean removeDeeperFragment(boolean byBackKey) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            tryHideKeyboard();
            if (visibleFragment != null) {
                visibleFragment.beforeRemove(byBackKey);
            }
            if (!isFinishing() && !isRequestedShuttingDown && isResumed) {
                fragmentManager.popBackStack();
                return true;
            } else {
                Log.w(LOG_TAG, "ignoring removeDeeperFragment1 " + isFinishing() + " " + isRequestedShuttingDown + " " + isResumed);
            }
        }
        return false;
    }

    /**
     * Resolves back navigation in order: the fragment's own handleSpecialBack, the double-press
     * exit at the root, the fragment's back prevention for key and toolbar presses, and a running
     * direct HTTP firmware update, before popping one level.
     */
    protected void navigateBack(boolean byBackKey, boolean fromToolbar) {
        if (visibleFragment != null && visibleFragment.handleSpecialBack(byBackKey, fromToolbar)) return;
        boolean atBottom = getSupportFragmentManager().getBackStackEntryCount() == 0;
        if (atBottom) {
            // Only the hardware back key can quit; toolbar and fragment-initiated backs at the
            // root are ignored.
            if (byBackKey) {
                long now = System.currentTimeMillis();
                // Example: presses at 10000 and 11500 ms quit, because 10000 plus 2000 exceeds
                // 11500; a second press at 12500 would instead repeat the toast.
                if (lastBackPressedTime + BACK_TO_QUIT_INTERVAL_MS > now) {
                    // Set before finishing so that later transitions and data manager callbacks
                    // are ignored while the activity closes.
                    isRequestedShuttingDown = true;
                    super.finish();
                    super.onBackPressed();
                } else {
                    ProjectUIUtils.showInfoToast(R.string.toast_press_back_again_to_exit, this);
                }
                // Stored on every root press, so each press starts a new two second window.
                lastBackPressedTime = now;
                return;
            } else {
                return;
            }
        }
        if (byBackKey || fromToolbar) {
            if (visibleFragment != null && visibleFragment.isPreventBackPress()) {
                return;
            }
        }
        boolean doPrevent = sharedData != null && sharedData.getDataManager() != null &&
                sharedData.getDataManager().isSharedDirectHttpFirmwareUpdateInProgress();
        if (doPrevent) return;
        removeDeeperFragment(byBackKey);
    }

    /**
     * Pops back to a fragment a given number of levels down. A forced call pops without checks;
     * a non-forced call is blocked by the visible fragment's back prevention or by a running
     * direct HTTP firmware update.
     */
    private void navigateBackBy(int fragId, boolean forcedRemove) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!forcedRemove) {
            if (visibleFragment != null && visibleFragment.isPreventBackPress()) {
                return;
            }
            boolean doPrevent = sharedData != null && sharedData.getDataManager() != null &&
                    sharedData.getDataManager().isSharedDirectHttpFirmwareUpdateInProgress();
            if (doPrevent) return;
        }
        tryHideKeyboard();
        // fragId counts levels down from the top and must lie between 1 and the entry count, or
        // getBackStackEntryAt throws. With three entries, fragId 1 pops only the top entry at
        // index 2, and fragId 3 pops from index 0 inclusively, clearing the whole stack. The
        // immediate pop completes before this method returns.
        FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - fragId);
        if (!isFinishing() && !isRequestedShuttingDown && isResumed && backStackEntry != null) {
            fragmentManager.popBackStackImmediate(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            Log.w(LOG_TAG, "ignoring navigateBackToFragment " + isFinishing() + " " + isRequestedShuttingDown + " " + isResumed);
        }
    }

    /**
     * With withPre, FragPreWelcome is shown first and its completion shows FragWelcome, which
     * hands a real or demo login to tryStartLoggedIn. Returns whether the root fragment was
     * committed, which onResume uses to decide whether to keep the request pending.
     */
    private boolean doToWelcomeFragment(boolean withPre) {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (withPre) {
            FragPreWelcome fragPreWelcome = new FragPreWelcome();
            fragPreWelcome.setState(() -> {
                doToWelcomeFragment(false);
            });
            return setRootFragment(fragPreWelcome, true, false);
        } else {
            FragWelcome fragWelcome = new FragWelcome();
            fragWelcome.setState(new FragWelcome.IDelegate() {
                @Override
                public void startLoggedInOrDemo(CloudUserLoginData loggedInOrDemoUserLoginData) {
                    tryStartLoggedIn(loggedInOrDemoUserLoginData);
                }
            });
            return setRootFragment(fragWelcome, true, false);
        }
    }

    /**
     * Shows the terms screen, with the drawer locked, or the home screen. Terms always fade in;
     * homes use the caller's fadeAnimation with the reversed slide otherwise.
     */
    protected void doToHomeOrForcedFragment(boolean fadeAnimation) {
        CloudUserLoginData loginData = sharedData != null ? sharedData.getLoginData() : null;
        long termsVersionParseTime = 1738661478;
        // Terms are forced when the stored acceptance time is missing or earlier than
        // termsVersionParseTime; a null loginData skips this check and goes home.
        if (loginData != null && (loginData.getTermsAcceptTime() == null || loginData.getTermsAcceptTime() < termsVersionParseTime)) {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            setRootFragment(new FragTerms(), true, true);
        } else {
            setRootFragment(createFragHomes(), fadeAnimation, true);
        }
    }

    protected void doToOverview() {
        setRootFragment(new FragOverview(), true, false);
    }

    /**
     * Drives two progress indicators from a fragment's job state: the minor toolbar spinner for
     * background work and the touch-blocking major overlay for sync attempts. Sync attempts take
     * precedence and suppress the minor spinner. Each indicator is shown only if the visible
     * fragment allows it.
     */
    protected void syncJobUI(View fragSnackProgress, boolean needMinorProgress, boolean hasSyncAttempts) {
        // Example: needMinorProgress true with hasSyncAttempts true becomes false here, so the
        // major overlay shows and any minor spinner is hidden.
        needMinorProgress = needMinorProgress && !hasSyncAttempts;

        boolean canUseMinorProgress = visibleFragment != null ? visibleFragment.isAllowMinorProgress() : true;

        if (needMinorProgress && canUseMinorProgress && !isJobsOverlayVisible && viewMinorProgress != null) {
            dontShowJobsOverlay = false;
            // The minor spinner appears only after one second, and only if no later call set
            // dontShowJobsOverlay and the fragment still has jobs, so short jobs never flash it.
            new Handler().postDelayed(() -> {
                if (viewMinorProgress != null && !isJobsOverlayVisible && !dontShowJobsOverlay) {
                    if (visibleFragment != null && visibleFragment.isWithJobs()) {
                        isJobsOverlayVisible = true;
                        viewMinorProgress.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
        // The snack progress view is disabled while the major overlay blocks input and enabled
        // again when the overlay hides.
        if (hasSyncAttempts && viewJobsOverlayMajor != null && !isJobsOverlayMajorVisible) {
            if (visibleFragment != null && visibleFragment.isWithMajorJobs()) {
                isJobsOverlayMajorVisible = true;
                viewJobsOverlayMajor.setVisibility(View.VISIBLE);
                if (fragSnackProgress != null) {
                    fragSnackProgress.setEnabled(false);
                }
            }
        }
        // When minor progress is not wanted, a visible spinner is hidden; if none is visible yet
        // and progress is no longer needed at all, a pending delayed show is cancelled through
        // dontShowJobsOverlay.
        if (!(needMinorProgress && canUseMinorProgress)) {
            if (isJobsOverlayVisible) {
                isJobsOverlayVisible = false;
                if (viewMinorProgress != null) {
                    viewMinorProgress.setVisibility(View.GONE);
                }
            } else if (!needMinorProgress) {
                dontShowJobsOverlay = true;
            }
        }
        if (!hasSyncAttempts) {
            if (isJobsOverlayMajorVisible) {
                isJobsOverlayMajorVisible = false;
                if (viewJobsOverlayMajor != null) {
                    viewJobsOverlayMajor.setVisibility(View.GONE);
                }
                if (fragSnackProgress != null) {
                    fragSnackProgress.setEnabled(true);
                }
            }
        }
        // Menu items may depend on job state, so the options menu is rebuilt on every call.
        invalidateOptionsMenu();
    }

    /**
     * Registered with the data manager only while Bluetooth scanning or Wi-Fi syncing is active.
     * Each remote call refreshes the error overlay, and each result feeds afterGotHomes.
     */
    protected final SmartHeaterDataManager.IAsyncGetHomesCallback getHomesForSyncsCallback = new SmartHeaterDataManager.IAsyncGetHomesCallback() {
        @Override
        public void afterRemoteCall() {
            MainActivity.this.toggleErrorFragmentOverlay();
        }

        @Override
        public void gotResult(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> userGroups, List<Long> integrations, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder) {
            MainActivity.this.afterGotHomes(zones, devices, userGroups, integrations, isCached, isFinal, errorHolder);
        }

        @Override
        public void beforeRemoteCall() {
        }
    };

    /**
     * Adds the homes callback while either sync mode is actually running and removes it once both
     * modes are off. Bluetooth counts as running only with an enabled search, so a constant-scan
     * request still waiting for permission neither adds nor removes the callback.
     */
    private void syncUpdateForSyncsEnabled() {
        AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;
        boolean isBleActive = isConstantBleScan && bleClientManager != null && bleClientManager.isSearchEnabled();
        boolean isWifiActive = isConstantWifiSyncs;
        if (isBleActive || isWifiActive) {
            SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
            if (dataManager != null) {
                dataManager.addGetHomesInfoCallback(getHomesForSyncsCallback, false);
            }
        } else if (!isConstantBleScan && !isConstantWifiSyncs) {
            SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
            if (dataManager != null) {
                dataManager.removeGetHomesInfoCallback(getHomesForSyncsCallback);
            }
        }
    }

    /**
     * Does nothing if the state is unchanged. Turning on tries to start the scan, which may prompt
     * the user; turning off first updates the homes callback, then detaches the listener and stops
     * the search.
     */
    protected void enableConstantBTScan(boolean isOn) {
        if (isConstantBleScan != isOn) {
            isConstantBleScan = isOn;
            if (isOn) {
                maybeStartPeriodicBleScanForControl();
            } else {
                syncUpdateForSyncsEnabled();
                AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;
                if (bleClientManager != null) {
                    bleClientManager.removeListener(periodicBleDeviceListener);
                    bleClientManager.doStopDeviceSearch();
                }
            }
        }
    }

    /**
     * Switching Wi-Fi syncing only changes the homes callback registration; per-device work
     * happens later in afterGotHomes.
     */
    protected void enableConstantWifiSyncs(boolean isOn) {
        if (isConstantWifiSyncs != isOn) {
            isConstantWifiSyncs = isOn;
            syncUpdateForSyncsEnabled();
        }
    }

    protected void afterReadWifiDeviceStatus(Long deviceId) {
        if (visibleFragment != null) {
            visibleFragment.afterReadWifiDeviceStatus(deviceId);
        }
    }

    /**
     * Blanks the screen with FragEmpty and, for non-null login data, updates and saves the shared
     * login. An existing data manager is shut down in the background with isConfirmed false, so
     * afterDataManagerShutDown then starts a new one with quickSignIn as ignoreCache; without a
     * manager, one starts at once.
     */
    protected void afterSignIn(CloudUserLoginData loginData, boolean quickSignIn) {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        setRootFragment(new FragEmpty(), true, true);
        if (loginData != null) {
            CloudUserLoginData userLoginData = sharedData.getLoginData();
            // Updates the login object already held by sharedData rather than replacing it, so
            // fragments holding sharedData see the new user.
            userLoginData.set(loginData);
            userLoginData.saveAsCurrentPreferences(this);
        }
        SmartHeaterDataManager dataManager = sharedData.getDataManager();
        if (dataManager != null) {
            new ShutDownDataManagerTask(dataManager, false, quickSignIn).execute();
        } else {
            startNewDataManger(quickSignIn);
        }
    }

    /**
     * Unregisters the push token on the server only when one is stored and marked as sent, pausing
     * telemetry first; either way afterLogoutUnregisteredForNotifications finishes the logout. A
     * server error counts as not unregistered but does not stop the logout. Without sharedData
     * nothing happens.
     */
    protected void doLogout(Runnable afterLogout) {
        if (sharedData != null) {
            SmartHeaterDataManager dataManager = sharedData.getDataManager();
            PushMessageTokenData pushMessageTokenData = new PushMessageTokenData();
            pushMessageTokenData.loadCurrentPreferences(this);
            if (dataManager != null && pushMessageTokenData.getToken() != null && pushMessageTokenData.isSentToServer()) {
                TelemetryAgent telemetryAgent = dataManager.getTelemetryAgent();
                if (telemetryAgent != null) telemetryAgent.pauseTelemetry();
                dataManager.setUnregisterForPushNotifications(-1L, pushMessageTokenData.getToken(), (unregistered, callTime, error) -> {
                    if (ProjectUIUtils.isError(error)) {
                        ProjectUIUtils.logCommonError("UnregisteredForNotifications", error);
                        unregistered = false;
                    }
                    afterLogoutUnregisteredForNotifications(unregistered, pushMessageTokenData, afterLogout);
                });
            } else {
                afterLogoutUnregisteredForNotifications(false, pushMessageTokenData, afterLogout);
            }
        }
    }

    /**
     * Clears and saves the login, clears the data manager's login, runs afterLogout, and shows
     * FragWelcome without the pre-welcome step.
     */
    protected void afterLogoutUnregisteredForNotifications(boolean unregistered, PushMessageTokenData pushMessageTokenData, Runnable afterLogout) {
        CloudUserLoginData userLoginData = sharedData.getLoginData();
        userLoginData.set(null);
        userLoginData.saveAsCurrentPreferences(this);
        sharedData.getDataManager().clearLoginData();
        // Marking the token as not sent means a later doLogout will not try to unregister it
        // again.
        pushMessageTokenData.setSentToServer(false);
        pushMessageTokenData.saveAsCurrentPreferences(this);
        if (afterLogout != null) afterLogout.run();
        doToWelcomeFragment(false);
    }

    /**
     * Builds a CloudDataManager from a cloud client carrying the current login, attaches the
     * stored push token and time zone, stores it in sharedData, then starts it on a background
     * task whose completion calls afterDataManagerStarted. If the manager reports the account as
     * terminated, its callback shows a toast and logs out.
     */
    private void startNewDataManger(boolean ignoreCache) {
        if (sharedData != null) {
            SmartHeaterCloudClient client = createCloudClient(sharedData.getUiHandler(), this);
            CloudUserLoginData loginData = sharedData.getLoginData();
            client.setLoginData(loginData.getLoginUserId(), loginData.getLoginPrivateKey());
            MainActivity activity = this;
            Runnable dataManagerHasTerminated = () -> {
                ProjectUIUtils.showSuccessToast(R.string.toast_account_closed, activity);
                doLogout(null);
            };
            CloudDataManager dataManager = new CloudDataManager(client, this, sharedData.getUiHandler(), dataManagerHasTerminated);
            dataManager.setTimeZone(sharedData.getPreferences().getTimeZone());
            PushMessageTokenData pushMessageTokenData = new PushMessageTokenData();
            pushMessageTokenData.loadCurrentPreferences(this);
            try {
                // The token arrives asynchronously; a changed token is saved as not yet sent, and
                // the listener updates the same pushMessageTokenData object that is passed to
                // setPushMessageToken below.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                    if (token != null && (pushMessageTokenData.getToken() == null || !pushMessageTokenData.getToken().equals(token))) {
                        pushMessageTokenData.setToken(token);
                        pushMessageTokenData.setSentToServer(false);
                        pushMessageTokenData.saveAsCurrentPreferences(activity);
                    }
                });
            } catch (IllegalStateException e) {
                // ignored, the stored token is used
            }
            dataManager.setPushMessageToken(pushMessageTokenData);
            // Stored in sharedData before startup, so callbacks and fragments can already reach
            // the manager while it starts.
            sharedData.setDataManager(dataManager);
            new MainActivity.StartUpDataManagerTask(dataManager, ignoreCache).execute();
        }
    }

    protected void goToLocationServices() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Launching through a result launcher lets the matching callback react when the user returns;
     * a null launcher does nothing.
     */
    protected void goToLocationServices(ActivityResultLauncher<Intent> activityLauncher) {
        Intent goToLocationServices = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (activityLauncher != null) {
            activityLauncher.launch(goToLocationServices);
        }
    }

    protected void goToBluetoothServices(ActivityResultLauncher<Intent> activityLauncher) {
        Intent goToBluetoothServices = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (activityLauncher != null) {
            activityLauncher.launch(goToBluetoothServices);
        }
    }

    /**
     * Receives the return from both the Bluetooth enable request and the location settings screen
     * opened by isBluetoothEnabled. It only ends the open check and records a cancel as refused;
     * it does not restart the scan. Registered at construction, because registerForActivityResult
     * must be called before the activity starts.
     */
    private final ActivityResultLauncher<Intent> activityLauncherForBluetooth = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                isCheckingBlePermission = false;
                if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    REFUSED_BLUETOOTH_ACCESS = true;
                }
            });

    /**
     * Hands the location settings result to the pending callback; any result other than cancelled
     * counts as success.
     */
    private final ActivityResultLauncher<Intent> activityLauncherForLocation = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                IRunnableWith<Boolean> callback = requestPermissionsResultCallback;
                if (callback != null) {
                    requestPermissionsResultCallback = null;
                    callback.run(result.getResultCode() != Activity.RESULT_CANCELED);
                }
            });

    /**
     * Returns true only when the runtime permissions for this API level are granted: scan and
     * connect from API 31; Bluetooth, admin and both location permissions on 29 and 30; Bluetooth,
     * admin and coarse location below 29. If one is missing and onResult is given, it requests
     * them and keeps onResult for onRequestPermissionsResult; with null it just returns false.
     * While a check is open it returns false without asking.
     */
    private boolean isBluetoothAvailable(IRunnableWith<Boolean> onResult) {
        if (!isCheckingBlePermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                if (onResult != null) {
                    // isCheckingBlePermission stays set until onRequestPermissionsResult handles
                    // this request code.
                    requestPermissionsResultCallback = onResult;
                    isCheckingBlePermission = true;
                    requestPermissions(new String[] {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    }, ProjectUIUtils.PERMISSIONS_REQUEST_CODE_BLUETOOTH_PERIODIC_DEVICE_CONTROL);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                if (onResult != null) {
                    requestPermissionsResultCallback = onResult;
                    isCheckingBlePermission = true;
                    requestPermissions(new String[] {
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, ProjectUIUtils.PERMISSIONS_REQUEST_CODE_BLUETOOTH_PERIODIC_DEVICE_CONTROL);
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                if (onResult != null) {
                    requestPermissionsResultCallback = onResult;
                    isCheckingBlePermission = true;
                    requestPermissions(new String[] {
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, ProjectUIUtils.PERMISSIONS_REQUEST_CODE_BLUETOOTH_PERIODIC_DEVICE_CONTROL);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Scanning is wanted only when constant scanning is on, no prompt is open, the user has not
     * asked to quit, and the device reports Bluetooth LE support.
     */
    private boolean isWantPeriodicBleScanForControl() {
        if (!isConstantBleScan || isCheckingBlePermission || isRequestedShuttingDown) {
            return false;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.i(LOG_TAG, "tryStartPeriodicBleScanForControl: not available");
            return false;
        }
        return true;
    }

    /**
     * Checks permissions, then the Bluetooth and location state, refreshes the error overlay, and
     * starts the scan only when both checks pass. Prompts are raised only while no refusal is
     * recorded, because the callbacks passed are null otherwise.
     */
    private boolean maybeStartPeriodicBleScanForControl() {
        if (isWantPeriodicBleScanForControl()) {
            // The permission callback does nothing; a later call of this method, such as the one
            // in onResume, starts the scan once permission is granted.
            IRunnableWith<Boolean> onResult_isBluetoothAvailable = !REFUSED_BLUETOOTH_ACCESS ? (isOn) -> {

            } : null;
            // Called with false when the user declines the location prompt.
            // REFUSED_BLUETOOTH_ACCESS is already true then, so the retry asks nothing and only
            // refreshes the overlay, which now shows the missing-permission error.
            IRunnableWith<Boolean> onResult_isBluetoothEnabled = !REFUSED_BLUETOOTH_ACCESS ? (isOn) -> {
                if (!isOn) {
                    maybeStartPeriodicBleScanForControl();
                }
            } : null;
            boolean isAvailable = isBluetoothAvailable(onResult_isBluetoothAvailable);
            // Short-circuits, so the enable check and its prompts run only after the permissions
            // pass.
            boolean isEnabled = isAvailable && isBluetoothEnabled(onResult_isBluetoothEnabled);
            boolean isPermitted = isAvailable && isEnabled;
            // Refreshed whether or not scanning starts, so a recorded refusal shows its error
            // overlay right away.
            toggleErrorFragmentOverlay();
            if (isPermitted) {
                return doStartPeriodicBleScanForControlPermitted();
            }
            return false;
        }
        return false;
    }

    /**
     * True when Bluetooth is on and, below API 31, location services are on as well; a true result
     * clears REFUSED_BLUETOOTH_ACCESS. Otherwise, if onResult is given, it opens the enable
     * request or a confirmation that leads to location settings, both returning through
     * activityLauncherForBluetooth. Declining the confirmation records a refusal and reports false
     * to onResult.
     */
    protected boolean isBluetoothEnabled(IRunnableWith<Boolean> onResult) {
        if (!isCheckingBlePermission) {
            if (!ProjectUIUtils.isBluetoothEnabled(this)) {
                if (onResult != null) {
                    isCheckingBlePermission = true;
                    goToBluetoothServices(activityLauncherForBluetooth);
                }
            } else {
                // From API 31 this check does not require location services.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    REFUSED_BLUETOOTH_ACCESS = false;
                    return true;
                } else if (!ProjectUIUtils.isLocationServicesEnabled(this)) {
                    if (onResult != null) {
                        isCheckingBlePermission = true;
                        ProjectUIUtils.showConfirmationDialog(null,
                                getString(R.string.prompt_location_required_find_devices),
                                null, null, false, () -> {
                                    goToLocationServices(activityLauncherForBluetooth);
                                }, () -> {
                                    REFUSED_BLUETOOTH_ACCESS = true;
                                    isCheckingBlePermission = false;
                                    onResult.run(false);
                                }, this);
                    }
                } else {
                    REFUSED_BLUETOOTH_ACCESS = false;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a search unless one is already running, then adds the scan listener and updates the
     * homes callback registration. Returns false only when no Bluetooth manager exists or the
     * search fails to start.
     */
    protected boolean doStartPeriodicBleScanForControlPermitted() {
        AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;
        boolean ok = (bleClientManager != null) ? bleClientManager.isSearchEnabled() || bleClientManager.doStartDeviceSearch(10000L, 100L) : false;
        if (!ok) {
            Log.e(LOG_TAG, "doStartBleScanForControlPermitted: unexpected state2");
            return false;
        }
        bleClientManager.addListener(periodicBleDeviceListener, true);
        syncUpdateForSyncsEnabled();
        return true;
    }

    /**
     * Mirrors isBluetoothAvailable for location: from API 29 both location permissions are needed,
     * below that only coarse. With permissions granted, location services must be on, or a
     * confirmation opens location settings through activityLauncherForLocation. Unlike the
     * Bluetooth checks, it does not set isCheckingBlePermission.
     */
    private boolean isLocationAvailable(IRunnableWith<Boolean> onResult) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if (onResult != null) {
                requestPermissionsResultCallback = onResult;
                requestPermissions(new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, ProjectUIUtils.PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION_FIND_DEVICE);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (onResult != null) {
                requestPermissionsResultCallback = onResult;
                requestPermissions(new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, ProjectUIUtils.PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION_FIND_DEVICE);
            }
        } else {
            if (ProjectUIUtils.isLocationServicesEnabled(this)) {
                return true;
            } else {
                if (onResult != null) {
                    ProjectUIUtils.showConfirmationDialog(null,
                            getString(R.string.prompt_location_required_find_devices),
                            null, null, false, () -> {
                                requestPermissionsResultCallback = onResult;
                                goToLocationServices(activityLauncherForLocation);
                            }, () -> {
                                onResult.run(false);
                            }, this);
                }
            }
        }
        return false;
    }

    /**
     * Permissions count as granted only if every result is granted; an empty result returns early
     * and leaves the pending callback and isCheckingBlePermission as they were. Example: scan
     * granted and connect denied gives hasAll false, so REFUSED_BLUETOOTH_ACCESS becomes true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (isDestroyed() || grantResults.length <= 0) return;
        boolean hasAll = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                hasAll = false;
                break;
            }
        }
        switch (requestCode) {
            case ProjectUIUtils.PERMISSIONS_REQUEST_CODE_BLUETOOTH_PERIODIC_DEVICE_CONTROL:
            case ProjectUIUtils.PERMISSIONS_REQUEST_CODE_BLUETOOTH_FIND_DEVICE:
                // Bluetooth request codes record the refusal and end the open check; the location
                // code only logs.
                REFUSED_BLUETOOTH_ACCESS = !hasAll;
                isCheckingBlePermission = false;
                Log.i(LOG_TAG, hasAll ? "PERMISSION_BLUETOOTH granted" : "PERMISSION_BLUETOOTH rejected");
                break;
            case ProjectUIUtils.PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION_FIND_DEVICE:
                Log.i(LOG_TAG, hasAll ? "PERMISSION_LOCATION granted" : "PERMISSION_LOCATION rejected");
                break;
        }
        // The callback is cleared before it runs, so it cannot fire twice even if it starts
        // another request.
        IRunnableWith<Boolean> callback = requestPermissionsResultCallback;
        if (callback != null) {
            requestPermissionsResultCallback = null;
            callback.run(hasAll);
        }
    }

    /**
     * The visible fragment inflates its own menu; with no fragment, no menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (visibleFragment != null) {
            MenuInflater inflater = getMenuInflater();
            return visibleFragment.afterInflatingOptionsMenu(menu, inflater);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the home item.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (visibleFragment != null) {
            return visibleFragment.afterOptionsMenuItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public FragBaseCommon.FragmentSharedData getFragmentSharedData() {
        return sharedData;
    }

    /**
     * Only a visible FragHomes with a visible page group updates the preferred group, and it is
     * saved only when the value changed.
     */
    private void trySavePreferredTab() {
        PreferenceData preferenceData = sharedData != null ? sharedData.getPreferences() : null;
        if (preferenceData != null) {
            if (visibleFragment instanceof FragHomes) {
                UserGroupWrapper visiblePageGroup = ((FragHomes)visibleFragment).getVisiblePageGroup();
                if (visiblePageGroup != null) {
                    if (preferenceData.setPreferredHomeGroupId(visiblePageGroup.getEntityId())) {
                        ProjectPreferenceUtils.savePreferenceData(ProjectPreferenceUtils.getPreferences(this), this, preferenceData);
                    }
                }
            }
        }
    }

    protected void trySavePreferredHomeGroup(Long preferredGroupId) {
        PreferenceData preferenceData = sharedData != null ? sharedData.getPreferences() : null;
        if (preferenceData != null) {
            if (preferenceData.setPreferredHomeGroupId(preferredGroupId)) {
                ProjectPreferenceUtils.savePreferenceData(ProjectPreferenceUtils.getPreferences(this), this, preferenceData);
            }
        }
    }

    /**
     * Prefers a snackbar on the main layout; the toast fallback is used only when ifNoAlternative
     * is true.
     */
    protected void showDelegatedMessage(int resId, boolean ifNoAlternative) {
        if (mainLayout != null) {
            ProjectUIUtils.showSuccessSnack(resId, mainLayout);
        } else {
            if (ifNoAlternative) {
                ProjectUIUtils.showSuccessToast(resId, this);
            }
        }
    }

    /**
     * Reloads the push token from preferences into the current data manager; before a manager
     * exists this does nothing.
     */
    protected void updatePushMessageToken() {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager != null) {
            PushMessageTokenData pushMessageTokenData = new PushMessageTokenData();
            pushMessageTokenData.loadCurrentPreferences(this);
            dataManager.setPushMessageToken(pushMessageTokenData);
        }
    }

    /**
     * Same deferral rule as onIntentSignedIn, used for logins coming from FragWelcome.
     */
    protected void tryStartLoggedIn(CloudUserLoginData loginData) {
        Log.d(LOG_TAG, "tryStartLoggedIn with login: " + (loginData != null ? loginData.getLoginUserId() : null));
        if (loginData != null) {
            if (isResumed) {
                afterSignIn(loginData, true);
            } else {
                newLoginDataOnResume = loginData;
                useLoginDataOnResume = true;
                useWelcomeWithPreOnResume = null;
            }
        }
    }

    /**
     * Attached while the periodic search runs. It ignores device lists and acts only when a scan
     * round finishes.
     */
    private AdaxBleClientManager.IManagerEventListener periodicBleDeviceListener = new AdaxBleClientManager.IManagerEventListener() {
        @Override
        public void onSearchStateChange(boolean isSearchEnabled, boolean isScanInProgress, Integer stopError) {
            // Only an enabled search whose scan is no longer in progress and has no stop error
            // counts as a finished round.
            if (stopError == null && isSearchEnabled && !isScanInProgress) {
                afterPeriodicBleScan();
            }
        }

        @Override
        public void onGotDevices(List<AdaxDevice> result) {

        }

        @Override
        public boolean isOnlyScanned() {
            return true;
        }

        @Override
        public long getMaxAgeMS() {
            return 0;
        }

        @Override
        public DeviceType getWantedConfigDeviceType() {
            return null;
        }
    };

    /**
     * After each scan round, walks the devices last received for syncs. Devices with BLE control
     * firmware seen in a fresh scan have their wait flag cleared and their state read and acted
     * on; the others only get their out-of-sync indicator refreshed. The visible fragment is told
     * afterwards. Without a data manager nothing happens.
     */
    protected void afterPeriodicBleScan() {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager == null) return;
        List<DeviceWrapper> devices = devicesForSyncs;
        if (devices != null) {
            long localTime = System.currentTimeMillis();
            for (DeviceWrapper deviceWrapper : devices) {
                DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
                if (AdaxDeviceUtils.isFirmwareWithBleControl(deviceType)) {
                    AdaxDevice device = getAdaxControlBleDeviceInRangeForId(deviceWrapper.getEntityId(), true);
                    if (device != null) {
                        // Seeing the device again in a fresh scan is what releases a device that
                        // was set to wait for rescan after a failed step.
                        deviceWrapper.getLocalData().setBleControlWaitForRescan(false);
                        // fetchPrivateKey is false here, so a missing control key is requested
                        // only from afterGotHomes.
                        setDeviceBleControlFields(deviceWrapper, device, false, localTime);
                    } else {
                        setDeviceBleControlUIFields(deviceWrapper, localTime);
                    }
                }
            }
        }
        if (visibleFragment != null) {
            visibleFragment.afterPeriodicBleScan();
        }
    }

    /**
     * Returns null when no search is running, so every caller treats the device as out of range.
     */
    protected AdaxDevice getAdaxControlBleDeviceInRangeForId(long id, boolean onlyScanned) {
        AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;

        if (bleClientManager != null && bleClientManager.isSearchEnabled()) {
            return bleClientManager.getDeviceByIds(null, id, 60000L, onlyScanned);
        }
        return null;
    }

    /**
     * The MAC is passed to the lookup with its byte order reversed.
     */
    protected AdaxDevice getAdaxConfigBleDeviceInRangeForMac(long mac, boolean onlyScanned) {
        AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;
        if (bleClientManager != null && bleClientManager.isSearchEnabled()) {
            return bleClientManager.getDeviceByIds(Long.reverseBytes(mac), null, 60000L, onlyScanned);
        }
        return null;
    }

    /**
     * Receives each homes result while sync modes are on. An error drops both lists; otherwise
     * they are copied into zonesForSyncs and devicesForSyncs. Then every BLE-control device in
     * range is processed with key fetching allowed, and devices whose firmware supports schedule
     * sync time are checked for a Wi-Fi sync.
     */
    protected void afterGotHomes(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> userGroups, List<Long> integrations, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            zones = null;
            devices = null;
        }
        // The identity check avoids clearing a list and then copying it into itself; the null
        // checks skip the copy before any data manager has started.
        if (zones != null && (zonesForSyncs != null && zones != zonesForSyncs)) {
            zonesForSyncs.clear();
            zonesForSyncs.addAll(zones);
        }
        if (devices != null && (devicesForSyncs != null && devices != devicesForSyncs)) {
            devicesForSyncs.clear();
            devicesForSyncs.addAll(devices);
        }
        if (devices != null) {
            long localTime = System.currentTimeMillis();
            for (DeviceWrapper deviceWrapper : devices) {
                DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
                String firmware = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);
                if (AdaxDeviceUtils.isFirmwareWithBleControl(deviceType)) {
                    // Unlike afterPeriodicBleScan, this lookup is not limited to scanned devices,
                    // and devices out of range are left unchanged.
                    AdaxDevice device = getAdaxControlBleDeviceInRangeForId(deviceWrapper.getEntityId(), false);
                    if (device != null) {
                        setDeviceBleControlFields(deviceWrapper, device, true, localTime);
                    }
                } else if (AdaxDeviceUtils.isFirmwareWithScheduleSyncTime(firmware, deviceType)) {
                    setDeviceWifiSync(deviceWrapper, localTime);
                }
            }
        }
    }

    /**
     * Decodes the device's control blob with the cached key, stores it with its last-seen time,
     * refreshes the out-of-sync indicator, then may report state to the cloud and push changes to
     * the device. Null arguments do nothing.
     */
    protected void setDeviceBleControlFields(DeviceWrapper deviceWrapper, AdaxDevice bleDevice, boolean fetchPrivateKey, long localTime) {
        if (deviceWrapper != null && bleDevice != null) {
            String bleControlPrivateKey = deviceWrapper.getLocalData().getBleControlPrivateKey();
            // A missing key is requested in the background only when no backend call is running
            // for the device; the blob is still decoded now with a null key.
            if (bleControlPrivateKey == null && fetchPrivateKey && !deviceWrapper.getLocalData().isBleBackendBusy()) {
                tryRequestBleDevicePrivateKey(deviceWrapper);
            }
            long bleControlDataTime = bleDevice.getLastSeen();
            ControlBlobData bleControlData = bleDevice.getControlBlobData(bleControlPrivateKey);
            deviceWrapper.getLocalData().setBleControlData(bleControlData);
            deviceWrapper.getLocalData().setBleControlDataTime(bleControlDataTime);
            setDeviceBleControlUIFields(deviceWrapper, localTime);
            if (bleControlData != null) {
                // The cloud is updated when no backend call is running and the cloud lacks a
                // current temperature, or temperature, target or firmware differ, or the cloud
                // last-seen time is missing or more than 300000 ms (five minutes) older than the
                // scan. Example: cloud last seen 10:00:00 and scan 10:06:00 with all else equal
                // triggers a report.
                if (!deviceWrapper.getLocalData().isBleBackendBusy() &&
                        (deviceWrapper.getEntity().getCurrentTemperature() == null || (bleControlData.getTemperature() != deviceWrapper.getEntity().getCurrentTemperature() ||
                                bleControlData.getTarget() != deviceWrapper.getEntity().getTargetTemperature() ||
                                (bleControlData.getFwVersionString() != null && !bleControlData.getFwVersionString().equals(deviceWrapper.getEntity().getFirmware())) ||
                                deviceWrapper.getEntity().getLastSeen() == null || deviceWrapper.getEntity().getLastSeen().getTime() < (bleControlDataTime - 300000L)))) {
                    tryRequestBleDeviceSetStateInCloud(deviceWrapper);
                }
                // If a cloud report was just started, the backend-busy flag it sets makes
                // maybeBleControl skip this round.
                maybeBleControl(deviceWrapper, bleDevice);
            }
        }
    }

    /**
     * Records the first local time the device was found out of sync in settings or schedule and
     * raises its need-sync indicator; that first time is kept across rounds. Once both are in
     * sync, the time and the indicator are cleared.
     */
    private void setDeviceBleControlUIFields(DeviceWrapper deviceWrapper, long localTime) {
        boolean needSettingsUpdate = isBleControlNeedSettings(deviceWrapper, deviceWrapper.getLocalData().getBleControlData());
        boolean needScheduleUpdate = isBleControlNeedSchedule(deviceWrapper);
        if (needSettingsUpdate || needScheduleUpdate) {
            if (deviceWrapper.getLocalData().getBleControlOutOfSyncFirstTime() == null) {
                deviceWrapper.getLocalData().setBleControlOutOfSyncFirstTime(localTime);
            }
            deviceWrapper.getLocalData().setIndicateBleControlNeedSync((localTime - deviceWrapper.getLocalData().getBleControlOutOfSyncFirstTime()) >= 0L);
        } else {
            deviceWrapper.getLocalData().setBleControlOutOfSyncFirstTime(null);
            deviceWrapper.getLocalData().setIndicateBleControlNeedSync(false);
        }
    }

    /**
     * Settings are due when the cloud has no BLE settings time, that time is more than 2678400000
     * ms (31 days) old, or the cached blob has no time or a settings edit time different from the
     * cloud's. A null blob leaves only the first two tests, and a null wrapper gives false.
     */
    private boolean isBleControlNeedSettings(DeviceWrapper deviceWrapper, ControlBlobData cachedControlData) {
        return (deviceWrapper != null && (deviceWrapper.getEntity().getBleSettingsTime() == null ||
                deviceWrapper.getEntity().getBleSettingsTime().getTime() < (System.currentTimeMillis() - 2678400000L) ||
                (cachedControlData != null && (!cachedControlData.isWithTime() || cachedControlData.getSettingEditTime() != deviceWrapper.getEntity().getBleSettingsTime().getTime()))));

    }

    /**
     * Works out the schedule time the device should hold: the fixed value 1000 for a plug in
     * manual control, the plug's schedule update time otherwise, or the zone's schedule update
     * time for other devices. A schedule is due when that time exists and differs from the cloud's
     * BLE schedule time; with no known time nothing is due.
     */
    private boolean isBleControlNeedSchedule(DeviceWrapper deviceWrapper) {
        Long scheduleUpdateTime = null;
        if (deviceWrapper.isSomePlug()) {
            if (deviceWrapper.getEntity().isPlugManualControl()) {
                scheduleUpdateTime = 1000L;
            } else if (deviceWrapper.getEntity().getPlugScheduleUpdateTime() != null) {
                scheduleUpdateTime = deviceWrapper.getEntity().getPlugScheduleUpdateTime().getTime();
            }
        } else {
            ZoneWrapper zw = EntityWrapperUtils.getById(zonesForSyncs, deviceWrapper.getEntity().getZone());
            if (zw != null && zw.getEntity().getScheduleUpdateTime() != null) {
                scheduleUpdateTime = zw.getEntity().getScheduleUpdateTime().getTime();
            }
        }
        return scheduleUpdateTime != null && (deviceWrapper.getEntity().getBleScheduleTime() == null || deviceWrapper.getEntity().getBleScheduleTime().getTime() != scheduleUpdateTime);
    }

    /**
     * Flags whether the device's schedule is out of sync and, if so, requests a direct Wi-Fi quick
     * update at most every 30000 ms, and only for a device seen within the last 3600000 ms.
     * Example: a request at t=0 and a call at t=20000 does nothing; at t=31000 it requests again
     * if the device was seen recently.
     */
    protected void setDeviceWifiSync(DeviceWrapper deviceWrapper, long localTime) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (deviceWrapper == null || dataManager == null) return;
        boolean needSync = isWifiNeedsSchedule(deviceWrapper);
        deviceWrapper.getLocalData().setIndicateWifiNeedSync(needSync);
        long lastRequestTime = deviceWrapper.getLocalData().getWifiNeedSyncLastUpdateRequestTime();
        if (deviceWrapper.getLocalData().isIndicateWifiNeedSync() && (localTime - lastRequestTime) > 30000L) {
            Long lastSeen = EntityWrapperUtils.getLastSeen(deviceWrapper, true);
            if (lastSeen != null) {
                boolean canUpate = (System.currentTimeMillis() - lastSeen) < 3600000L;
                if (canUpate) {
                    dataManager.requestDirectWifiQuickUpdates(Arrays.asList(deviceWrapper), null, null, null, null);
                    deviceWrapper.getLocalData().setWifiNeedSyncLastUpdateRequestTime(localTime);
                }
            }
        }
    }

    /**
     * Uses the same target schedule time as isBleControlNeedSchedule but compares whole seconds,
     * so times that differ only in milliseconds count as in sync. Example: 1700000000123 and
     * 1700000000999 both become 1700000000.
     */
    private boolean isWifiNeedsSchedule(DeviceWrapper deviceWrapper) {
        Long scheduleUpdateTime = null;

        if (deviceWrapper.isSomePlug()) {
            if (deviceWrapper.getEntity().isPlugManualControl()) {
                scheduleUpdateTime = 1000L;
            } else {
                if (deviceWrapper.getEntity().getPlugScheduleUpdateTime() != null) {
                    scheduleUpdateTime = deviceWrapper.getEntity().getPlugScheduleUpdateTime().getTime();
                }
            }
        } else {
            ZoneWrapper zw = EntityWrapperUtils.getById(zonesForSyncs, deviceWrapper.getEntity().getZone());
            if (zw != null && zw.getEntity().getScheduleUpdateTime() != null) {
                scheduleUpdateTime = zw.getEntity().getScheduleUpdateTime().getTime();
            }
        }
        return scheduleUpdateTime != null && (deviceWrapper.getEntity().getBleScheduleTime() == null || (deviceWrapper.getEntity().getBleScheduleTime().getTime() / 1000) != (scheduleUpdateTime / 1000));
    }

    /**
     * Runs at most one device operation per call: settings first, then, if a schedule is due,
     * reading the device's schedules, writing schedule content, or updating the target. Each
     * started operation sets the control-busy flag, and its success callback calls this again for
     * the next step. Failures set wait-for-rescan, which blocks this method until a later scan
     * sees the device.
     */
    private void maybeBleControl(DeviceWrapper deviceWrapper, AdaxDevice bleDevice) {
        ControlBlobData bleControlData = deviceWrapper != null ? deviceWrapper.getLocalData().getBleControlData() : null;
        if (bleControlData != null && bleDevice != null && !deviceWrapper.getLocalData().isBleControlBusy() && !deviceWrapper.getLocalData().isBleControlWaitForRescan() && !deviceWrapper.getLocalData().isBleBackendBusy()) {
            boolean needSettings = isBleControlNeedSettings(deviceWrapper, deviceWrapper.getLocalData().getBleControlData());
            // If settings are due but cannot be computed, the schedule steps are tried in the same
            // call.
            if (needSettings && maybeBleControlUpdateSettings(deviceWrapper, bleDevice)) {

            } else {
                boolean needSchedule = isBleControlNeedSchedule(deviceWrapper);
                if (needSchedule) {
                    if (maybeBleControlGetSchedules(deviceWrapper, bleDevice)) {

                    } else if (maybeBleControlSetScheduleContent(deviceWrapper, bleDevice)) {

                    } else if (maybeBleControlUpdateTarget(deviceWrapper, bleDevice)) {

                    }
                }
            }
        }
    }

    /**
     * Computes eco settings from the device and its zone with the data manager's DST info and
     * writes them over Bluetooth. Returns true once an attempt was made, even if it failed to
     * start, and false only when nothing could be computed.
     */
    private boolean maybeBleControlUpdateSettings(DeviceWrapper deviceWrapper, AdaxDevice bleDevice) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager == null) return false;
        ZoneWrapper zw = EntityWrapperUtils.getById(zonesForSyncs, deviceWrapper.getEntity().getZone());
        // A device whose zone id is set but missing from zonesForSyncs gets no settings this
        // round.
        BleEcoSettings bleEcoSettings = (zw != null || deviceWrapper.getEntity().getZone() == null)
                ? EntityWrapperUtils.computeBleEcoSettings(deviceWrapper, zw, dataManager.getDSTInfo()) : null;
        if (bleEcoSettings != null) {
            String firmware = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
            Log.i(LOG_TAG, "maybeBleControlUpdateSettings " + deviceWrapper.getEntityId());
            boolean startOk = dataManager.requestDirectBleSetSettings(bleDevice, EntityWrapperUtils.getCachedPassword(deviceWrapper), firmware, deviceType, bleEcoSettings, (success, callTime, error) -> {
                if (ProjectUIUtils.isError(error)) {
                    ProjectUIUtils.logCommonError("maybeBleControlUpdateSettings", error);
                    success = false;
                }
                if (success) {
                    // On success the cloud records the settings time just written and keeps the
                    // current schedule time, and the local entity follows if that call succeeds.
                    Long currentScheduleTime = deviceWrapper.getEntity().getBleScheduleTime() != null ? deviceWrapper.getEntity().getBleScheduleTime().getTime() : null;
                    tryRequestBleDeviceSyncTimesInCloud(deviceWrapper, bleEcoSettings.settingsTime, currentScheduleTime);
                } else {
                    deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
                }
                deviceWrapper.getLocalData().setBleControlBusy(false);
                if (visibleFragment != null) {
                    visibleFragment.afterBleControl(deviceWrapper.getEntityId());
                }
                if (success) {
                    maybeBleControl(deviceWrapper, bleDevice);
                }
            });
            // A request that fails to start leaves the device waiting for the next scan that sees
            // it; a started one blocks further control steps until its callback clears the busy
            // flag.
            if (!startOk) {
                Log.w(LOG_TAG, "Failed starting maybeBleControlUpdateSettings");
                deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
            } else {
                deviceWrapper.getLocalData().setBleControlBusy(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the schedules stored on the device unless a read from the last 86400000 ms (24 hours)
     * is cached. Returns false only for that cached case or a missing data manager, letting the
     * caller move on to writing schedule content.
     */
    private boolean maybeBleControlGetSchedules(DeviceWrapper deviceWrapper, AdaxDevice bleDevice) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager == null) return false;
        if (deviceWrapper.getLocalData().getBleEcoReadSchedules() != null && deviceWrapper.getLocalData().getBleEcoReadSchedules().time >= (System.currentTimeMillis() - 86400000L)) return false; // cache schedules ids
        String firmware = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
        Log.i(LOG_TAG, "maybeBleControlGetSchedules " + deviceWrapper.getEntityId());
        boolean startOk = dataManager.requestDirectBleGetSchedules(bleDevice, EntityWrapperUtils.getCachedPassword(deviceWrapper), firmware, deviceType, (schedules, callTime, error) -> {
            if (ProjectUIUtils.isError(error)) {
                ProjectUIUtils.logCommonError("maybeBleControlGetSchedules", error);
                schedules = null;
            }
            // A successful read is cached and control continues with the schedule write; a failed
            // one waits for the next scan.
            if (schedules != null) {
                deviceWrapper.getLocalData().setBleEcoReadSchedules(schedules);
            } else {
                deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
            }
            deviceWrapper.getLocalData().setBleControlBusy(false);
            if (visibleFragment != null) {
                visibleFragment.afterBleControl(deviceWrapper.getEntityId());
            }
            if (schedules != null) {
                maybeBleControl(deviceWrapper, bleDevice);
            }
        });
        if (!startOk) {
            Log.w(LOG_TAG, "Failed starting maybeBleControlGetSchedules");
            deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
        } else {
            deviceWrapper.getLocalData().setBleControlBusy(true);
        }
        return true;
    }

    /**
     * Writes one schedule to the device, optionally replacing deleteScheduleId. Whatever the
     * outcome, the cached schedule list is dropped, so the next step reads the device's schedules
     * again. Without a data manager it releases the busy flag the caller may have set and waits
     * for rescan.
     */
    private boolean bleControlSetScheduleContent(@NonNull DeviceWrapper deviceWrapper, AdaxDevice bleDevice, long scheduleId, long scheduleUpdateTime, Long deleteScheduleId, List<ScheduleInterval> scheduleIntervals) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager == null) {
            deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
            deviceWrapper.getLocalData().setBleControlBusy(false);
            return false;
        }
        String firmware = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
        Log.i(LOG_TAG, "maybeBleControlSetScheduleContent " + deviceWrapper.getEntityId());
        // Unlike the other steps, errors are only logged here, and the outcome is taken from
        // setSucceeded alone.
        boolean startOk = dataManager.requestDirectBleSetScheduleContent(bleDevice, EntityWrapperUtils.getCachedPassword(deviceWrapper), firmware, deviceType, scheduleId, scheduleUpdateTime, deleteScheduleId, scheduleIntervals, (setSucceeded, callTime, error) -> {
            if (ProjectUIUtils.isError(error)) {
                ProjectUIUtils.logCommonError("maybeBleControlSetScheduleContent", error);
            }
            deviceWrapper.getLocalData().setBleEcoReadSchedules(null);
            if (!setSucceeded) {
                deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
            }
            deviceWrapper.getLocalData().setBleControlBusy(false);
            if (visibleFragment != null) {
                visibleFragment.afterBleControl(deviceWrapper.getEntityId());
            }
            if (setSucceeded) {
                maybeBleControl(deviceWrapper, bleDevice);
            }
        });
        if (!startOk) {
            Log.w(LOG_TAG, "Failed starting bleControlSetScheduleContent");
            deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
        } else {
            deviceWrapper.getLocalData().setBleControlBusy(true);
        }
        return true;
    }

    /**
     * Result of getBleControlSendScheduleParams: the schedule id and edit time to write, and the
     * id of the device schedule to overwrite, or null to use a free slot.
     */
    private static class BleControlSendScheduleParams {
        final long scheduleId;
        final long scheduleUpdateTime;
        final Long replaceScheduleId;

        public BleControlSendScheduleParams(long scheduleId, long scheduleUpdateTime, Long replaceScheduleId) {
            this.scheduleId = scheduleId;
            this.scheduleUpdateTime = scheduleUpdateTime;
            this.replaceScheduleId = replaceScheduleId;
        }
    }

    /**
     * Decides how to place the zone's schedule on the device, using the cached schedule list,
     * which must be non-null. Returns null when the zone has no schedule id or update time, or the
     * device already holds that schedule with an edit time not older than the zone's. Otherwise it
     * overwrites the same id, uses a free slot when fewer than MAX_DEVICE_SCHEDULE_COUNT are
     * stored, or overwrites a chosen existing schedule.
     */
    private static BleControlSendScheduleParams getBleControlSendScheduleParams(DeviceWrapper deviceWrapper, ZoneWrapper zoneWrapper) {
        Long wantedScheduleId = null;
        Long wantedScheduleUpdateTime = null;
        if (zoneWrapper != null) {
            wantedScheduleId = zoneWrapper.getEntity().getScheduleId();
            if (zoneWrapper.getEntity().getScheduleUpdateTime() != null) {
                wantedScheduleUpdateTime = zoneWrapper.getEntity().getScheduleUpdateTime().getTime();
            }
        }
        if (wantedScheduleId != null && wantedScheduleUpdateTime != null) {
            long wantedScheduleId_ = wantedScheduleId;
            BleEcoReadSchedule wantScheduleOnDevice = null;
            for (BleEcoReadSchedule schedule : deviceWrapper.getLocalData().getBleEcoReadSchedules().schedules) {
                if (schedule.id == wantedScheduleId_) {
                    wantScheduleOnDevice = schedule;
                    break;
                }
            }
            if (wantScheduleOnDevice != null && wantScheduleOnDevice.editTime >= wantedScheduleUpdateTime) {
                return null;
            }
            if (wantScheduleOnDevice != null) {
                return new BleControlSendScheduleParams(wantedScheduleId, wantedScheduleUpdateTime, wantedScheduleId);
            }
            if (deviceWrapper.getLocalData().getBleEcoReadSchedules().schedules.size() < EntityUtils.MAX_DEVICE_SCHEDULE_COUNT) {
                return new BleControlSendScheduleParams(wantedScheduleId, wantedScheduleUpdateTime, null);
            }
            // device schedule slots are full, pick one to overwrite
            BleEcoReadSchedule latestEdited = null;
            BleEcoReadSchedule previousLatestEdited = null;
            // Scans in list order, keeping the newest schedule and the one that was newest just
            // before it; previousLatestEdited is that earlier maximum, not necessarily the second
            // newest overall. Example: edit times 5, 9, 7 give latest 9 and previous 5.
            for (BleEcoReadSchedule deviceSchedule : deviceWrapper.getLocalData().getBleEcoReadSchedules().schedules) {
                if (latestEdited == null || latestEdited.editTime < deviceSchedule.editTime) {
                    previousLatestEdited = latestEdited;
                    latestEdited = deviceSchedule;
                }
            }
            // When the newest schedule's id is above 3 and an earlier maximum exists, that earlier
            // one is overwritten instead. Example: newest id 5 with previous id 2 overwrites 2;
            // newest id 2 overwrites 2.
            if (latestEdited == null || (latestEdited.id > 3L && previousLatestEdited != null)) {
                latestEdited = previousLatestEdited;
            }
            if (latestEdited != null) {
                return new BleControlSendScheduleParams(wantedScheduleId, wantedScheduleUpdateTime, latestEdited.id);
            }
        }
        return null;
    }

    /**
     * Needs a cached schedule list. When the zone's active schedule is not its heating-mode
     * schedule, it writes a single all-week interval at the Antifrost default temperature;
     * otherwise it fetches the schedule's intervals and writes them after finding the device in
     * range again. Returns true whenever a write was due, even if it ends in failure.
     */
    private boolean maybeBleControlSetScheduleContent(DeviceWrapper deviceWrapper, AdaxDevice bleDevice) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager == null) return false;
        if (deviceWrapper.getLocalData().getBleEcoReadSchedules() == null) return false;
        ZoneWrapper zw = EntityWrapperUtils.getById(zonesForSyncs, deviceWrapper.getEntity().getZone());
        final BleControlSendScheduleParams bleControlSendScheduleParams = getBleControlSendScheduleParams(deviceWrapper, zw);
        if (bleControlSendScheduleParams != null) {
            // zw is non-null whenever params exist, since params are only built from a zone, so
            // the else branch handles the heating-mode schedule.
            if (zw != null && !zw.getEntity().getScheduleId().equals(zw.getEntity().getHeatingModeScheduleId())) {
                List<ScheduleInterval> scheduleIntervals = new ArrayList<>(1);
                ScheduleInterval interval = new ScheduleInterval();
                interval.setTargetTemperature(DefaultHeatingModeType.Antifrost.getDefaultTemperature());
                interval.setMode(DefaultHeatingModeType.Antifrost.getId());
                // The interval runs from weekday 1 at 00:00 to weekday 7 at 23:59, covering the
                // whole week.
                interval.setFromWeekDay(1);
                interval.setFromHour(0);
                interval.setFromMinute(0);
                interval.setToWeekDay(7);
                interval.setToHour(23);
                interval.setToMinute(59);
                scheduleIntervals.add(interval);
                bleControlSetScheduleContent(deviceWrapper, bleDevice, bleControlSendScheduleParams.scheduleId, bleControlSendScheduleParams.scheduleUpdateTime, bleControlSendScheduleParams.replaceScheduleId, scheduleIntervals);
            } else {
                // Busy is set before the asynchronous schedule fetch so no other control step
                // starts meanwhile; every failure path below clears it and waits for rescan.
                deviceWrapper.getLocalData().setBleControlBusy(true);
                dataManager.getScheduleInfo(bleControlSendScheduleParams.scheduleId, (scheduleInfo, callTime, error) -> {
                    if (scheduleInfo != null && !ProjectUIUtils.isError(error)) {
                        // The device is looked up again, limited to scanned devices, because it
                        // may have left range during the fetch.
                        AdaxDevice bleDeviceInRange = getAdaxControlBleDeviceInRangeForId(deviceWrapper.getEntityId(), true);
                        if (bleDeviceInRange != null) {
                            bleControlSetScheduleContent(deviceWrapper, bleDeviceInRange, bleControlSendScheduleParams.scheduleId, bleControlSendScheduleParams.scheduleUpdateTime, bleControlSendScheduleParams.replaceScheduleId, scheduleInfo.getPackedIntervals());
                        } else {
                            ClientErrorHolder err = new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled);
                            ProjectUIUtils.logCommonError("maybeBleControlSetScheduleContent out of range", err);
                            deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
                            deviceWrapper.getLocalData().setBleControlBusy(false);
                        }
                    } else {
                        ProjectUIUtils.logCommonError("maybeBleControlSetScheduleContent get schedule info", error);
                        deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
                        deviceWrapper.getLocalData().setBleControlBusy(false);
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the device's target when its active schedule id differs from the zone's or the cloud's
     * BLE schedule time differs from the zone's schedule update time. For the heating-mode
     * schedule the zone's schedule target is sent; otherwise the device's current target is sent
     * again with replaceScheduleTarget. On success the cloud schedule time becomes the zone's edit
     * time and the settings time is kept.
     */
    private boolean maybeBleControlUpdateTarget(DeviceWrapper deviceWrapper, AdaxDevice bleDevice) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager == null) return false;
        ControlBlobData controlBlobData = deviceWrapper.getLocalData().getBleControlData();
        ZoneWrapper zw = EntityWrapperUtils.getById(zonesForSyncs, deviceWrapper.getEntity().getZone());
        Integer targetTemperature = null;
        Long replaceScheduleId = null;
        Integer replaceScheduleTarget = null;
        Timestamp scheduleEditTime = null;
        if (zw != null && zw.getEntity().getScheduleUpdateTime() != null) {
            Long scheduleId = zw.getEntity().getScheduleId();
            if (scheduleId != null) {
                // controlBlobData is non-null here, because maybeBleControl runs only when control
                // data exists.
                if (scheduleId.longValue() != controlBlobData.getActiveScheduleId() ||
                        deviceWrapper.getEntity().getBleScheduleTime() == null || deviceWrapper.getEntity().getBleScheduleTime().getTime() != zw.getEntity().getScheduleUpdateTime().getTime()) {
                    scheduleEditTime = zw.getEntity().getScheduleUpdateTime();
                    boolean scheduleIsHeating = scheduleId.equals(zw.getEntity().getHeatingModeScheduleId());
                    if (scheduleIsHeating) {
                        targetTemperature = zw.getEntity().getScheduleTargetTemperature();
                    } else {
                        targetTemperature = controlBlobData.getTarget();
                        replaceScheduleTarget = targetTemperature;
                    }
                    replaceScheduleId = zw.getEntity().getScheduleId();
                }
            }
        }
        if (targetTemperature != null) {
            Long scheduleEditTimeMillis = scheduleEditTime != null ? scheduleEditTime.getTime() : null;
            String firmware = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
            Log.i(LOG_TAG, "maybeBleControlUpdateTarget " + deviceWrapper.getEntityId());
            boolean startOk = dataManager.requestDirectBleSetTarget(bleDevice, EntityWrapperUtils.getCachedPassword(deviceWrapper), firmware, deviceType, targetTemperature, replaceScheduleId, replaceScheduleTarget, (success, callTime, error) -> {
                if (ProjectUIUtils.isError(error)) {
                    ProjectUIUtils.logCommonError("maybeBleControlUpdateTarget", error);
                    success = false;
                }
                if (success) {
                    if (scheduleEditTimeMillis != null) {
                        Long currentSettingsTime = deviceWrapper.getEntity().getBleSettingsTime() != null ? deviceWrapper.getEntity().getBleSettingsTime().getTime() : null;
                        tryRequestBleDeviceSyncTimesInCloud(deviceWrapper, currentSettingsTime, scheduleEditTimeMillis);
                    }
                } else {
                    deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
                }
                deviceWrapper.getLocalData().setBleControlBusy(false);
                if (visibleFragment != null) {
                    visibleFragment.afterBleControl(deviceWrapper.getEntityId());
                }
                if (success) {
                    maybeBleControl(deviceWrapper, bleDevice);
                }
            });
            if (!startOk) {
                Log.w(LOG_TAG, "Failed starting maybeBleControlUpdateTarget");
                deviceWrapper.getLocalData().setBleControlWaitForRescan(true);
            } else {
                deviceWrapper.getLocalData().setBleControlBusy(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Fetches the device's control key from the cloud and caches it. The backend-busy flag stays
     * set during the call, which pauses cloud reports and device control for this device.
     */
    private void tryRequestBleDevicePrivateKey(DeviceWrapper deviceWrapper) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager != null && deviceWrapper != null && deviceWrapper.getEntityId() != null) {
            deviceWrapper.getLocalData().setBleBackendBusy(true);
            dataManager.getBleDevicePrivateKey(deviceWrapper.getEntityId(), (privateKey, callTime, error) -> {
               if (ProjectUIUtils.isError(error)) {
                   ProjectUIUtils.logCommonError("tryRequestBleDevicePrivateKey", error);
                   privateKey = null;
               }
               if (privateKey != null) {
                   deviceWrapper.getLocalData().setBleControlPrivateKey(privateKey);
               }
               deviceWrapper.getLocalData().setBleBackendBusy(false);
            });
        }
    }

    /**
     * Records in the cloud which settings and schedule times the device now holds and, on success,
     * copies them into the local entity so the need checks see the device as in sync. Requires
     * control data to be present; null times become null timestamps.
     */
    private void tryRequestBleDeviceSyncTimesInCloud(DeviceWrapper deviceWrapper, Long settingsTime, Long scheduleTime) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        ControlBlobData controlBlobData = deviceWrapper != null ? deviceWrapper.getLocalData().getBleControlData() : null;
        if (dataManager != null && deviceWrapper != null && deviceWrapper.getEntityId() != null && controlBlobData != null) {
            deviceWrapper.getLocalData().setBleBackendBusy(true);
            dataManager.setBleDeviceSyncTimes(deviceWrapper.getEntityId(), settingsTime, scheduleTime, (success, callTime, error) -> {
                if (ProjectUIUtils.isError(error)) {
                    ProjectUIUtils.logCommonError("tryRequestBleDeviceSyncTimesInCloud", error);
                } else {
                    deviceWrapper.getEntity().setBleSettingsTime(settingsTime != null ? new Timestamp(settingsTime) : null);
                    deviceWrapper.getEntity().setBleScheduleTime(scheduleTime != null ? new Timestamp(scheduleTime) : null);
                    if (visibleFragment != null) {
                        visibleFragment.afterBleControl(deviceWrapper.getEntityId());
                    }
                }
                deviceWrapper.getLocalData().setBleBackendBusy(false);
            });
        }
    }

    /**
     * Reports the temperature, target, firmware and last-seen time read over Bluetooth to the
     * cloud. Values are captured before the call, and only a successful call copies them into the
     * local entity, which stops setDeviceBleControlFields from repeating the report.
     */
    private void tryRequestBleDeviceSetStateInCloud(DeviceWrapper deviceWrapper) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        ControlBlobData controlBlobData = deviceWrapper != null ? deviceWrapper.getLocalData().getBleControlData() : null;
        if (dataManager != null && deviceWrapper != null && deviceWrapper.getEntityId() != null && controlBlobData != null) {
            int currentTemp = controlBlobData.getTemperature();
            int targetTemp = controlBlobData.getTarget();
            String fwVersion = controlBlobData.getFwVersionString();
            Long lastSeen = deviceWrapper.getLocalData().getBleControlDataTime();
            deviceWrapper.getLocalData().setBleBackendBusy(true);
            dataManager.setBleDeviceState(deviceWrapper.getEntityId(), currentTemp, targetTemp, fwVersion, lastSeen, (success, callTime, error) -> {
                if (ProjectUIUtils.isError(error)) {
                    ProjectUIUtils.logCommonError("tryRequestBleDeviceSetStateInCloud", error);
                } else {
                    deviceWrapper.getEntity().setCurrentTemperature(currentTemp);
                    deviceWrapper.getEntity().setTargetTemperature(targetTemp);
                    deviceWrapper.getEntity().setFirmware(fwVersion);
                    deviceWrapper.getEntity().setLastSeen(lastSeen != null ? new Timestamp(lastSeen) : null);
                }
                deviceWrapper.getLocalData().setBleBackendBusy(false);
            });
        }
    }

    /**
     * Sends the rating offer time and result to the server and stores the returned app data; it
     * needs an offer time, a data manager, login data and a resumed activity.
     */
    protected void requestSetUserAppRate(UserAppData userAppData) {
        if (userAppData != null && userAppData.getRateOfferTime() != null) {
            SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
            CloudUserLoginData loginData = sharedData != null ? sharedData.getLoginData() : null;
            if (dataManager != null && loginData != null && isResumed) {
                long offerTime = userAppData.getRateOfferTime().getTime();
                dataManager.setUserAppRating(-1L, offerTime, Boolean.TRUE.equals(userAppData.getRateOk()), (newData, callTime, error) -> {
                    if (ProjectUIUtils.isError(error)) {
                        ProjectUIUtils.logCommonError("set app rate", error);
                        newData = null;
                    }
                    if (newData != null) {
                        CloudUserLoginData currentLoginData = sharedData.getLoginData();
                        if (currentLoginData != null) {
                            currentLoginData.setAppData(newData);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches app data when none is cached, stores it on the current login, and then decides on
     * the review prompt.
     */
    protected void requestGetUserAppDataAndDoRateApp() {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        if (dataManager != null && isResumed) {
            dataManager.getUserAppData(-1L, (data, callTime, error) -> {
                if (ProjectUIUtils.isError(error)) {
                    ProjectUIUtils.logCommonError("get app data", error);
                    data = null;
                }
                if (data != null) {
                    CloudUserLoginData currentLoginData = sharedData.getLoginData();
                    if (currentLoginData != null) {
                        currentLoginData.setAppData(data);
                        maybeRateApp(data);
                    }
                }
            });
        }
    }

    /**
     * Records the offer as made now with the review flow's result, locally first and then on the
     * server. The local record stops maybeRateApp from offering again even if the server request
     * fails.
     */
    protected void afterRatedApp(boolean ok) {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        CloudUserLoginData currentLoginData = sharedData != null ? sharedData.getLoginData() : null;
        if (dataManager != null && currentLoginData != null && isResumed) {
            UserAppData userAppData = new UserAppData(new Timestamp(System.currentTimeMillis()), ok);
            currentLoginData.setAppData(userAppData);
            requestSetUserAppRate(userAppData);
        }
    }

    /**
     * Offers the in-app review only when no offer time is recorded. Requesting the review info and
     * launching the flow are both asynchronous; a failed request records a not-ok offer.
     */
    protected void maybeRateApp(UserAppData userAppData) {
        if (userAppData != null && userAppData.getRateOfferTime() == null) {
            SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
            CloudUserLoginData currentLoginData = sharedData != null ? sharedData.getLoginData() : null;
            if (dataManager != null && currentLoginData != null && isResumed) {
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        manager.launchReviewFlow(this, task.getResult()).addOnCompleteListener(flow -> afterRatedApp(flow.isSuccessful()));
                    } else {
                        afterRatedApp(false);
                    }
                });
            }
        }
    }

    /**
     * Entry point given to fragments: it uses the cached app data when present and fetches it
     * first otherwise.
     */
    protected void doMaybeRateApp() {
        SmartHeaterDataManager dataManager = sharedData != null ? sharedData.getDataManager() : null;
        CloudUserLoginData currentLoginData = sharedData != null ? sharedData.getLoginData() : null;
        if (dataManager != null && currentLoginData != null && isResumed) {
            UserAppData userAppData = currentLoginData.getAppData();
            if (userAppData == null) {
                requestGetUserAppDataAndDoRateApp();
            } else {
                maybeRateApp(userAppData);
            }
        }
    }

    /**
     * Runs shutDown off the UI thread, then calls afterDataManagerShutDown on the UI thread.
     * isConfirmed true means a final shutdown: shutDown receives false and no new manager is
     * started.
     */
    private class ShutDownDataManagerTask extends AsyncTask<Void, Void, Void> {
        private SmartHeaterDataManager dataManager;
        private boolean isConfirmed;
        private boolean isIgnoreCache;

        public ShutDownDataManagerTask(SmartHeaterDataManager dataManager, boolean isConfirmed, boolean isIgnoreCache) {
            this.dataManager = dataManager;
            this.isConfirmed = isConfirmed;
            this.isIgnoreCache = isIgnoreCache;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            dataManager.shutDown(!isConfirmed);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            afterDataManagerShutDown(isConfirmed, isIgnoreCache);
        }
    }

    /**
     * Runs startUp off the UI thread and passes its result to afterDataManagerStarted on the UI
     * thread. isWantDeviceSelection is written in doInBackground and read in onPostExecute, which
     * AsyncTask runs in that order.
     */
    private class StartUpDataManagerTask extends AsyncTask<Void, Void, Void> {
        private SmartHeaterDataManager dataManager;
        private boolean isIgnoreCache;
        private boolean isWantDeviceSelection;

        public StartUpDataManagerTask(SmartHeaterDataManager dataManager, boolean isIgnoreCache) {
            this.dataManager = dataManager;
            this.isIgnoreCache = isIgnoreCache;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            isWantDeviceSelection = dataManager.startUp(isIgnoreCache);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            afterDataManagerStarted(isWantDeviceSelection);
        }
    }
}
