/*
 * Shows one schedule for either a zone or a plug device: a weekly bar view of its intervals, a
 * list of modes with target-temperature seek bars, and a button that toggles whether the schedule
 * is active. setState must be called before the view is created; it resets every cached list and
 * request flag for the new schedule. checkForOutdatedData drives loading: tryRequestDependencies
 * fetches the schedule info and the zone's heating modes, and each callback merges the modes into
 * relevantModes, rebuilds contentItems and refreshes the adapter and bars. Seek bar moves are
 * stored in the mode's edit data and sent after a delay, while the toggle is kept in
 * editingIsActive and only handed to the delegate when the fragment is removed.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.ScheduleInfo;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.HeatingModeEditData;
import com.ralnerix.smarthome.heater.data.HeatingModeWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneEditData;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.WeeklyScheduleBarsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;

public class FragSchedule extends FragBaseMain {

    private static final String LOG_TAG = FragSchedule.class.getSimpleName();

    /**
     * Lowest whole-degree step on the seek bar after progress 0. Temperatures are held as degrees
     * times 100: progress 0 maps to 0, and progress p maps to (p - 1 + 5) * 100, so progress 1 is
     * 500 and progress 16 is 2000.
     */
    public static final int SEEK_TEMP_TARGET_NORMAL_MIN = 5;

    /**
     * Adapter view types; an item whose heatingModeEdit is set uses the heating type, one whose
     * deviceModeEdit is set uses the device type.
     */
    private static final int VIEW_TYPE_HEATING_MODE = 0;
    private static final int VIEW_TYPE_DEVICE_MODE = 1;

    private ScheduleWrapper schedule;
    private ZoneWrapper zone;
    private DeviceWrapper device;
    private boolean isAfterCreate;
    /**
     * Null means the user has not pressed the toggle yet, and wasActive() decides the shown state;
     * a non-null value is the pending choice that transferData hands to the delegate.
     */
    private Boolean editingIsActive;
    /**
     * Null until the schedule info response arrives; interval painting and the edit action both
     * wait for it.
     */
    private ScheduleInfo scheduleInfo;
    /**
     * Raw modes for the zone, as received from the cache or the server, before filtering by
     * getUsedZoneModes.
     */
    private List<HeatingModeWrapper> zoneModes;
    /**
     * Edit wrappers actually shown, one per list row and passed to the bars and the editor.
     */
    private List<HeatingModeEditData> relevantModes;
    private List<ContentWrapper> contentItems;
    /**
     * Each flag allows one request of its kind until setState or invalidateZoneModes resets it.
     */
    private boolean isRequestedZoneModes;
    private boolean isRequestedScheduleIntervals;
    /**
     * Set when the schedule was deleted while the fragment was hidden, so the back navigation runs
     * on the next onBecameVisible.
     */
    private boolean isDoBackOnVisible;

    private IDelegate delegate;

    /**
     * Must run before onCreateView, because the adapter is given the contentItems list created
     * here. For a device the plug mode edits are known locally and the rows are built at once; for
     * a zone the lists stay empty until the schedule info and zone modes arrive.
     */
    public void setState(ScheduleWrapper schedule, ZoneWrapper zone, DeviceWrapper device, boolean isAfterCreate, Context context, FragSchedule.IDelegate delegate) {
        this.schedule = schedule;
        this.zone = zone;
        this.device = device;
        this.isAfterCreate = isAfterCreate;
        this.delegate = delegate;

        // A new list object each time; later rebuilds in collectContentItems change it in place,
        // so the adapter's reference to it stays current.
        contentItems = new ArrayList<>();

        isDoBackOnVisible = false;

        if (this.zoneModes != null) {
            this.zoneModes.clear();
        } else {
            this.zoneModes = new ArrayList<>();
        }

        if (this.relevantModes != null) {
            this.relevantModes.clear();
        } else {
            this.relevantModes = new ArrayList<>();
        }

        if (device != null) {
            relevantModes = HeatingModeEditData.createPlugModeEdits(context);
            collectContentItems();
        }

        // Clearing both request flags makes the next checkForOutdatedData fetch the schedule info
        // and modes for the new schedule.
        editingIsActive = null;
        scheduleInfo = null;
        isRequestedZoneModes = false;
        isRequestedScheduleIntervals = false;
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // Nothing is requested while the fragment is hidden; the check repeats when it is shown
        // again.
        if (!isBecameInvisible()) {
            boolean isOutdatedDependencies = false;
            if (zone != null) {
                // A stale mode cache only resets the mode flag; tryRequestDependencies then issues
                // just the requests whose flags are false, so a forced call after both have been
                // requested fetches nothing new.
                if (!zone.isCachedModesValid()) {
                    invalidateZoneModes();
                    isOutdatedDependencies = true;
                }
            }
            isOutdatedDependencies = force || reconnected || isOutdatedDependencies;
            if (isOutdatedDependencies) {
                tryRequestDependencies();
            }
            // The zones list is refreshed when forced, after a reconnect, or when the data manager
            // reports that its data needs an update.
            if (force || reconnected || getSharedData().getDataManager().isDataNeedUpdate()) {
                tryRequestHomes();
            }
        }
    }

    private void tryRequestHomes() {
        FragmentSharedData sharedData = getSharedData();
        Context context = getContext();
        if (sharedData != null && context != null) {
            getSharedData().getDataManager().addGetHomesInfoCallback(getHomesCallback, false);
        }
    }

    private final SmartHeaterDataManager.IAsyncGetHomesCallback getHomesCallback = new SmartHeaterDataManager.IAsyncGetHomesCallback() {
        // Each beforeRemoteCall adds an id and each afterRemoteCall takes the oldest one, so
        // overlapping remote calls each close their own request in FIFO order.
        protected Queue<Long> requestIds;

        @Override
        public void beforeRemoteCall() {
            final long requestId = beforeRequest(true);
            if (this.requestIds == null) {
                this.requestIds = new LinkedList<>();
            }
            this.requestIds.offer(requestId);
        }

        @Override
        public void afterRemoteCall() {
            Long requestId = this.requestIds.poll();
            if (requestId != null) {
                afterRequest(requestId);
            }
        }

        @Override
        public void gotResult(List<ZoneWrapper> taZones, List<DeviceWrapper> taDevices, List<UserGroupWrapper> taUserGroups, List<Long> taEnabledIntegrations, boolean isCached, boolean isFinal, ClientErrorHolder error) {
            // Only the zone list is used; devices, user groups and integrations from the same
            // result are ignored.
            afterGotHomes(taZones, isCached, isFinal, error);
        }
    };

    /**
     * Cached results are ignored. The callback is removed on the first result that is not cached,
     * and an error leaves `zones` empty instead of holding stale entries.
     */
    protected void afterGotHomes(List<ZoneWrapper> taZones, boolean isCached, boolean isFinal, ClientErrorHolder error) {
        if (!isCached) {
            if (ProjectUIUtils.isError(error)) {
                ProjectUIUtils.logCommonError("get zones", error);
                taZones = null;
            }
            getSharedData().getDataManager().removeGetHomesInfoCallback(getHomesCallback);
            // A hidden fragment leaves its zones list as it was.
            if (!isBecameInvisible()) {
                zones.clear();
                if (taZones != null) {
                    zones.addAll(taZones);
                }
            }
        }
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // A pending toggle reaches the delegate here, when the screen is left, and not when the
        // button is confirmed.
        transferData(true);
        super.beforeRemove(byBackKey);
    }

    /**
     * Only acts when the toggle was used and its value differs from the current state. A device
     * gets manual control set to the inverse of the choice; a zone either gets this schedule set
     * active or is switched to manual control. Example: wasActive() is false and the user toggled
     * to true on a zone, so setActiveSchedule(schedule) is called.
     */
    private void transferData(boolean isBackListener) {
        if (isBackListener && !isBecameInvisible()) {
            if (editingIsActive != null && editingIsActive.booleanValue() != wasActive()) {
                if (device != null) {
                    if (delegate != null) {
                        delegate.setManualControl(!editingIsActive);
                    }
                } else if (zone != null) {
                    if (editingIsActive) {
                        if (delegate != null) {
                            delegate.setActiveSchedule(this.schedule);
                        }
                    } else {
                        if (delegate != null) {
                            delegate.setManualControl(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data an empty layout is returned; the rest of this method and the refresh
        // code call getSharedData() without a null check.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_schedule, container, false);

        setProgressContentView(view);

        setHasOptionsMenu(true);

        scheduleBars = view.findViewById(R.id.view_schedule_bars);

        {
            buttonToggle = view.findViewById(R.id.button_toggle);
            if (buttonToggle != null) {
                // The click goes through the confirmation logic, which may toggle at once or after
                // a dialog.
                buttonToggle.setOnClickListener(v -> {
                    actionToggleActiveConfirm();
                });
            }
        }

        {
            layoutModes = view.findViewById(R.id.layout_modes);
            textListLabel = view.findViewById(R.id.text_list_label);

            recyclerView = view.findViewById(R.id.recycler_view);
            if (recyclerView != null) {
                Context context = container.getContext();
                final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(layoutManager);
                RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                // Turning off change animations lets notifyItemChanged, which fires on each seek
                // bar step, rebind a row without the default cross-fade.
                if (itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                }
                // No empty view is given, so setData only switches the recycler between visible
                // and gone.
                listAdapter = new ContentAdapter(null, recyclerView);
                UnitType unitType = getSharedData().getPreferences().getUnitType();
                // The owner flag comes from the device if present, else from the zone, else false;
                // it decides whether seek bars are enabled.
                boolean isOwner = device != null ? device.getEntity().isUserIsOwner() : zone != null ? zone.getEntity().isUserIsOwner() : false;
                listAdapter.setData(contentItems, unitType, isOwner);
                recyclerView.setAdapter(listAdapter);
            }
        }

        // False because the adapter was just given its data above.
        refreshUI(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references makes every refresh method, which checks each view for
        // null, do nothing until the view is created again.
        scheduleBars = null;
        buttonToggle = null;
        layoutModes = null;
        textListLabel = null;
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return schedule != null ? schedule.getEntity().getName() : context.getString(R.string.schedule);
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();
        // Completes a back navigation that afterChildDeletedSchedule had to defer while the
        // fragment was hidden.
        if (isDoBackOnVisible) {
            isDoBackOnVisible = false;
            FragmentSharedData sharedData = getSharedData();
            Runnable doBack = sharedData != null ? sharedData.getDoBack() : null;
            if (doBack != null) {
                doBack.run();
            }
        }
    }

    @Override
    public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editable_menu, menu);

        {
            MenuItem itemEdit = menu.findItem(R.id.menu_option_edit);
            if (itemEdit != null) {
                // The edit title is colored with the emphasis color over its whole length.
                SpannableString spanString = new SpannableString(itemEdit.getTitle());
                ForegroundColorSpan foreground = new ForegroundColorSpan(getResources().getColor(R.color.emphasis));
                spanString.setSpan(foreground, 0, spanString.length(), 0);
                itemEdit.setTitle(spanString);

                // Editing is offered only while isWithJobs() is false and the user owns the zone
                // or the device.
                boolean canEdit = !isWithJobs() && ((zone != null && zone.getEntity() != null && zone.getEntity().isUserIsOwner())
                        || (device != null && device.getEntity() != null && device.getEntity().isUserIsOwner()));
                itemEdit.setVisible(canEdit);
            }
        }

        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item) {
        boolean isHandled = super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menu_option_edit) {
            actionToScheduleEdit();
            isHandled = true;
        }

        return isHandled;
    }

    private TextView textListLabel;
    private RecyclerView recyclerView;
    private ContentAdapter listAdapter;
    private WeeklyScheduleBarsView scheduleBars;
    private Button buttonToggle;
    private View layoutModes;

    /**
     * Returns early without a context. Applies the toggle text, the bars' time zone, the mode
     * list, the intervals, then the toggle and labels again.
     */
    private void refreshUI(boolean areModesChanged) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        refreshPartialUIToggle();

        if (scheduleBars != null) {
            TimeZone tz = getSharedData().getPreferences().getTimeZone();
            scheduleBars.setCommonData(tz, true, null);
        }

        refreshUIForModes(areModesChanged);

        refreshUIForScheduleIntervals();

        if (buttonToggle != null) {
            // The pending toggle value wins over the stored state, so the label reflects what will
            // be sent on leave.
            boolean active = editingIsActive != null ? editingIsActive : wasActive();
            buttonToggle.setText(!active ? R.string.activate : R.string.deactivate);
            buttonToggle.setVisibility(device != null || zone != null ? View.VISIBLE : View.INVISIBLE);
        }

        if (layoutModes != null) {
            // The modes layout is shown only for a zone.
            layoutModes.setVisibility(zone != null ? View.VISIBLE : View.INVISIBLE);
        }

        if (textListLabel != null) {
            textListLabel.setText(device != null ? R.string.device_mode_list_title : R.string.heating_mode_list_title);
        }
    }

    /**
     * With areModesChanged the same contentItems list is handed to the adapter again, which
     * rebinds all rows; the bars always receive the current modes, with the device flag telling
     * them they are plug modes.
     */
    private void refreshUIForModes(boolean areModesChanged) {
        List<HeatingModeEditData> relevantModes = this.relevantModes;

        if (areModesChanged && listAdapter != null && relevantModes != null) {
            UnitType unitType = getSharedData().getPreferences().getUnitType();
            boolean isOwner = device != null ? device.getEntity().isUserIsOwner() : zone != null ? zone.getEntity().isUserIsOwner() : false;
            listAdapter.setData(contentItems, unitType, isOwner);
        }

        if (scheduleBars != null && relevantModes != null) {
            scheduleBars.setModes(relevantModes, true, device != null);
        }
    }

    /**
     * Intervals are painted only once scheduleInfo exists, and the modes are passed again just
     * before them.
     */
    private void refreshUIForScheduleIntervals() {
        if (scheduleBars != null) {
            if (scheduleInfo != null) {
                List<HeatingModeEditData> relevantModes = this.relevantModes;
                if (relevantModes != null) {
                    scheduleBars.setModes(relevantModes, true, device != null);
                }
                scheduleBars.setIntervals(scheduleInfo.getPackedIntervals());
            }
        }
    }

    private void refreshPartialUIToggle() {
        if (buttonToggle != null) {
            boolean active = editingIsActive != null ? editingIsActive : wasActive();
            buttonToggle.setText(!active ? R.string.activate : R.string.deactivate);
            buttonToggle.setVisibility(device != null || zone != null ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Rebinds only the row whose heating mode has this id. Device rows hold their data in
     * deviceModeEdit and never match, and an empty list has no match either, so those cases fall
     * back to a full refresh of the list and bars. The bars are repainted in every case.
     */
    public void refreshUIForMode(long modeId) {
        int modePosition = -1;
        {
            List<ContentWrapper> contentItems = this.contentItems;
            int count = contentItems != null ? contentItems.size() : 0;
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    ContentWrapper contentItem = contentItems.get(i);
                    if (contentItem.heatingModeEdit != null && contentItem.heatingModeEdit.getMode().isEqualIdPrim(modeId)) {
                        modePosition = i;
                        break;
                    }
                }
            }
        }

        if (listAdapter != null && modePosition != -1) {
            listAdapter.notifyItemChanged(modePosition);
        } else {
            refreshUIForModes(true);
        }

        tryRepaintScheduleIntervals();
    }

    /**
     * Builds one row per relevant mode, in the same order. Device modes go into deviceModeEdit and
     * zone modes into heatingModeEdit, which is how getItemViewType picks the row layout.
     */
    private void collectContentItems() {
        int modeCount = relevantModes != null ? relevantModes.size() : 0;
        if (contentItems != null) {
            // Cleared in place rather than replaced so the adapter keeps seeing the current rows.
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }
        if (modeCount > 0) {
            for (HeatingModeEditData relevantMode : relevantModes) {
                if (device != null) {
                    contentItems.add(new ContentWrapper(null, relevantMode));
                } else {
                    contentItems.add(new ContentWrapper(relevantMode, null));
                }
            }
        }
    }

    private void invalidateZoneModes() {
        // Only resets the flag; the next tryRequestDependencies reloads or re-reads the modes.
        isRequestedZoneModes = false;
    }

    protected void tryRepaintScheduleIntervals() {
        if (scheduleBars != null) {
            // Redraws the bars with the data they already hold.
            scheduleBars.invalidate();
        }
    }

    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {

        public ViewHolderContent(View itemView) {
            super(itemView);
        }
    }

    static class ViewHolderHeatingMode extends ViewHolderContent {

        View viewLayout;
        View viewTempIndicator;
        TextView textName;
        SeekBar seekbar;
        TextView textValue;
        ImageView scheduleDescriptionIcon;

        public ViewHolderHeatingMode(View itemView) {
            super(itemView);

            viewLayout = itemView.findViewById(R.id.layout_mode);
            viewTempIndicator = itemView.findViewById(R.id.view_temp_indicator);
            textName = itemView.findViewById(R.id.text_name);
            seekbar = itemView.findViewById(R.id.seekbar);
            textValue = itemView.findViewById(R.id.text_value);
            scheduleDescriptionIcon = itemView.findViewById(R.id.schedule_description_icon);
        }
    }

    /**
     * Uses the same item layout as heating rows, with the seek bar and value text hidden;
     * INVISIBLE keeps their space so both row kinds line up.
     */
    static class ViewHolderDeviceMode extends ViewHolderContent {

        View viewLayout;
        View viewTempIndicator;
        TextView textName;

        public ViewHolderDeviceMode(View itemView) {
            super(itemView);

            viewLayout = itemView.findViewById(R.id.layout_mode);
            viewTempIndicator = itemView.findViewById(R.id.view_temp_indicator);
            textName = itemView.findViewById(R.id.text_name);

            SeekBar seekBar = itemView.findViewById(R.id.seekbar);
            if (seekBar != null) {
                seekBar.setVisibility(View.INVISIBLE);
            }

            TextView textValue = itemView.findViewById(R.id.text_value);
            if (textValue != null) {
                textValue.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Non-static so rows can call the fragment's getContext, showInfoMessage and
     * actionTargetChanged.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        private View emptyView;
        private RecyclerView recyclerView;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        private List<ContentWrapper> items;
        private UnitType unitType;
        private boolean isOwner;

        /**
         * Keeps the given list itself, not a copy, so later in-place changes to it are visible
         * after the next notify. Shows the recycler when there is at least one item and hides it
         * otherwise, then rebinds all rows.
         */
        public void setData(List<ContentWrapper> items, UnitType unitType, boolean isOwner) {
            this.items = items;
            this.unitType = unitType;
            this.isOwner = isOwner;
            if (getItemCount() > 0) {
                View emptyView = this.emptyView;
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                View emptyView = this.emptyView;
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Stays -1 for an item with neither edit set; onCreateViewHolder returns null for that
            // type.
            int type = -1;

            ContentWrapper itemWrapper = getItemByPosition(position);
            if (itemWrapper != null) {
                if (itemWrapper.heatingModeEdit != null) {
                    type = VIEW_TYPE_HEATING_MODE;
                } else if (itemWrapper.deviceModeEdit != null) {
                    type = VIEW_TYPE_DEVICE_MODE;
                }
            }

            return type;
        }

        @Override
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_HEATING_MODE) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mode, parent, false);
                return new ViewHolderHeatingMode(v);
            } else if (viewType == VIEW_TYPE_DEVICE_MODE) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mode, parent, false);
                return new ViewHolderDeviceMode(v);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolderContent holder, int position) {
            final int viewType = holder.getItemViewType();

            if (viewType == VIEW_TYPE_HEATING_MODE) {
                Context context = getContext();

                // Heating rows read mode name, description and target from the edit data captured
                // here; the listeners below hold the same reference.
                final HeatingModeEditData finalHeatingModeEdit = getItemByPosition(position).heatingModeEdit;

                final ViewHolderHeatingMode finalHolder = (ViewHolderHeatingMode) holder;

                if (finalHolder.viewTempIndicator != null) {
                    int targetTemp = finalHeatingModeEdit.getTargetTempForModification();
                    if (context != null) {
                        finalHolder.viewTempIndicator.setBackgroundTintList(ContextCompat.getColorStateList(context, ProjectUIUtils.getColorForTemp(targetTemp)));
                    }
                }

                if (finalHolder.textName != null) {
                    finalHolder.textName.setText(finalHeatingModeEdit.getMode().getEntity().getName());
                }

                // The info icon appears only when the mode has a description title; otherwise its
                // listener is removed so a recycled holder does not keep the previous row's
                // action.
                if (finalHolder.scheduleDescriptionIcon != null && finalHeatingModeEdit.getMode().getDescriptionTitle() != null) {
                    finalHolder.scheduleDescriptionIcon.setVisibility(View.VISIBLE);
                    finalHolder.scheduleDescriptionIcon.setOnClickListener(v -> {
                        if (context != null) {
                            showInfoMessage(finalHeatingModeEdit.getMode().getDescriptionTitle(), finalHeatingModeEdit.getMode().getDescription());
                        }
                    });
                } else if (finalHolder.scheduleDescriptionIcon != null) {
                    finalHolder.scheduleDescriptionIcon.setVisibility(View.GONE);
                    finalHolder.scheduleDescriptionIcon.setOnClickListener(null);
                }

                if (finalHolder.seekbar != null) {
                    // The Off mode has no target, so its seek bar stays disabled even for an
                    // owner.
                    boolean isModeOff = finalHeatingModeEdit.getMode().getEntityId() != null && finalHeatingModeEdit.getMode().getEntityId().longValue() == DefaultHeatingModeType.Off.getId();
                    finalHolder.seekbar.setEnabled(isOwner && !isModeOff);
                    // A new listener is set on every bind so a recycled seek bar edits the mode of
                    // its current row.
                    finalHolder.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags send values; the setProgress call in updateTempValue
                            // does not re-enter here. Example: progress 3 gives (3 - 1 + 5) * 100
                            // = 700, progress 0 gives 0.
                            if (fromUser) {
                                int tempToSet = progress == 0 ? 0 : (progress - 1 + SEEK_TEMP_TARGET_NORMAL_MIN) * 100;
                                actionTargetChanged(finalHeatingModeEdit, tempToSet);
                                // False keeps the thumb where the user's finger is, updating only
                                // the color and text.
                                ContentAdapter.this.updateTempValue(finalHolder, finalHeatingModeEdit, false);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                }

                // Runs after the listener is set; it moves the thumb to the stored value, which is
                // not a user change and so sends nothing.
                ContentAdapter.this.updateTempValue(finalHolder, finalHeatingModeEdit, true);
            } else if (viewType == VIEW_TYPE_DEVICE_MODE) {
                final HeatingModeWrapper heatingMode = getItemByPosition(position).deviceModeEdit.getMode();

                final ViewHolderDeviceMode finalHolder = (ViewHolderDeviceMode) holder;

                // A device row shows only on or off, decided by whether its mode id is the Off
                // mode's id.
                final boolean isOff = heatingMode != null && heatingMode.getEntityId() != null && heatingMode.getEntityId().longValue() == DefaultHeatingModeType.Off.getId();

                if (finalHolder.viewTempIndicator != null) {
                    finalHolder.viewTempIndicator.setBackgroundResource(!isOff ? R.drawable.selector_temp_indicator_background : R.drawable.selector_temp_indicator_background_stroked);
                }

                if (finalHolder.textName != null) {
                    finalHolder.textName.setText(!isOff ? R.string.plug_is_on : R.string.plug_is_off);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Updates color and text from the edit data, and with updateThumbs also the thumb, using
         * the inverse of the seek mapping: round(temp / 100) - 4. Example: 2000 gives 20 - 4 = 16,
         * 2050 gives round(20.5) = 21, so 17; 0 stays 0.
         */
        protected void updateTempValue(ViewHolderHeatingMode holder, HeatingModeEditData editData, boolean updateThumbs) {
            int temp = editData.getTargetTempForModification();
            if (holder.viewTempIndicator != null) {
                Context context = holder.viewTempIndicator.getContext();
                holder.viewTempIndicator.setBackgroundTintList(ContextCompat.getColorStateList(context, ProjectUIUtils.getColorForTemp(temp)));
            }
            if (holder.textValue != null) {
                Context context = holder.textValue.getContext();
                String text = ProjectUIUtils.formatTargetTemperature(temp, unitType, true, context);
                holder.textValue.setText(text);
            }

            if (updateThumbs && holder.seekbar != null) {
                int normalCelsiusTemp = temp == 0 ? 0 : Math.round(temp / 100.0F) - (SEEK_TEMP_TARGET_NORMAL_MIN - 1);
                holder.seekbar.setProgress(normalCelsiusTemp);
            }
        }

        protected ContentWrapper getItemByPosition(int position) {
            // Positions outside the list give null instead of an exception.
            return position >= 0 && position < getItemCount() ? items.get(position) : null;
        }
    }

    /**
     * One list row; collectContentItems sets exactly one of the two fields.
     */
    private static class ContentWrapper {

        HeatingModeEditData heatingModeEdit;
        HeatingModeEditData deviceModeEdit;

        public ContentWrapper(HeatingModeEditData heatingModeEdit, HeatingModeEditData deviceModeEdit) {
            this.heatingModeEdit = heatingModeEdit;
            this.deviceModeEdit = deviceModeEdit;
        }
    }

    /**
     * Repaints and then posts itself again, so once started it repeats every SCHEDULE_REPAINT_MS
     * until clearScheduledIntervalsRepaint removes it.
     */
    private final Runnable repaintScheduleIntervalsRunnable = () -> {
        tryRepaintScheduleIntervals();
        scheduleIntervalsRepaint();
    };

    private void clearScheduledIntervalsRepaint() {
        getSharedData().getUiHandler().removeCallbacks(repaintScheduleIntervalsRunnable);
    }

    protected void scheduleIntervalsRepaint() {
        // Removing any pending post first keeps at most one repaint queued.
        clearScheduledIntervalsRepaint();
        getSharedData().getUiHandler().postDelayed(repaintScheduleIntervalsRunnable, ProjectPreferenceUtils.SCHEDULE_REPAINT_MS);
    }

    /**
     * A plug is active when it is not under manual control; a device that is not a plug and has no
     * zone is never active. For a zone, the monitoring edit data takes precedence when it carries
     * a schedule name; otherwise the zone is manual when its schedule id differs from its heating
     * mode schedule id. Example: both ids are 7 and this schedule's id is 7, so the result is
     * true.
     */
    private boolean wasActive() {
        if (device != null && device.isSomePlug()) {
            return !device.getEntity().isPlugManualControl();
        } else if (zone != null) {
            ZoneEditData editData = zone.getLocalData().getMonitoringEditData();
            Long activeScheduleId;
            boolean isManual;
            if (editData.getScheduleName() != null) {
                activeScheduleId = editData.getScheduleEntityId();
                isManual = editData.isManualSchedule();
            } else {
                activeScheduleId = zone.getEntity().getScheduleId();
                isManual = !zone.getEntity().getScheduleId().equals(zone.getEntity().getHeatingModeScheduleId());
            }
            if (!isManual && activeScheduleId.equals(schedule.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty list unless both the zone modes and the schedule intervals are present, so
     * whichever of the two responses arrives last produces the list.
     */
    private List<HeatingModeWrapper> getUsedZoneModes() {
        int modeCount = zoneModes != null ? zoneModes.size() : 0;
        List<ScheduleInterval> intervals = scheduleInfo != null ? scheduleInfo.getPackedIntervals() : null;
        int intervalCount = intervals != null ? intervals.size() : 0;

        List<HeatingModeWrapper> usedModes = new ArrayList<>(modeCount);

        if (modeCount > 0 && intervalCount > 0) {
            if (zone != null) {
                zone.getEntity().getAwayMode();
            }

            for (int i = 0; i < modeCount; i++) {
                HeatingModeWrapper mode = zoneModes.get(i);

                Long modeId = mode.getEntityId();
                // Modes without an id are skipped here, which also keeps the comparator below from
                // unboxing a null id.
                if (modeId == null) {
                    continue;
                }

                final long longModeId = modeId.longValue();

                // пользовательские режимы и off оставить, только если они используются в расписании
                if (longModeId >= 100L || longModeId == DefaultHeatingModeType.Off.getId()) {
                    boolean isUsed = false;
                    for (int j = 0; j < intervalCount; j++) {
                        ScheduleInterval interval = intervals.get(j);
                        if (interval.getMode() == longModeId) {
                            isUsed = true;
                            break;
                        }
                    }
                    if (!isUsed) {
                        continue;
                    }
                }

                usedModes.add(mode);
            }

            // базовые режимы первыми, по id, antifrost среди них последним
            Collections.sort(usedModes, (m1, m2) -> {
                long modeId1 = m1.getEntityId();
                long modeId2 = m2.getEntityId();
                boolean isBase1 = modeId1 < 100L;
                boolean isBase2 = modeId2 < 100L;
                if (isBase1 && isBase2) {
                    // Adding 100 to the Antifrost id lifts it above every other base id while
                    // comparing, so it sorts after them.
                    Long checkId1 = modeId1 == DefaultHeatingModeType.Antifrost.getId() ? modeId1 + 100 : modeId1;
                    Long checkId2 = modeId2 == DefaultHeatingModeType.Antifrost.getId() ? modeId2 + 100 : modeId2;
                    return checkId1.intValue() - checkId2.intValue();
                } else if (isBase1 && !isBase2) {
                    return -1;
                }
                return 0;
            });
        }

        return usedModes;
    }

    /**
     * Merges the used zone modes into relevantModes and returns true only if nothing was added or
     * removed; both callers rebuild the rows only on false. A device returns true because its plug
     * modes never change. Example: edits for {A, B} and used modes {B, C}: A is removed, B is
     * updated and its row refreshed, C is appended, so false.
     */
    private boolean updateHeatingModeEditsData() {
        if (device != null) {
            return true;
        }

        List<HeatingModeWrapper> usedModes = getUsedZoneModes();
        int modeCount = usedModes.size();

        List<HeatingModeEditData> relevantModes = this.relevantModes;
        int heatingModeEditCount = relevantModes.size();

        int countRemoved = 0;
        int countAdd = 0;

        // Walks backwards so removing an entry does not shift the ones still to be checked.
        for (int i = heatingModeEditCount - 1; i >= 0; i--) {
            HeatingModeEditData heatingModeEdit = relevantModes.get(i);
            HeatingModeWrapper mode = heatingModeEdit.getMode();
            HeatingModeWrapper actualUsedMode = EntityWrapperUtils.getById(usedModes, mode.getEntityId());
            boolean isContained = actualUsedMode != null;
            if (isContained) {
                // Fresh content is copied into the existing wrapper's entity so the edit object,
                // and any pending edited target, survive the reload.
                if (actualUsedMode != mode) {
                    EntityUtils.copyHeatingModeContent(actualUsedMode.getEntity(), mode.getEntity());
                }
                if (mode.getEntityId() != null) {
                    refreshUIForMode(mode.getEntityId());
                }
            } else {
                relevantModes.remove(i);
                ++countRemoved;
                --heatingModeEditCount;
            }
        }

        for (int i = 0; i < modeCount; i++) {
            HeatingModeWrapper mode = usedModes.get(i);
            Long modeId = mode.getEntityId();
            HeatingModeWrapper existingMode = null;
            // Only the surviving edits are searched; new edits are appended after them.
            for (int j = 0; j < heatingModeEditCount; j++) {
                existingMode = relevantModes.get(j).getMode();
                if (existingMode.isEqualId(modeId)) {
                    break;
                }
                existingMode = null;
            }
            if (existingMode == null) {
                // The new edit is given a callback that routes its delayed apply back to
                // applyEditingTemp.
                HeatingModeEditData.IApplyHeatingModeTemp applyTemp = new HeatingModeEditData.IApplyHeatingModeTemp() {
                    @Override
                    public void apply(HeatingModeEditData editData) {
                        applyEditingTemp(editData);
                    }
                };
                HeatingModeEditData heatingModeEdit = new HeatingModeEditData(mode, schedule, applyTemp);
                relevantModes.add(heatingModeEdit);
                countAdd++;
            }
        }

        return countAdd <= 0 && countRemoved <= 0;
    }

    /**
     * Each dependency is requested once until its flag is reset; zone modes come from the zone's
     * cache without a network call when that cache is still valid.
     */
    private void tryRequestDependencies() {
        if (!isRequestedScheduleIntervals) {
            isRequestedScheduleIntervals = true;
            tryRequestScheduleInfo();
        }

        if (!isRequestedZoneModes) {
            isRequestedZoneModes = true;
            if (zone != null) {
                if (zone.isCachedModesValid()) {
                    afterGotZoneHeatingModes(zone.getLocalData().getCachedModes());
                } else {
                    tryRequestZoneHeatingModes();
                }
            }
        }
    }

    private void tryRequestScheduleInfo() {
        // relevantModes is non-null after any setState; without a schedule id nothing is requested
        // and the flag stays set.
        if (relevantModes != null) {
            final Long scheduleId = schedule != null ? schedule.getEntityId() : null;
            if (scheduleId != null) {
                SmartHeaterDataManager dataManager = getSharedData().getDataManager();
                final long requestId = beforeRequest(true);
                dataManager.getScheduleInfo(scheduleId, (taScheduleInfo, taScheduleId, error) -> {
                    afterGotScheduleInfo(taScheduleInfo, taScheduleId, error, requestId);
                });
            }
        }
    }

    protected void afterGotScheduleInfo(ScheduleInfo taScheduleInfo, long taScheduleId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            ProjectUIUtils.logCommonError("get schedule info", error);
        } else {
            // A response for another schedule id, for example after setState switched schedules,
            // is logged and dropped.
            if (schedule == null || !schedule.isEqualIdPrim(taScheduleId)) {
                Log.e(LOG_TAG, "afterGotScheduleInfo: unexpected ids");
            } else {
                if (device != null) {
                    this.scheduleInfo = taScheduleInfo;
                    if (!isBecameInvisible()) {
                        refreshUIForScheduleIntervals();
                    }
                } else {
                    // For a zone the used modes depend on the intervals, so the modes are merged
                    // again before the intervals are painted.
                    this.scheduleInfo = taScheduleInfo;
                    if (!updateHeatingModeEditsData()) {
                        collectContentItems();
                        refreshUIForModes(true);
                    }
                    refreshUIForScheduleIntervals();
                }
            }
        }
        // Runs on every path, errors included, so each beforeRequest is closed.
        afterRequest(requestId);
    }

    private void tryRequestZoneHeatingModes() {
        if (zone != null) {
            final Long zoneId = zone.getEntityId() != null ? zone.getEntityId() : null;
            if (zoneId != null) {
                SmartHeaterDataManager dataManager = getSharedData().getDataManager();
                final long requestId = beforeRequest(true);
                // The request time is stored on the zone before the call so the response can tell
                // whether a newer request started since.
                final long thisRequestTime = System.currentTimeMillis();
                zone.getLocalData().setModesRequestTime(thisRequestTime);
                dataManager.getHeatingModesForZone(zone.getEntityId(), (taModes, taZoneId, error) -> {
                    afterGotZoneHeatingModes(taModes, thisRequestTime, taZoneId, error, requestId);
                });
            }
        }
    }

    private void afterGotZoneHeatingModes(List<HeatingModeWrapper> taModes) {
        // While hidden the modes are not applied, and the flag is reset so they are loaded again
        // on the next check.
        if (!isBecameInvisible()) {
            this.zoneModes.clear();
            if (taModes != null) {
                this.zoneModes.addAll(taModes);
            }
            if (!updateHeatingModeEditsData()) {
                collectContentItems();
                refreshUIForModes(true);
            }
        } else {
            invalidateZoneModes();
        }
    }

    protected void afterGotZoneHeatingModes(List<HeatingModeWrapper> taModes, long result_requestTime, long taZoneId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            ProjectUIUtils.logCommonError("get heating modes", error);
            taModes = null;
        }

        if (zone == null || !zone.isEqualIdPrim(taZoneId)) {
            Log.e(LOG_TAG, "get heating modes unexpected ids");
        } else {
            // The cache is overwritten only if no later request was stamped. Example: requests at
            // 1000 and 1500; the response of the first has time 1000, which is below 1500, so the
            // cache keeps its value, but the UI is still refreshed from the cache. An error stores
            // null as the modes.
            long modeRequestTime = zone.getLocalData().getModesRequestTime();
            if (modeRequestTime <= result_requestTime) {
                zone.getLocalData().setCachedModes(taModes);
                zone.getLocalData().setModeRequestResultTime(result_requestTime);
            }
            afterGotZoneHeatingModes(zone.getLocalData().getCachedModes());
        }

        afterRequest(requestId);
    }

    private void requestSetScheduleTemperature(final HeatingModeEditData heatingModeEdit) {
        // Only an edit with a schedule and an edited target is sent.
        if (heatingModeEdit != null && heatingModeEdit.getSchedule() != null && heatingModeEdit.getEditTargetTemp() != null) {
            final long scheduleId = heatingModeEdit.getSchedule().getId();
            final long modeId = heatingModeEdit.getMode().getEntityId();
            final int newTemp = heatingModeEdit.getEditTargetTemp();

            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            final long requestId = beforeRequest(false);

            dataManager.setScheduleTarget(scheduleId, modeId, newTemp, (taIsSuccess, taScheduleId, error) -> {
                afterSetScheduleTemperature(taIsSuccess, heatingModeEdit, modeId, newTemp, error, requestId);
            });
        }
    }

    protected void afterSetScheduleTemperature(boolean taIsSuccess, HeatingModeEditData heatingModeEdit, long taModeId, int taNewTemp, ClientErrorHolder error, long requestId) {
        // The local schedule is updated only when the call reports success and no error.
        boolean isRefreshNeed = taIsSuccess;

        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone_heating_mode, "set schedule target", error);
            isRefreshNeed = false;
        }

        if (isRefreshNeed) {
            ScheduleWrapper schedule = heatingModeEdit.getSchedule();
            if (schedule != null) {
                // Only Comfort, Reduced and Antifrost have a target field on the schedule entity;
                // other mode ids only trigger the invalidation callback.
                if (taModeId == DefaultHeatingModeType.Comfort.getId()) {
                    schedule.getEntity().setTargetComfort(taNewTemp);
                } else if (taModeId == DefaultHeatingModeType.Reduced.getId()) {
                    schedule.getEntity().setTargetReduced(taNewTemp);
                } else if (taModeId == DefaultHeatingModeType.Antifrost.getId()) {
                    schedule.getEntity().setTargetAF(taNewTemp);
                }
            }
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }
        }

        afterRequest(requestId);
    }

    protected void applyEditingTemp(HeatingModeEditData heatingModeEdit) {
        // Sends only when the edited value differs from the target the schedule already holds.
        if (heatingModeEdit != null
                && heatingModeEdit.getEditTargetTemp() != null
                && !heatingModeEdit.getEditTargetTemp().equals(heatingModeEdit.getScheduleTarget())) {
            requestSetScheduleTemperature(heatingModeEdit);
        }
    }

    /**
     * The delegate always hears of the update; the local title and UI refresh only when visible
     * and the updated schedule is this one.
     */
    protected void afterChildUpdatedSchedule(ScheduleWrapper updatedSchedule) {
        if (delegate != null) {
            delegate.afterScheduleUpdated(updatedSchedule);
        }
        if (!isBecameInvisible() && updatedSchedule != null) {
            if (this.schedule != null && this.schedule.isEqualId(updatedSchedule.getEntityId())) {
                refreshUI(false);
                getSharedData().getDoUpdateTitle().run();
            }
        }
    }

    protected void afterChildDeletedSchedule(ScheduleWrapper deletedSchedule) {
        if (delegate != null) {
            delegate.afterScheduleDeleted(deletedSchedule);
        }
        // When this schedule was deleted the screen goes back now, or on the next onBecameVisible
        // if hidden.
        if (deletedSchedule != null && this.schedule != null && this.schedule.isEqualId(deletedSchedule.getEntityId())) {
            if (!isBecameInvisible()) {
                Runnable doBack = getSharedData().getDoBack();
                if (doBack != null) {
                    doBack.run();
                }
            } else {
                isDoBackOnVisible = true;
            }
        }
    }

    protected void afterScheduleIntervalsUpdated(ScheduleWrapper taSchedule, DeviceWrapper taDevice, ScheduleInfo taScheduleInfo) {
        // The editor's ScheduleInfo replaces the local one so the bars show the saved intervals
        // without a new request.
        if (taSchedule != null && this.schedule != null && this.schedule.isEqualId(taSchedule.getEntityId())) {
            this.scheduleInfo = taScheduleInfo;
            if (!isBecameInvisible()) {
                refreshUI(false);
            }
        }
    }

    /**
     * Flips only the pending choice and the button; nothing is sent until transferData runs on
     * removal.
     */
    protected void actionToggleActive() {
        boolean isActive = editingIsActive != null ? editingIsActive : wasActive();
        editingIsActive = !isActive;
        refreshPartialUIToggle();
    }

    /**
     * Asks for confirmation for a plug, when the schedule is active, or when the zone is not on a
     * manual schedule; otherwise it toggles at once. Example: a zone on a manual schedule viewing
     * an inactive schedule toggles without a dialog. Without a pending choice, the zone's manual
     * flag and active schedule name come from the monitoring edit data when it has a name, else
     * from the zone entity.
     */
    protected void actionToggleActiveConfirm() {
        boolean isActive = editingIsActive != null ? editingIsActive : wasActive();
        boolean isPlugManualControl = device != null && device.isSomePlug();
        boolean isManualSchedule = false;
        String activeScheduleName = null;
        {
            if (zone != null) {
                if (editingIsActive != null) {
                    isManualSchedule = !editingIsActive;
                } else {
                    ZoneEditData editData = zone.getLocalData().getMonitoringEditData();
                    isManualSchedule = editData.getScheduleName() != null ? editData.isManualSchedule() : zone.getEntity().isManualSchedule();
                    activeScheduleName = editData.getScheduleName() != null ? editData.getScheduleName() : zone.getEntity().getScheduleName();
                }
            }
        }
        if (isPlugManualControl || isActive || !isManualSchedule) {
            Context context = getContext();
            if (context != null) {
                String titleStr = context.getString(!isActive ? R.string.activate_schedule_title : R.string.deactivate_schedule_title);
                String messageStr = isPlugManualControl
                        ? (isActive ? context.getString(R.string.deactivate_schedule_message) : context.getString(R.string.activate_schedule_message2))
                        : (isActive ? context.getString(R.string.deactivate_schedule_message) : String.format(context.getString(R.string.activate_schedule_message), activeScheduleName));
                showConfirmationDialog(titleStr, messageStr, () -> {
                    actionToggleActive();
                });
            } else {
                Log.e(LOG_TAG, "actionToggleActiveConfirm: unexpected state");
            }
        } else {
            actionToggleActive();
        }
    }

    protected void actionToScheduleEditImpl() {
        // The checks are repeated here because this may run later from a confirmation dialog.
        if (schedule == null || !schedule.getEntity().isUserIsOwner() || scheduleInfo == null || relevantModes == null || relevantModes.size() <= 0) {
            return;
        }

        TimeZone tz = getSharedData().getPreferences().getTimeZone();

        FragScheduleEdit fragment = new FragScheduleEdit();
        // The editor gets the relevantModes list itself, and its callbacks are routed back to this
        // fragment's after-child methods.
        fragment.setState(schedule, zone, device, scheduleInfo, relevantModes, tz, zones, new FragScheduleEdit.IDelegate() {
            @Override
            public void afterScheduleUpdated(ScheduleWrapper updatedSchedule) {
                afterChildUpdatedSchedule(updatedSchedule);
            }

            @Override
            public void afterScheduleDeleted(ScheduleWrapper deletedSchedule) {
                afterChildDeletedSchedule(deletedSchedule);
            }

            @Override
            public void afterScheduleIntervalsUpdated(ScheduleWrapper taSchedule, DeviceWrapper taDevice, ScheduleInfo taScheduleInfo) {
                FragSchedule.this.afterScheduleIntervalsUpdated(taSchedule, taDevice, taScheduleInfo);
            }
        });

        getSharedData().getDoForward().run(fragment, false);
    }

    /**
     * When getOtherZonesWithActiveSchedule returns zones for this schedule, their names are joined
     * with commas into a warning that must be confirmed before the editor opens.
     */
    protected void actionToScheduleEdit() {
        if (schedule == null || !schedule.getEntity().isUserIsOwner() || scheduleInfo == null || relevantModes == null || relevantModes.size() <= 0) {
            return;
        }
        final Context context = getContext();
        if (context != null) {
            List<ZoneWrapper> otherActiveZones = getOtherZonesWithActiveSchedule(schedule, zone, null);
            final int count = otherActiveZones != null ? otherActiveZones.size() : 0;
            if (count > 0) {
                StringBuilder nameList = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    // This loop variable shadows the zone field within the loop.
                    ZoneWrapper zone = otherActiveZones.get(i);
                    if (i > 0) {
                        nameList.append(", ");
                    }
                    nameList.append(zone.getEntity().getName());
                }

                String confirmMessage = String.format(context.getString(R.string.schedule_edit_multiuse_confirm), nameList.toString());
                showConfirmationDialog(context.getString(R.string.button_edit_schedule), confirmMessage, false, () -> {
                    actionToScheduleEditImpl();
                }, null);
            } else {
                actionToScheduleEditImpl();
            }
        } else {
            Log.e(LOG_TAG, "actionToScheduleEdit: unexpected state");
        }
    }

    /**
     * Clamps the value and compares it with the edited target if one exists, else with the
     * schedule's target. A change is stored, the row is refreshed, and the edit's apply runnable
     * is removed and posted again, so a fast drag sends only the value held when the delay ends.
     */
    protected void actionTargetChanged(final HeatingModeEditData heatingModeEdit, int targetTemp) {
        if (heatingModeEdit != null) {
            targetTemp = ProjectUIUtils.clampTemperatureRange(targetTemp, false);
            boolean isTempChanged = heatingModeEdit.getEditTargetTemp() == null
                    ? (heatingModeEdit.getScheduleTarget() == null || heatingModeEdit.getScheduleTarget().intValue() != targetTemp)
                    : heatingModeEdit.getEditTargetTemp().intValue() != targetTemp;

            if (isTempChanged) {
                heatingModeEdit.setEditTargetTemp(targetTemp);

                refreshUIForMode(heatingModeEdit.getMode().getEntityId());

                Handler handler = getSharedData().getUiHandler();
                final Runnable applyRunnable = heatingModeEdit.getApplyRunnable();
                handler.removeCallbacks(applyRunnable);
                handler.postDelayed(applyRunnable, ProjectPreferenceUtils.TEMPERATURE_PROGRESSIVE_REQUEST_DELAY_MS);
            }
        }
    }

    /**
     * Implemented by the opener of this fragment: transferData calls the first two when the
     * fragment is removed, and the last two are forwarded from the schedule editor.
     */
    public interface IDelegate {

        void setActiveSchedule(ScheduleWrapper schedule);

        void setManualControl(boolean isManualControl);

        void afterScheduleUpdated(ScheduleWrapper updatedSchedule);

        void afterScheduleDeleted(ScheduleWrapper deletedSchedule);
    }
}
