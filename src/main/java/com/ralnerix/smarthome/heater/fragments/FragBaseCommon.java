/*
 * Gives every fragment a shared bundle of services and activity-supplied callbacks, plus small UI
 * and Bluetooth helpers built on it. In onAttach the fragment takes a FragmentSharedData from its
 * host when the host implements ISharedDataActivity. Otherwise the bundle stays null, so helpers
 * that read it must cope with that. Fragments navigate, show progress, toggle scanning and post
 * messages only through the bundle's callbacks, never by calling the activity directly.
 * connectExecuteDisconnect runs a connect, one-command, disconnect cycle on a BLE device through a
 * temporary listener and reports the outcome through afterFinished. The dialog helpers pass the
 * fragment's current context to ProjectUIUtils.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ralnerix.smarthome.heater.bleheater.AdaxBleClientManager;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.utils.SequentialIdGenerator;
import com.ralnerix.smarthome.heater.views.CustomScroller;

import java.lang.reflect.Field;

/**
 * FragBaseCommon - the top-level common fragment routines.
 */
public abstract class FragBaseCommon extends Fragment {

    private static final String LOG_TAG = FragBaseCommon.class.getSimpleName();

    /**
     * Callback that receives a FragBaseMain target plus a flag asking the receiver to skip
     * animation where it can.
     */
    public interface IRunnableWithFragment {
        void run(FragBaseMain target, boolean instantIfPossible); // instantIfPossible - try to make action instant
    }

    public interface ISharedDataActivity {
        FragmentSharedData getFragmentSharedData();

        void tryHideKeyboard();
    }

    /**
     * Action taking a single parameter.
     */
    public interface IRunnableWith<T> {
        void run(T runAfter);
    }

    /**
     * IRunnableWith that has response, so run() can return something as well.
     */
    public interface IRunnableWithResultAndParam<T, U> {
        T run(U runAfter);
    }

    public interface IRunnableWithFragmentId {
        void run(int id, boolean animationAction);
    }

    /**
     * One instance is built by the host activity and handed to every fragment attached to it. Most
     * fields are set only in the constructor. Only dataManager, cachedNetMask and googleApiClient
     * have setters, and doMaybeRateApp is final.
     */
    public static class FragmentSharedData {
        // data
        private CloudUserLoginData loginData;
        private SequentialIdGenerator commonIdGenerator;
        private SmartHeaterDataManager dataManager;
        private AdaxBleClientManager bleClientManager;
        /**
         * Not a constructor argument, so it stays null until setCachedNetMask is called;
         * googleApiClient below works the same way.
         */
        private Integer cachedNetMask;
        private Context applicationContext;
        private GoogleApiClient googleApiClient;

        // utils
        private PreferenceData preferences; // versatile shared preferences ...
        private Handler uiHandler;

        // navigation
        private IRunnableWith<Runnable> doLogout;
        private Runnable doBack;
        private IRunnableWithFragmentId doBackFragment;
        private IRunnableWith<Long> doToHome;
        private Runnable doToOverview;
        private final Runnable doMaybeRateApp;

        private Runnable doUpdateTitle; // update header title
        private Runnable doUpdateNavAttentionDot;

        private IRunnableWithFragment doForward; // forward navigation
        private IRunnableWith<Integer> showMessageOnTop;
        private IRunnableWithFragment afterBecameVisible;
        private IRunnableWithFragment doAfterInvalidatedData;
        private Runnable doAfterSubTabBecameVisible;
        private Runnable refreshGroupFilter;
        private ISetProgress setProgressRunnable;
        private IRunnableWith<Boolean> enableConstantBTScan; // constant background BT scan
        private IRunnableWith<Boolean> enableConstantWifiSyncs;
        private IRunnableWith<Long> doAfterReadWifiDeviceStatus;
        private Runnable toggleErrorFragmentOverlay;
        /**
         * Each of these three takes an IRunnableWith<Boolean> callback and also returns a Boolean
         * directly; the activity that supplies them decides how the two are used.
         */
        private IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isBluetoothAvailable;
        private IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isBluetoothEnabled;
        private IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isLocationAvailable;

        public FragmentSharedData(CloudUserLoginData loginData,
                                  SmartHeaterDataManager dataManager,
                                  AdaxBleClientManager bleClientManager,
                                  SequentialIdGenerator commonIdGenerator,
                                  IRunnableWith<Runnable> doLogout,
                                  Runnable doBack,
                                  IRunnableWithFragmentId doBackByFragCountCb,
                                  IRunnableWith<Long> doToHome,
                                  Runnable doToOverview,
                                  Runnable doMaybeRateApp,
                                  Runnable doUpdateTitle,
                                  Runnable doUpdateNavAttentionDot,
                                  IRunnableWithFragment doForward,
                                  IRunnableWith<Integer> showMessageOnTop,
                                  IRunnableWithFragment afterBecameVisible,
                                  IRunnableWithFragment doAfterInvalidatedData,
                                  Runnable doAfterSubTabBecameVisible,
                                  Runnable refreshGroupFilter,
                                  ISetProgress setProgress,
                                  IRunnableWith<Boolean> enableConstantBTScan,
                                  IRunnableWith<Boolean> enableConstantWifiSyncs,
                                  IRunnableWith<Long> doAfterReadWifiDeviceStatus,
                                  Runnable toggleErrorFragmentOverlay,
                                  IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isBluetoothAvailable,
                                  IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isBluetoothEnabled,
                                  IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> isLocationAvailable,
                                  PreferenceData preferences,
                                  Handler uiHandler,
                                  Context context) {
            // data
            this.loginData = loginData;
            this.dataManager = dataManager;
            this.bleClientManager = bleClientManager;
            this.commonIdGenerator = commonIdGenerator;

            // utils
            this.preferences = preferences;
            this.uiHandler = uiHandler;

            this.applicationContext = context;

            // navigation
            this.doLogout = doLogout;
            this.doBack = doBack;
            // The constructor parameter doBackByFragCountCb is stored here and read back through
            // getDoBackByFragCount.
            this.doBackFragment = doBackByFragCountCb;
            this.doToHome = doToHome;
            this.doToOverview = doToOverview;
            this.doMaybeRateApp = doMaybeRateApp;

            this.doUpdateTitle = doUpdateTitle;
            this.doUpdateNavAttentionDot = doUpdateNavAttentionDot;

            this.doForward = doForward;
            this.showMessageOnTop = showMessageOnTop;
            this.afterBecameVisible = afterBecameVisible;

            this.doAfterInvalidatedData = doAfterInvalidatedData;
            this.doAfterSubTabBecameVisible = doAfterSubTabBecameVisible;

            this.refreshGroupFilter = refreshGroupFilter;
            this.setProgressRunnable = setProgress;
            this.enableConstantBTScan = enableConstantBTScan;
            this.enableConstantWifiSyncs = enableConstantWifiSyncs;
            this.doAfterReadWifiDeviceStatus = doAfterReadWifiDeviceStatus;
            this.toggleErrorFragmentOverlay = toggleErrorFragmentOverlay;
            this.isBluetoothAvailable = isBluetoothAvailable;
            this.isBluetoothEnabled = isBluetoothEnabled;
            this.isLocationAvailable = isLocationAvailable;
        }

        public CloudUserLoginData getLoginData() {
            return loginData;
        }

        public SmartHeaterDataManager getDataManager() {
            return dataManager;
        }

        public void setDataManager(SmartHeaterDataManager dataManager) {
            this.dataManager = dataManager;
        }

        public AdaxBleClientManager getBleClientManager() {
            return bleClientManager;
        }

        public Integer getCachedNetMask() {
            return cachedNetMask;
        }

        public void setCachedNetMask(Integer cachedNetMask) {
            this.cachedNetMask = cachedNetMask;
        }

        public SequentialIdGenerator getCommonIdGenerator() {
            return commonIdGenerator;
        }

        public IRunnableWith<Runnable> getDoLogout() {
            return doLogout;
        }

        public Runnable getDoBack() {
            return doBack;
        }

        public IRunnableWithFragmentId getDoBackByFragCount() {
            return doBackFragment;
        }

        public IRunnableWith<Long> getDoToHome() {
            return doToHome;
        }

        public Runnable getDoToOverview() {
            return doToOverview;
        }

        public Runnable getDoUpdateTitle() {
            return doUpdateTitle;
        }

        public Runnable getDoMaybeRateApp() {
            return doMaybeRateApp;
        }

        public Runnable getDoUpdateNavAttentionDot() {
            return doUpdateNavAttentionDot;
        }

        public Handler getUiHandler() {
            return uiHandler;
        }
        public IRunnableWithFragment getDoForward() {
            return doForward;
        }

        public IRunnableWith<Integer> getShowMessageOnTop() {
            return showMessageOnTop;
        }

        public IRunnableWithFragment getAfterBecameVisible() {
            return afterBecameVisible;
        }

        public IRunnableWithFragment getDoAfterInvalidatedData() {
            return doAfterInvalidatedData;
        }
        public Runnable getDoAfterSubTabBecameVisible() {
            return doAfterSubTabBecameVisible;
        }

        public Runnable getRefreshGroupFilter() {
            return refreshGroupFilter;
        }

        public ISetProgress getSetProgressRunnable() {
            return setProgressRunnable;
        }

        public IRunnableWith<Boolean> getEnableConstantBTScan() {
            return enableConstantBTScan;
        }

        public IRunnableWith<Boolean> getEnableConstantWifiSyncs() {
            return enableConstantWifiSyncs;
        }

        public IRunnableWith<Long> getDoAfterReadWifiDeviceStatus() {
            return doAfterReadWifiDeviceStatus;
        }

        public Runnable getToggleErrorFragmentOverlay() {
            return toggleErrorFragmentOverlay;
        }

        public IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> getIsBluetoothAvailable() {
            return isBluetoothAvailable;
        }

        public IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> getIsBluetoothEnabled() {
            return isBluetoothEnabled;
        }

        public IRunnableWithResultAndParam<Boolean, IRunnableWith<Boolean>> getIsLocationAvailable() {
            return isLocationAvailable;
        }

        public PreferenceData getPreferences() {
            return preferences;
        }

        public GoogleApiClient getGoogleApiClient() {
            return googleApiClient;
        }

        public void setGoogleApiClient(GoogleApiClient googleApiClient) {
            this.googleApiClient = googleApiClient;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        /**
         * Get user initials.
         *
         * @return upper-cased first characters of first and last name (can be empty)
         */
        String getUserInitials() {
            // Each name part is skipped when null or empty, so the result has 0, 1 or 2
            // characters, e.g. first "anna" and last null gives "A", and a null loginData gives
            // "".
            String result = "";
            if (loginData != null) {
                if (loginData.getFirstName() != null && !loginData.getFirstName().isEmpty()) {
                    result += Character.toString(loginData.getFirstName().charAt(0)).toUpperCase();
                }
                if (loginData.getLastName() != null && !loginData.getLastName().isEmpty()) {
                    result += Character.toString(loginData.getLastName().charAt(0)).toUpperCase();
                }
            }
            return result;
        }

        /**
         * Empty or null parts become "" but the space is always inserted, e.g. "Anna" with a null
         * last name gives "Anna ", and two empty parts give " ". A null loginData gives "".
         */
        String getUserFullName() {
            String result = "";
            if (loginData != null) {
                String firstName = loginData.getFirstName() != null && !loginData.getFirstName().isEmpty() ? loginData.getFirstName() : "";
                String lastName = loginData.getLastName() != null && !loginData.getLastName().isEmpty() ? loginData.getLastName() : "";

                result = firstName + " " + lastName;
            }
            return result;
        }

    }

    /**
     * Assigned in onAttach; null before attach or when the host activity does not implement
     * ISharedDataActivity.
     */
    private FragmentSharedData sharedData;

    protected void setSharedData(FragmentSharedData sharedData) {
        this.sharedData = sharedData;
    }

    protected FragmentSharedData getSharedData() {
        return sharedData;
    }

    /**
     * Hooks with empty bodies; subclasses override the ones they need to react to BLE control, UDP
     * status reads or Wi-Fi device status reads.
     */
    public void afterBleControl(Long handleMac) {
    }

    public void afterReadUDPStatus(Long handleMac) {
    }

    public void afterReadWifiDeviceStatus(Long deviceId) {
    }

    /**
     * Shows or hides the given progress-bar view, optionally skipping animation.
     */
    public interface ISetProgress {
        void run(View progressBarView, boolean isShowProgressBar, boolean instantIfPossible);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // instanceof is also false for a null context, so the shared data is then reset to null
        // rather than left stale.
        setSharedData(context instanceof ISharedDataActivity ? ((ISharedDataActivity) context).getFragmentSharedData() : null);
    }

    public boolean isShowRootNavigation() {
        return false;
    }

    /**
     * Does nothing when the fragment is detached (getContext returns null) or the host does not
     * implement ISharedDataActivity.
     */
    protected void tryHideKeyboard() {
        Context context = getContext();
        if (context instanceof ISharedDataActivity) {
            ((ISharedDataActivity) context).tryHideKeyboard();
        }
    }

    protected boolean isLocationServicesEnabled() {
        return ProjectUIUtils.isLocationServicesEnabled(getContext());
    }

    /**
     * Returns null and logs an error when detached, because the string resource cannot be resolved
     * without a context. Otherwise it shows an info dialog with no title.
     */
    protected Dialog showSuccessMessage(int descId) {
        Dialog result = null;
        Context currCtx = getContext();
        if (currCtx != null) {
            result = showInfoMessage(null, currCtx.getString(descId));
        } else {
            Log.e(LOG_TAG, "showSuccessMessage: unexpected state");
        }
        return result;
    }

    protected Dialog showInfoMessage(String title, String desc) {
        return ProjectUIUtils.showInfoMessage(title, desc, getContext());
    }

    /**
     * The shorter overloads below all funnel into this one, passing null for any button text they
     * do not take; ProjectUIUtils decides what null texts mean.
     */
    protected Dialog showConfirmationDialog(String title, String desc, String okText, String cancelText, boolean cancelOnTouchOutside, Runnable onOk, Runnable onCancel) {
        return ProjectUIUtils.showConfirmationDialog(title, desc, okText, cancelText, cancelOnTouchOutside, onOk, onCancel, getContext());
    }

    protected Dialog showConfirmationDialog(String title, String desc, boolean cancelOnTouchOutside, Runnable onOk, Runnable onCancel) {
        return showConfirmationDialog(title, desc, null, null, cancelOnTouchOutside, onOk, onCancel);
    }

    /**
     * Shortest form: the dialog is not dismissed on an outside touch and has no cancel callback.
     */
    protected Dialog showConfirmationDialog(String title, String desc, Runnable onOk) {
        return showConfirmationDialog(title, desc, false, onOk, null);
    }

    protected Dialog showConfirmationDialog(String desc, Runnable onOk, Runnable onCancel) {
        return showConfirmationDialog(null, desc, false, onOk, onCancel);
    }

    /**
     * mutate() is required because drawables loaded from the same resource share state, so setting
     * alpha without it would dim every other user too. An alpha of 150 out of 255 is about 59%
     * opacity.
     */
    protected static Drawable getDimDrawable(Drawable origDrawable) {
        if (origDrawable == null) {
            return null;
        }
        Drawable dimmedDrawable = origDrawable.mutate();
        dimmedDrawable.setAlpha(150);
        return dimmedDrawable;
    }

    /**
     * Replaces ViewPager's private mScroller field by reflection, so page changes run through
     * CustomScroller with an accelerate-decelerate curve. A null pager is ignored. If the field
     * cannot be found or set, a stack trace is printed and the pager keeps its own scroller.
     */
    protected void trySetCustomScroller(ViewPager viewPager) {
        if (viewPager != null) {
            Field scrollerField = null;
            try {
                scrollerField = ViewPager.class.getDeclaredField("mScroller");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            if (scrollerField != null) {
                scrollerField.setAccessible(true);
                try {
                    CustomScroller customScroller = new CustomScroller(viewPager.getContext(), new AccelerateDecelerateInterpolator(), 400);
                    scrollerField.set(viewPager, customScroller);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mutable box that lets lambdas and anonymous classes write a result, since captured locals
     * must be effectively final.
     */
    public static class Holder<T> {
        T value;

        public Holder(T value) {
            this.value = value;
        }
    }

    /**
     * action returns whether a command was started and must later pass the command's status to
     * afterCommandAction. afterFinished receives the final outcome.
     */
    public interface IHeaterConnectAndExecuteCallbacks {
        boolean action(AdaxDevice adaxDevice, IRunnableWith<AdaxDevice.CommandStatus> afterCommandAction);

        void afterFinished(AdaxDevice device, boolean success, AdaxDevice.CommandStatus commandStatus);
    }

    /**
     * Returns true when the device is already connected, is connecting, or a connect was started.
     * On false, afterFinished is posted to uiHandler with success true and ERROR_UNKNOWN. The
     * listener is attached before any connect, so no connect or disconnect event can be missed.
     */
    protected boolean connectExecuteDisconnect(AdaxDevice adaxDevice, IHeaterConnectAndExecuteCallbacks finalCallbacks, Handler uiHandler) {
        // Stays ERROR_UNKNOWN unless the command reports a status, so every path out of here
        // delivers some status.
        Holder<AdaxDevice.CommandStatus> cmdStatusHolder = new Holder<>(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
        AdaxDevice.IAdaxBleDeviceEventListener runCallbackAfterDisconnect = new AdaxDevice.IAdaxBleDeviceEventListener() {
            // Removing the listener first makes this run at most once, even if a disconnect event
            // arrives after a finalize on another path.
            protected void finishCallback(AdaxDevice device, boolean success) {
                // make sure it's runs once only
                device.removeListener(this);

                // finalize
                if (finalCallbacks != null) {
                    finalCallbacks.afterFinished(device, success, cmdStatusHolder.value);
                }
            }

            @Override
            public void onConnected(AdaxDevice device) {
                // do callback
                IRunnableWith<AdaxDevice.CommandStatus> commandStatusCallback = (value) -> {
                    // The status must be stored before the branches below, because finishCallback
                    // may run synchronously and reads it from the holder.
                    cmdStatusHolder.value = value; // make sure is updated before anything ...

                    // If the device still has a command pending, the cycle ends as failed without
                    // disconnecting.
                    if (!device.isCommandPending()) {
                        // in case - disconnect
                        if (device.isConnected() || device.isConnecting()) {
                            // When the disconnect does start, finishing is left to onDisconnected,
                            // which supplies the disconnect's own success flag.
                            if (!device.doTryDisconnect()) {
                                // disconnect not started, no disconnect event will come -> finalize
                                finishCallback(device, true);
                            }
                        } else {
                            // already disconnected -> finalize
                            finishCallback(device, true);
                        }
                    } else {
                        // command still pending -> finalize as failed
                        finishCallback(device, false);
                    }
                };

                // With null callbacks, or an action that returns false, the status callback runs
                // at once with ERROR_UNKNOWN. For example, action returns false on a connected
                // device with nothing pending: it disconnects and then finalizes through
                // onDisconnected.
                boolean cmdInitiated = false;
                if (finalCallbacks != null) {
                    cmdInitiated = finalCallbacks.action(device, commandStatusCallback);
                }
                if (!cmdInitiated) {
                    commandStatusCallback.run(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
                }
            }

            // Any disconnect event finalizes, including one that arrives before the command
            // reports; the holder then still holds ERROR_UNKNOWN.
            @Override
            public void onDisconnected(AdaxDevice device, boolean isDisconnectSuccessful) {
                // done here - no more commands to execute -> finalize
                finishCallback(device, isDisconnectSuccessful);
            }
        };

        // add temporary listener
        adaxDevice.addListener(runCallbackAfterDisconnect);

        boolean result = false;
        // Already connected: onConnected runs synchronously, so action can execute before this
        // method returns.
        if (adaxDevice.isConnected()) {
            runCallbackAfterDisconnect.onConnected(adaxDevice);
            result = true;
        } else if (adaxDevice.isConnecting()) {
            // A connect is already under way; the registered listener waits for its onConnected.
            result = true;
        } else {
            // result is false here, so |= works as a plain assignment of doTryConnect's outcome.
            result |= adaxDevice.doTryConnect();
            if (!result) {
                // connect could not be started -> finalize asynchronously
                adaxDevice.removeListener(runCallbackAfterDisconnect);
                // Posting means afterFinished runs after the caller has received false, never
                // inside this call.
                uiHandler.post(() -> {
                    if (finalCallbacks != null) {
                        finalCallbacks.afterFinished(adaxDevice, true, AdaxDevice.CommandStatus.ERROR_UNKNOWN);
                    }
                });
            }
        }

        return result;
    }

    /**
     * Hook with an empty body, run after a periodic BLE scan; subclasses override it as needed.
     */
    public void afterPeriodicBleScan() {
    }

    /**
     * Returns null when there is no shared data, no BLE manager, or searching is disabled.
     * Otherwise it looks the device up by id only, passing 60000L and forcing instantiation.
     */
    protected AdaxDevice getAdaxControlBleDeviceInRangeForId(long deviceId) {
        FragmentSharedData sharedData = getSharedData();
        AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;

        return bleClientManager != null && bleClientManager.isSearchEnabled() ? bleClientManager.getDeviceByIds(null, deviceId, 60000L, true) : null;
    }

    /**
     * For example, macAddr 0x0000112233445566L is looked up as 0x6655443322110000L. The caller
     * chooses forceInstantiate here, unlike the id lookup above.
     */
    protected AdaxDevice getAdaxConfigBleDeviceInRangeForMac(long macAddr, boolean forceInstantiate) {
        FragmentSharedData sharedData = getSharedData();
        AdaxBleClientManager bleClientManager = sharedData != null ? sharedData.getBleClientManager() : null;

        // lookup uses the byte-reversed MAC
        return bleClientManager != null && bleClientManager.isSearchEnabled() ? bleClientManager.getDeviceByIds(Long.reverseBytes(macAddr), null, 60000L, forceInstantiate) : null;
    }


    /**
     * Both overloads quietly skip a null action, which suits the optional callbacks in
     * FragmentSharedData.
     */
    protected <T> void runIfNotNull(IRunnableWith<T> codeAction, T runAfterAction) {
        if (codeAction != null) {
            codeAction.run(runAfterAction);
        }
    }

    protected void runIfNotNull(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Requires attached shared data: getSharedData() is dereferenced without a null check, while a
     * null doToHome is skipped.
     */
    protected void goHome(Long homeId) {
        IRunnableWith<Long> doToHome = getSharedData().getDoToHome();
        if (doToHome != null) {
            doToHome.run(homeId);
        }
    }


    /**
     * A missing view is ignored. Hiding uses GONE, so the view also gives up its layout space.
     */
    protected void setViewVisibility(ViewGroup rootView, int resId, boolean isViewVisible) {
        View foundView = rootView.findViewById(resId);
        if (foundView != null) {
            foundView.setVisibility(isViewVisible ? View.VISIBLE : View.GONE);
        }
    }
    protected void setViewVisible(ViewGroup rootView, int resId) {
        setViewVisibility(rootView, resId, true);
    }
    protected void setViewHidden(View aView) {
        if (aView != null) {
            aView.setVisibility(View.GONE);
        }
    }

    /**
     * A null action leaves any existing click listener in place; otherwise it replaces that
     * listener on the found view.
     */
    protected void addListener(ViewGroup rootView, int resId, Runnable codeAction) {
        if (codeAction != null) {
            View foundView = rootView.findViewById(resId);
            if (foundView != null) {
                foundView.setOnClickListener((View v) -> {
                    codeAction.run();
                });
            }
        }
    }

    /**
     * Both getters trim the text; they differ only for a null EditText, which gives "" here and
     * null below.
     */
    protected String getStringOrEmpty(EditText anEdit) {
        return anEdit != null ? anEdit.getText().toString().trim() : "";
    }

    protected String getStringOrNull(EditText anEdit) {
        return anEdit != null ? anEdit.getText().toString().trim() : null;
    }
}
