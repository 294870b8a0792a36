/*
 * Shows the user's homes (groups) as a list and lets them open a home for editing or start adding
 * a new one. Data arrives through afterGotHomes, which rebuilds contentItems and hands it to
 * ContentAdapter. Each row click sends the chosen group, with its zones and devices, to
 * FragGroupEdit through the shared forward callback. Adding a home goes through a type-selection
 * screen, then a data-manager request, then a fresh outdated-data check so the new home shows up.
 * Any server refresh runs only while the fragment is still visible.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.HomeType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.StyledButton;

import java.util.ArrayList;
import java.util.List;

public class FragGroups extends FragBaseMain {

    public interface IDelegate {
        void checkForOutdatedData();
    }

    /**
     * Maps a group's house type id to its icon type by array index, so id 0 gives Other and id 3
     * gives Cabin. The bind code falls back to Other for a null, negative or too-large id, for
     * example 7.
     */
    HomeType[] homeTypeByIndex = new HomeType[] {
            HomeType.Other,
            HomeType.House,
            HomeType.Apartment,
            HomeType.Cabin,
            HomeType.Office,
    };

    private ContentAdapter listAdapter;
    private RecyclerView recyclerView;

    private StyledButton addHomeButton;

    /**
     * One list entry: either a real group (isAddGroup false) or the trailing "add group" marker
     * with a null group.
     */
    private static class ContentWrapper {
        UserGroupWrapper group;
        boolean isAddGroup;

        public ContentWrapper(UserGroupWrapper group, boolean isAddGroup) {
            this.group = group;
            this.isAddGroup = isAddGroup;
        }
    }

    /**
     * Shared with the adapter by reference, so collectContentItems clears and refills this same
     * list rather than replacing it.
     */
    private List<ContentWrapper> contentItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data the fragment cannot load anything, so it shows the empty layout and
        // sets up no list or button.
        if (getSharedData() == null)
            return inflater.inflate(R.layout.frag_empty, container, false);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_groups, container, false);
        setProgressContentView(rootView);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_homes);
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false);
            Context context = container.getContext();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // Turning off change animations stops rows from cross-fading each time setData calls
            // notifyDataSetChanged.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            // Passing null as the empty view means setData only toggles the RecyclerView's own
            // visibility.
            listAdapter = new ContentAdapter(null, recyclerView);
            listAdapter.setData(contentItems);
            recyclerView.setAdapter(listAdapter);
        }

        addHomeButton = (StyledButton) rootView.findViewById(R.id.button_add_group);
        if (addHomeButton != null) {
            addHomeButton.setOnClickListener(v -> {
                actionToAddGroup();
            });
        }

        // Shows whatever contentItems already holds; it is filled later by afterGotHomes.
        refreshUI(false);
        return rootView;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.my_homes);
    }

    @Override
    public boolean isShowRootNavigation() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Clearing these makes refreshUI skip the adapter when data arrives after the view is
        // gone.
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // Once the fragment is no longer visible, neither the dirty flag nor any request is set
        // off.
        if (isBecameInvisible())
            return;
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();

        boolean isNeedServerUpdate = sharedData.getDataManager().isDataNeedUpdate();
        // Stale server data always marks this screen dirty and requests. Otherwise a request
        // happens only when forced or reconnected.
        if (isNeedServerUpdate) {
            setDataDirty();
            tryRequestHomesInfo(force);

        } else {
            if (force || reconnected)
                tryRequestHomesInfo(force);
        }
    }

    @Override
    protected void afterGotHomes(List<ZoneWrapper> zones, List<DeviceWrapper> devices,
                                 List<UserGroupWrapper> userGroups, List<Long> integrations,
                                 boolean isCached, boolean isFinal, ClientErrorHolder errorHolder, long requestTime) {
        // On error every list is passed to the base class as null so no partial result is kept.
        // Only live (non-cached) failures are logged, so a cached error is not logged twice.
        if (ProjectUIUtils.isError(errorHolder)) {
            if (!isCached)
                ProjectUIUtils.logCommonError("get zones", errorHolder);
            zones = null;
            devices = null;
            userGroups = null;
            integrations = null;
        }

        super.afterGotHomes(zones, devices, userGroups, integrations, isCached, isFinal, errorHolder, requestTime);
        if (isBecameInvisible() == false) {
            // Rebuilds the rows from the base class's stored groups before refreshing, so the
            // adapter sees the new data.
            collectContentItems();
            refreshUI(true);
        }

        // server data could be updated
        if (isBecameInvisible() == false && !isCached && isFinal) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            boolean needUpdateDataFromServer = sharedData.getDataManager().isDataNeedUpdate();
            if (needUpdateDataFromServer) {
                checkForOutdatedData(false, false);
            }
        }
    }

    /**
     * Rebuilds contentItems as every group in order plus one trailing add-group marker. For
     * example, 2 groups give 3 entries, and no groups (or a null list) give just the marker.
     */
    private void collectContentItems() {
        int groupsCount = 0;
        List<UserGroupWrapper> originalList = getUserGroups();
        if (originalList != null) {
            groupsCount = originalList.size();
        }

        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }
        if (groupsCount > 0) {
            for (UserGroupWrapper group : originalList) {
                contentItems.add(new ContentWrapper(group, false));
            }
        }

        contentItems.add(new ContentWrapper(null, true));
    }

    /**
     * Does nothing once the fragment has no context; otherwise it pushes contentItems into the
     * adapter if the view still exists.
     */
    private void refreshUI(boolean isNeedUpdate) {
        if (getContext() == null)
            return;
        if (listAdapter != null) {
            listAdapter.setData(contentItems);
        }
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        if (sharedData != null) {
            sharedData.getLoginData();
        }
    }

    /**
     * Opens the group editor with only the zones and devices whose group id matches this group.
     * Each filtered list is sized to the full list, and filtering is skipped when the full list is
     * empty or null. Both branches pass the same flags and a delegate whose applyEdit does
     * nothing. Always returns true.
     */
    private boolean actionToGroupEdit(UserGroupWrapper groupWrapper) {
        FragGroupEdit fragmentGroupEdit = new FragGroupEdit();
        if (groupWrapper == null || groupWrapper.getEntity() == null || !groupWrapper.getEntity().isUserIsOwner()) {
            List<ZoneWrapper> allZones = getZones();
            int zonesCount = 0;
            if (allZones != null) {
                zonesCount = allZones.size();
            }

            ArrayList<ZoneWrapper> filteredZones = new ArrayList<>(zonesCount);
            if (zonesCount > 0) {
                EntityWrapperUtils.filterByGroupId(allZones, groupWrapper.getEntityId(), filteredZones);
            }

            int devicesCount = 0;
            List<DeviceWrapper> allDevices = getDevices();
            if (allDevices != null) {
                devicesCount = allDevices.size();
            }

            ArrayList<DeviceWrapper> filteredDevices = new ArrayList<>(devicesCount);
            if (devicesCount > 0) {
                EntityWrapperUtils.filterByGroupId(allDevices, groupWrapper.getEntityId(), filteredDevices);
            }

            fragmentGroupEdit.setState(groupWrapper, filteredZones, filteredDevices, isWithMultipleOwnedGroups(), false, false, true, new FragGroupEdit.IDelegate() {
                @Override
                public void applyEdit(UserGroupWrapper groupWrapper) {
                }
            });
        } else {
            List<ZoneWrapper> allZones = getZones();
            int zonesCount = 0;
            if (allZones != null) {
                zonesCount = allZones.size();
            }

            ArrayList<ZoneWrapper> filteredZones = new ArrayList<>(zonesCount);
            if (zonesCount > 0) {
                EntityWrapperUtils.filterByGroupId(allZones, groupWrapper.getEntityId(), filteredZones);
            }

            int devicesCount = 0;
            List<DeviceWrapper> allDevices = getDevices();
            if (allDevices != null) {
                devicesCount = allDevices.size();
            }

            ArrayList<DeviceWrapper> filteredDevices = new ArrayList<>(devicesCount);
            if (devicesCount > 0) {
                EntityWrapperUtils.filterByGroupId(allDevices, groupWrapper.getEntityId(), filteredDevices);
            }

            fragmentGroupEdit.setState(groupWrapper, filteredZones, filteredDevices, isWithMultipleOwnedGroups(), false, false, true, new FragGroupEdit.IDelegate() {
                @Override
                public void applyEdit(UserGroupWrapper groupWrapper) {
                }
            });
        }
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        sharedData.getDoForward().run(fragmentGroupEdit, false);
        return true;
    }

    /**
     * Adapter over contentItems. Every position is bound as a group row through ViewHolderGroup.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {
        private List<ContentWrapper> items;

        private View emptyView;
        private RecyclerView recyclerView;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        /**
         * Keeps the given list by reference. It shows the RecyclerView when there is at least one
         * row and hides it otherwise, then redraws all rows.
         */
        public void setData(List<ContentWrapper> items) {
            this.items = items;
            if (getItemCount() > 0) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Only one row layout and holder type exist; onBindViewHolder relies on this when it
            // casts to ViewHolderGroup.
            View itemView = inflater.inflate(R.layout.item_group_overview_new, parent, false);
            return new ViewHolderGroup(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolderContent holder, int position) {
            ContentWrapper current = getItemByPosition(position);
            UserGroupWrapper group = current.group;
            if (group != null) {
                group.getEntity().isUserIsOwner();
            }
            ViewHolderGroup viewHolderGroup = (ViewHolderGroup) holder;
            if (viewHolderGroup.viewLayout != null) {
                // The click captures this row's group, so each row opens the editor for its own
                // home.
                viewHolderGroup.viewLayout.setOnClickListener(v -> {
                        actionToGroupEdit(group);
                });
            }
            if (viewHolderGroup.textName != null) {
                viewHolderGroup.textName.setText(group.getEntity().getGroupName());
            }
            if (viewHolderGroup.imageIcon != null) {
                Long groupTypeId = group.getEntity().getHouseTypeId();
                // Accepts only ids that index into homeTypeByIndex; anything else falls back to
                // Other.
                boolean isGroupTypeCorrect = groupTypeId != null && groupTypeId.intValue() >= 0 && groupTypeId.intValue() < homeTypeByIndex.length;
                HomeType homeType = isGroupTypeCorrect ? homeTypeByIndex[group.getEntity().getHouseTypeId().intValue()] : HomeType.Other;
                viewHolderGroup.imageIcon.setImageResource(homeType.getImageId());
            }
        }

        @Override
        public int getItemCount() {
            // Counts one less than the list size, so the trailing add-group marker built by
            // collectContentItems is never shown as a row. For example, 3 entries give 2 rows, and
            // a list holding only the marker gives 0, which hides the list.
            return (items != null ? items.size() - 1 : 0);
        }

        protected ContentWrapper getItemByPosition(int position) {
            // Returns null for any position outside 0 to getItemCount() - 1, which includes the
            // marker's position.
            return (position >= 0 && position < getItemCount() ? items.get(position) : null);
        }
    }

    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {
        public ViewHolderContent(View itemView) {
            super(itemView);
        }
    }

    static class ViewHolderGroup extends ViewHolderContent {
        View viewLayout;

        TextView textName;
        ImageView imageMore;
        ImageView imageIcon;

        /**
         * Any of these views may be null if the layout lacks the id; onBindViewHolder checks each
         * one before use.
         */
        public ViewHolderGroup(View itemView) {
            super(itemView);
            viewLayout = itemView.findViewById(R.id.layout_group);
            textName = (TextView) itemView.findViewById(R.id.text_name);
            imageMore = (ImageView) itemView.findViewById(R.id.image_more);
            imageIcon = (ImageView) itemView.findViewById(R.id.image_icon);
        }
    }

    /**
     * Opens the home-type picker. Its createGroup callback routes the chosen name and type back
     * into actionCreateGroup on this fragment.
     */
    protected void actionToAddGroup() {
        FragGroupAddSelectType selectGroupType = new FragGroupAddSelectType();
        selectGroupType.setState(null, new FragGroupAdd.IDelegate() {
            @Override
            public void createGroup(String groupName, HomeType groupType) {
                FragGroups.this.actionCreateGroup(groupName, groupType);
            }
        });
        getSharedData().getDoForward().run(selectGroupType, false);
    }

    protected void actionCreateGroup(String groupName, HomeType groupType) {
        requestCreateGroup(groupName, groupType);
    }

    /**
     * Sends the add request with the token from beforeRequest(true). The callback hands the new id
     * and the request id to afterCreateGroupRequest. Always returns true.
     */
    protected boolean requestCreateGroup(String name, HomeType type) {
        getSharedData().getDataManager().groupAdd(name, type, beforeRequest(true),
                (groupId, requestId, errorHolder) -> {
                    afterCreateGroupRequest(groupId, requestId, errorHolder);
                });
        return true;
    }

    /**
     * An error shows a message and is treated as no id, so a failed create never triggers a
     * reload. afterRequest always runs with the same request id to close the request begun in
     * requestCreateGroup.
     */
    protected void afterCreateGroupRequest(Long groupId, long requestId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_creating_group, "create group", errorHolder);
            groupId = null;
        }
        if (groupId != null) {
            checkForOutdatedData(false, false);
        }
        afterRequest(requestId);
    }

    /**
     * When groups are invalidated, the shared after-invalidation callback runs first, if one is
     * set. The outdated-data check runs in both cases.
     */
    private void afterUserGroupsChanged(boolean invalidateUserGroups) {
        if (invalidateUserGroups) {
            // invalidate groups
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            FragBaseCommon.IRunnableWithFragment runnableAfterInvalidation = sharedData.getDoAfterInvalidatedData();
            if (runnableAfterInvalidation != null) {
                runnableAfterInvalidation.run(this, false);
            }
        }
        checkForOutdatedData(false, false);
    }
}
