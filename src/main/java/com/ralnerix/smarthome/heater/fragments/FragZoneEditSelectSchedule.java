/*
 * A fragment that lists a zone's non-manual heating schedules so one can be picked, with an extra
 * row for adding a schedule when the user owns the zone. The parent calls setState before the
 * fragment is shown, and later calls parentUpdatedState when the selection changes.
 * checkForOutdatedData starts the schedule and homes requests; their results flow through
 * afterGotZoneSchedules and afterGotHomes into collectContentItems and refreshUI. refreshUI hands
 * the shared contentItems list to the adapter. Tapping a row opens a schedule screen or an
 * add-schedule screen, and their callbacks are relayed to the parent's IDelegate.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FragZoneEditSelectSchedule extends FragBaseMain {
    private static final String LOG_TAG = "FragZoneEditSelectSchedule";

    /**
     * View type ids returned by the adapter's getItemViewType; -1 means a row matched neither
     * type.
     */
    private static final int VIEW_TYPE_SCHEDULE_SELECT = 0;
    private static final int VIEW_TYPE_SCHEDULE_ADD = 1;

    /**
     * Callbacks to the parent screen, always given this fragment's current zone so the parent
     * knows which zone to update.
     */
    public interface IDelegate {

        public void setActiveSchedule(ZoneWrapper updatedZone, ScheduleWrapper newActiveSchedule);

        public void setManualControl(ZoneWrapper updatedZone);

        public void afterScheduleUpdated(ScheduleWrapper updatedSchedule);

    }

    private TextView textMessage;
    private RecyclerView recyclerView;
    private ContentAdapter listAdapter;

    private IDelegate delegate;
    private ZoneWrapper zone;
    private List<ScheduleWrapper> schedules;
    /**
     * Set true only after a successful schedule fetch for a zone the user owns; it gates the
     * trailing add row.
     */
    private boolean allowScheduleAdd;
    /**
     * Held together with selectedManualSchedule: a schedule row is highlighted only when manual
     * control is off and this id matches.
     */
    private Long selectedScheduleId;
    private boolean selectedManualSchedule;
    /**
     * The same list instance is passed to the adapter, so rebuilding it here changes the adapter's
     * rows until setData notifies it.
     */
    private List<ContentWrapper> contentItems;

    /**
     * Must run before the view is created and before any schedule result arrives, because
     * afterGotZoneSchedules clears schedules without a null check. Lists are cleared rather than
     * replaced so the adapter keeps pointing at the same contentItems instance.
     */
    public void setState(ZoneWrapper zone, Long selectedScheduleId, boolean selectedManualSchedule, IDelegate delegate) {
        this.zone = zone;
        this.selectedScheduleId = selectedScheduleId;
        this.selectedManualSchedule = selectedManualSchedule;
        this.delegate = delegate;

        if (schedules == null) {
            schedules = new ArrayList<>();
        } else {
            schedules.clear();
        }
        allowScheduleAdd = false;
        if (zones == null) {
            zones = new ArrayList<>();
        } else {
            zones.clear();
        }
        if (contentItems == null) {
            contentItems = new ArrayList<>();
        } else {
            contentItems.clear();
        }
    }
    /**
     * Updates only the selection and rebinds rows from the existing items; no new request is made.
     */
    public void parentUpdatedState(Long selectedScheduleId, boolean selectedManualSchedule) {
        this.selectedScheduleId = selectedScheduleId;
        this.selectedManualSchedule = selectedManualSchedule;
        refreshUI(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentSharedData sharedData = getSharedData();
        // Without shared data the fragment shows a blank layout, so no list, message or adapter is
        // set up.
        if (sharedData == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_zone_edit_select_schedule, container, false);
        setProgressContentView(rootView);

        textMessage = (TextView) rootView.findViewById(R.id.text_message);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            // Keeps the list out of nested scrolling with an enclosing scrolling parent.
            recyclerView.setNestedScrollingEnabled(false);
            Context context = container.getContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            // Обнивка, чтобы работали нотификации от адаптера,
            // иначе даже при пометке отдельных строк (notifyItemChanged)
            // они переделываются целиком и мерцают.
            RecyclerView.ItemAnimator anim = recyclerView.getItemAnimator();
            if (anim instanceof SimpleItemAnimator) {
                SimpleItemAnimator itemAnimator = (SimpleItemAnimator) anim;
                itemAnimator.setSupportsChangeAnimations(false);
            }
            // No empty view is supplied, so setData toggles only the RecyclerView's own
            // visibility.
            listAdapter = new ContentAdapter(null, recyclerView);
            listAdapter.setData(contentItems, selectedScheduleId);
            recyclerView.setAdapter(listAdapter);
        }

        // Passes false because the adapter was just given the current items; only the message text
        // needs setting.
        refreshUI(false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dropping view references lets later async results reach refreshUI safely, since it
        // checks each one for null; the data fields survive for the next view.
        textMessage = null;
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }


    //---------------------------------------------------------------------------------------------
    // Базовое

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.frag_select_schedule_title);
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // A fragment no longer visible does not start new requests.
        if (isBecameInvisible()) {
            return;
        }

        // Schedules are refetched only on an explicit refresh or a reconnect, while homes are also
        // refetched when the data manager marks its data as stale.
        if (force || reconnected) {
            tryRequestSchedules();
        }

        if (force || reconnected || getSharedData().getDataManager().isDataNeedUpdate()) {
            tryRequestHomes();
        }
    }


    //---------------------------------------------------------------------------------------------
    // Данные

    private void collectContentItems() {
        // Rebuilds contentItems in place: schedules first, in server order, then at most one add
        // row at the end.
        int scSize = schedules != null ? schedules.size() : 0;
        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }
        boolean isOwner = zone != null && zone.getEntity().isUserIsOwner();
        if (scSize > 0) {
            for (ScheduleWrapper schedule : schedules) {
                // Manual schedules are left out, so they never appear as rows, although they still
                // count toward the add limit in actionToAddSchedule.
                if (!schedule.getEntity().isManual()) {
                    contentItems.add(new ContentWrapper(schedule, null, false));
                }
            }
        }

        // Example: an owner whose fetch succeeded with two non-manual schedules gets three rows,
        // the last being the add row.
        if (isOwner && allowScheduleAdd) {
            contentItems.add(new ContentWrapper(null, null, true));
        }
    }

    private void refreshUI(boolean updateItems) {
        if (isBecameInvisible()) {
            return;
        }

        if (textMessage != null) {
            // Because the add row is always last, a first row that is the add row means there are
            // no schedules to choose from, so the empty message is shown. Both messages format in
            // the zone name, or an empty string when no zone is set.
            if (contentItems != null && contentItems.size() > 0 && !contentItems.get(0).isAddSchedule) {
                textMessage.setText(String.format(getString(R.string.select_schedule_owner_info), zone != null ? zone.getEntity().getName() : ""));
            } else {
                textMessage.setText(String.format(getString(R.string.frag_select_schedule_empty), zone != null ? zone.getEntity().getName() : ""));
            }
        }
        // With updateItems true the adapter re-reads the shared list and the selection, then
        // notifies a full data change.
        if (updateItems && listAdapter != null) {
            listAdapter.setData(contentItems, selectedScheduleId);
        }
    }


    //---------------------------------------------------------------------------------------------
    // Интерфейс

    protected int getItemIndexForSchedule(Long scheduleId) {
        // Searches the fragment's contentItems, the same list the adapter shows, so the index
        // returned is the adapter position; -1 for a null id, an empty list or no match.
        int itemCount = 0;
        if (contentItems != null) {
            itemCount = contentItems.size();
        }
        if (scheduleId != null && itemCount > 0) {
            ScheduleWrapper scheduleWrapper;
            ContentWrapper contentWrapper;
            for (int i = 0; i < itemCount; i++) {
                contentWrapper = contentItems.get(i);
                scheduleWrapper = contentWrapper.schedule;
                if (scheduleWrapper != null && scheduleWrapper.isEqualId(scheduleId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Common base so the adapter can hold both row kinds under one generic type.
     */
    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {

        public ViewHolderContent(View itemView) {
            super(itemView);
        }

    }

    static class ViewHolderScheduleSelect extends ViewHolderContent {

        View viewLayout;
        TextView textName;
        TextView textZones;
        ImageView imageMore;

        public ViewHolderScheduleSelect(View itemView) {
            super(itemView);
            viewLayout = itemView.findViewById(R.id.layout_schedule);
            textName = (TextView) itemView.findViewById(R.id.text_name);
            textZones = (TextView) itemView.findViewById(R.id.text_zones);
            imageMore = (ImageView) itemView.findViewById(R.id.image_more);
        }

    }

    static class ViewHolderScheduleAdd extends ViewHolderContent {

        View viewLayout;

        public ViewHolderScheduleAdd(View itemView) {
            super(itemView);
            viewLayout = itemView.findViewById(R.id.layout_add);
        }

    }

    /**
     * One list row: either a schedule or the add marker. Every wrapper built here passes a null
     * otherZoneName, so no suffix is added to names.
     */
    private static class ContentWrapper {

        ScheduleWrapper schedule;
        String otherZoneName;
        boolean isAddSchedule;

        public ContentWrapper(ScheduleWrapper schedule, String otherZoneName, boolean isAddSchedule) {
            this.schedule = schedule;
            this.otherZoneName = otherZoneName;
            this.isAddSchedule = isAddSchedule;
        }

    }

    /**
     * Inner class so binding can read the fragment's zone, manual flag and helpers, and open
     * screens through the fragment's actions.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        private View emptyView;
        private RecyclerView recyclerView;
        private List<ContentWrapper> items;
        private Long selectedScheduleId;
        private StringBuilder tempBuilder;
        private List<ZoneWrapper> tempZoneList;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        /**
         * Stores the list by reference, then shows the list only when it has rows and hides it
         * when empty, before refreshing every row.
         */
        public void setData(List<ContentWrapper> items, Long selectedScheduleId) {
            this.items = items;
            this.selectedScheduleId = selectedScheduleId;
            int size = getItemCount();
            if (size > 0) {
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
         * Rebinds only the newly selected and previously selected rows instead of the whole list.
         * Example: changing from 5 to 7 notifies the row for 7, then the row for 5; ids not in the
         * list are skipped.
         */
        public void setSelectedScheduleId(Long selectedScheduleId) {
            Long oldSelectedScheduleId = this.selectedScheduleId;
            // Compares ids null-safely, so null to null counts as unchanged.
            boolean sameId = selectedScheduleId != null ? selectedScheduleId.equals(oldSelectedScheduleId) : oldSelectedScheduleId == null;
            if (!sameId) {
                this.selectedScheduleId = selectedScheduleId;
                int index = getItemIndexForSchedule(selectedScheduleId);
                if (index != -1) {
                    notifyItemChanged(index);
                }
                index = getItemIndexForSchedule(oldSelectedScheduleId);
                if (index != -1) {
                    notifyItemChanged(index);
                }
            }
        }

        /**
         * Schedule rows take precedence; a row with neither a schedule nor the add flag, or an
         * out-of-range position, yields -1.
         */
        @Override
        public int getItemViewType(int position) {
            ContentWrapper item = getItemByPosition(position);
            if (item != null) {
                if (item.schedule != null) {
                    return VIEW_TYPE_SCHEDULE_SELECT;
                } else if (item.isAddSchedule) {
                    return VIEW_TYPE_SCHEDULE_ADD;
                }
            }
            return -1;
        }

        @Override
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_SCHEDULE_SELECT) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule_select, parent, false);
                return new ViewHolderScheduleSelect(view);
            } else if (viewType == VIEW_TYPE_SCHEDULE_ADD) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule_add, parent, false);
                return new ViewHolderScheduleAdd(view);
            }
            // Any view type other than the two known ones creates no holder.
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolderContent holder, int position) {
            // Chooses the branch from the holder's type, so the cast below matches the layout
            // inflated in onCreateViewHolder.
            int viewType = holder.getItemViewType();
            if (viewType == VIEW_TYPE_SCHEDULE_SELECT) {
                final ContentWrapper contentItem = getItemByPosition(position);
                final ScheduleWrapper item = contentItem.schedule;
                String otherZoneName = contentItem.otherZoneName;
                ViewHolderScheduleSelect typedHolder = (ViewHolderScheduleSelect) holder;
                if (typedHolder.viewLayout != null) {
                    // The highlight uses the adapter's own copy of the selected id, which setData
                    // and setSelectedScheduleId keep in step.
                    boolean selected = !selectedManualSchedule && selectedScheduleId != null && selectedScheduleId.equals(item.getId());
                    typedHolder.viewLayout.setBackgroundResource(selected ? R.drawable.selector_active_schedule_background : 0);
                    // The listener is reset on every bind so a recycled row opens the schedule it
                    // now shows.
                    typedHolder.viewLayout.setOnClickListener(view -> actionToSchedule(item));
                }
                if (typedHolder.textName != null) {
                    String textValue = item.getEntity().getName();
                    if (otherZoneName != null) {
                        textValue = textValue + " (" + otherZoneName + ")";
                    }
                    typedHolder.textName.setText(textValue);
                }
                if (typedHolder.textZones != null) {
                    // Builds the status line. Example: a schedule active here and in zones A and B
                    // gives the active text, then "; ", then the active-in text followed by " A,
                    // B".
                    StringBuilder builder = getTempStringBuilder();
                    boolean selectedForCurrentZone = isCurrentZoneActiveSchedule(item);
                    if (selectedForCurrentZone) {
                        builder.append(getString(R.string.schedule_active));
                    }
                    // The helper is given a freshly cleared, reused list along with the current
                    // zone.
                    List<ZoneWrapper> otherZones = getOtherZonesWithActiveSchedule(item, zone, getTempZoneList());
                    int zonesCount = otherZones != null ? otherZones.size() : 0;
                    if (zonesCount > 0) {
                        if (selectedForCurrentZone) {
                            builder.append("; ");
                        }
                        builder.append(getString(R.string.schedule_active_in));
                        ZoneWrapper otherZone;
                        for (int i = 0; i < zonesCount; i++) {
                            otherZone = otherZones.get(i);
                            // The first zone name follows a space and later names follow a comma
                            // and space.
                            if (i > 0) {
                                builder.append(", ");
                            } else {
                                builder.append(" ");
                            }
                            builder.append(otherZone.getEntity().getName());
                        }
                    }
                    typedHolder.textZones.setText(builder.toString());
                }
            } else if (viewType == VIEW_TYPE_SCHEDULE_ADD) {
                // The add row needs no data binding; it only opens the add screen.
                ViewHolderScheduleAdd typedHolder = (ViewHolderScheduleAdd) holder;
                if (typedHolder.viewLayout != null) {
                    typedHolder.viewLayout.setOnClickListener(view -> actionToAddSchedule());
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Bounds-checked, so positions outside the list give null.
         */
        protected ContentWrapper getItemByPosition(int position) {
            if (position >= 0 && position < getItemCount()) {
                return items.get(position);
            }
            return null;
        }

        /**
         * Both temp helpers reuse one instance across binds to avoid allocating on every row. Each
         * call clears it, so its contents are valid only until the next call.
         */
        private StringBuilder getTempStringBuilder() {
            if (tempBuilder == null) {
                tempBuilder = new StringBuilder();
            } else {
                tempBuilder.setLength(0);
            }
            return tempBuilder;
        }

        private List<ZoneWrapper> getTempZoneList() {
            if (tempZoneList == null) {
                tempZoneList = new ArrayList<>();
            } else {
                tempZoneList.clear();
            }
            return tempZoneList;
        }

    }

    /**
     * True only when a zone is set, the schedule has an entity id and a group id, manual control
     * is off and the id matches the selection.
     */
    protected boolean isCurrentZoneActiveSchedule(ScheduleWrapper scheduleWrapper) {
        return zone != null && scheduleWrapper != null && scheduleWrapper.getEntityId() != null
                && scheduleWrapper.getEntity().getGroupId() != null
                && !selectedManualSchedule && selectedScheduleId != null && selectedScheduleId.equals(scheduleWrapper.getId());
    }

    /**
     * These three relays do nothing when no delegate was given in setState.
     */
    protected void actionSetActiveSchedule(ScheduleWrapper scheduleWrapper) {
        if (delegate != null) {
            delegate.setActiveSchedule(zone, scheduleWrapper);
        }
    }
    protected void actionSetManualControl() {
        if (delegate != null) {
            delegate.setManualControl(zone);
        }
    }
    protected void afterChildScheduleUpdated(ScheduleWrapper updatedSchedule) {
        if (delegate != null) {
            delegate.afterScheduleUpdated(updatedSchedule);
        }
    }
    /**
     * Opens the schedule screen. Manual control is forwarded only when the child passes isManualControl
     * as true. Deletions are not acted on here.
     */
    protected void actionToSchedule(ScheduleWrapper schedule) {
        if (schedule != null) {
            FragSchedule fragment = new FragSchedule();
            fragment.setState(schedule, zone, null, false, getContext(), new FragSchedule.IDelegate() {
                @Override
                public void setActiveSchedule(ScheduleWrapper updatedSchedule) {
                    actionSetActiveSchedule(updatedSchedule);
                }

                @Override
                public void setManualControl(boolean isManualControl) {
                    if (isManualControl) {
                        actionSetManualControl();
                    }
                }

                @Override
                public void afterScheduleUpdated(ScheduleWrapper updatedSchedule) {
                    afterChildScheduleUpdated(updatedSchedule);
                }

                @Override
                public void afterScheduleDeleted(ScheduleWrapper updatedSchedule) {
                    // Ничего не делаем.
                }

            });
            // The schedule screen is pushed forward through the shared navigation callback.
            FragmentSharedData sharedData = getSharedData();
            sharedData.getDoForward().run(fragment, false);
        }
    }
    protected void actionToAddSchedule() {
        ZoneWrapper zoneW = zone;
        // Only the zone owner may add, matching the condition under which the add row is shown.
        if (zoneW == null || !zoneW.getEntity().isUserIsOwner()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            Log.e(LOG_TAG, "actionToAddSchedule: unexpected state");
            return;
        }
        int scSize = schedules != null ? schedules.size() : 0;
        // The limit of 10 counts the unfiltered schedules list, including manual ones that are not
        // shown as rows.
        if (scSize >= 10) {
            showCommonErrorMessage(R.string.toast_add_schedule_max_reached, "actionToAddSchedule", null);
            return;
        }
        // The default name and display code are derived from the existing schedules so the new one
        // is distinct from them.
        String scheduleName = EntityWrapperUtils.generateNewName(schedules, context.getString(R.string.new_week_program));
        String scheduleCode = EntityWrapperUtils.generateNewDisplayCode(schedules);
        FragScheduleAddHeating fragment = new FragScheduleAddHeating();
        fragment.setState(zone, scheduleName, scheduleCode, new FragScheduleAddHeating.IDelegate() {
            @Override
            public void setActiveSchedule(ScheduleWrapper schedule) {
                actionSetActiveSchedule(schedule);
            }

            @Override
            public void setManualControl(boolean isManualControl) {
                if (isManualControl) {
                    actionSetManualControl();
                }
            }
        });
        FragmentSharedData sharedData = getSharedData();
        sharedData.getDoForward().run(fragment, false);
    }


    //---------------------------------------------------------------------------------------------
    // Запросы

    private void tryRequestSchedules() {
        // Without a zone id there is nothing to query, and no progress request is started.
        if (zone == null || zone.getEntityId() == null) {
            return;
        }
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        // Each beforeRequest must be balanced by afterRequest with the same id; every return path
        // in afterGotZoneSchedules does so.
        long reqId = beforeRequest(true);
        dataManager.getSchedulesForZone(zone.getEntityId(), (schedules, zoneId, errorHolder) -> {
            afterGotZoneSchedules(schedules, zoneId, errorHolder, reqId);
        });
    }

    protected void afterGotZoneSchedules(List<ScheduleWrapper> schedules, long zoneId, ClientErrorHolder errorHolder, long reqId) {
        // On error the result is treated as null: the stored list is emptied and adding is
        // disallowed.
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("get schedules", errorHolder);
            schedules = null;
        }

        // A result for a different zone than the one now set is dropped, for example after
        // setState switched zones while a request was in flight.
        if (zone == null || !zone.isEqualIdPrim(zoneId)) {
            Log.e(LOG_TAG, "get schedules unexpected ids");
            afterRequest(reqId);
            return;
        }

        // The schedules are saved even if the fragment is not visible, while rebuilding rows and
        // refreshing the UI are skipped then.
        this.schedules.clear();
        if (schedules != null) {
            this.schedules.addAll(schedules);
        }
        allowScheduleAdd = schedules != null && zone.getEntity().isUserIsOwner();

        if (isBecameInvisible()) {
            afterRequest(reqId);
            return;
        }

        collectContentItems();
        refreshUI(true);

        afterRequest(reqId);
    }

    /**
     * Kept in a final field so the same instance can be both added and later removed from the data
     * manager.
     */
    private final SmartHeaterDataManager.IAsyncGetHomesCallback getHomesCallback = new SmartHeaterDataManager.IAsyncGetHomesCallback() {
        // Queues request ids so each remote call's end closes the progress request its start
        // opened, in first-in, first-out order.
        protected Queue<Long> requestIds = null;

        @Override
        public void beforeRemoteCall() {
            long reqId = beforeRequest(true);

            if (requestIds == null) {
                requestIds = new LinkedList<>();
            }
            requestIds.offer(reqId);
        }

        @Override
        public void afterRemoteCall() {
            Long reqId = requestIds.poll();
            if (reqId != null) {
                afterRequest(reqId);
            }
        }

        @Override
        public void gotResult(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> groups,
                              List<Long> enabledIntegrations,
                              boolean isCached, boolean isFinal,
                              ClientErrorHolder errorHolder) {
            // Devices, groups and integration ids are ignored.
            afterGotHomes(zones, isCached, isFinal, errorHolder);
        }

    };

    private void tryRequestHomes() {
        FragmentSharedData sharedData = getSharedData();
        Context context = getContext();
        // Needs both shared data and an attached context before registering the callback.
        if (sharedData == null || context == null) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        dataManager.addGetHomesInfoCallback(getHomesCallback, false);
    }

    protected void afterGotHomes(List<ZoneWrapper> zones, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder) {
        // Cached results are ignored, and the callback stays registered until a result that is not
        // cached arrives.
        if (isCached) {
            return;
        }
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("get zones", errorHolder);
            zones = null;
        }

        // The callback is unregistered after the first non-cached result, even when that result is
        // an error.
        getSharedData().getDataManager().removeGetHomesInfoCallback(getHomesCallback);

        // If the fragment is not visible, zones are not updated and the UI is not touched,
        // although the callback is already removed.
        if (isBecameInvisible()) {
            return;
        }
        // The stored zones are replaced in place, or just cleared when the result is null or an
        // error.
        if (zones != null) {
            this.zones.clear();
            this.zones.addAll(zones);
        } else {
            this.zones.clear();
        }

        // Rebinding all rows lets each schedule's active-in text reflect the new zone list.
        refreshUI(true);
    }

}
