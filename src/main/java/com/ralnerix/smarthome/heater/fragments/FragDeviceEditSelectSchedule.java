/*
 * Shows the schedule that a device uses and lets the device owner open that schedule or create a
 * new one. setState stores the device and delegate and empties both lists. onCreateView then calls
 * checkForOutdatedData, which either asks the data manager for the device's plug schedule or, when
 * the device has none, builds the rows at once. A fetched schedule is kept as the only entry of
 * schedules. collectContentItems turns it into a schedule row, an add row or neither, and
 * refreshUI updates the message and the adapter. Row taps open FragSchedule or
 * FragScheduleAddPlug, whose callbacks send manual-control and update events back through this
 * fragment.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.List;

public class FragDeviceEditSelectSchedule extends FragBaseMain {

    public interface IDelegate {

        void setActiveSchedule(DeviceWrapper device, ScheduleWrapper schedule);

        void setManualControl(boolean set);

        void afterScheduleUpdated(ScheduleWrapper schedule);

    }

    private  static final String LOG_TAG = FragDeviceEditSelectSchedule.class.getSimpleName();

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_SCHEDULE_SELECT = 0;
    private static final int VIEW_TYPE_SCHEDULE_ADD = 1;

    private IDelegate delegate;
    private DeviceWrapper device;

    private TextView textMessage;
    private RecyclerView recyclerView;
    private ContentAdapter listAdapter;
    private List<ScheduleWrapper> schedules;
    private List<ContentWrapper> contentItems;

    /**
     * Lists are cleared in place, so the adapter shows nothing until a schedule arrives. device
     * must be non-null, because checkForOutdatedData reads it without a check.
     */
    public void setState(DeviceWrapper device, IDelegate delegate) {
        this.device = device;
        this.delegate = delegate;

        if (schedules == null) {
            schedules = new ArrayList<>();
        } else {
            schedules.clear();
        }
        if (contentItems == null) {
            contentItems = new ArrayList<>();
        } else {
            contentItems.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before any view exists. refreshUI therefore cannot set the message yet, but rows
        // built here synchronously (device with no schedule id) reach the adapter through setData
        // below.
        checkForOutdatedData(true, false);

        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_device_edit_select_schedule, container, false);
        setProgressContentView(rootView);

        textMessage = rootView.findViewById(R.id.text_message);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false);

            Context context = container.getContext();
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }

            listAdapter = new ContentAdapter(null, recyclerView);
            listAdapter.setData(contentItems);
            recyclerView.setAdapter(listAdapter);
        }

        refreshUI(false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        textMessage = null;
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.frag_select_schedule_title);
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        // Three cases: shown with a schedule id starts a request; no schedule id builds the rows
        // locally with no request; hidden with an id does nothing beyond the base call.
        if (!isBecameInvisible() && device.getEntity().getPlugScheduleId() != null) {
            tryRequestPlugSchedule();
        } else if (device.getEntity().getPlugScheduleId() == null) {
            collectContentItems();
            if (isVisible()) {
                refreshUI(true);
            }
        }

        super.checkForOutdatedData(force, reconnected);
    }

    private void collectContentItems() {
        int size = schedules != null ? schedules.size() : 0;

        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }
        // A schedule row appears only for exactly one schedule whose default flag is set and false
        // and that is not manual. The loop covers that single entry.
        if (size > 0 && schedules.size() == 1 && schedules.get(0).getEntity().getIsDefault() != null && !schedules.get(0).getEntity().getIsDefault()) {
            for (ScheduleWrapper schedule : schedules) {
                if (!schedule.getEntity().isManual()) {
                    contentItems.add(new ContentWrapper(schedule, false));
                }
            }
        }

        // An add row appears when there is no schedule and the user owns the device, or when the
        // single schedule is the default one. For example, an owner with no plug schedule id gets
        // only the add row, a non-owner gets an empty list, and a loaded non-default schedule gets
        // only its schedule row. A null default flag gives neither row.
        if (device != null
            &&
            (
                (size == 0 && device.getEntity().isUserIsOwner())
                ||
                (size == 1 && schedules.get(0).getEntity().getIsDefault() != null && schedules.get(0).getEntity().getIsDefault())
            )
        ) {
            contentItems.add(new ContentWrapper(null, true));
        }
    }

    private void refreshUI(boolean rebuildLists) {
        if (!isBecameInvisible()) {
            if (textMessage != null) {
                // A schedule row at the top selects the owner-info message; an empty list or an
                // add row selects the empty message. Both are formatted with the device name, or
                // with an empty string when there is no device.
                if (contentItems != null && contentItems.size() > 0 && !contentItems.get(0).isAddSchedule) {
                    String messagePrefix = getString(R.string.select_schedule_owner_info);
                    textMessage.setText(String.format(messagePrefix, device != null ? device.getEntity().getName() : ""));
                } else {
                    String messagePrefix = getString(R.string.frag_select_schedule_empty);
                    textMessage.setText(String.format(messagePrefix, device != null ? device.getEntity().getName() : ""));
                }
            }
            
            if (rebuildLists && listAdapter != null) {
                listAdapter.setData(contentItems);
            }
        }
    }

    private void tryRequestPlugSchedule() {
        if (device != null && device.getEntityId() != null && getSharedData() != null) {
            final SmartHeaterDataManager dataManager = getSharedData().getDataManager();

            // The timestamp from beforeRequest is handed to afterRequest when the answer comes
            // back, pairing the two calls.
            long requestTime = beforeRequest(true);
            dataManager.getScheduleImmediate(device.getEntity().getPlugScheduleId(),  (schedule, scheduleId, errorHolder) -> afterGotSchedule(schedule, errorHolder, requestTime));
        }
    }

    protected void afterGotSchedule(ScheduleWrapper schedule, ClientErrorHolder errorHolder, long requestTime) {
        // An error is treated as no schedule, but afterRequest still runs below.
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("get schedule", errorHolder);
            schedule = null;
        }

        if (schedule != null && schedules != null) {
            // A schedule whose id is not the device's current plug schedule id is ignored.
            if (schedule.getEntityId().equals(device.getEntity().getPlugScheduleId())) {
                // schedules holds at most one entry: the first answer adds it and later answers
                // replace index 0.
                if (schedules.isEmpty()) {
                    schedules.add(schedule);
                } else {
                    schedules.set(0, schedule);
                }

                collectContentItems();
                if (isVisible()) {
                    refreshUI(true);
                }
            }
        }

        afterRequest(requestTime);
    }

    protected void actionSetActiveSchedule(ScheduleWrapper schedule) {
        if (delegate != null) {
            delegate.setActiveSchedule(device, schedule);
        }
    }

    /**
     * Besides telling the delegate, copies the flag into the device entity, which onBindViewHolder
     * reads to decide whether to show the active label. Nothing happens when there is no delegate.
     */
    protected void actionSetManualControl(boolean set) {
        if (delegate != null) {
            delegate.setManualControl(set);
            //need for update UI
            device.getEntity().setPlugManualControl(set);
        }
    }

    /**
     * Forwards the update to the delegate, which must be set here. When the updated schedule is
     * the one shown, it refreshes the message; refreshUI(false) does not rebind the rows.
     */
    protected void afterChildScheduleUpdated(ScheduleWrapper schedule) {
        delegate.afterScheduleUpdated(schedule);

        if (schedules != null && schedules.size() > 0 && schedules.get(0) != null
                && schedules.get(0).getEntityId().equals(schedule.getEntityId())) {
            if (isVisible()) {
                refreshUI(false);
            }
        }
    }

    protected void actionToSchedule() {
        // Only a loaded non-default schedule opens the editor; the default flag is unboxed here.
        if (schedules != null && schedules.size() > 0 && schedules.get(0) != null
                && !schedules.get(0).getEntity().getIsDefault()) {
            FragSchedule frag = new FragSchedule();

            // The child's setActiveSchedule and afterScheduleDeleted callbacks do nothing;
            // manual-control and update events are routed back through this fragment.
            frag.setState(schedules.get(0), null, device, false, getContext(), new FragSchedule.IDelegate() {
                @Override
                public void setActiveSchedule(ScheduleWrapper schedule) {
                }

                @Override
                public void setManualControl(boolean set) {
                    actionSetManualControl(set);
                }

                @Override
                public void afterScheduleUpdated(ScheduleWrapper schedule) {
                    afterChildScheduleUpdated(schedule);
                }

                @Override
                public void afterScheduleDeleted(ScheduleWrapper schedule) {
                }
            });

            getSharedData().getDoForward().run(frag, false);
        }
    }

    protected void actionToAddSchedule() {
        Context context = getContext();
        // Only an owner, and only once a schedule has loaded and a context exists, can open the
        // add screen. Name and display code are generated from the existing schedules and a base
        // string.
        if (device != null && device.getEntity().isUserIsOwner()) {
            if (schedules != null && schedules.size() > 0 && schedules.get(0) != null && context != null) {
                String displayName = EntityWrapperUtils.generateNewName(schedules, context.getString(R.string.new_week_program));
                String displayCode = EntityWrapperUtils.generateNewDisplayCode(schedules);
                FragScheduleAddPlug frag = new FragScheduleAddPlug();

                frag.setState(schedules.get(0), device, displayName, displayCode, context, new FragScheduleAddPlug.IDelegate() {
                    @Override
                    public void setPlugManualControl(boolean set) {
                        actionSetManualControl(set);
                    }

                    @Override
                    public void setActiveSchedule(ScheduleWrapper schedule) {
                        // Making the new schedule active switches manual control off.
                        actionSetManualControl(false);
                    }
                });

                getSharedData().getDoForward().run(frag, false);
            }
        }
    }

    /**
     * A row is either a schedule (isAddSchedule false) or the add entry (schedule null,
     * isAddSchedule true).
     */
    private static class ContentWrapper  {

        ScheduleWrapper schedule;
        boolean isAddSchedule;

        public ContentWrapper(ScheduleWrapper schedule, boolean isAddSchedule) {
            this.schedule = schedule;
            this.isAddSchedule = isAddSchedule;
        }

    }

    abstract static class ViewHolderContent  extends RecyclerView.ViewHolder {

        public ViewHolderContent(View itemView) {
            super(itemView);
        }

    }

    static class ViewHolderScheduleSelect extends ViewHolderContent {

        View viewLayout;
        TextView textName;
        TextView textPlugs;
        ImageView imageMore;


        public ViewHolderScheduleSelect(View view) {
            super(view);

            viewLayout = view.findViewById(R.id.layout_schedule);
            textName = view.findViewById(R.id.text_name);
            textPlugs = view.findViewById(R.id.text_zones);
            imageMore = view.findViewById(R.id.image_more);
        }

    }

    static class ViewHolderScheduleAdd extends ViewHolderContent {

        View viewLayout;
        TextView textName;

        public ViewHolderScheduleAdd(View view) {
            super(view);

            viewLayout = view.findViewById(R.id.layout_add);
            textName = view.findViewById(R.id.text_name);
            // The add row's label is fixed, so it is set once when the holder is created rather
            // than on each bind.
            if (textName != null) {
                textName.setText(R.string.create_plug_schedule);
            }
        }

    }

    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        private View emptyView;
        private RecyclerView recyclerView;

        private List<ContentWrapper> items;
        /**
         * One builder reused across binds to avoid allocating a new one per row.
         */
        private StringBuilder tempBuilder;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            super();
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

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
        public int getItemViewType(int position) {
            ContentWrapper item = getItemByPosition(position);
            if (item != null) {
                if (item.schedule != null) {
                    return VIEW_TYPE_SCHEDULE_SELECT;
                } else if (item.isAddSchedule) {
                    return VIEW_TYPE_SCHEDULE_ADD;
                }
            }

            // -1 when the position has no row or the row is neither a schedule nor an add entry.
            return -1;
        }

        @NonNull
        @Override
        public ViewHolderContent onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolderContent holder = null;

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            if (viewType == VIEW_TYPE_SCHEDULE_SELECT) {
                View view = inflater.inflate(R.layout.item_schedule_select, parent, false);

                holder = new ViewHolderScheduleSelect(view);
            } else if (viewType == VIEW_TYPE_SCHEDULE_ADD) {
                View view = inflater.inflate(R.layout.item_schedule_add, parent, false);

                holder = new ViewHolderScheduleAdd(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolderContent holder, int position) {
            // Dispatches on the holder's own type, which onCreateViewHolder fixed from
            // getItemViewType.
            int viewType = holder.getItemViewType();

            if (viewType == VIEW_TYPE_SCHEDULE_SELECT) {
                ScheduleWrapper item = getItemByPosition(position).schedule;
                ViewHolderScheduleSelect holderAs = (ViewHolderScheduleSelect) holder;

                if (holderAs.viewLayout != null) {
                    holderAs.viewLayout.setBackgroundResource(R.drawable.selector_active_schedule_background);
                    // Tapping the schedule row opens its editor through actionToSchedule.
                    holderAs.viewLayout.setOnClickListener((v) -> actionToSchedule());
                }
                if (holderAs.textName != null) {
                    holderAs.textName.setText(item.getEntity().getName());
                }
                if (holderAs.textPlugs != null) {
                    StringBuilder text = getTempStringBuilder();

                    // The active label is shown only while the device is not under manual control.
                    // Otherwise the text stays empty and the view is hidden.
                    if (!device.getEntity().isPlugManualControl()) {
                        text.append(getString(R.string.schedule_active));
                    }
                    if (text.length() > 0) {
                        holderAs.textPlugs.setVisibility(View.VISIBLE);
                    } else {
                        holderAs.textPlugs.setVisibility(View.GONE);
                    }

                    holderAs.textPlugs.setText(text.toString());
                }
            } else if (viewType == VIEW_TYPE_SCHEDULE_ADD) {
                ViewHolderScheduleAdd holderAs = (ViewHolderScheduleAdd) holder;

                if (holderAs.viewLayout != null) {
                    // Tapping the add row goes to actionToAddSchedule, which still checks
                    // ownership and a loaded schedule.
                    holderAs.viewLayout.setOnClickListener((v) -> actionToAddSchedule());
                }
            }
        }

        @Override
        public int getItemCount() {
            return (items != null ? items.size() : 0);
        }

        protected ContentWrapper getItemByPosition(int position) {
            return (position < 0 || position >= getItemCount()) ? null : items.get(position);
        }

        /**
         * Clears and returns the shared builder, so each result must be used before the next call.
         */
        private StringBuilder getTempStringBuilder() {
            if (tempBuilder == null) {
                tempBuilder = new StringBuilder();
            } else {
                tempBuilder.setLength(0);
            }

            return tempBuilder;
        }

    }

}
