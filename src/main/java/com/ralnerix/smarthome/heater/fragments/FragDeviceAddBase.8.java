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
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.views.ImageViewAnimator;
import com.ralnerix.smarthome.heater.views.TrackingFragmentPagerAdapter;
import java.util.ArrayList;
import java.util.List;

public abstract class FragDeviceAddBase extends FragBaseMain {
    private UserGroupWrapper group;

    public static class TabFragDeviceInfoStartPairing extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;

        private View layoutImageHeaterSecure;
        private View layoutImageHeater;
        private View layoutImagePlug;
        private View layoutImagePlugBle;
        private View layoutImageFloorHeater;
        private View layoutImageVG11Ble;
        private View layoutImageGlamoxWT2;
        private View layoutImageGlamoxWT3;
        private View layoutImageHeaterEco;

        private Button buttonOK;

        private Handler uiHandler;
        private DeviceType deviceType;
        private Runnable runnableNext;
        private ImageView imageHeaterEco;

        private ImageViewAnimator animator;


        /**
         * Can be called before or after the view exists: refreshUI() skips null views, and
         * onCreateView() calls it again once they are found.
         */
        public void setState(Handler uiHandler, DeviceType deviceType, Runnable runnableNext) {
            this.uiHandler = uiHandler;
            this.deviceType = deviceType;
            this.runnableNext = runnableNext;
            refreshUI();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup result;
            // Without shared data the empty layout is used and every view field stays null, which
            // is why refreshUI() and actionNext() guard against null.
            if (getSharedData() == null) {
                result = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }
            else {
                result = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_device_info_ble_start_pairing, container, false);

                textTitle = (TextView) result.findViewById(R.id.text_title);
                textMessage = (TextView) result.findViewById(R.id.text_message);
                layoutImageHeaterSecure = result.findViewById(R.id.layout_heater_secure_image);
                layoutImageHeater = result.findViewById(R.id.layout_heater_image);
                layoutImagePlug = result.findViewById(R.id.layout_plug_image);
                layoutImagePlugBle = result.findViewById(R.id.layout_plug_ble_image);
                layoutImageFloorHeater = result.findViewById(R.id.layout_floor_heater_image);
                layoutImageVG11Ble = result.findViewById(R.id.layout_vg11_ble_image);
                layoutImageGlamoxWT2  = result.findViewById(R.id.layout_heater_glamox_wt2_image);
                layoutImageGlamoxWT3  = result.findViewById(R.id.layout_heater_glamox_wt3_image);
                layoutImageHeaterEco = result.findViewById(R.id.layout_heater_eco_image);
                imageHeaterEco = (ImageView) result.findViewById(R.id.image_heater_eco);

                buttonOK = (Button) result.findViewById(R.id.button_ok);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener(view -> actionNext());
                }

                refreshUI();
            }
            return result;
        }

        @Override
        public void onDestroyView() {
            // Stop the animator before the views are released so it does not keep updating a
            // detached ImageView.
            if (animator != null) {
                animator.stop();
                animator = null;
            }

            textTitle = null;
            textMessage = null;

            layoutImageHeaterSecure = null;
            layoutImageHeater = null;
            layoutImagePlug = null;
            layoutImageFloorHeater = null;
            layoutImageVG11Ble = null;
            layoutImageGlamoxWT2 = null;
            layoutImageHeaterEco=null;

            imageHeaterEco=null;

            buttonOK = null;

            super.onDestroyView();
        }

        private void refreshUI() {
            // Stop any running animator before building a new one, so a repeated setState() never
            // leaves two animators driving the same ImageView.
            if (animator != null) {
                animator.stop();
                animator = null;
            }

            // Views are only ever set to VISIBLE here, never hidden; every other image layout
            // keeps the visibility it was given by the inflated layout.
            if (deviceType != null) {
                if (textTitle != null) {
                    String text;
                    Context context = textTitle.getContext();
                    switch (deviceType) {
                        case FLOOR_HEATER_S3:
                            text = context.getString(R.string.device_add_device_info3_title_floor_heater);
                            break;
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.device_add_device_info3_title_plug);
                            break;
                        default:
                            text = context.getString(R.string.device_add_device_info3_title_heater_ble);
                            break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null) {
                    String text;
                    Context context = textMessage.getContext();
                    switch (deviceType) {
                        case HEATER_ECO:
                            text = context.getString(R.string.device_add_device_info3_message_1_heater_eco);
                            break;
                        case FLOOR_HEATER_S3:
                            text = context.getString(R.string.device_add_device_info3_message_1_floor_heater);
                            break;
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.device_add_device_info3_message_1_plug_2);
                            break;
                        default:
                            text = context.getString(R.string.device_add_device_info3_message_1_heater_ble);
                            break;
                    }
                    textMessage.setText(text);
                }
                // Cases are DeviceType ordinals
                switch (deviceType.ordinal()) {
                    case 2:
                        if (layoutImagePlug != null) {
                            layoutImagePlug.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 6:
                        if (layoutImageHeaterSecure != null) {
                            layoutImageHeaterSecure.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 13:
                        if (layoutImageGlamoxWT2 != null) {
                            layoutImageGlamoxWT2.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 14:
                        if (layoutImageGlamoxWT3 != null) {
                            layoutImageGlamoxWT3.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 11:
                    case 12:
                        if (layoutImageVG11Ble != null) {
                            layoutImageVG11Ble.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 16:
                        if(layoutImageHeaterEco!=null){
                            layoutImageHeaterEco.setVisibility(View.VISIBLE);
                        }
                        // getContext() is null while the fragment is detached, so the eco
                        // animation is only built once it is attached and its view exists.
                        Context context = getContext();
                        if (imageHeaterEco != null && context!=null) {

                            Drawable turnMin = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_turn_min);
                            Drawable turnMax = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_turn_max);
                            Drawable min = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_min);
                            Drawable minRed = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_min_red);

                            // Fourteen frames: turn-min, turn-max, turn-min, then min and min-red
                            // alternating, ending on min, so the red frame shows five times per
                            // pass.
                            Drawable[] drawables = new Drawable[]{turnMin, turnMax, turnMin, min, minRed, min, minRed, min, minRed, min, minRed, min, minRed, min};
                            // The animator is started here regardless of page visibility;
                            // setUserVisibleHint() stops and restarts it as the pager page is
                            // hidden and shown.
                            animator = new ImageViewAnimator(uiHandler, imageHeaterEco, drawables, 500L, true);
                            animator.start();
                        }
                        break;

                    case 17:
                        if (layoutImageFloorHeater != null) {
                            layoutImageFloorHeater.setVisibility(View.VISIBLE);
                        }
                        break;

                    case 7:
                    case 8:
                        if (layoutImagePlugBle != null) {
                            layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        if (layoutImageHeater != null) {
                            layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }


        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            // The pager keeps neighbouring pages alive off screen, so the animation is paused
            // while this page is not the visible one.
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                if (animator != null) {
                    animator.start();
                }
            }
            else {
                if (animator != null) {
                    animator.stop();
                }
            }
        }

        protected void actionNext() {
            if (runnableNext != null) {
                runnableNext.run();
            }
        }
    }

    public static class TabFragDeviceInfoPlugIn extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;

        private View layoutImageHeater;
        private View layoutImagePlug;
        private View layoutImagePlugBle;
        private View layoutImageFloorHeater;

        private Button buttonOK;

        private DeviceType deviceType;
        private Runnable runnableNext;


        /**
         * Like the pairing tab, this may run before the view is created; onCreateView() reapplies
         * the state through refreshUI().
         */
        public void setState(DeviceType deviceType, Runnable runnableNext) {
            this.deviceType = deviceType;
            this.runnableNext = runnableNext;
            refreshUI();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup result;
            if (getSharedData() == null) {
                result = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }
            else {
                result = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_device_info_plugin, container, false);

                textTitle = (TextView) result.findViewById(R.id.text_title);
                textMessage = (TextView) result.findViewById(R.id.text_message);
                layoutImageHeater = result.findViewById(R.id.layout_heater_image);
                layoutImagePlug = result.findViewById(R.id.layout_plug_image);
                layoutImagePlugBle = result.findViewById(R.id.layout_plug_ble_image);
                layoutImageFloorHeater = result.findViewById(R.id.layout_floor_heater_image);

                buttonOK = (Button) result.findViewById(R.id.button_ok);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener(view -> actionNext());
                }

                refreshUI();
            }
            return result;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;

            layoutImageHeater = null;
            layoutImagePlug = null;
            layoutImagePlugBle = null;
            layoutImageFloorHeater = null;

            buttonOK = null;

            super.onDestroyView();
        }

        /**
         * Cases below switch on ordinal(), so reordering or inserting DeviceType constants changes
         * which text and image are shown.
         */
        private void refreshUI() {
            if (deviceType != null) {
                // Cases are DeviceType ordinals
                if (textTitle != null) {
                    String text;
                    Context context = textTitle.getContext();
                    switch (deviceType.ordinal()) {
                        case 17:
                            text = context.getString(R.string.device_add_device_info1_title_floor_heater);
                            break;
                        case 7:
                        case 8:
                            text = context.getString(R.string.device_add_device_info1_title_plug);
                            break;
                        default:
                            text = context.getString(R.string.device_add_device_info1_title_heater);
                            break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null) {
                    String text;
                    Context context = textMessage.getContext();
                    switch (deviceType.ordinal()) {
                        case 17:
                            text = context.getString(R.string.device_add_device_info1_message_floor_heater);
                            break;
                        case 7:
                        case 8:
                            text = context.getString(R.string.device_add_device_info1_message_plug);
                            break;
                        default:
                            text = context.getString(R.string.device_add_device_info1_message_heater);
                            break;
                    }
                    textMessage.setText(text);
                }
                switch (deviceType.ordinal()) {
                    case 2:
                        if (layoutImagePlug != null) {
                            layoutImagePlug.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                    case 8:
                        if (layoutImagePlugBle != null) {
                            layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 17:
                        if (layoutImageFloorHeater != null) {
                            layoutImageFloorHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (layoutImageHeater != null) {
                            layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

        }

        protected void actionNext() {
            runIfNotNull(runnableNext);
        }
    }

    public static class TabFragDeviceAddBasePaged extends FragBasePaged {
        private int orderIndex;
        private int tabNr;


        /* The 'order index' is the pager position this fragment was created for.
         * The fragment shown at a position can change even if the position doesn't change.
         */
        public int getOrderIndex() {
            return orderIndex;
        }

        public void setOrderIndex(int orderIndex) {
            this.orderIndex = orderIndex;
        }

        /* The 'tab number' identifies the fragment's intended use, independent of its
         * position in the pager.
         */
        public int getTabNr() {
            return tabNr;
        }

        public void setTabNr(int tabNr) {
            this.tabNr = tabNr;
        }
    }

    public static class TabFragBluetoothDisabled extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup result;
            if (getSharedData() == null) {
                result = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }
            else {
                result = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_bluetooth_disabled, container, false);

                textTitle = (TextView) result.findViewById(R.id.text_title);
                textMessage = (TextView) result.findViewById(R.id.text_message);

                refreshUI();
            }
            return result;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;
            super.onDestroyView();
        }

        protected void refreshUI() {
            // Only called from onCreateView() after getSharedData() was checked non-null. Both
            // suppliers must return a Boolean; a null result fails on unboxing.
            boolean isBluetoothAvail = (Boolean) getSharedData().getIsBluetoothAvailable().run(null);
            // When Bluetooth is both available and enabled, neither text is set and the inflated
            // layout's text stays.
            if (!isBluetoothAvail) {
                textTitle.setText(R.string.missing_bluetooth_permission_title);
                textMessage.setText(R.string.missing_bluetooth_permission_message);
            }
            else {
                boolean isBluetoothEnabled = (Boolean) getSharedData().getIsBluetoothEnabled().run(null);
                if (!isBluetoothEnabled) {
                    textTitle.setText(R.string.turn_on_bluetooth);
                    textMessage.setText(R.string.prompt_bluetooth_required_find_devices);
                }
            }
        }
    }




    protected static class PotentialWifiDevice {
        private long tempId;
        private String ssId;
        private String bssId;
        private String ipAddress;
        private Long internalId;
        private String name;
        private boolean isSmartconfiged;

        /**
         * tempId is fixed at construction; set() replaces every other field but never tempId.
         */
        public PotentialWifiDevice(long tempId, String ssId, String bssId, String ipAddress, Long internalId, String name, boolean isSmartconfiged) {
            this.tempId = tempId;
            set(ssId, bssId, ipAddress, internalId, name, isSmartconfiged);
        }

        public long getTempId() {
            return tempId;
        }

        public String getSsId() {
            return ssId;
        }

        public String getBssId() {
            return bssId;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public Long getInternalId() {
            return internalId;
        }

        public String getName() {
            return name;
        }

        public boolean isSmartconfiged() {
            return isSmartconfiged;
        }

        public void set(String ssId, String bssId, String ipAddress, Long internalId, String name, boolean isSmartconfiged) {
            this.ssId = ssId;
            this.bssId = bssId;
            this.ipAddress = ipAddress;
            this.internalId = internalId;
            this.name = name;
            this.isSmartconfiged = isSmartconfiged;
        }

        public void setInternalId(Long internalId) {
            this.internalId = internalId;
        }
    }

    protected static class NetworkInfo {
        private byte[] ssid;
        private String ssidStr;
        private int ssidNo;
        private String bssid;
        private String password;
        private boolean isPasswordRequired;
        /**
         * Boxed Boolean, so it may be null as well as true or false.
         */
        private Boolean is24Ghz;

        public NetworkInfo(byte[] ssid, String ssidStr, int ssidNo, String bssid, String password, boolean isPasswordRequired, Boolean is24Ghz) {
            this.ssid = ssid;
            this.ssidStr = ssidStr;
            this.ssidNo = ssidNo;
            this.bssid = bssid;
            this.password = password;
            this.isPasswordRequired = isPasswordRequired;
            this.is24Ghz = is24Ghz;
        }

        /**
         * Leaves bssid, isPasswordRequired and is24Ghz unchanged.
         */
        public void set(byte[] ssid, String ssidStr, int ssidNo, String password) {
            this.ssid = ssid;
            this.ssidStr = ssidStr;
            this.ssidNo = ssidNo;
            this.password = password;
        }

        public byte[] getSsid() {
            return ssid;
        }

        public String getSsidStr() {
            return ssidStr;
        }

        public int getSsidNo() {
            return ssidNo;
        }

        public String getBssid() {
            return bssid;
        }

        public String getPassword() {
            return password;
        }

        public boolean isPasswordRequired() {
            return isPasswordRequired;
        }

        public Boolean getIs24Ghz() {
            return is24Ghz;
        }
    }

    /**
     * The adapter holds at most two pages, ordered left to right by tab number: the current tab
     * and the one being moved to.
     */
    protected static abstract class DeviceAddPagerAdapter extends TrackingFragmentPagerAdapter {
        private List<TabFragDeviceAddBasePaged> orderedFrags = new ArrayList<>();

        public DeviceAddPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return orderedFrags.size();
        }

        @Override
        public int getItemPosition(Object object) {
            int result;
            // POSITION_NONE makes the ViewPager drop the fragment and ask createItem() again;
            // fragments of any other class always keep their position.
            if (    TabFragDeviceAddBasePaged.class.isAssignableFrom(object.getClass()) &&
                    isFragShouldRemove((TabFragDeviceAddBasePaged) object)
                    ) {
                result = POSITION_NONE;
            }
            else {
                result = POSITION_UNCHANGED;
            }

            return result;
        }

        @Override
        public Fragment createItem(int position) {
            // The position maps to a tab number through orderedFrags, and the position is stored
            // on the fragment so isFragShouldRemove() can check it later.
            TabFragDeviceAddBasePaged result;
            int tabNr = indexToTabNr(position);
            result = getFragForTabNr(tabNr);
            if (result != null) {
                result.setOrderIndex(position);
            }
            return result;
        }

        /**
         * Must return the same instance for a tab number on every call: isFragShouldRemove()
         * compares by identity, so a fresh instance each time would make every page count as
         * removed.
         */
        protected abstract TabFragDeviceAddBasePaged getFragForTabNr(int tabNr);


        /**
         * Null fragments are skipped, so the list ends with zero, one or two entries; passing -1
         * as the second tab yields a single page when getFragForTabNr() returns null for it.
         */
        private void assembleOrderedFrags(int tabIndex1, int tabIndex2) {
            TabFragDeviceAddBasePaged frag1 = getFragForTabNr(tabIndex1);
            TabFragDeviceAddBasePaged frag2 = getFragForTabNr(tabIndex2);

            orderedFrags.clear();
            if (frag1 != null) {
                orderedFrags.add(frag1);
            }
            if (frag2 != null) {
                orderedFrags.add(frag2);
            }
        }

        /**
         * Example: moving from tab 3 to tab 5 gives pages [3, 5]; the pager is jumped to 0 without
         * animation, still showing tab 3, then smooth-scrolled to 1. Going from 5 back to 3 also
         * gives [3, 5], jumps to 1, then scrolls to 0.
         */
        public void setVisibleTabNr(ViewPager viewPager, int tabNr) {
            if (viewPager != null) {
                boolean isForward;
                int currentTabNr = indexToTabNr(viewPager.getCurrentItem());
                // With no current tab (-1), isForward is true for any tab number of -1 or more.
                isForward = tabNr >= currentTabNr;

                int leftTabNr;
                int rightTabNr;
                // Same tab or no current tab: a single page, shown at position 0.
                if (currentTabNr == tabNr || currentTabNr == -1) {
                    leftTabNr = tabNr;
                    rightTabNr = -1;
                }
                else {
                    leftTabNr = isForward? currentTabNr : tabNr;
                    rightTabNr = isForward? tabNr : currentTabNr;
                }
                assembleOrderedFrags(leftTabNr, rightTabNr);

                // Must precede setCurrentItem(): the pager has to see the new page list before
                // positions 0 and 1 mean the new tabs.
                notifyDataSetChanged();
                viewPager.setCurrentItem(isForward? 0 :1, false);

                /* If the current tab and the new tab differ, scroll to the new tab
                 * after notifyDataSetChanged to finish the transition.
                 */
                if (currentTabNr != tabNr) {
                    // When there was no current tab only one page exists, and the ViewPager clamps
                    // position 1 down to 0.
                    viewPager.setCurrentItem(isForward? 1 : 0, true);
                }
            }

        }

        /**
         * Returns -1 for any index outside orderedFrags, including when the list is empty.
         */
        public int indexToTabNr(int index) {
            int result = -1;
            if (index >= 0 && index < orderedFrags.size()) {
                result = orderedFrags.get(index).getTabNr();
            }
            return result;
        }

        /**
         * A fragment counts as removed when its stored position is out of range or now holds a
         * different instance.
         */
        private boolean isFragShouldRemove(TabFragDeviceAddBasePaged frag) {
            boolean result = true;
            int index = frag.getOrderIndex();
            if (index >= 0 && index < orderedFrags.size()) {
                result = orderedFrags.get(index) != frag;
            }
            return result;
        }

    }

    /**
     * With fade on, pages are held in place and cross-faded instead of sliding.
     */
    protected static class CustomPageTransformer implements ViewPager.PageTransformer {
        private boolean isUseFade;
        public void setUseFade(boolean isUseFade) {
            this.isUseFade = isUseFade;
        }

        @Override
        public void transformPage(View page, float position) {
            if (isUseFade) {
                if (position < -1)
                {
                    page.setTranslationX(0);
                    page.setAlpha(0);
                }
                else if (position < 1)
                {
                    // The translation cancels the pager's own scroll offset. Example: at position
                    // 0.5 the page is pulled back by half its width and drawn at alpha 0.5.
                    page.setTranslationX(-1 * page.getWidth() * position);
                    page.setAlpha(1 - Math.abs(position));
                }
                else
                {
                    page.setTranslationX(0);
                    page.setAlpha(0);
                }
            }
            else {
                // Resets translation and alpha so pages transformed while fading was on are drawn
                // normally again.
                page.setTranslationX(0);
                page.setAlpha(1);
            }
        }
    }
}
