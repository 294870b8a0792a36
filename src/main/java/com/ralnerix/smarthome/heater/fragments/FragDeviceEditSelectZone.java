/*
 * Lets the user pick the zone for a device from a list built out of the homes data: each group the
 * user owns is followed by its zones as checkboxes and an add-zone row, and a single add-group
 * button closes the list. setState must run before the view is created, since it records the
 * device, the starting zone and the delegate and empties the three lists. When
 * checkForOutdatedData decides a refresh is due, tryRequestHomes registers getHomesCallback.
 * afterGotHomes then copies the fetched zones and groups, collectContentItems flattens them into
 * rows, and refreshUI rebinds the adapter. Ticking a checkbox updates selectedZoneId, and removal
 * of the fragment reports the choice through transferData.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FragDeviceEditSelectZone extends FragBaseMain {

    private static final String LOG_TAG = "FragDeviceEditSelectZone";

    /**
     * Row kinds returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; a row matching none of the four checks gets -1.
     */
    private static final int VIEW_TYPE_GROUP = 0;
    private static final int VIEW_TYPE_ZONE_SELECT = 1;
    private static final int VIEW_TYPE_ZONE_ADD = 2;
    private static final int VIEW_TYPE_ADD_GROUP = 3;

    private RecyclerView recyclerView;
    private ContentAdapter listAdapter;

    /**
     * zones and groups hold the latest fetched homes data and are cleared and refilled in place,
     * so the same list objects handed to the add-zone and add-group fragments stay current.
     */
    private List<ZoneWrapper> zones;
    private List<UserGroupWrapper> groups;
    /**
     * Flattened row list; the adapter keeps a reference to this same object, so
     * collectContentItems refilling it changes what the adapter sees until the next notify.
     */
    private List<ContentWrapper> contentItems;

    private DeviceWrapper device;
    /**
     * selectedZoneId tracks the current choice; originalZoneId keeps the choice made in setState
     * so transferData can tell whether anything changed.
     */
    private Long selectedZoneId;
    private Long originalZoneId;

    private IDelegate delegate;

    /**
     * A given zone wins over the device's own zone, and with neither the selection starts as null;
     * existing lists are cleared rather than replaced so references already held elsewhere stay
     * valid.
     */
    public void setState(DeviceWrapper device, ZoneWrapper zone, IDelegate delegate) {
        this.device = device;
        this.delegate = delegate;

        if (zone != null) {
            this.selectedZoneId = zone.getEntityId();
        } else {
            this.selectedZoneId = device != null
                    ? device.getEntity().getZone() : null;
        }
        originalZoneId = selectedZoneId;

        if (zones == null) {
            zones = new ArrayList<>();
        } else {
            zones.clear();
        }
        if (groups == null) {
            groups = new ArrayList<>();
        } else {
            groups.clear();
        }
        if (contentItems == null) {
            contentItems = new ArrayList<>();
        } else {
            contentItems.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data only the empty layout is shown and listAdapter stays null, so later
        // refreshUI and actionSelectZone calls touch no view.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup fragView = (ViewGroup) inflater.inflate(R.layout.frag_device_edit_select_zone, container, false);
        setProgressContentView(fragView);

        RecyclerView recyclerView = fragView.findViewById(R.id.recycler_view);
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false);
            // Use a linear layout manager
            Context context = container.getContext();
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // Turning off change animations makes the notifyItemChanged calls from
            // setSelectedZoneId redraw a checkbox row in place instead of cross-fading it.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            // Specify an adapter
            ContentAdapter listAdapter = new ContentAdapter(null, recyclerView);
            this.listAdapter = listAdapter;
            // Right after setState contentItems is empty, so this hides the recycler (count 0
            // gives GONE) until afterGotHomes fills the rows and rebinds.
            listAdapter.setData(contentItems, selectedZoneId);

            recyclerView.setAdapter(listAdapter);
        }

        refreshUI(false);

        return fragView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references makes late callbacks such as refreshUI and actionSelectZone
        // skip the adapter, because both check listAdapter for null.
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.title_select_room);
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // Removal by back key and by any other route both report the choice, so the delegate is
        // told on every exit.
        transferData(true);
        super.beforeRemove(byBackKey);
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        if (!isBecameInvisible()) {
            // Homes are requested only while the fragment is visible and only when forced, after a
            // reconnect, or when the data manager reports stale data.
            if (force || reconnected || getSharedData().getDataManager().isDataNeedUpdate()) {
                tryRequestHomes();
            }
        }
    }

    /**
     * When not saving, or once the fragment has become invisible, the delegate gets null.
     * Otherwise it gets the selected zone looked up in the fetched zones when the selection
     * differs from the original, and null when it does not.
     */
    private void transferData(boolean save) {
        if (!save || isBecameInvisible()) {
            if (delegate != null) {
                delegate.setZone(null);
            }
        } else {
            ZoneWrapper selectedZone = EntityWrapperUtils.getById(zones, selectedZoneId);
            // Example: original 5 and selected 5 gives no change; selected 7 gives a change; a
            // null selection counts as a change only if the device currently has a zone.
            boolean hasChanges = selectedZoneId != null
                    ? !selectedZoneId.equals(originalZoneId)
                    : device != null && device.getEntity().getZone() != null;
            if (delegate != null) {
                delegate.setZone(hasChanges ? selectedZone : null);
            }
        }
    }

    /**
     * Builds rows in this order: each owned group, then its zones matched by group id, then its
     * add-zone row. For owned group A with zones 1 and 2 and a group B not owned, the rows are [A,
     * zone 1, zone 2, add-zone A, add-group]. Zones of groups the user does not own never appear,
     * and the add-group row is appended even when there are no groups.
     */
    private void collectContentItems() {
        int countOwnedGroups = 0;
        int countZones = 0;
        if (groups != null) {
            countOwnedGroups = groups.size();
        }
        if (zones != null) {
            countZones = zones.size();
        }
        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }
        if (countOwnedGroups > 0) {
            for (UserGroupWrapper group: groups) {
                if (group.getEntity().isUserIsOwner()) {
                    ContentWrapper contentWrapper = new ContentWrapper(group, null, null, false);
                    contentItems.add(contentWrapper);

                    Long groupId = group.getEntityId();
                    if (countZones > 0 && groupId != null) {
                        for (ZoneWrapper zone : zones) {
                            if (groupId.equals(zone.getEntity().getGroupId())) {
                                contentWrapper = new ContentWrapper(null, zone, null, false);
                                contentItems.add(contentWrapper);
                            }
                        }
                    }
                    contentWrapper = new ContentWrapper(null, null, group, false);
                    contentItems.add(contentWrapper);
                }
            }
        }
        contentItems.add(new ContentWrapper(null, null, null, true));
    }

    /**
     * Acts only when onlyContent is true and an adapter exists, and then rebinds the whole list
     * with the fragment's current selection.
     */
    private void refreshUI(boolean onlyContent) {
        if (onlyContent) {
            ContentAdapter listAdapter = this.listAdapter;
            if (listAdapter != null) {
                listAdapter.setData(contentItems, selectedZoneId);
            }
        }
    }

    /**
     * Registers the homes callback with the data manager only while shared data and a context are
     * both available.
     */
    private void tryRequestHomes() {
        FragBaseCommon.FragmentSharedData shared = getSharedData();
        Context context = getContext();
        if (shared != null && context != null) {
            getSharedData().getDataManager().addGetHomesInfoCallback(getHomesCallback, false);
        }
    }

    /**
     * Holds its own copy of selectedZoneId, which decides which checkbox is ticked; the fragment
     * keeps both copies aligned through setData and setSelectedZoneId.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        private List<ContentWrapper> items;
        private Long selectedZoneId;
        private View emptyView;
        private RecyclerView recyclerView;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        /**
         * Any rows show the recycler and hide the empty view; zero rows, including a null list, do
         * the opposite before the full rebind.
         */
        public void setData(List<ContentWrapper> items, Long selectedZoneId) {
            this.items = items;
            this.selectedZoneId = selectedZoneId;
            int countResults = getItemCount();
            if (countResults > 0) {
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

        /**
         * Two nulls count as unchanged. When the selection changes, only the rows of the new and
         * the previous zone are redrawn, found through the fragment's getItemIndexForZone over the
         * same list. Example: current 3 and new 7 notify the rows for 7 and 3, while a zone with
         * no row is skipped by its -1 index.
         */
        public void setSelectedZoneId(Long selectedZoneId) {
            Long currentSelectedZoneId = this.selectedZoneId;
            boolean isChanged = true;
            if (selectedZoneId != null) {
                isChanged = !selectedZoneId.equals(currentSelectedZoneId);
            } else if (currentSelectedZoneId == null) {
                isChanged = false;
            }
            if (isChanged) {
                this.selectedZoneId = selectedZoneId;
                int position = getItemIndexForZone(selectedZoneId);
                if (position != -1) {
                    notifyItemChanged(position);
                }
                position = getItemIndexForZone(currentSelectedZoneId);
                if (position != -1) {
                    notifyItemChanged(position);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The checks run in order and the first non-null field decides the row kind, matching
            // the single field each ContentWrapper is built with.
            int viewType = -1;
            ContentWrapper item = getItemByPosition(position);
            if (item != null) {
                if (item.group != null) {
                    viewType = VIEW_TYPE_GROUP;
                } else if (item.zone != null) {
                    viewType = VIEW_TYPE_ZONE_SELECT;
                } else if (item.addZoneGroup != null) {
                    viewType = VIEW_TYPE_ZONE_ADD;
                } else if (item.isAddGroup) {
                    viewType = VIEW_TYPE_ADD_GROUP;
                }
            }
            return viewType;
        }

        @Override
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolderContent viewHolder = null;
            if (viewType == VIEW_TYPE_GROUP) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_overview, parent, false);
                viewHolder = new ViewHolderGroup(itemView);
            } else if (viewType == VIEW_TYPE_ZONE_SELECT) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zones_select, parent, false);
                viewHolder = new ViewHolderZoneSelect(itemView);
            } else if (viewType == VIEW_TYPE_ZONE_ADD) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zone_add, parent, false);
                viewHolder = new ViewHolderAddZone(itemView);
            } else if (viewType == VIEW_TYPE_ADD_GROUP) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_add_button, parent, false);
                viewHolder = new ViewHolderAddGroup(itemView);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolderContent holder, int position) {
            int viewType = holder.getItemViewType();
            if (viewType == VIEW_TYPE_GROUP) {
                ContentWrapper item = getItemByPosition(position);
                UserGroupWrapper group = item.group;
                ViewHolderGroup viewHolder = (ViewHolderGroup) holder;
                if (viewHolder.viewLayout != null) {
                    // Group headers act as plain titles here: not clickable, and the more icon is
                    // made INVISIBLE so it keeps its space in the layout.
                    viewHolder.viewLayout.setClickable(false);
                }
                if (viewHolder.textName != null) {
                    viewHolder.textName.setText(group.getEntity().getGroupName());
                }
                if (viewHolder.imageMore != null) {
                    viewHolder.imageMore.setVisibility(View.INVISIBLE);
                }
            } else if (viewType == VIEW_TYPE_ZONE_SELECT) {
                ContentWrapper item = getItemByPosition(position);
                ZoneWrapper zone = item.zone;
                ViewHolderZoneSelect viewHolder = (ViewHolderZoneSelect) holder;
                if (viewHolder.textName != null) {
                    viewHolder.textName.setText(zone.getEntity().getName());
                }
                if (viewHolder.check != null) {
                    // Removing the listener first keeps setChecked on a recycled holder from
                    // firing a selection for whichever zone the holder showed before.
                    viewHolder.check.setOnCheckedChangeListener(null);
                    Long zoneId = zone.getEntityId();
                    boolean isChecked = selectedZoneId != null && selectedZoneId.equals(zoneId);
                    viewHolder.check.setChecked(isChecked);
                    // Ticking selects this zone and unticking clears the selection to null; the
                    // previously ticked row is unticked when setSelectedZoneId notifies it and it
                    // rebinds.
                    viewHolder.check.setOnCheckedChangeListener((buttonView, isCheckedNew) ->
                            actionSelectZone(isCheckedNew ? zone : null));
                }
            } else if (viewType == VIEW_TYPE_ZONE_ADD) {
                ContentWrapper item = getItemByPosition(position);
                UserGroupWrapper addZoneGroup = item.addZoneGroup;
                ViewHolderAddZone viewHolder = (ViewHolderAddZone) holder;
                if (viewHolder.viewLayout != null) {
                    // The listener captures the group of this row, so the add-zone screen opens
                    // for that group.
                    viewHolder.viewLayout.setOnClickListener(v -> {
                        actionToAddZone(addZoneGroup);
                    });
                }

            } else if (viewType == VIEW_TYPE_ADD_GROUP) {
                ViewHolderAddGroup viewHolder = (ViewHolderAddGroup) holder;
                if (viewHolder.buttonAdd != null) {
                    viewHolder.buttonAdd.setOnClickListener(v -> {
                        actionToAddGroup();
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Positions outside the list yield null instead of throwing.
         */
        protected ContentWrapper getItemByPosition(int position) {
            ContentWrapper item = null;
            if (position >= 0 && position < getItemCount()) {
                item = items.get(position);
            }
            return item;
        }
    }

    /**
     * Shared base type so a single adapter can create and bind all four row holders.
     */
    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {
        public ViewHolderContent(View itemView) {
            super(itemView);
        }
    }

    static class ViewHolderGroup extends ViewHolderContent {
        View viewLayout;
        TextView textName;
        ImageView imageMore;
        public ViewHolderGroup(View itemView) {
            super(itemView);
            viewLayout = itemView.findViewById(R.id.layout_group);
            textName = itemView.findViewById(R.id.text_name);
            imageMore = itemView.findViewById(R.id.image_more);
        }
    }

    static class ViewHolderZoneSelect extends ViewHolderContent {
        TextView textName;
        CheckBox check;
        public ViewHolderZoneSelect(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.text_name);
            check = itemView.findViewById(R.id.check);
        }
    }

    static class ViewHolderAddZone extends ViewHolderContent {
        View viewLayout;
        public ViewHolderAddZone(View itemView) {
            super(itemView);
            viewLayout = itemView.findViewById(R.id.layout_add);
        }
    }

    static class ViewHolderAddGroup extends ViewHolderContent {
        Button buttonAdd;
        public ViewHolderAddGroup(View itemView) {
            super(itemView);
            buttonAdd = itemView.findViewById(R.id.button_add);
        }
    }

    /**
     * Each row sets exactly one meaning: a group header, a zone to select, an add-zone row for the
     * given group, or the add-group flag.
     */
    private static class ContentWrapper {

        UserGroupWrapper group;
        ZoneWrapper zone;
        UserGroupWrapper addZoneGroup;
        boolean isAddGroup;

        public ContentWrapper(UserGroupWrapper group, ZoneWrapper zone, UserGroupWrapper addZoneGroup, boolean addGroup) {
            this.group = group;
            this.zone = zone;
            this.addZoneGroup = addZoneGroup;
            this.isAddGroup = addGroup;
        }

    }

    /**
     * Returns the position of the first zone row whose id matches, or -1 when the id is null, the
     * list is empty, or no row matches.
     */
    protected int getItemIndexForZone(Long zoneId) {
        int itemsCount = 0;
        if (contentItems != null) {
            itemsCount = contentItems.size();
        }
        int found = -1;
        if (zoneId != null && itemsCount > 0) {
            for (int i = 0; i < itemsCount; i++) {
                ContentWrapper item = contentItems.get(i);
                if (item.zone != null && item.zone.isEqualId(zoneId)) {
                    found = i;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * The fragment keeps the selection even when no adapter exists, so transferData still reports
     * it after the view is gone.
     */
    protected void actionSelectZone(ZoneWrapper zone) {
        Long selectedZoneId = zone != null ? zone.getEntityId() : null;
        this.selectedZoneId = selectedZoneId;
        ContentAdapter listAdapter = this.listAdapter;
        if (listAdapter != null) {
            listAdapter.setSelectedZoneId(selectedZoneId);
        }
    }

    protected void actionCreateZone(UserGroupWrapper group, String name) {
        Long groupId = group != null ? group.getEntityId() : null;
        requestCreateZone(groupId, name);
    }

    /**
     * Hands the add-zone screen the target group and the live zones list; its callback sends the
     * create request from this fragment.
     */
    protected void actionToAddZone(UserGroupWrapper group) {
        FragZoneAdd fragment = new FragZoneAdd();
        fragment.setState(group, zones, new FragZoneAdd.IDelegate() {
            @Override
            public void createZone(UserGroupWrapper group, String name) {
                actionCreateZone(group, name);
            }
        });
        getSharedData().getDoForward().run(fragment, false);
    }

    protected void actionCreateGroup(String name, HomeType selectedType) {
        requestCreateGroup(name, selectedType);
    }

    /**
     * Opens the group type picker with the live groups list; the chosen name and type come back
     * through actionCreateGroup.
     */
    protected void actionToAddGroup() {
        FragGroupAddSelectType fragment = new FragGroupAddSelectType();
        fragment.setState(groups, new FragGroupAdd.IDelegate() {
            @Override
            public void createGroup(String name, HomeType selectedType) {
                actionCreateGroup(name, selectedType);
            }
        });
        getSharedData().getDoForward().run(fragment, false);
    }

    /**
     * Pairs progress requests in FIFO order: each beforeRemoteCall starts one through
     * beforeRequest and queues its id, and each afterRemoteCall ends the oldest. Polling an empty
     * queue gives null, so an extra after-call ends nothing.
     */
    private final SmartHeaterDataManager.IAsyncGetHomesCallback getHomesCallback = new SmartHeaterDataManager.IAsyncGetHomesCallback() {

        protected Queue<Long> requestIds;

        @Override
        public void beforeRemoteCall() {
            long requestId = FragDeviceEditSelectZone.this.beforeRequest(true);
            if (requestIds == null) {
                requestIds = new LinkedList<>();
            }
            requestIds.offer(requestId);
        }

        @Override
        public void afterRemoteCall() {
            Long requestId = requestIds.poll();
            if (requestId != null) {
                FragDeviceEditSelectZone.this.afterRequest(requestId);
            }
        }

        @Override
        public void gotResult(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> groups, List<Long> enabledIntegrations, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder) {
            // Devices and integrations from the result are ignored; only zones and groups are
            // passed on.
            FragDeviceEditSelectZone.this.afterGotHomes(zones, groups, isCached, isFinal, errorHolder);
        }
    };

    /**
     * On error both lists are treated as null, which leaves only the add-group row. The callback
     * is removed after the first non-cached result, so later refreshes need tryRequestHomes to
     * register it again.
     */
    protected void afterGotHomes(List<ZoneWrapper> zones, List<UserGroupWrapper> groups, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder) {
        // Cached results offered ahead of the fetch are ignored; only fetched results update the
        // list.
        if (!isCached) {
            if (ProjectUIUtils.isError(errorHolder)) {
                ProjectUIUtils.logCommonError("get zones", errorHolder);
                zones = null;
                groups = null;
            }

            getSharedData().getDataManager().removeGetHomesInfoCallback(getHomesCallback);
            if (!isBecameInvisible()) {
                // Lists are refilled in place so the references shared with the adapter and the
                // add screens stay the same objects.
                this.zones.clear();
                if (zones != null) {
                    this.zones.addAll(zones);
                }
                this.groups.clear();
                if (groups != null) {
                    this.groups.addAll(groups);
                }
                collectContentItems();
                refreshUI(true);
            }
        }
    }

    /**
     * A failed request shows an error and counts as no new group. A success calls
     * checkForOutdatedData, which refetches only if the data manager reports stale data. The
     * progress request is ended in both cases.
     */
    protected void afterCreateGroupRequest(Long newGroupId, long requestId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_creating_group, "create group", errorHolder);
            newGroupId = null;
        }
        if (newGroupId != null) {
            checkForOutdatedData(false, false);
        }
        afterRequest(requestId);
    }

    /**
     * beforeRequest starts a progress request whose id is passed along and comes back to the
     * callback for afterRequest; the method always returns true.
     */
    protected boolean requestCreateGroup(String name, HomeType selectedType) {
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        dataManager.groupAdd(name, selectedType, beforeRequest(true),
                (newGroupId, requestId, errorHolder) ->
                        afterCreateGroupRequest(newGroupId, requestId, errorHolder));
        return true;
    }

    /**
     * Follows the same pattern as group creation: an error clears the new id, success may trigger
     * a refetch, and afterRequest always ends the progress request.
     */
    protected void afterCreateZoneRequest(Long newZoneId, long requestId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_creating_zone, "create zone", errorHolder);
            newZoneId = null;
        }
        if (newZoneId != null) {
            checkForOutdatedData(false, false);
        }
        afterRequest(requestId);
    }

    protected boolean requestCreateZone(Long groupId, String name) {
        // Every zone created from this screen gets this same target temperature.
        Integer targetTemperature = 2000;
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        dataManager.zoneAdd(groupId, name, targetTemperature, beforeRequest(true),
                (newZoneId, requestId, errorHolder) ->
                        afterCreateZoneRequest(newZoneId, requestId, errorHolder));
        return true;
    }

    /**
     * Receives the changed zone when the fragment is removed, or null when nothing changed or the
     * choice was discarded.
     */
    public interface IDelegate {

        void setZone(ZoneWrapper zone);

    }
}
