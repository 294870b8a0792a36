/*
 * Loads homes data (zones, devices, user groups, integrations) through the shared data manager,
 * keeps local copies of it, and derives from the devices the navigation attention dot and whether
 * constant BLE scans and Wi-Fi syncs are needed. Every request is tracked by an id in a pending
 * set, and major requests also in a second list, so a progress UI bound to a content view can show
 * both kinds of activity. Visibility comes from both setUserVisibleHint and onResume/onPause,
 * which toggle isBecameInvisible and trigger a forced data check. Helpers build a password dialog,
 * throttle error messages, lazily create a Google sign-in client, check whether a device can be
 * reached directly over Wi-Fi or BLE, and fetch device status and public keys in the background.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.HeaterStateType;
import com.ralnerix.smart.heater.heater.data.DeviceStatus;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public abstract class FragBaseMain extends FragBaseCommon
{
  protected static final int MINUTE_STEP_REDUCED = 15;
  protected static final String CORRUPT_BSSID = "00:00:00:00:00:00";

  private static final String LOG_TAG = FragBaseMain.class.getSimpleName();

  /**
   * FIFO of job ids for homes requests: each beforeRemoteCall offers one id and each
   * afterRemoteCall polls the oldest, so ids pair up with calls in the order the calls started.
   * The queue is created on the first remote call.
   */
  protected Queue<Long> homesRequestIds;
  /**
   * Recomputed on each successful devices result in afterGotHomes and exposed through
   * isNavAttentionDotVisible.
   */
  protected boolean navAttentionDotVisible;
  /**
   * Content view handed to the progress runnable and used as the snackbar anchor; while it is
   * null, progress is not synced and showErrorMessage does nothing.
   */
  private View viewNonProgress;
  /**
   * Ids of major jobs. An id added twice stays listed twice, and afterRequest removes one
   * occurrence per call.
   */
  private List<Long> pendingMajorJobs;
  /**
   * Insertion-ordered ids of all pending jobs. Adding an id that is already pending has no effect,
   * so one afterRequest call removes it.
   */
  private Set<Long> pendingJobs;
  /**
   * Time when a common error was last shown. It drives the 5-second throttle and is reset to 0 on
   * becoming visible, so the first error after that is never suppressed.
   */
  private long lastCommonErrorTimeMS;
  /**
   * Starts false, becomes true in onBecameInvisible and false again in onBecameVisible.
   */
  private boolean isBecameInvisible;

  protected boolean isBecameInvisible()
  {
    return isBecameInvisible;
  }

  protected List<UserGroupWrapper> userGroups = new ArrayList<>();
  protected List<ZoneWrapper> zones = new ArrayList<>();
  protected List<DeviceWrapper> devices = new ArrayList<>();
  protected List<Long> enabledIntegrations = new ArrayList<>();
  /**
   * Starts true and is cleared only when a homes result arrives. beforeRemoteCall passes it as the
   * major flag, so only requests made before the first result show major progress.
   */
  protected boolean isDataDirty = true;

  /**
   * These presentation and back-handling hooks return the default of false; subclasses override
   * them to change the behaviour.
   */
  public boolean isShowX()
  {
    return false;
  }

  public boolean isShowCancel()
  {
    return false;
  }

  public boolean isShowCancelAndBack()
  {
    return false;
  }

  public boolean isShowTitleLogo()
  {
    return false;
  }

  public boolean isPreventBackPress()
  {
    return false;
  }
  /**
   * Minor progress is allowed by default.
   */
  public boolean isAllowMinorProgress()
  {
    return true;
  }

  public boolean handleSpecialBack(boolean byBackKey, boolean fromToolbar)
  {
    return false;
  }

  /**
   * Check, that Fragment data is actual. Perform corresponding actions if not.
   */
  public void checkForOutdatedData(boolean force, boolean reconnected)
  {
    // Base implementation is empty.
  }

  public abstract String getTitle(Context context);

  public void beforeRemove(boolean byBackKey)
  {
  }

  public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater menuInflater)
  {
    return false;
  }

  public boolean afterOptionsMenuItemSelected(MenuItem menuItem)
  {
    return false;
  }

  @Override
  public void onDestroyView()
  {
    // The content view is cleared before the view is destroyed, so later job changes do not push
    // progress state to a view that is being torn down.
    setProgressContentView(null);
    super.onDestroyView();
  }

  /**
   * Storing the view triggers an immediate sync, so jobs that were already pending show as soon as
   * a view is attached.
   */
  protected void setProgressContentView(View contentView)
  {
    viewNonProgress = contentView;
    syncJobUI();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    // Before the fragment is resumed, onResume handles visibility, so acting here as well would
    // run onBecameVisible twice.
    if (!isResumed())
      return;

    if (isVisibleToUser)
      onBecameVisible();
    else
      onBecameInvisible();
  }

  protected void setDataDirty()
  {
    isDataDirty = true;
  }

  @SuppressWarnings("SameParameterValue")
  protected void tryRequestHomesInfo(boolean forceRemote)
  {
    // Registers the shared callback with the data manager, which then calls beforeRemoteCall,
    // gotResult and afterRemoteCall on it.
    getSharedData().getDataManager().addGetHomesInfoCallback(getHomesCallback, false);
  }

  /**
   * A single final instance is registered on every request, so its requestTime field always holds
   * the start time of the latest remote call.
   */
  protected final SmartHeaterDataManager.IAsyncGetHomesCallback getHomesCallback = new SmartHeaterDataManager.IAsyncGetHomesCallback()
  {
    private long requestTime;

    @Override
    public void beforeRemoteCall()
    {
      // While no homes result has arrived yet, the request counts as a major job and shows major
      // progress.
      boolean firstTry = isDataDirty;
      requestTime = System.currentTimeMillis();
      long id = beforeRequest(firstTry);
      if (homesRequestIds == null)
        homesRequestIds = new LinkedList<>();
      homesRequestIds.offer(id);
    }

    @Override
    public void afterRemoteCall()
    {
      // Releases the oldest pending homes job, then refreshes the error overlay whether or not an
      // id was found.
      Long id = homesRequestIds.poll();
      if (id != null)
        afterRequest(id);

      getSharedData().getToggleErrorFragmentOverlay().run();
    }

    @Override
    public void gotResult(List<ZoneWrapper> zones, List<DeviceWrapper> devices,
                          List<UserGroupWrapper> userGroups, List<Long> integrations,
                          boolean isCached, boolean isFinal, ClientErrorHolder errorHolder)
    {
      // Clearing the flag here makes later homes requests count as minor jobs.
      isDataDirty = false;

      afterGotHomes(zones, devices, userGroups, integrations,
              isCached, isFinal, errorHolder, requestTime);
    }
  };

  /**
   * Merges a homes result into the local lists. Each list is replaced only when its incoming value
   * is non-null, so partial results keep the earlier data. It then updates the attention dot, the
   * constant BLE and Wi-Fi modes, and starts per-device key and status fetches.
   */
  protected void afterGotHomes(List<ZoneWrapper> zones, List<DeviceWrapper> devices,
                               List<UserGroupWrapper> userGroups, List<Long> integrations,
                               boolean isCached, boolean isFinal, ClientErrorHolder errorHolder,
                               long requestTime)
  {
    // When the result is an error, zones, devices and groups are all treated as absent, so the
    // previous copies stay as they were.
    if (ProjectUIUtils.isError(errorHolder))
    {
      zones = null;
      devices = null;
      userGroups = null;
    }

    // The identity check stops the code from clearing a list and then copying from that same, now
    // empty, list when the caller passes the fragment's own list.
    if (zones != null && this.zones != zones)
    {
      this.zones.clear();
      this.zones.addAll(zones);
    }

    // These flags start false and turn on when any device qualifies. If devices is null, both stay
    // false and both modes are switched off below.
    boolean isConstantBtScanNeeded = false;
    boolean isConstantWifiSyncsNeeded = false;
    if (devices != null)
    {
      boolean attention = false;
      for (DeviceWrapper entityWrapper : devices)
      {
        if (entityWrapper == null)
          continue;

        DeviceType deviceType = EntityWrapperUtils.getDeviceType(entityWrapper);
        if (!isConstantBtScanNeeded && AdaxDeviceUtils.isFirmwareWithBleControl(deviceType))
          isConstantBtScanNeeded = true;

        String curFirmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(entityWrapper);
        if (!isConstantWifiSyncsNeeded && AdaxDeviceUtils.isFirmwareWithScheduleSyncTime(curFirmwareVersionString, deviceType))
          isConstantWifiSyncsNeeded = true;

        // Once one device needs attention, the rest skip the attention test but are still checked
        // for the BLE and Wi-Fi flags.
        if (attention)
          continue;

        boolean isPowerMeter = AdaxDeviceUtils.isWithPowerMeter(deviceType);
        boolean isManagedExternally = entityWrapper.getEntity().getState() != null
                && entityWrapper.getEntity().getState() == HeaterStateType.ManagedExternally.getId();
        // Because && binds tighter than ||, the device is flagged in two ways: an owned device
        // that is not managed externally and has a firmware update or is a heater without rated
        // power (not a power meter and not BLE-controlled); or, whatever the ownership, a device
        // whose local data says BLE control or Wi-Fi needs a sync.
        boolean curAttention = entityWrapper.getEntity() != null && entityWrapper.getEntity().isUserIsOwner()
                && !isManagedExternally
                && ((entityWrapper.getEntity().getHasFirmwareUpdate() != null && entityWrapper.getEntity().getHasFirmwareUpdate())
                || (entityWrapper.isSomeHeater() && !isPowerMeter && (entityWrapper.getEntity().getRatedPower() == null)
                && !AdaxDeviceUtils.isFirmwareWithBleControl(deviceType)))
                || (entityWrapper.getLocalData().isIndicateBleControlNeedSync())
                || (entityWrapper.getLocalData().isIndicateWifiNeedSync());
        if (curAttention)
          attention = true;
      }

      // The whole device list is replaced, and the attention dot is updated only when device data
      // arrived.
      this.devices.clear();
      this.devices.addAll(devices);
      navAttentionDotVisible = attention;
      getSharedData().getDoUpdateNavAttentionDot().run();
    }
    // A non-empty device list turns off the offer to add a device, and that change is saved to
    // preferences.
    if (devices != null && devices.size() > 0)
      stopOfferingAddDevice();

    if (userGroups != null)
    {
      this.userGroups.clear();
      this.userGroups.addAll(userGroups);
    }

    // Integrations are kept unchanged when the result is an error, and the identity check again
    // avoids clearing the source list.
    if (integrations != null && !ProjectUIUtils.isError(errorHolder) && this.enabledIntegrations != integrations)
    {
      this.enabledIntegrations.clear();
      this.enabledIntegrations.addAll(integrations);
    }

    // The group filter is refreshed only while the fragment is not marked invisible.
    if (!isBecameInvisible())
    {
      FragmentSharedData sharedData = getSharedData();
      if (sharedData != null)
        sharedData.getRefreshGroupFilter().run();
    }

    // The scan and sync modes are pushed on every result, so an error or null devices turns both
    // off.
    FragmentSharedData sharedData = getSharedData();
    if (sharedData != null)
    {
      sharedData.getEnableConstantBTScan().run(isConstantBtScanNeeded);
      sharedData.getEnableConstantWifiSyncs().run(isConstantWifiSyncsNeeded);
    }

    // For each device this fetches a public key if the device uses local UDP, then tries a direct
    // Wi-Fi status read; both steps check their own preconditions.
    if (devices != null)
    {
      for (DeviceWrapper dw : devices)
      {
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(dw);
        if (AdaxDeviceUtils.isFirmwareWithLocalUdp(deviceType))
          ensureSecureDevicePublicKey(dw);

        tryReadWifiDeviceStatus(dw);
      }
    }
  }

  /**
   * Without shared data, the fragment logs and stays in its current visibility state. Otherwise it
   * clears the invisible flag, resets error throttling, runs the shared after-visible hook, and
   * forces a data check.
   */
  protected void onBecameVisible()
  {
    FragmentSharedData sharedData = getSharedData();
    if (sharedData == null)
    {
      Log.e(LOG_TAG, "onBecameVisible: unexpected state");
      return;
    }

    isBecameInvisible = false;
    lastCommonErrorTimeMS = 0;
    IRunnableWithFragment runnable = sharedData.getAfterBecameVisible();
    if (runnable != null)
      runnable.run(this, false);

    checkForOutdatedData(true, false);
  }

  protected void onBecameInvisible()
  {
    isBecameInvisible = true;
  }

  @Override
  public void onPause()
  {
    // Only the fragment the user is currently looking at marks itself invisible; this pairs with
    // the visibility check in onResume.
    if (getUserVisibleHint())
      onBecameInvisible();

    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    if (getUserVisibleHint())
      onBecameVisible();
  }

  public void afterNetworkStateChanged(String ssid, String bssid)
  {
  }

  public List<UserGroupWrapper> getUserGroups()
  {
    return userGroups;
  }

  protected List<ZoneWrapper> getZones()
  {
    return zones;
  }

  protected List<DeviceWrapper> getDevices()
  {
    return devices;
  }

  public List<Long> getEnabledIntegrations()
  {
    return enabledIntegrations;
  }

  public boolean isNavAttentionDotVisible()
  {
    return navAttentionDotVisible;
  }

  /**
   * Returns true at the first group owned by the user; null or empty groups give false.
   */
  @SuppressWarnings("SimplifiableIfStatement")
  protected boolean isWithOwnedGroup()
  {
    int size = userGroups != null ? userGroups.size() : 0;
    for (int i = 0; i < size; i++)
    {
      UserGroupWrapper gw = userGroups.get(i);
      if (gw.getEntity() != null && gw.getEntity().isUserIsOwner())
        return true;
    }

    return false;
  }

  /**
   * Counts the groups owned by the user and needs at least two: one owned group gives false, two
   * give true.
   */
  protected boolean isWithMultipleOwnedGroups()
  {
    int size = userGroups != null ? userGroups.size() : 0;
    int result = 0;
    for (int i = 0; i < size; i++)
    {
      UserGroupWrapper gw = userGroups.get(i);
      if (gw.getEntity() != null && gw.getEntity().isUserIsOwner())
        result++;
    }

    return result > 1;
  }

  /**
   * Creates the collections on first use, adds the id to the pending set and, for major jobs, to
   * the major list, then syncs the progress UI.
   */
  protected void beforeRequest(Long id, boolean isMajor)
   {
    if (pendingJobs == null)
      pendingJobs = new LinkedHashSet<>();

    pendingJobs.add(id);
     if (isMajor)
     {
       if (pendingMajorJobs == null)
         pendingMajorJobs = new ArrayList<>();

       pendingMajorJobs.add(id);
     }

     syncJobUI();
  }

  /**
   * Removes the id from both collections. A null id removes nothing but still syncs the UI.
   */
  protected void afterRequest(Long id)
  {
    if (id != null)
    {
      if (pendingJobs != null)
        pendingJobs.remove(id);
      if (pendingMajorJobs != null)
      {
        // Removing by index takes out only the first matching entry, so a major id added twice
        // needs two afterRequest calls.
        int index = pendingMajorJobs.indexOf(id);
        if (index != -1)
          pendingMajorJobs.remove(index);
      }
    }

    syncJobUI();
  }

  /**
   * Takes the next id from the shared generator, or uses -1 when there is no shared data, and
   * registers it as pending. The caller must pass the returned id to afterRequest.
   */
  protected long beforeRequest(boolean isMajor)
  {
    long id = -1;
    FragmentSharedData sharedData = getSharedData();
    if (sharedData != null)
      id = sharedData.getCommonIdGenerator().getNextID();

    beforeRequest(id, isMajor);
    return id;
  }

  public boolean isWithMajorJobs()
  {
    return pendingMajorJobs != null && pendingMajorJobs.size() > 0;
  }

  public boolean isWithJobs()
  {
    return pendingJobs != null && pendingJobs.size() > 0;
  }

  /**
   * Subclasses can override this to show progress differently; by default it passes the state to
   * the shared progress runnable.
   */
  protected void syncJobUI(View container, boolean isWithJob, boolean isWithMajor)
  {
    FragmentSharedData sharedData = getSharedData();
    if (sharedData != null)
      sharedData.getSetProgressRunnable().run(container, isWithJob, isWithMajor);
  }

  /**
   * Reads the current job state and forwards it only when a content view is attached.
   */
  private void syncJobUI()
  {
    View container = viewNonProgress;
    if (container != null)
    {
      boolean isWithJob = isWithJobs();
      boolean isWithMajor = isWithMajorJobs();
      syncJobUI(container, isWithJob, isWithMajor);
    }
  }

  /**
   * Returns false when there is no callback or no context. Otherwise it shows the dialog and
   * returns true; the callback then gets null on cancel or back, or the trimmed password when OK
   * is pressed and the password passes validation.
   */
  protected boolean showPasswordDialog(String title, String presetPassword, final IRunnableWith<String> callback)
  {
    if (callback == null)
      return false;

    Context context = getContext();
    if (context == null)
    {
      Log.e(LOG_TAG, "showPasswordDialog: unexpected state");
      return false;
    }

    final AppCompatDialog dialog = new AppCompatDialog(context);
    // Touches outside the dialog are ignored, so the callback runs only through cancel, back or a
    // valid OK.
    dialog.setCanceledOnTouchOutside(false);
    //noinspection ConstantConditions
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setContentView(R.layout.dialog_password_confirm);

    TextView message = dialog.findViewById(R.id.textView);
    message.setText(title);

    final TextInputLayout passLayout = dialog.findViewById(R.id.editPassLayout);
    final EditText inputPass = dialog.findViewById(R.id.editPass);
    // Validates the trimmed text as it changes and shows the matching error string on the layout,
    // or clears the error when validateDevicePass returns 0.
    inputPass.addTextChangedListener(new TextEditValidator(inputPass, passLayout)
    {
      @Override
      public void validate(EditText textView, TextInputLayout layout, String text)
      {
        Context context = layout != null ? layout.getContext() : null;
        if (text != null && context != null)
        {
          text = text.trim();
          int errorResId = ProjectUIUtils.validateDevicePass(text, null);
          if (errorResId != 0)
            layout.setError(context.getString(errorResId));
          else
            layout.setError(null);
        }
      }
    });

    // The preset text is set after the validator is attached, so it is checked at once.
    inputPass.setText(presetPassword);

    Button cancelBtn = dialog.findViewById(R.id.button_cancel);
    cancelBtn.setOnClickListener(view ->
    {
      dialog.dismiss();
      callback.run(null);
    });

    // Back is consumed and reported as a cancel (null); all other keys go on to the default
    // handling.
    dialog.setOnKeyListener((dialogInterface, keyCode, event) ->
    {
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
        dialogInterface.dismiss();
        callback.run(null);
        return true;
      } else
        return false;
    });

    Button okBtn = dialog.findViewById(R.id.button_ok);
    okBtn.setOnClickListener(view ->
    {
      String pass = inputPass.getText().toString();
      pass = pass != null ? pass.trim() : pass;
      int errResId = ProjectUIUtils.validateDevicePass(pass, null);
      // When the password is invalid, the dialog stays open and the callback does not run.
      if (errResId == 0)
      {
        dialog.dismiss();
        callback.run(pass);
      }
    });

    dialog.show();

    return true;
  }

  /**
   * A known password runs the callback at once and returns true. A null password opens the dialog
   * with a fixed preset and returns the dialog's result. Without a context, it logs under the
   * caller's tag and returns false.
   */
  protected boolean ensurePasswordAndRun(String devicePass, final IRunnableWith<String> callback, String tag)
  {
    if (callback == null)
      return false;

    if (devicePass == null)
    {
      Context context = getContext();
      if (context != null)
      {
        String title = context.getString(R.string.dialog_device_password);
        return showPasswordDialog(title, "magicpass123", callback);
      } else
        Log.e(tag, "ensurePasswordAndRun: unexpected state");
    } else
    {
      callback.run(devicePass);
      return true;
    }

    return false;
  }

  /**
   * Does nothing while no content view is attached, since the snackbar needs an anchor.
   */
  protected void showErrorMessage(int errorResId)
  {
    if (viewNonProgress != null)
      ProjectUIUtils.showErrorSnack(errorResId, viewNonProgress);
  }

  /**
   * An InvalidSignature error replaces any message with the server authentication text; other
   * errors keep the given message id.
   */
  private static int overrideCommonMessage(int messageId, ClientErrorHolder errorHolder)
  {
    if (errorHolder != null && errorHolder.getErrorTypeId() == ClientErrorType.InvalidSignature.getId())
      return R.string.toast_server_authentication_error;

    return messageId;
  }

  /**
   * With wait set, the last error shown at 10000 ms and now 13000 ms, 13000 < 15000, so the
   * message becomes 0 and nothing is shown; the error is still logged. A snackbar is preferred,
   * and a toast is used only when allowed and there is no view. The timestamp is updated whenever
   * the message id is non-zero, even if neither is shown.
   */
  private void showCommonErrorMessage(int messageId, String tag,
                                      ClientErrorHolder eh, boolean addAllowToast,
                                      boolean wait)
  {
    long currentTime = System.currentTimeMillis();
    messageId = overrideCommonMessage(messageId, eh);
    // Suppress repeated messages shown within 5 seconds of the previous one.
    if (wait && currentTime < lastCommonErrorTimeMS + 5000L)
      messageId = 0;

    if (messageId != 0)
    {
      if (viewNonProgress != null)
        showErrorMessage(messageId);
      else if (addAllowToast)
        ProjectUIUtils.showErrorToast(messageId, getContext());

      lastCommonErrorTimeMS = currentTime;
    }

    ProjectUIUtils.logCommonError(tag, eh);
  }

  /**
   * This public variant never falls back to a toast.
   */
  protected void showCommonErrorMessage(int messageId, String tag, ClientErrorHolder eh,
                                        boolean wait)
  {
    showCommonErrorMessage(messageId, tag, eh, false, wait);
  }

  protected void showCommonErrorMessage(int messageId, String tag, ClientErrorHolder eh)
  {
    showCommonErrorMessage(messageId, tag, eh, false, false);
  }

  /**
   * Any non-zero error type id counts as an error; a null holder does not.
   */
  protected static boolean isError(ClientErrorHolder errorHolder)
  {
    return errorHolder != null && errorHolder.getErrorTypeId() != 0L;
  }

  /**
   * Returns the client cached in shared data, building and caching it on first use. Returns null
   * without shared data or an activity.
   */
  protected GoogleApiClient ensureGoogleApiClient()
  {
    FragmentSharedData sharedData = getSharedData();
    FragmentActivity activity = getActivity();
    if (sharedData == null || activity == null)
      return null;

    GoogleApiClient result = sharedData.getGoogleApiClient();
    if (result != null)
      return result;

    boolean isGlamox = ProjectUIUtils.isGlamox();
    // One of two web client ids is chosen by the ProjectUIUtils flag; it is requested with the ID
    // token and email.
    String webClientId = isGlamox ?
            "YOUR_ALT_WEB_CLIENT_ID.apps.googleusercontent.com" :
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build();

    GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
    {
      @Override
      public void onConnectionFailed(ConnectionResult connectionResult)
      {
        Log.d(LOG_TAG, "onConnectionFailed:" + connectionResult);
      }
    };

    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
    {
      // Kept per client instance, so the default account is cleared only on the first connection.
      // This stops the reconnect, which calls onConnected again, from looping.
      private boolean accountCleared;

      @Override
      public void onConnected(Bundle connectionHint)
      {
        FragmentSharedData sharedData = getSharedData();
        GoogleApiClient googleApiClient = sharedData != null ? sharedData.getGoogleApiClient() : null;
        if (googleApiClient != null && !accountCleared)
        {
          accountCleared = true;
          googleApiClient.clearDefaultAccountAndReconnect();
        }
      }

      @Override
      public void onConnectionSuspended(int cause)
      {

      }
    };

    // Build a GoogleApiClient with access to the Google Sign-In API and the
    // options specified by signInOptions.

    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
    // Auto-management ties connecting and disconnecting to the activity's lifecycle and reports
    // failures to the logging listener.
    builder.enableAutoManage(activity, connectionFailedListener);
    builder.addConnectionCallbacks(connectionCallbacks);

    builder.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions);
    result = builder.build();

    sharedData.setGoogleApiClient(result);
    return result;
  }

  /**
   * Requires a Wi-Fi-capable device type, Wi-Fi network mode, a non-empty device IP and a non-zero
   * local IPv4 value.
   */
  protected boolean isDirectWifiDeviceRequestAllowed(DeviceWrapper deviceWrapper)
  {
    Context context = getContext();
    if (deviceWrapper == null || context == null)
      return false;

    if (!AdaxDeviceUtils.isFirmwareWithWifi(DeviceType.getType(deviceWrapper.getEntity().getType())))
      return false;

    String ip = EntityWrapperUtils.getIpString(deviceWrapper);
    NetworkUtils.NetworkMode networkMode = NetworkUtils.getNetworkMode(context);
    if (networkMode != NetworkUtils.NetworkMode.WIFI || TextUtils.isEmpty(ip))
      return false;

    if (NetworkUtils.getIPV4(context) == 0)
      return false;

    // For entity id -1, the phone must also be joined to the network whose BSSID matches the
    // stored old-firmware hotspot BSSID.
    if ((deviceWrapper.getEntityId() != null) && (deviceWrapper.getEntityId() == -1))
    {
      String curWifiBSSId = NetworkUtils.getWifiBSSId(context);
      return deviceWrapper.getLocalData() != null
              && deviceWrapper.getLocalData().getOldFirmwareHotspotBSSID() != null
              && (deviceWrapper.getLocalData().getOldFirmwareHotspotBSSID().equals(curWifiBSSId));
    }

    return true;
  }

  /**
   * Requires BLE-control firmware, an in-range BLE device found for the entity id, and stored BLE
   * control data.
   */
  protected boolean isDirectBleControlDeviceRequestAllowed(DeviceWrapper deviceWrapper)
  {
    if (deviceWrapper == null)
      return false;

    boolean bleDeviceInRange = AdaxDeviceUtils.isFirmwareWithBleControl(DeviceType.getType(deviceWrapper.getEntity().getType()))
            && getAdaxControlBleDeviceInRangeForId(deviceWrapper.getEntityId()) != null;
    if (!bleDeviceInRange)
      return false;

    return deviceWrapper.getLocalData().getBleControlData() != null;
  }

  /**
   * Clears the offer flag only if it is set, and saves it only when a context is available; the
   * in-memory flag changes either way.
   */
  protected void stopOfferingAddDevice()
  {
    FragmentSharedData sharedData = getSharedData();
    if (sharedData != null)
    {
      CloudUserLoginData data = sharedData.getLoginData();
      if (data.isOfferAddDevice())
      {
        data.setOfferAddDevice(false);
        Context context = getContext();
        if (context != null)
          data.saveAsCurrentPreferences(context);
      }
    }
  }

  /**
   * Returns the zones, other than the current one, that use the given schedule
   * within the same group.
   *
   * @param schedule schedule.
   * @param curZone current zone, excluded from the result.
   * @param result list to fill, or null to create a new one.
   * @return other zones with the same schedule.
   */
  protected List<ZoneWrapper> getOtherZonesWithActiveSchedule(ScheduleWrapper schedule,
                                                              ZoneWrapper curZone,
                                                              List<ZoneWrapper> result)
  {
    // A list passed in is cleared and reused, so callers can avoid allocating a new one on each
    // call.
    if (result == null)
      result = new ArrayList<>();
    else
      result.clear();

    int size = zones != null ? zones.size() : 0;
    // Without a schedule id and group id, or without a current zone, the result stays empty.
    if (size > 0 && curZone != null && schedule != null &&
            schedule.getEntityId() != null && schedule.getEntity().getGroupId() != null)
    {
      for (int i = 0; i < size; i++)
      {
        ZoneWrapper other = zones.get(i);
        boolean isOnSameSchedule = (schedule.getEntityId().equals(other.getEntity().getScheduleId())) &&
                (schedule.getEntity().getGroupId().equals(other.getEntity().getGroupId()));
        // Zones are compared by id, so the current zone is excluded even when another wrapper
        // object holds it.
        boolean isCurZone = curZone.isEqualId(other.getEntityId());
        if (isOnSameSchedule && !isCurZone)
          result.add(other);
      }
    }

    return result;
  }

  /**
   * Registers a minor job for the read. afterReadWifiDeviceStatus releases it when a result
   * arrives; if the request cannot start, it is released here.
   */
  private void tryReadWifiDeviceStatus(DeviceWrapper deviceWrapper)
  {
    if (!EntityWrapperUtils.isWifiHeaterWithGetStatus(deviceWrapper))
      return;

    if (!isDirectWifiDeviceRequestAllowed(deviceWrapper))
      return;

    DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
    String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);
    long requestId = beforeRequest(false);
    String deviceIp = EntityWrapperUtils.getIpString(deviceWrapper);
    String wifiBSSID = NetworkUtils.getWifiBSSId(getContext());
    PublicKey devicePublicKey = deviceWrapper != null ? deviceWrapper.getLocalData().getSecurePublicKey() : null;
    // The time is captured before the request is sent and is later stored as the status time.
    long requestTime = System.currentTimeMillis();
    SmartHeaterDataManager dataManager = getSharedData().getDataManager();

    boolean result = dataManager.requestDirectWifiReadDeviceStatus(deviceWrapper.getEntityId(),
            deviceIp, wifiBSSID, EntityWrapperUtils.getCachedPassword(deviceWrapper),
            devicePublicKey, firmwareVersion, deviceType, (deviceStatus, deviceId, errorHolder) ->
                    afterReadWifiDeviceStatus(deviceStatus, deviceId, requestTime, errorHolder, requestId));

    if (!result)
    {
      Log.e(LOG_TAG, "Failed starting DirectReadDeviceStatus");
      afterRequest(requestId);
    }
  }

  /**
   * On error, the status is logged and discarded. Otherwise the device is looked up by id in the
   * current list, which may have been replaced since the request, and its status and time are
   * stored, followed by a notification. The job is released in every case.
   */
  protected void afterReadWifiDeviceStatus(DeviceStatus result, long deviceId,
                                           long requestTime, ClientErrorHolder errorHolder,
                                           long requestId)
  {
    if (ProjectUIUtils.isError(errorHolder))
    {
      ProjectUIUtils.logCommonError("read device status", errorHolder);
      result = null;
    }

    if (result != null)
    {
      DeviceWrapper dw = EntityWrapperUtils.getById(devices, deviceId);
      if (dw != null)
      {
        dw.getLocalData().setWifiDeviceStatus(result);
        dw.getLocalData().setWifiDeviceStatusTime(requestTime);

        FragmentSharedData sharedData = getSharedData();
        if (sharedData != null)
          sharedData.getDoAfterReadWifiDeviceStatus().run(deviceId);
      }
    }

    afterRequest(requestId);
  }

  private void ensureSecureDevicePublicKey(DeviceWrapper deviceWrapper)
  {
    if (!AdaxDeviceUtils.isFirmwareWithLocalUdp(EntityWrapperUtils.getDeviceType(deviceWrapper)))
      return;

    // A fetch starts only when no key is cached and no fetch is running, so repeated homes results
    // do not start duplicate requests.
    if ((deviceWrapper.getLocalData().getSecurePublicKey() == null)
            && !deviceWrapper.getLocalData().isSecureBackendBusy())
      tryRequestSecureDevicePublicKey(deviceWrapper);
  }

  private void tryRequestSecureDevicePublicKey(DeviceWrapper deviceWrapper)
  {
    SmartHeaterDataManager dataManager = getSharedData().getDataManager();
    if (dataManager == null || deviceWrapper == null || deviceWrapper.getEntityId() == null)
      return;

    // The busy flag is set before the async call and cleared in the callback after any outcome.
    deviceWrapper.getLocalData().setSecureBackendBusy(true);

    dataManager.getSecureDevicePublicKey(deviceWrapper.getEntityId(), (publicKey, deviceId, errorHolder) ->
    {
      if (ProjectUIUtils.isError(errorHolder))
      {
        ProjectUIUtils.logCommonError("tryRequestSecureDevicePublicKey", errorHolder);
        publicKey = null;
      }

      if (publicKey != null)
      {
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
        String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);
        PublicKey result = null;
        try
        {
          // The parser depends on the firmware's crypto schema: EC for the new schema, RSA
          // otherwise. A parse failure is logged and stores null, so the next homes result asks
          // again; an error response leaves the stored key unchanged.
          result = EntityUtils.isFirmwareWithNewCryptoSchema(firmwareVersionString, deviceType) ?
                  new Keys().getECPublicKey(publicKey) :
                  new Keys().getRSAPublicKey(publicKey);
        } catch (Exception e)
        {
          Log.w(LOG_TAG, "tryRequestSecureDevicePublicKey", e);
        }
        deviceWrapper.getLocalData().setSecurePublicKey(result);
      }

      deviceWrapper.getLocalData().setSecureBackendBusy(false);
    });
  }
}
