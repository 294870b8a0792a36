/*
 * Shows the user's home groups as swipeable pages, one FragHomesTab per group, and sends each
 * tab's edits (target temperature, schedule, manual control, away, plug state) to the data
 * manager. Pages are built on demand by the pager adapter from getUserGroups(). The selected group
 * id is kept in preselectGroupId, so page rebuilds and the saved preferences return to that group.
 * Each zone edit first rewrites the away state of the other zones in the same group locally, then
 * sends the request. Replies are merged into the shared zone list, the visible tab and any open
 * FragHomeZone are refreshed, and a 10 second timer is re-armed that marks data stale and checks
 * again. While this fragment is invisible, checks and the timer stop unless a FragHomeZone child
 * has reported itself visible.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneAwayEditData;
import com.ralnerix.smarthome.heater.data.ZoneEditData;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TrackingFragmentPagerAdapter;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * Root navigation screen at index 0 that hosts one tab per home group. The base class supplies the
 * shared data and the group, zone and device lists, and brackets each request with
 * beforeRequest/afterRequest.
 */
public class FragHomes extends FragBaseRoot {
    private static final String LOG_TAG = "FragHomes";
    public static final int NAVIGATION_INDEX = 0;
    /**
     * Id of the group whose page should be selected. getPreferredTabIndex maps it to a pager
     * position and falls back to 0 when it is null or no longer in the list. It is replaced
     * whenever a page becomes visible and written to preferences when this screen becomes
     * invisible.
     */
    private Long preselectGroupId;
    protected ViewPager viewPager;
    private TabLayout tabLayout;
    private TrackingFragmentPagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * Zone detail fragment reported through the tab delegate, or null when none is shown. While it
     * is non-null, data checks and the refresh timer keep running even after this fragment became
     * invisible.
     */
    private FragHomeZone visibleFragHomeZone;
    /**
     * Handed to every tab in createHomeTab. The four zone edits first rewrite sibling away states
     * locally and then send the request, so sibling zones change on screen before the server
     * replies.
     */
    private final FragHomesTab.IDelegate homesTabDelegate = new FragHomesTab.IDelegate() {
        @Override
        public void becameVisible(FragHomeZone fragment) {
            FragHomes.this.becameVisible(fragment);
        }

        @Override
        public void setTargetTemp(UserGroupWrapper userGroupWrapper, ZoneWrapper zoneWrapper, Integer targetTemperature, long now) {
            // Passing null away data means any sibling zone in the same group that is away gets a
            // local edit cancelling away.
            FragHomes.this.overwriteOtherZoneAwayStates(zoneWrapper, null, now);
            requestSetTargetTemp(zoneWrapper, targetTemperature);
        }

        @Override
        public void setSchedule(ZoneWrapper zoneWrapper, ScheduleWrapper scheduleWrapper, long now) {
            FragHomes.this.overwriteOtherZoneAwayStates(zoneWrapper, null, now);
            requestSetSchedule(zoneWrapper, scheduleWrapper);
        }

        @Override
        public void setManualControl(ZoneWrapper zone, boolean manualControl, long now) {
            FragHomes.this.overwriteOtherZoneAwayStates(zone, null, now);
            requestSetManualSchedule(zone, manualControl);
        }

        @Override
        public void setAway(UserGroupWrapper userGroupWrapper, ZoneWrapper zoneWrapper, ZoneAwayEditData awayData, long now) {
            // Here the new away data itself is copied to the group's other zones, so every zone in
            // the group shows the same away state locally.
            FragHomes.this.overwriteOtherZoneAwayStates(zoneWrapper, awayData, now);
            requestSetAway(zoneWrapper, awayData);
        }

        @Override
        public void toZoneSchedule(ZoneWrapper zoneWrapper) {
            requestScheduleAndToSchedule(zoneWrapper);
        }

        @Override
        public void toPlugSchedule(DeviceWrapper deviceWrapper) {
            actionToSchedule(deviceWrapper);
        }

        @Override
        public void setPlugState(DeviceWrapper deviceWrapper, boolean targetPowerState, ZoneWrapper zoneWrapper) {
            requestSetPlugOnState(deviceWrapper, targetPowerState, zoneWrapper);
        }

        @Override
        public void confirmPlugToggleOverride(DeviceWrapper deviceWrapper, boolean targetState, ZoneWrapper zoneWrapper) {
            FragHomes.this.confirmPlugToggleOverride(deviceWrapper, targetState, zoneWrapper);
        }

        @Override
        public void childCheckForOutdatedData(boolean force, boolean reconnected) {
            FragHomes.this.childCheckForOutdatedData(force, reconnected);
        }

    };

    /**
     * Posted by scheduleForceInvalidateData. It marks the manager's data stale and runs a normal
     * check, which either requests homes info or posts this runnable again. A null manager stops
     * the cycle.
     */
    private final Runnable periodicForceInvalidateDataRunnable = () -> {
        SmartHeaterDataManager manager = getSharedData().getDataManager();
        if (manager != null) {
            manager.forceInvalidateData();
            checkForOutdatedData(/*force*/false, /*reconnected*/false);
        }
    };

    /**
     * Read by getPreferredTabIndex when the view is created and on each page refresh, so it
     * decides which page is selected next time.
     */
    public void setPreselectGroupId(Long preselectGroupId) {
        this.preselectGroupId = preselectGroupId;
    }

    @Override
    public int getNavigationIndex() {
        return NAVIGATION_INDEX;
    }

    @Override
    public boolean isShowRootNavigation() {
        return true;
    }

    @Override
    public boolean isShowTitleLogo() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data, no pager is built and a blank layout is returned. viewPager then
        // stays null, and the later methods check for that.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, /*attachToRoot*/false);
        }

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_homes, container, false);
        setProgressContentView(layout);
        viewPager = layout.findViewById(R.id.pager);

        if (viewPager != null) {
            // Page count and titles are read live from getUserGroups. When the list changes,
            // notifyDataSetChanged must be called; refreshUI does this.
            pagerAdapter = new TrackingFragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment createItem(int position) {
                    // createHomeTab returns null for a position outside the groups list.
                    FragHomesTab tab = createHomeTab(position);
                    // ViewPager sends no onPageSelected for the page it shows first. Building the
                    // current page therefore runs the same visibility step, which records its
                    // group in preselectGroupId.
                    if (viewPager != null && position == viewPager.getCurrentItem()) {
                        afterPageBecameVisible();
                    }
                    return tab;
                }

                @Override
                public int getItemPosition(Object object) {
                    // A tab whose index no longer maps to its own group reports POSITION_NONE, so
                    // ViewPager destroys it and asks createItem for a new one. Any other object
                    // keeps its position.
                    if (FragHomesTab.class.isAssignableFrom(object.getClass())) {
                        FragHomesTab zonesPage = (FragHomesTab) object;
                        if (isFragShouldRemove(zonesPage)) {
                            return PagerAdapter.POSITION_NONE;
                        }
                    }
                    return PagerAdapter.POSITION_UNCHANGED;
                }

                @Override
                public int getCount() {
                    List<UserGroupWrapper> userGroups = getUserGroups();
                    return userGroups != null ? userGroups.size() : 0;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    List<UserGroupWrapper> userGroups = getUserGroups();
                    int groupsCount = userGroups != null ? userGroups.size() : 0;
                    // The bounds check gives a null title for a position outside the current list,
                    // for example while the list has shrunk but the adapter has not been notified
                    // yet.
                    UserGroupWrapper userGroupWrapper = position >= 0 && position < groupsCount ? userGroups.get(position) : null;
                    return userGroupWrapper != null ? userGroupWrapper.getEntity().getGroupName() : null;
                }
            };

            viewPager.setAdapter(pagerAdapter);

            // Only page selection matters here; the scroll callbacks do nothing.
            onPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    afterPageBecameVisible();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(onPageChangeListener);
        }

        tabLayout = layout.findViewById(R.id.tabs);

        // Selects the page for preselectGroupId. With three groups and preselectGroupId equal to
        // the third group's id, tabIndex is 2 and setCurrentItem(2) runs; with no match it is 0.
        if (viewPager != null) {
            int tabIndex = getPreferredTabIndex();
            if (viewPager.getCurrentItem() != tabIndex) {
                viewPager.setCurrentItem(tabIndex);
            }
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        // The listener and adapter are detached and the fields nulled. Callbacks that arrive after
        // the view is gone then find null and skip all pager work.
        if (viewPager != null) {
            if (onPageChangeListener != null) {
                viewPager.removeOnPageChangeListener(onPageChangeListener);
                onPageChangeListener = null;
            }
            viewPager.setAdapter(null);
        }
        viewPager = null;
        pagerAdapter = null;

        super.onDestroyView();
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();

        // A full refresh, with a page rebuild, runs each time the screen becomes visible.
        refreshUI(/*refreshPages*/true);
    }

    @Override
    protected void onBecameInvisible() {
        if (getSharedData() == null) {
            return;
        }

        // The timer is kept while a zone detail child is shown and cancelled otherwise.
        if (visibleFragHomeZone == null) {
            clearScheduledInvalidateData();
        }

        // Stores the last selected group id in preferences. Saving happens only when
        // setPreferredHomeGroupId reports a change.
        trySavePreferredHomeGroup(preselectGroupId);

        super.onBecameInvisible();
    }

    /**
     * Always pushes the current group, devices and zones to the visible tab. With refreshPages it
     * also re-evaluates every page through getItemPosition and moves to the preferred page. The
     * tab strip is rebound on every call and hidden when isShowGroupTabsNames is false.
     */
    protected void refreshUI(boolean refreshPages) {
        UserGroupWrapper userGroupWrapper = getVisiblePageGroup();
        FragHomesTab tab = getExistingFragForGroup(userGroupWrapper != null ? userGroupWrapper.getEntityId() : null);
        if (tab != null) {
            tab.setState(userGroupWrapper, getDevices(), getZones());
        }

        if (refreshPages) {
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            int tabIndex = getPreferredTabIndex();
            if (viewPager != null && viewPager.getCurrentItem() != tabIndex) {
                viewPager.setCurrentItem(tabIndex);
            }
        }

        if (tabLayout != null) {
            // Rebinding rebuilds the tab strip from the adapter's page titles, so added or renamed
            // groups show up.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(isShowGroupTabsNames() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);

        // Skips the check when this screen is invisible and no zone detail is open, because
        // nothing shown needs the data.
        if (isBecameInvisible() && visibleFragHomeZone == null) {
            return;
        }

        List<UserGroupWrapper> userGroups = getUserGroups();
        List<ZoneWrapper> zones = getZones();
        boolean containsData = userGroups.size() > 0 && zones.size() > 0;

        SmartHeaterDataManager manager = getSharedData().getDataManager();
        boolean needUpdate = manager.isDataNeedUpdate();

        // If an update is needed and nothing is loaded yet, the data is marked dirty before the
        // request. A normal check without an update due only re-arms the 10 s timer. A forced or
        // reconnected check requests immediately.
        if (needUpdate) {
            if (!containsData) {
                setDataDirty();
            }
            tryRequestHomesInfo(force);
        } else {
            if (!force && !reconnected) {
                scheduleForceInvalidateData(/*now*/false);
            } else {
                tryRequestHomesInfo(force);
            }
        }
    }

    @Override
    public void afterReadWifiDeviceStatus(Long deviceId) {
        super.afterReadWifiDeviceStatus(deviceId);

        if (!isBecameInvisible()) {
            UserGroupWrapper userGroupWrapper = getVisiblePageGroup();
            FragHomesTab tab = getExistingFragForGroup(userGroupWrapper != null ? userGroupWrapper.getEntityId() : null);
            if (tab != null) {
                tab.afterReadWifiDeviceStatus(deviceId);
            }
        }

        if (visibleFragHomeZone != null) {
            visibleFragHomeZone.afterReadWifiDeviceStatus(deviceId);
        }
    }

    /**
     * Does nothing without shared data or preferences. Writes to storage only when the stored id
     * actually changed.
     */
    private void trySavePreferredHomeGroup(Long homeGroupId) {
        FragmentSharedData data = getSharedData();
        PreferenceData prefs = data != null ? data.getPreferences() : null;
        if (prefs != null && prefs.setPreferredHomeGroupId(homeGroupId)) { // found changes to be saved
            Context context = getContext();
            ProjectPreferenceUtils.savePreferenceData(ProjectPreferenceUtils.getPreferences(context), context, prefs);
        }
    }

    /**
     * A tab is stale when its fragment index no longer maps to a group, when it holds no group, or
     * when the group at its index has a different id. Example: groups [A,B], with the tab at index
     * 1 holding B. After A is deleted the list is [B], index 1 is out of range, the mapping
     * returns -1, and the tab is removed.
     */
    protected boolean isFragShouldRemove(FragHomesTab zonesTab) {
        UserGroupWrapper userGroupWrapper = zonesTab.getGroup();
        int groupDataIndex = getGroupDataIndexForExpectedFragIndex(zonesTab.getFragIndex());
        List<UserGroupWrapper> userGroups = getUserGroups();
        UserGroupWrapper tabRequiredGroup = groupDataIndex != -1 ? userGroups.get(groupDataIndex) : null;
        return tabRequiredGroup == null || userGroupWrapper == null || !tabRequiredGroup.isEqualId(userGroupWrapper.getEntityId());
    }

    public UserGroupWrapper getVisiblePageGroup() {
        // Maps the pager's current item to a group. Returns null without a pager or when the index
        // is out of range.
        int tabIndex = getGroupDataIndexForExpectedFragIndex(viewPager != null ? viewPager.getCurrentItem() : -1);
        List<UserGroupWrapper> userGroups = getUserGroups();
        int groupsCount = userGroups != null ? userGroups.size() : 0;
        return tabIndex != -1 && tabIndex < groupsCount ? userGroups.get(tabIndex) : null;
    }

    /**
     * Scans every fragment the adapter has created, up to getMaxFragIndex, and matches by group id
     * rather than position. The first tab holding that group wins. A null id or a missing adapter
     * gives null.
     */
    private FragHomesTab getExistingFragForGroup(Long groupId) {
        TrackingFragmentPagerAdapter tmpPagerAdapter = pagerAdapter;
        if (tmpPagerAdapter != null && groupId != null) {
            int maxFragIndex = pagerAdapter.getMaxFragIndex();
            for (int i = 0; i <= maxFragIndex; i++) {
                FragHomesTab tab = (FragHomesTab) tmpPagerAdapter.getFragment(i);
                if (tab != null && groupId.equals(tab.getGroup().getEntityId())) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * Runs on page selection and when the current page is built. The group shown becomes
     * preselectGroupId, so later page rebuilds keep this selection over earlier ones.
     */
    protected void afterPageBecameVisible() {
        UserGroupWrapper userGroupWrapper = getVisiblePageGroup();
        if (userGroupWrapper != null) {
            preselectGroupId = userGroupWrapper.getEntityId(); // prioritize this selection
        }
        FragHomesTab tab = getExistingFragForGroup(userGroupWrapper != null ? userGroupWrapper.getEntityId() : null);
        if (tab != null) {
            tab.setState(userGroupWrapper, getDevices(), getZones());
        }
    }

    /**
     * Pages map one-to-one to group indices. The index is returned unchanged when in range, else
     * -1; for example, with two groups, index 2 gives -1.
     */
    protected int getGroupDataIndexForExpectedFragIndex(int expectedFragIndex) {
        List<UserGroupWrapper> userGroups = getUserGroups();
        int groupsCount = userGroups != null ? userGroups.size() : 0;
        return expectedFragIndex >= 0 && expectedFragIndex < groupsCount ? expectedFragIndex : -1;
    }

    /**
     * Returns the position of preselectGroupId in the group list. It returns 0 when the id is
     * unset or no longer present.
     */
    private int getPreferredTabIndex() {
        if (preselectGroupId != null) {
            List<UserGroupWrapper> userGroups = getUserGroups();
            int groupsCount = userGroups != null ? userGroups.size() : 0;
            for (int i = 0; i < groupsCount; i++) {
                UserGroupWrapper userGroupWrapper = userGroups.get(i);
                if (preselectGroupId.equals(userGroupWrapper.getEntityId())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Binds the new tab to its index, the shared delegate, its group and the full device and zone
     * lists. Returns null for an index outside the list.
     */
    protected FragHomesTab createHomeTab(int fragIndex) {
        List<UserGroupWrapper> userGroups = getUserGroups();
        int groupsCount = userGroups != null ? userGroups.size() : 0;
        UserGroupWrapper userGroupWrapper = fragIndex >= 0 && fragIndex < groupsCount ? userGroups.get(getGroupDataIndexForExpectedFragIndex(fragIndex)) : null;
        if (userGroupWrapper != null) {
            FragHomesTab frag = new FragHomesTab();

            List<DeviceWrapper> allDevices = getDevices();
            List<ZoneWrapper> allZones = getZones();
            frag.setState(fragIndex, homesTabDelegate, userGroupWrapper, allDevices, allZones);

            return frag;
        } else {
            return null;
        }
    }

    /**
     * Copies an edit on one zone into the local edit data of the other zones of its group, so the
     * whole group shows one away state until the server confirms. A zone without an entity or a
     * group id changes nothing, and no UI refresh happens then.
     */
    protected void overwriteOtherZoneAwayStates(ZoneWrapper zoneWrapper, ZoneAwayEditData zoneAwayEditData, long now) {
        if (zoneWrapper.getEntity() != null && zoneWrapper.getEntity().getGroupId() != null) {
            // isAway is true only when new away data asks for away; null data means away is being
            // cancelled.
            boolean isAway = zoneAwayEditData != null && zoneAwayEditData.isAway();
            List<ZoneWrapper> zones = getZones();
            for (int i = zones.size() - 1; i >= 0; i--) {
                ZoneWrapper otherZone = zones.get(i);
                if (otherZone != zoneWrapper && otherZone.getEntity() != null) {
                    ZoneEditData editData = otherZone.getLocalData().getMonitoringEditData();
                    ZoneAwayEditData localData = editData.getAwayData();
                    boolean isGroupsMatched = zoneWrapper.getEntity().getGroupId().equals(otherZone.getEntity().getGroupId());
                    // A pending local away edit takes priority over the server entity's away flag.
                    boolean isOtherAway = localData != null ? localData.isAway() : otherZone.getEntity().isAway();

                    // Only zones in the same group are touched, and only when the new state is
                    // away or that zone is away now. Cancelling in a group where nothing is away
                    // changes nothing.
                    if (isGroupsMatched && (isAway || isOtherAway)) {
                        // With no pending edit, the edit is first seeded from the entity's current
                        // away values.
                        if (localData == null) {
                            localData = new ZoneAwayEditData();
                            localData.setAway(otherZone.getEntity().isAway());
                            localData.setAwayFrom(otherZone.getEntity().getAwayFrom());
                            localData.setAwayTill(otherZone.getEntity().getAwayTill());
                            localData.setAwayTemp(otherZone.getEntity().getAwayTemperature());
                        }
                        // From and till are copied into new Timestamp objects, so later changes to
                        // the caller's data do not reach sibling edits. When cancelling, the
                        // sibling's away temperature is left as it was.
                        localData.setAway(zoneAwayEditData != null ? zoneAwayEditData.isAway() : false);
                        localData.setAwayFrom(zoneAwayEditData != null && zoneAwayEditData.getAwayFrom() != null ? new Timestamp(zoneAwayEditData.getAwayFrom().getTime()) : null);
                        localData.setAwayTill(zoneAwayEditData != null && zoneAwayEditData.getAwayTill() != null ? new Timestamp(zoneAwayEditData.getAwayTill().getTime()) : null);
                        if (zoneAwayEditData != null) {
                            localData.setAwayTemp(zoneAwayEditData.getAwayTemp());
                        }
                        editData.setAwayData(localData);
                        // Pending schedule and target edits are dropped. The temperature edit time
                        // is set to 0 and the edit time to now. At merge, cleanTargetTemp is 0 +
                        // 10000 < requestTime, which is true for any real clock. A reply whose
                        // request time is at or after now then clears the edit.
                        editData.setSchedule(null, null, false, false);
                        editData.setTargetTemp(null);
                        editData.setLastTempEditTimeMs(0);
                        editData.setLastEditTimeMs(now);
                    }
                }
            }
            // Refreshes the visible tab only, without rebuilding pages.
            refreshUI(/*refreshPages*/false);
        }
    }

    private void clearScheduledInvalidateData() {
        // removeCallbacks drops every pending post of this runnable, so calling this before
        // posting keeps at most one timer queued.
        getSharedData().getUiHandler().removeCallbacks(periodicForceInvalidateDataRunnable);
    }

    private void scheduleForceInvalidateData(boolean now) {
        clearScheduledInvalidateData();

        // now=true would post with no delay. All callers here pass false, which gives 10000 ms.
        int delayMs = now ? 0 : 10000;
        getSharedData().getUiHandler().postDelayed(periodicForceInvalidateDataRunnable, delayMs);
    }

    /**
     * Copies one zone returned by the server into the matching local wrapper. The local week
     * energy values are saved before the copy and restored after it. Returns the local wrapper, or
     * null when the zone is not in the list; zones are never added here.
     */
    private ZoneWrapper mergeRemoteZone(ZoneWrapper remoteZone, long now) {
        Long zoneId = remoteZone.getEntityId();
        ZoneWrapper localZone = EntityWrapperUtils.getById(getZones(), zoneId);
        if (localZone != null) {
            if (remoteZone != localZone) {
                Long weekEnergy = localZone.getEntity().getWeekEnergy();
                Boolean weekEnergyPrevious = localZone.getEntity().getWeekEnergyPrevious();
                EntityUtils.copyZoneContent(remoteZone.getEntity(), localZone.getEntity());
                localZone.getEntity().setWeekEnergy(weekEnergy);
                localZone.getEntity().setWeekEnergyPrevious(weekEnergyPrevious);
            }

            ZoneEditData editData = localZone.getLocalData().getMonitoringEditData();
            // Edits made after the request time stay pending; older edits are cleared. The target
            // temperature edit is cleared only when it is more than 10 s older than now. With the
            // edit at 1000 and now at 12000, 11000 < 12000 and it is cleared. With now at 10500 it
            // is kept.
            if (now >= editData.getLastEditTimeMs()) {
                boolean cleanTargetTemp = editData.getLastTempEditTimeMs() + 10000L < now;
                editData.clear(cleanTargetTemp);
            }
        }
        return localZone;
    }

    /**
     * Makes the local list match the server list in place. Local zones absent from the server are
     * removed, new server zones are appended with fresh edit data, and then stale edits are
     * cleared. Returns true when no zone was added or removed.
     */
    private boolean mergeRemoteZones(List<ZoneWrapper> remoteZones, List<ZoneWrapper> localZones, long now) {
        int localZonesSize = localZones.size();
        int remoteZonesSize = remoteZones != null ? remoteZones.size() : 0;

        int removedCount = 0;
        // Iterating backwards lets removal by index skip no element. localZonesSize shrinks with
        // each removal, so the add loop below scans only the zones that were already there.
        for (int i = localZonesSize - 1; i >= 0; i--) {
            ZoneWrapper localZone = localZones.get(i);
            Long localId = localZone.getEntityId();
            ZoneWrapper remoteZone = EntityWrapperUtils.getById(remoteZones, localId);
            if (remoteZone == null) {
                removedCount++;
                localZones.remove(i);
                localZonesSize--;
            }
        }

        int addedCount = 0;
        for (int i = 0; i < remoteZonesSize; i++) {
            ZoneWrapper remoteZone = remoteZones.get(i);
            Long remoteId = remoteZone.getEntityId();

            ZoneWrapper localZone = null;
            for (int j = 0; j < localZonesSize; j++) {
                ZoneWrapper candidateZone = localZones.get(j);
                if (candidateZone.isEqualId(remoteId)) {
                    localZone = candidateZone;
                    break;
                }
            }
            if (localZone == null) {
                addedCount++;
                localZones.add(remoteZone);
                // Appended zones get empty edit data, so the clearing loop below and later
                // getMonitoringEditData callers find an object.
                remoteZone.getLocalData().setMonitoringEditData(new ZoneEditData());
            }
        }

        // Applies the same request-time and 10 second rule as mergeRemoteZone to every zone in the
        // merged list.
        for (int i = localZones.size() - 1; i >= 0; i--) {
            ZoneWrapper localZone = localZones.get(i);
            ZoneEditData editData = localZone.getLocalData().getMonitoringEditData();
            if (now >= editData.getLastEditTimeMs()) {
                boolean cleanTargetTemp = editData.getLastTempEditTimeMs() + 10000L < now;
                editData.clear(cleanTargetTemp);
            }
        }

        return addedCount + removedCount <= 0;
    }

    @Override
    protected void tryRequestHomesInfo(boolean force) {
        // Any pending timer is cancelled before the request, because afterGotHomes arms it again
        // after a final reply.
        clearScheduledInvalidateData();

        super.tryRequestHomesInfo(force);
    }

    @Override
    protected void afterGotHomes(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> userGroups, List<Long> integrations, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder, long requestTime) {
        // Non-cached errors go to an open zone detail as a toast, or are only logged otherwise.
        // Cached errors are not reported.
        if (ProjectUIUtils.isError(errorHolder)) {
            if (!isCached) {
                if (visibleFragHomeZone != null) {
                    visibleFragHomeZone.parentGotError(R.string.toast_error_getting_zones, "get zones", errorHolder, true);
                } else {
                    ProjectUIUtils.logCommonError("get zones", errorHolder);
                }
            }

            zones = null;
            devices = null;
            userGroups = null;
            integrations = null;
        }

        // Groups count as changed when the sizes differ or any id at the same position differs. A
        // reorder from [1,2] to [2,1] therefore gives true and forces a page rebuild. After an
        // error the remote size is 0, so any local group counts as a change.
        boolean groupsRemovedOrAdded;
        {
            List<UserGroupWrapper> localUserGroups = getUserGroups();
            int localUserGroupsSize = localUserGroups.size();
            int remoteUserGroupsSize = userGroups != null ? userGroups.size() : 0;
            if (localUserGroupsSize != remoteUserGroupsSize) {
                groupsRemovedOrAdded = true;
            } else {
                boolean isSameGroups = true;
                for (int i = 0; i < localUserGroupsSize; i++) {
                    UserGroupWrapper userGroupWrapper = localUserGroups.get(i);
                    UserGroupWrapper remoteGroup = userGroups.get(i);
                    if (!userGroupWrapper.getEntityId().equals(remoteGroup.getEntityId())) {
                        isSameGroups = false;
                        break;
                    }
                }
                groupsRemovedOrAdded = !isSameGroups;
            }
        }

        List<ZoneWrapper> parentZones = getZones();
        if (zones != null) {
            // merged in place, the parent list stays referenced elsewhere
            mergeRemoteZones(zones, parentZones, requestTime);
        }

        // When zones arrived, the merged parent list is passed up instead of the raw reply list,
        // so the same list object stays shared.
        super.afterGotHomes(zones != null ? parentZones : null, devices, userGroups, integrations, isCached, isFinal, errorHolder, requestTime);

        if (!isBecameInvisible()) { // refresh after update from server
            // Pages are rebuilt only when the group set changed; otherwise only the visible tab is
            // updated.
            refreshUI(/*refreshPages*/groupsRemovedOrAdded);
        }

        // After a final, non-cached reply, while anything of this screen is shown, data still
        // marked stale triggers another check. The 10 second timer is then armed again, which
        // keeps the periodic refresh going.
        if ((!isBecameInvisible() || visibleFragHomeZone != null) && !isCached && isFinal) {
            SmartHeaterDataManager manager = getSharedData().getDataManager();
            boolean needUpdate = manager.isDataNeedUpdate();
            if (needUpdate) {
                checkForOutdatedData(/*force*/false, /*reconnected*/false);
            }
            scheduleForceInvalidateData(/*now*/false);
        }

        if (visibleFragHomeZone != null) {
            // Tells an open zone detail that a full homes request has completed.
            visibleFragHomeZone.parentUpdatedState(/*fullRequest*/true);
        }
    }

    /**
     * True when the zone is away now, taken from the pending away edit if there is one, else from
     * the entity. False for a null zone or entity. requestSetTargetTemp sends manual=false when
     * this is true.
     */
    private boolean isCancelingAway(ZoneWrapper zoneWrapper) {
        boolean cancelingAway = false;
        if (zoneWrapper != null && zoneWrapper.getEntity() != null) {
            ZoneEditData editData = zoneWrapper.getLocalData().getMonitoringEditData();
            ZoneAwayEditData awayEditData = editData != null ? editData.getAwayData() : null;
            cancelingAway = awayEditData != null ? awayEditData.isAway() : zoneWrapper.getEntity().isAway();
        }
        return cancelingAway;
    }

    protected void requestSetTargetTemp(ZoneWrapper zoneWrapper, Integer temp) {
        if (zoneWrapper != null && zoneWrapper.getEntityId() != null) {
            boolean cancelingAway = isCancelingAway(zoneWrapper);
            // Taken before sending. The reply merges with this time, so edits the user makes after
            // sending stay pending.
            long now = System.currentTimeMillis();

            SmartHeaterDataManager manager = getSharedData().getDataManager();
            long requestId = beforeRequest(/*checkForInvalid*/false);
            manager.setZoneTargetTemp(zoneWrapper.getEntityId(), temp, /*manual*/!cancelingAway, (rzw, rZoneId, rs) -> {
                afterSetZoneParam(rzw, cancelingAway, /*useSchedule*/false, rs, now, requestId);
            });
        }
    }

    /**
     * The zone is passed through only so that its row can be refreshed when the request fails.
     */
    protected void requestSetPlugOnState(DeviceWrapper deviceWrapper, boolean targetPowerState, ZoneWrapper zoneWrapper) {
        if (deviceWrapper != null && deviceWrapper.getEntityId() != null) {
            SmartHeaterDataManager manager = getSharedData().getDataManager();
            long requestId = beforeRequest(/*checkForInvalid*/false);
            manager.setPlugState(deviceWrapper.getEntityId(), targetPowerState, (rSuccess, rDeviceId, rs) -> {
                afterSetPlugOnState(rSuccess, rDeviceId, rs, targetPowerState, requestId, zoneWrapper);
            });
        }
    }

    /**
     * Shows a confirmation dialog. On confirm, the plug request is sent. On cancel, the zone is
     * refreshed in the visible tab when that tab belongs to the zone's group.
     */
    protected void confirmPlugToggleOverride(DeviceWrapper deviceWrapper, boolean targetState, ZoneWrapper zoneWrapper) {
        Context context = getContext();
        if (deviceWrapper == null || deviceWrapper.getEntity() == null || context == null) { // unexpected
            Log.e(LOG_TAG, "confirmPlugToggleOverride: unexpected state");
            return;
        }

        String title = context.getString(R.string.override_schedule_plug_prompt_title);
        String message = context.getString(R.string.override_schedule_plug_prompt_message);
        showConfirmationDialog(title, message, /*yesNoButtons*/false, () -> {
            requestSetPlugOnState(deviceWrapper, targetState, zoneWrapper);
        }, () -> {
            UserGroupWrapper userGroupWrapper = getVisiblePageGroup();
            FragHomesTab tab = getExistingFragForGroup(userGroupWrapper != null ? userGroupWrapper.getEntityId() : null);
            if (tab != null && tab.getGroup().getEntityId().equals(zoneWrapper.getEntity().getGroupId())) {
                tab.refreshUI(zoneWrapper);
            }
        });
    }

    protected void requestSetSchedule(ZoneWrapper zoneWrapper, ScheduleWrapper scheduleWrapper) {
        // Both the zone and the schedule need ids; otherwise no request is made.
        if (zoneWrapper != null && zoneWrapper.getEntityId() != null && scheduleWrapper != null && scheduleWrapper.getEntityId() != null) {
            boolean cancelingAway = isCancelingAway(zoneWrapper);
            long now = System.currentTimeMillis();

            SmartHeaterDataManager manager = getSharedData().getDataManager();
            long requestId = beforeRequest(/*checkForInvalid*/false);
            // The reply is handled with useSchedule true, so the quick update sends no
            // temperature.
            manager.setZoneActiveSchedule(zoneWrapper.getEntityId(), scheduleWrapper, /*confirmZoneIfAdd*/false, (rzw, rZoneId, rs) -> {
                afterSetZoneParam(rzw, cancelingAway, /*useSchedule*/true, rs, now, requestId);
            });
        }
    }

    protected void requestSetManualSchedule(ZoneWrapper zoneWrapper, boolean manualControl) {
        if (zoneWrapper != null && zoneWrapper.getEntityId() != null) {
            boolean cancelingAway = isCancelingAway(zoneWrapper);
            long now = System.currentTimeMillis();

            SmartHeaterDataManager manager = getSharedData().getDataManager();
            long requestId = beforeRequest(/*checkForInvalid*/false);
            // The manual control change is also handled as a schedule edit in the reply.
            manager.setZoneManualControl(zoneWrapper.getEntityId(), manualControl, /*confirmZoneIfAdd*/false, (rzw, rZoneId, rs) -> {
                afterSetZoneParam(rzw, cancelingAway, /*useSchedule*/true, rs, now, requestId);
            });
        }
    }

    protected void requestSetAway(ZoneWrapper zoneWrapper, ZoneAwayEditData awayEditData) {
        if (zoneWrapper != null && zoneWrapper.getEntityId() != null && awayEditData != null) {
            long now = System.currentTimeMillis();

            SmartHeaterDataManager manager = getSharedData().getDataManager();
            long requestId = beforeRequest(/*checkForInvalid*/false);
            manager.setZoneAway(zoneWrapper.getEntityId(), awayEditData.isAway(), awayEditData.getAwayFrom(), awayEditData.getAwayTill(), awayEditData.getAwayTemp(), (rzw, rZoneId, rs) -> {
                // cancellingAway is always true here, so the quick update sends the zone's
                // temperature and id with a null last argument.
                afterSetZoneParam(rzw, /*cancellingAway*/true, /*useSchedule*/false, rs, now, requestId);
            });
        }
    }

    /**
     * Shared reply handler for zone edits. On error it logs and skips every update, but
     * afterRequest still runs. Otherwise it merges the zone, refreshes the visible tab if the zone
     * is in its group, and notifies an open zone detail. It then re-arms the timer, asks the
     * manager for quick direct Wi-Fi updates of heaters, and runs a normal outdated check.
     */
    protected void afterSetZoneParam(ZoneWrapper remoteZone, boolean cancellingAway, boolean useSchedule, ClientErrorHolder rs, long now, long beforeRequestId) {
        if (ProjectUIUtils.isError(rs)) {
            ProjectUIUtils.logCommonError("set zone params", rs);
            remoteZone = null;
        }

        if (remoteZone != null) {
            ZoneWrapper localZone = mergeRemoteZone(remoteZone, now);

            if (!isBecameInvisible()) {
                UserGroupWrapper userGroupWrapper = getVisiblePageGroup();
                FragHomesTab tab = getExistingFragForGroup(userGroupWrapper != null ? userGroupWrapper.getEntityId() : null);
                if (tab != null && tab.getGroup().getEntityId().equals(localZone.getEntity().getGroupId())) {
                    tab.refreshUI(localZone);
                }
            }

            if (visibleFragHomeZone != null) {
                visibleFragHomeZone.parentUpdatedState(/*fullRequest*/false);
            }

            scheduleForceInvalidateData(/*now*/false);

            SmartHeaterDataManager manager = getSharedData().getDataManager();
            if (manager != null) {
                List<DeviceWrapper> devices = getDevices();
                Integer temp = remoteZone.getEntity().getTargetTemperature();
                // Schedule edits pass no temperature and give the zone id only as the last
                // argument. Away-related edits pass the temperature and zone id with null last.
                // Plain temperature edits pass the zone id in both places.
                if (useSchedule) {
                    manager.requestDirectWifiQuickUpdates(devices, null, null, DeviceType.HEATER, remoteZone.getEntityId());
                } else if (cancellingAway) {
                    manager.requestDirectWifiQuickUpdates(devices, temp, remoteZone.getEntityId(), DeviceType.HEATER, null);
                } else {
                    manager.requestDirectWifiQuickUpdates(devices, temp, remoteZone.getEntityId(), DeviceType.HEATER, remoteZone.getEntityId());
                }
            }

            checkForOutdatedData(/*force*/false, /*reconnected*/false);
        }
        // Runs on both the success and the error path, so each beforeRequest is matched.
        afterRequest(beforeRequestId);
    }

    /**
     * Opens schedule selection for a plug; a null device or a non-plug does nothing. The
     * delegate's setActiveSchedule does nothing, so only manual control changes are sent from that
     * screen.
     */
    protected void actionToSchedule(DeviceWrapper deviceWrapper) {
        // check unexpected situation
        if (deviceWrapper == null || !deviceWrapper.isSomePlug()) {
            return;
        }

        FragDeviceEditSelectSchedule frag = new FragDeviceEditSelectSchedule();

        frag.setState(deviceWrapper, new FragDeviceEditSelectSchedule.IDelegate() {

            @Override
            public void afterScheduleUpdated(ScheduleWrapper activeSchedule) {
                afterChildScheduleUpdated(activeSchedule);
            }

            @Override
            public void setActiveSchedule(DeviceWrapper deviceWrapper, ScheduleWrapper scheduleWrapper) {

            }

            @Override
            public void setManualControl(boolean manualControl) {
                requestSetDeviceManualControl(manualControl, deviceWrapper);
            }

        });

        // Navigates to the new fragment through the shared forward action.
        getSharedData().getDoForward().run(frag, false);
    }

    protected void requestSetDeviceManualControl(boolean manualControl, DeviceWrapper deviceWrapper) {
        if (deviceWrapper != null && deviceWrapper.getEntityId() != null) {
            SmartHeaterDataManager manager = getSharedData().getDataManager();
            // Unlike the zone edits, this request passes checkForInvalid true.
            long requestId = beforeRequest(/*checkForInvalid*/true);
            manager.setPlugManualControl(deviceWrapper.getEntityId(), manualControl, (rSuccess, rDeviceId, rs) -> {
                afterSetDeviceManualControlRequest(rSuccess, rDeviceId, rs, requestId, deviceWrapper);
            });
        }
    }

    /**
     * An error is shown as a message and treated as a failure. Only a success runs the shared
     * after-invalidation callback.
     */
    protected void afterSetDeviceManualControlRequest(boolean success, long deviceId, ClientErrorHolder rs, long beforeRequestId, DeviceWrapper deviceWrapper) {
        if (ProjectUIUtils.isError(rs)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater, "set manual control", rs);
            success = false;
        }

        if (success) {
            afterDeviceChanged(success, deviceId, deviceWrapper);
        }
        afterRequest(beforeRequestId);
    }

    private void afterDeviceChanged(boolean success, long deviceId, DeviceWrapper deviceWrapper) {
        if (success) {
            IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(FragHomes.this, false);
            }
        }
    }

    /**
     * Fetches the zone's current schedule and hands it to the visible tab. A zone with no current
     * schedule id makes no request.
     */
    private void requestScheduleAndToSchedule(ZoneWrapper zoneWrapper) {
        Long scheduleId = zoneWrapper != null ? zoneWrapper.getTrueCurrentScheduleEntityId() : null;
        if (scheduleId != null) {
            SmartHeaterDataManager manager = getSharedData().getDataManager();
            long requestId = beforeRequest(/*checkForInvalid*/true);
            manager.getScheduleImmediate(scheduleId, (rSchedule, rScheduleId, rs) -> {
                afterGotSchedule(rSchedule, rScheduleId, rs, requestId, zoneWrapper);
            });
        }
    }

    private void afterGotSchedule(ScheduleWrapper schedule, long scheduleId, ClientErrorHolder rs, long requestId, ZoneWrapper zoneWrapper) {
        if (ProjectUIUtils.isError(rs)) {
            ProjectUIUtils.logCommonError("get schedule", rs);
            schedule = null;
        }

        // A failed fetch or an invisible screen drops the schedule, but afterRequest still runs.
        if (schedule != null && !isBecameInvisible()) {
            UserGroupWrapper userGroupWrapper = getVisiblePageGroup();
            FragHomesTab tab = getExistingFragForGroup(userGroupWrapper != null ? userGroupWrapper.getEntityId() : null);
            if (tab != null) {
                tab.parentGotZoneSchedule(zoneWrapper, schedule);
            }
        }

        afterRequest(requestId);
    }

    /**
     * On success it runs the shared after-invalidation callback and sets the plug's target state
     * locally at once. It then asks for a quick direct update with the ON or OFF command. On
     * failure the zone's row is refreshed in the visible tab when the tab belongs to the zone's
     * group.
     */
    protected void afterSetPlugOnState(boolean success, long deviceId, ClientErrorHolder rs, boolean targetPowerState, long requestId, ZoneWrapper zoneWrapper) {
        if (ProjectUIUtils.isError(rs)) {
            showCommonErrorMessage(R.string.toast_error_updating_plug, "set plug on", rs);
            success = false;
        }

        if (success) {
            IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(FragHomes.this, false);
            }

            // manually invalidate data
            DeviceWrapper deviceWrapper = EntityWrapperUtils.getById(getDevices(), deviceId);
            if (deviceWrapper != null) {
                deviceWrapper.getEntity().setPlugTargetState(targetPowerState);
                SmartHeaterDataManager manager = getSharedData().getDataManager();
                if (manager != null) {
                    manager.requestDirectWifiQuickUpdates(Arrays.asList(deviceWrapper), targetPowerState ? DeviceWrapper.PLUG_TARGET_COMMAND_ON : DeviceWrapper.PLUG_TARGET_COMMAND_OFF, null, DeviceType.PLUG, null);
                }
            }

        } else {
            UserGroupWrapper userGroupWrapper = getVisiblePageGroup();
            FragHomesTab tab = getExistingFragForGroup(userGroupWrapper != null ? userGroupWrapper.getEntityId() : null);
            if (tab != null && tab.getGroup().getEntityId().equals(zoneWrapper.getEntity().getGroupId())) {
                tab.refreshUI(zoneWrapper);
            }
        }
        afterRequest(requestId);
    }

    /**
     * Tabs call this with a zone detail fragment, or with null when it goes away. While this
     * screen is invisible, a shown child forces a data check, and a null child stops the timer and
     * the period updates.
     */
    protected void becameVisible(FragHomeZone fragHomeZone) {
        if (getSharedData() == null) {
            return;
        }

        visibleFragHomeZone = fragHomeZone;
        if (isBecameInvisible()) {
            if (fragHomeZone != null) {
                checkForOutdatedData(/*force*/true, /*reconnected*/false);
            } else {
                clearScheduledInvalidateData();
                unsubscribePeriodUpdate();
            }
        }
    }

    /**
     * Checks on a child's behalf only while this screen is invisible; when it is visible, its own
     * checks already run.
     */
    protected void childCheckForOutdatedData(boolean force, boolean reconnected) {
        if (isBecameInvisible()) {
            checkForOutdatedData(force, reconnected);
        }
    }

    /**
     * Does nothing here; subclasses can override it to react to a plug's schedule change.
     */
    protected void afterChildScheduleUpdated(ScheduleWrapper activeSchedule) {

    }
}
