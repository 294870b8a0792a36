package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.views.ImageViewAnimator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for the device-add screens. It groups the paged tabs that show scanning progress,
 * troubleshooting and zone selection.
 */
public abstract class FragDeviceAddBase extends FragBaseMain
{
    private UserGroupWrapper group;
    private ZoneWrapper selectedZone;
    /**
     * Common base for the device-add tabs. It stores an order index and a tab number for the
     * caller, and nothing here reads them.
     */
    public static class TabFragDeviceAddBasePaged extends FragBasePaged
    {
        private int orderIndex;
        private int tabNr;
        public int getOrderIndex()
        {
            return orderIndex;
        }
        public void setOrderIndex(int orderIndex)
        {
            this.orderIndex = orderIndex;
        }
        public int getTabNr()
        {
            return tabNr;
        }
        public void setTabNr(int tabNr)
        {
            this.tabNr = tabNr;
        }
    }

    /**
     * Tab shown when adding a device runs into trouble. Its title and message depend on device
     * type and on whether it failed, is scanning or is registering.
     */
    public static class TabFragTroubleshoot extends TabFragDeviceAddBasePaged
    {
        private DeviceType deviceType;
        private boolean isScanning;
        private boolean isRegistering;
        private boolean isFailed;
        private Runnable runnableOk;
        private Runnable runnableRetry;

        private TextView textTitle;
        private TextView textMessage;
        private Button buttonOk;
        private Button buttonRetry;


        /**
         * May be called before the view exists. refreshUI then skips the missing views, and
         * onCreateView applies this state once they are inflated.
         */
        public void setState(DeviceType deviceType, boolean isScanning, boolean isRegistering, boolean isFailed, Runnable runnableOk, Runnable runnableRetry)
        {
            this.deviceType = deviceType;
            this.isScanning = isScanning;
            this.isRegistering = isRegistering;
            this.isFailed = isFailed;
            this.runnableOk = runnableOk;
            this.runnableRetry = runnableRetry;
            refreshUI();
        }
        public boolean isScanning()
        {
            return isScanning;
        }

        public boolean isFailed()
        {
            return isFailed;
        }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundleCorrente)
        {
            ViewGroup view;

            // Without shared data only an empty layout is shown. The view fields stay null, so
            // refreshUI updates nothing.
            if (null == getSharedData())
            {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
                return view;
            }

            view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_troubleshoot, container, false);
            textTitle = (view.findViewById(R.id.text_title));
            textMessage = (view.findViewById(R.id.text_message));
            buttonOk = (view.findViewById(R.id.button_ok));
            if (null != buttonOk)
            {
                buttonOk.setOnClickListener(view1 -> {
                    actionOk();
                });
            }

            buttonRetry = (view.findViewById(R.id.button_retry));
            if (null != buttonRetry)
            {
                buttonRetry.setOnClickListener(view12 -> {
                    actionRetry();
                });
            }

            refreshUI();
            return view;
        }
        @Override public void onDestroyView()
        {
            textTitle = null;
            textMessage = null;
            buttonRetry = null;
            super.onDestroyView();
        }

        private void refreshUI()
        {
            if (deviceType != null)
            {
                if (textTitle != null)
                {
                    Context context = textTitle.getContext();
                    String text;
                    switch (deviceType)
                    {
                        case PLUG_BLE:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_HEATER_SECURE:
                        // Title priority is failed, then scanning, then registering, then pairing.
                        if (isFailed)
                            text = context.getString(R.string.device_add_trouble_title_failed);
                        else if (isScanning)
                            text = context.getString(R.string.device_add_scanning_trouble_scanning_title_plug);
                        else if (isRegistering)
                            text = context.getString(R.string.device_add_trouble_title_registering_plug);
                        else
                            text = context.getString(R.string.device_add_trouble_title_pairing_plug);
                        break;

                        case FLOOR_HEATER_S3:
                        if (isFailed)
                            text = context.getString(R.string.device_add_trouble_title_failed);
                        else if (isScanning)
                            text = context.getString(R.string.device_add_scanning_trouble_scanning_title_floor_heater);
                        else if (isRegistering)
                            text = context.getString(R.string.device_add_trouble_title_registering_floor_heater);
                        else
                            text = context.getString(R.string.device_add_trouble_title_pairing_floor_heater);
                        break;

                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                        case HEATER_ECO:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                            if (isFailed)
                            text = context.getString(R.string.device_add_trouble_title_failed);
                        else if (isScanning)
                            text = context.getString(R.string.device_add_scanning_trouble_scanning_title);
                        else if (isRegistering)
                            text = context.getString(R.string.device_add_trouble_title_registering_heater);
                        else
                            text = context.getString(R.string.device_add_trouble_title_pairing_heater);
                        break;

                        default:
                        // Types not listed above skip the scanning check and fall back to the
                        // heater titles.
                        if (isFailed)
                            text = context.getString(R.string.device_add_trouble_title_failed);
                        else if (isRegistering)
                            text = context.getString(R.string.device_add_trouble_title_registering_heater);
                        else
                            text = context.getString(R.string.device_add_trouble_title_pairing_heater);
                        break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null)
                {
                    Context context = textMessage.getContext();

                    String text;
                    switch (deviceType)
                    {
                        case PLUG_BLE:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_HEATER_SECURE:
                        if (isScanning)
                            text = context.getString(R.string.device_add_trouble_message_plug);
                        else
                            text = context.getString(R.string.device_add_trouble_message_plug_scanning);
                        break;

                        case FLOOR_HEATER_S3:
                        text = context.getString(R.string.device_add_trouble_message_floor_heater);
                        break;

                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                        case HEATER_ECO:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        if (isScanning)
                            text = context.getString(R.string.device_add_trouble_message_heater);
                        else
                            text = context.getString(R.string.device_add_trouble_message_heater_ble);
                        break;

                        default:
                        text = context.getString(R.string.device_add_trouble_message_heater);
                        break;
                    }

                    textMessage.setText(text);
                }
            }
        }

        /**
         * The OK and Retry actions do nothing until setState supplies the runnables.
         */
        protected void actionOk()
        {
            if (runnableOk != null)
                runnableOk.run();
        }
        protected void actionRetry()
        {
            if (runnableRetry != null)
                runnableRetry.run();
        }
    }

    /**
     * Tab showing scanning and registering progress. It drives a timed progress bar, a blinking
     * LED image and a wrong-network warning.
     */
    public static class TabFragScanning extends TabFragDeviceAddBasePaged
    {
        private Handler uiHandler;
        private DeviceType deviceType;
        private boolean hadConnected;
        private boolean isRegistering;
        private boolean isFinished;
        private String expectedCurrentWifiSsid;
        private FragBaseCommon.IRunnableWith<Boolean> toTroubleshoot;

        private TextView textTitle;
        private TextView textMessage;
        private TextView textWrongWifi;
        private ImageView image;
        private ProgressBar progress;
        private Button buttonTrouble;

        private ImageViewAnimator animator;
        private Drawable drawableLedOff;
        private Drawable drawableLedOn;

        private Timer progressTimer;
        private int timedProgress;
        private int maxTimedProgress;

        private static final long PROGRESS_STEP_MS = 100;

        /**
         * The caller gives the duration in milliseconds. Setting the state restarts the timed
         * progress at zero unless the new phase is already registering or finished.
         */
        public void setState(Handler uiHandler, DeviceType deviceType, boolean hadConnected, boolean isRegistering, boolean isFinished, String expectedCurrentWifiSsid, int maxTimedProgress, FragBaseCommon.IRunnableWith<Boolean> toTroubleshoot)
        {
            this.uiHandler = uiHandler;
            this.deviceType = deviceType;
            this.expectedCurrentWifiSsid = expectedCurrentWifiSsid;
            // Converts the total duration from milliseconds into 100 ms timer ticks, so 30000 ms
            // gives 300 ticks. Integer division truncates, and anything under 100 ms gives 0,
            // which keeps the progress timer from ever starting.
            this.maxTimedProgress = maxTimedProgress / (int) PROGRESS_STEP_MS;
            this.timedProgress = 0;
            this.toTroubleshoot = toTroubleshoot;
            setStateLite(hadConnected, isRegistering, isFinished);
        }
        /**
         * Updates only the phase flags. The SSID, duration and callback from setState stay as they
         * are, and timedProgress keeps counting unless the new phase fills it.
         */
        public void setStateLite(boolean hadConnected, boolean isRegistering, boolean isFinished)
        {
            this.hadConnected = hadConnected;
            this.isRegistering = isRegistering;
            this.isFinished = isFinished;
            // Once registering or finished, the timed part is treated as fully elapsed, so the bar
            // jumps to the end of the timed span and the timer is not restarted.
            if (isRegistering || isFinished)
                timedProgress = maxTimedProgress;

            refreshUI();
        }
        /**
         * Refreshes only the wrong-network warning, so the progress timer and LED animation keep
         * running undisturbed.
         */
        public void connectionChanged()
        {
            refreshUINetwork();
        }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundleCorrente)
        {
            ViewGroup view;

            // Without shared data only an empty layout is shown, and no timer or animator is
            // started, because refreshUI needs the views.
            if (null == getSharedData())
            {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
                return view;
            }


            view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_scanning, container, false);
            textTitle = (view.findViewById(R.id.text_title));
            textMessage = (view.findViewById(R.id.text_message));
            image = (view.findViewById(com.google.android.material.R.id.image));
            progress = (view.findViewById(R.id.progress));
            textWrongWifi = (view.findViewById(R.id.text_wrong_wifi));
            buttonTrouble = (view.findViewById(R.id.button_trouble));

            if (null != buttonTrouble)
            {
                buttonTrouble.setOnClickListener(view1 -> {
                    actionToTroubleshoot();
                });
            }

            refreshUI();
            return view;

        }

        /**
         * The timer and animator are stopped here as well, so neither keeps touching views after
         * they are released.
         */
        @Override public void onDestroyView()
        {
            textTitle = null;
            textMessage = null;
            image = null;
            progress = null;
            textWrongWifi = null;
            buttonTrouble = null;

            if (animator != null)
            {
                animator.stop();
                animator = null;
            }
            if (progressTimer != null)
            {
                progressTimer.cancel();
                progressTimer = null;
            }
            super.onDestroyView();
        }

        /**
         * Blinking follows tab visibility. It restarts on show unless registering and stops on
         * hide. The animator is kept, not dropped, so it can restart.
         */
        @Override public void setUserVisibleHint(boolean isVisible)
        {
            super.setUserVisibleHint(isVisible);
            if (isVisible)
            {
                if (animator != null && isRegistering == false)
                    animator.start();
            }
            else
            {
                if (animator != null)
                    animator.stop();
            }
        }

        private void refreshUI()
        {
            // Any running timer and animator are torn down before rebuilding. Otherwise each
            // setState or setStateLite call would stack another timer and another blinking
            // animator on the same views.
            if (progressTimer != null)
            {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (animator != null)
            {
                animator.stop();
                animator = null;
            }

            if (deviceType != null)
            {
                if (textWrongWifi != null)
                {
                    Context context = textWrongWifi.getContext();
                    // With no expected SSID this text holds "null", but refreshUINetwork keeps the
                    // view hidden in that case.
                    String text = (context.getString(R.string.please_join_wifi)) + " " + expectedCurrentWifiSsid + " " + (context.getString(R.string.network));
                    textWrongWifi.setText(text);
                }

                if (textTitle != null)
                {
                    Context context = textTitle.getContext();
                    String text;
                    switch (deviceType)
                    {
                        case FLOOR_HEATER_S3:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_title_registering_floor_heater);
                        else
                            text = context.getString(R.string.device_add_scanning_title_pairing_floor_heater);
                        break;

                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_title_registering_plug);
                        else
                            text = context.getString(R.string.device_add_scanning_title_pairing_plug);
                        break;

                        default:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_title_registering_heater);
                        else
                            text = context.getString(R.string.device_add_scanning_title_pairing_heater);
                        break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null)
                {
                    Context context = textMessage.getContext();
                    String text;
                    switch (deviceType)
                    {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_message_registering_plug);
                        else
                            text = context.getString(R.string.device_add_scanning_message_pairing_plug);
                        break;

                        case FLOOR_HEATER_S3:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_message_registering_floor_heater);
                        else
                            text = context.getString(R.string.device_add_scanning_message_pairing_floor_heater);
                        break;

                        // This type shows an empty message below the title.
                        case HEATER_ECO:
                        text = "";
                        break;

                        default:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_message_registering_heater);
                        else
                            text = context.getString(R.string.device_add_scanning_message_pairing_heater);
                        break;
                    }
                    textMessage.setText(text);
                }

                if (image != null)
                {
                    Context context = image.getContext();

                    int resIdOn;
                    int resIdOff;
                    // Every device type currently uses the same heater LED drawables.
                    switch (deviceType)
                    {
                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                        case HEATER_ECO:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        default:
                        resIdOn = R.drawable.ic_heater_wifi_led_on;
                        resIdOff = R.drawable.ic_heater_wifi_led_off;
                        break;
                    }

                    drawableLedOn = ContextCompat.getDrawable(context, resIdOn);
                    drawableLedOff = ContextCompat.getDrawable(context, resIdOff);

                    image.setImageDrawable(drawableLedOn);
                }
                if (null != buttonTrouble)
                {
                    Context context = buttonTrouble.getContext();
                    String text;
                    if (isFinished || isRegistering)
                        text = context.getString(R.string.device_add_scanning_trouble_registering_button);
                    else
                        text = context.getString(R.string.device_add_scanning_trouble_pairing_button);
                    buttonTrouble.setText(text);
                    // The trouble button is hidden once finished, since there is nothing left to
                    // troubleshoot.
                    buttonTrouble.setVisibility((isFinished) ? View.GONE : View.VISIBLE);
                }
                if (progress != null)
                {
                    refreshUIProgress();
                }

                refreshUINetwork();

                // The timer only starts when there is a timed span and it has not yet been used
                // up.
                if (maxTimedProgress > 0)
                {
                    if (timedProgress < maxTimedProgress)
                    {
                        startProgressBar();
                    }
                }

                // The LED only blinks while still pairing. It alternates the on and off drawables
                // loaded above, every 500 ms.
                if (image != null
                        && isRegistering == false
                        && isFinished == false
                )
                {
                    //noinspection ConstantConditions
                    animator = new ImageViewAnimator(uiHandler, image, new Drawable[] {
                            drawableLedOn,
                            drawableLedOff}, 500L, true);
                    animator.start();
                }
            }
        }
        /**
         * Does nothing while the view is not created.
         */
        private void refreshUIProgress()
        {
            if (null != progress)
            {
                // The bar has the timed ticks plus 30 extra steps for the later phases.
                // Registering adds 10 and finished adds 30. With 300 ticks, registering shows 310
                // of 330 and finished shows a full 330 of 330.
                progress.setMax(maxTimedProgress + 30);
                progress.setProgress(timedProgress + ((isFinished) ? 30 : (isRegistering) ? 10 : 0));
            }
        }

        private void refreshUINetwork()
        {
            if (textWrongWifi != null)
            {
                Context context = textWrongWifi.getContext();
                // The short-circuit skips the SSID lookup when no network is expected. The
                // lookup's Boolean result is unboxed.
                boolean isOnExpectedWifi = (expectedCurrentWifiSsid != null) && NetworkUtils.isSsidOfCurrentWifi(context, expectedCurrentWifiSsid).booleanValue();
                // The warning is hidden when no network is expected, when the device already
                // connected and is not registering, or when the phone is on the expected network.
                textWrongWifi.setVisibility(
                        (expectedCurrentWifiSsid == null) || (hadConnected && isRegistering == false) || isOnExpectedWifi
                                ? View.GONE
                                : View.VISIBLE
                );
            }
        }

        protected void startProgressBar()
        {
            progressTimer = new Timer();
            // The task runs on the Timer's own background thread, not on the UI thread. The first
            // tick comes one step after scheduling.
            progressTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override public void run()
                {
                    timeIncrementProgress();
                }
            }, PROGRESS_STEP_MS, PROGRESS_STEP_MS);
        }

        /**
         * Advances five ticks at a time instead of one. Otherwise it behaves like
         * timeIncrementProgress.
         */
        protected void timeIncrementProgressFaster()
        {
            if ((progress != null)
                    && (timedProgress < maxTimedProgress)
            )
            {
                // A step of 5 can pass the limit, so 298 of 300 becomes 303. The next call clamps
                // it back to maxTimedProgress.
                timedProgress += 5;
                refreshUIProgress();
            }
            else
            {
                timedProgress = maxTimedProgress;
                if (progressTimer != null)
                {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }
        }
        protected void timeIncrementProgress()
        {
            // Ticking stops and the timer is cancelled either when the timed span is used up or
            // when the progress view is gone after the view was destroyed.
            if ((progress != null)
                    && (timedProgress < maxTimedProgress)
            )
            {
                timedProgress++;
                refreshUIProgress();
            }
            else
            {
                timedProgress = maxTimedProgress;
                if (progressTimer != null)
                {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }
        }

        protected void actionToTroubleshoot()
        {
            if (toTroubleshoot != null)
                toTroubleshoot.run(isRegistering);
        }
    }

    /**
     * Tab shown after registration where the user picks a zone for the new device before
     * continuing.
     */
    public static class TabFragRegisteredZoneSelect extends TabFragDeviceAddBasePaged
    {
        private Runnable runnableToSelectZone;
        private Runnable runnableNext;
        private DeviceWrapper device;
        private ZoneWrapper selectedZone;
        private TextView textTitle;
        private TextView textMessage;
        private TextView textZone;
        private Button buttonOK;

        public void setState(DeviceWrapper device, ZoneWrapper selectedZone, Runnable runnableToSelectZone, Runnable runnableNext)
        {
            this.device = device;
            this.selectedZone = selectedZone;
            this.runnableToSelectZone = runnableToSelectZone;
            this.runnableNext = runnableNext;
            refreshUI();
        }
        public void setSelectedZone(ZoneWrapper selectedZone)
        {
            this.selectedZone = selectedZone;
            refreshUI();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundleCorrente)
        {
            ViewGroup view;

            if (null == getSharedData())
            {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
                return view;
            }

            view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_zone_info, container, false);
            textTitle = (view.findViewById(R.id.text_title));
            textMessage = (view.findViewById(R.id.text_message));

            View layoutZone = (view.findViewById(R.id.layout_zone));
            if (null != layoutZone)
            {
                layoutZone.setOnClickListener(view1 -> {
                    actionToSelectZone();
                });
            }

            textZone = (view.findViewById(R.id.text_zone));

            buttonOK = (view.findViewById(R.id.button_ok));
            if (null != buttonOK)
            {
                buttonOK.setOnClickListener(view12 -> {
                    actionNext();
                });
            }

            refreshUI();
            return view;

        }

        @Override public void onDestroyView()
        {
            textTitle = null;
            textMessage = null;
            textZone = null;
            buttonOK = null;

            super.onDestroyView();
        }

        private void refreshUI()
        {

            // The device type comes from the stored entity type. Without a device the message text
            // is left unchanged.
            DeviceType deviceType = (null != device) ? DeviceType.getType(device.getEntity().getType()) : null;

            if (deviceType != null)
            {
                if (textMessage != null)
                {
                    Context context = textMessage.getContext();
                    String text;
                    switch (deviceType)
                    {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        text = context.getString(R.string.device_add_zone_info_message_plug);
                        break;

                        case FLOOR_HEATER_S3:
                        text = context.getString(R.string.device_add_zone_info_message_floor_heater);
                        break;

                        default:
                        text = context.getString(R.string.device_add_zone_info_message_heater);
                        break;
                    }
                    textMessage.setText(text);
                }
            }

            if (null != textZone)
            {
                Context context = textZone.getContext();
                // Shows a placeholder title until a zone is chosen.
                textZone.setText( (null != selectedZone) ? selectedZone.getEntity().getName() : context.getString(R.string.device_add_zone_info_title));
            }
            if (null != buttonOK)
            {
                // Continuing is only possible once a zone is selected.
                buttonOK.setEnabled(null != selectedZone);
            }
        }

        protected void actionToSelectZone()
        {
            if (runnableToSelectZone != null)
                runnableToSelectZone.run();
        }

        protected void actionNext()
        {
            // Checks the button state again, so runnableNext only runs with a selected zone and a
            // live view.
            if (buttonOK != null && buttonOK.isEnabled())
                if (runnableNext != null)
                    runnableNext.run();
        }
    }
}
