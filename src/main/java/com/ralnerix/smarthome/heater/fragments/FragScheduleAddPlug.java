/*
 * Runs a three-tab wizard that writes a new on/off schedule to a device's plug schedule. The
 * starting-info tab's button calls actionToOnModeAdd, which builds a whole-week Off baseline and
 * hands it to TabFragOnModeAdd. That tab's Next button passes its working ScheduleInfo to
 * actionToAssignScheduleName, and the naming tab's OK passes the name and info to actionTryCreate.
 * actionTryCreate chains three data-manager requests (set names, set info, fetch the schedule),
 * each bracketed by beforeRequest and afterRequest. A final dialog can activate the schedule
 * through the delegate. setState must be called first, because every step reads the device,
 * schedule, name and mode list it stores.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.ScheduleInfo;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.ScheduleIntervalEditData;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.MathUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.HeatingModeEditData;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.utils.ScheduleIntervalEditDataUtils;
import com.ralnerix.smarthome.heater.views.CustomTimePicker;
import com.ralnerix.smarthome.heater.views.CustomViewPager;
import com.ralnerix.smarthome.heater.views.TextEditValidator;
import com.ralnerix.smarthome.heater.views.WeeklyScheduleBarsView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

//scenario for new schedule (on top of default settings):
// On mode add: add the new possible intervals according to default on

public class FragScheduleAddPlug extends FragScheduleAddBase {

    private static final String LOG_TAG = "FragScheduleAddPlug";

    /**
     * Row types returned by ContentAdapter.getItemViewType; a row that is neither gets -1, and
     * onCreateViewHolder returns null for it.
     */
    private static final int VIEW_TYPE_EDIT = 0;
    private static final int VIEW_TYPE_ADD = 1;

    /**
     * Positions in the pager; ScheduleAddPagerAdapter.getItem maps these same numbers to its tab
     * fragments, and getCount must stay at 3 to match them.
     */
    private static final int TAB_NR_STARTING_INFO = 0;
    private static final int TAB_NR_ON_MODE_ADD = 1;
    private static final int TAB_NR_ASSIGN_SCHEDULE_NAME = 2;


    /**
     * Schedule whose id afterGotSchedule compares with the fetched one; fetched content is copied
     * into this object, and it is what the delegate receives on activation.
     */
    private ScheduleWrapper schedule;
    /**
     * Supplies the plug schedule id written to and the device id sent with the schedule info; the
     * starting tab shows its name.
     */
    private DeviceWrapper device;
    /**
     * Name prefilled in the naming tab each time it is shown.
     */
    private String newName;
    /**
     * Display code sent unchanged with the schedule names.
     */
    private String newDisplayCode;
    /**
     * Rebuilt on every setState and shared by reference with TabFragOnModeAdd, which picks its
     * edited mode from it.
     */
    private List<HeatingModeEditData> relevantModes;
    private CustomViewPager viewPager;
    private ScheduleAddPagerAdapter pagerAdapter;

    /**
     * actionTryCreate checks this for null before use.
     */
    private IDelegate delegate;

    /**
     * Callbacks to the owner: manual plug control is switched on just before the create requests
     * start, and the schedule is activated only when the user accepts the final dialog.
     */
    public interface IDelegate {
        public void setActiveSchedule(ScheduleWrapper schedule);

        public void setPlugManualControl(boolean plugManualState);

    }

    /**
     * Stores the wizard inputs; nothing here touches the tabs, so it can run before the view
     * exists.
     */
    public void setState(ScheduleWrapper schedule, DeviceWrapper device,
                         String newName, String newDisplayCode,
                         Context context, IDelegate delegate) {
        this.schedule = schedule;
        this.device = device;
        this.newName = newName;
        this.newDisplayCode = newDisplayCode;
        this.delegate = delegate;
        this.relevantModes = HeatingModeEditData.createPlugModeEdits(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without shared data only an empty layout is inflated and the pager fields stay null, so
        // setVisibleTab and updateTabFragStartingInfoState then do nothing.
        ViewGroup viewFrag = null;

        if (getSharedData() != null) {
            viewFrag = (ViewGroup) inflater.inflate(R.layout.frag_schedule_add, container, false);
            setProgressContentView(viewFrag);
            pagerAdapter = new ScheduleAddPagerAdapter(getChildFragmentManager());
            viewPager = viewFrag.findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);
            // setVisibleTab is how this class moves between tabs.
            viewPager.setAllowTouch(false);
            trySetCustomScroller(viewPager);
            // The first tab is given its device and Next callback before it is shown, so its
            // button has a target.
            updateTabFragStartingInfoState();

            setVisibleTab(TAB_NR_STARTING_INFO);
        } else {
            viewFrag = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
        }

        return viewFrag;
    }

    @Override
    public boolean handleSpecialBack(boolean byBackKey, boolean fromToolbar) {
        boolean ret = false;
        if (byBackKey || fromToolbar) {
            int currItem = viewPager != null ? viewPager.getCurrentItem() : -1;
            if (currItem == TAB_NR_ON_MODE_ADD) {
                updateTabFragStartingInfoState();
                setVisibleTab(TAB_NR_STARTING_INFO);
                ret = true;
            } else if (currItem == TAB_NR_ASSIGN_SCHEDULE_NAME) {
                // The On mode tab keeps its working state from before.
                setVisibleTab(TAB_NR_ON_MODE_ADD);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onDestroyView() {
        viewPager = null;
        pagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.create_schedule);
    }

    /**
     * Does nothing once the view is destroyed. After switching it runs the shared after-sub-tab
     * callback and hides the keyboard, so text input from the naming tab does not keep the
     * keyboard open elsewhere.
     */
    private void setVisibleTab(int pos) {
        if (viewPager != null) {
            viewPager.setCurrentItem(pos);

            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if (sharedData != null) {
                sharedData.getDoAfterSubTabBecameVisible().run();
            }

            tryHideKeyboard();
        }
    }

    private void updateTabFragStartingInfoState() {
        // The adapter creates the tab on demand, so this works even before the pager has shown it;
        // the tab's refreshUI skips its null views and runs again from onCreateView.
        TabFragStartingInfo fragStartingInfo = pagerAdapter != null ? pagerAdapter.getFragStartingInfo() : null;
        if (fragStartingInfo != null) {
            fragStartingInfo.setState(device, () -> {
                actionToOnModeAdd();
            });
        }
    }

    /**
     * Each entry into the on-mode tab starts from a fresh baseline, because
     * TabFragOnModeAdd.setState replaces its working copy; returning to the starting tab and
     * coming forward again therefore drops earlier edits.
     */
    protected void actionToOnModeAdd() {
        Context context = getContext();
        if (context != null) {
            List<ScheduleInterval> startingIntervals = new ArrayList<>();
            TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
            // The whole day 0..1439 is shifted by the time zone's minute offset before being
            // stored, e.g. an offset of 60 stores 60..1499, Off mode, days mask 0x7F (bits 0..6,
            // one per day toggle).
            long intervalOffs = ProjectUIUtils.getTimeZoneMinuteOffset(timeZone);
            EntityUtils.addRangeToScheduleIntervals(intervalOffs, intervalOffs + 1439,
                    DefaultHeatingModeType.Off.getId(), 0x7F, startingIntervals, false);

            ScheduleInfo scheduleInfoStarting = new ScheduleInfo();
            // No user intervals yet: the on-mode tab adds its own placeholder for the edited mode.
            scheduleInfoStarting.setUserIntervals(new ArrayList<>());
            scheduleInfoStarting.setPackedIntervals(startingIntervals);

            updateTabFragOnModeAddState(scheduleInfoStarting);

            setVisibleTab(TAB_NR_ON_MODE_ADD);
        } else {
            Log.e(LOG_TAG, "actionToOnModeAdd: unexpected state");
        }
    }

    private void updateTabFragOnModeAddState(ScheduleInfo scheduleInfoStarting) {
        // Called only from actionToOnModeAdd, which in turn is reached only through the starting
        // tab that onCreateView set up, so pagerAdapter is set here.
        TabFragOnModeAdd fragOnModeAdd = pagerAdapter.getFragOnModeAdd();
        if (fragOnModeAdd != null) {
            // The plug's edited "on" mode is the Antifrost entry of relevantModes, and
            // TabFragOnModeAdd filters rows and intervals by this mode.
            HeatingModeEditData onModeEdit = HeatingModeEditData.getById(relevantModes, DefaultHeatingModeType.Antifrost.getId());
            fragOnModeAdd.setState(schedule, onModeEdit, relevantModes, scheduleInfoStarting,
                    newScheduleInfo -> {
                        actionToAssignScheduleName(newScheduleInfo);
                    });
        }
    }

    protected void actionToAssignScheduleName(ScheduleInfo newScheduleInfo) {
        Context context = getContext();
        if (context != null) {
            TabFragAssignScheduleName fragAssignScheduleName = pagerAdapter.getFragAssignScheduleName();
            if (fragAssignScheduleName != null) {
                // setState on the naming tab ignores null arguments, so a null newName keeps
                // whatever name was typed before; a non-null one replaces it.
                fragAssignScheduleName.setState(newName, newScheduleInfo,
                        p -> actionTryCreate(p.first, p.second));
            }

            setVisibleTab(TAB_NR_ASSIGN_SCHEDULE_NAME);
        } else {
            Log.e(LOG_TAG, "actionToAssignScheduleName: unexpected state");
        }
    }

    /**
     * Writes to the device's existing plug schedule id rather than creating an entity. With no
     * device or no plug schedule id it only logs and returns false, and no request is sent and
     * manual control is left unchanged.
     */
    protected boolean actionTryCreate(String assignedName, ScheduleInfo scheduleInfo) {
        boolean requestDone = false;
        Long newScheduleId = device != null ? device.getEntity().getPlugScheduleId() : null;
        if (newScheduleId != null) {
            Long deviceId = device.getEntityId();

            if (delegate != null) {
                // Manual plug control is switched on before any request is sent, regardless of how
                // the requests later end.
                delegate.setPlugManualControl(true);
            }

            requestSetScheduleNames(newScheduleId, assignedName, newDisplayCode,
                    scheduleInfo, deviceId);

            requestDone = true;
        } else {
            Log.e(LOG_TAG, "actionTryCreate: unexpected state");
        }
        return requestDone;
    }

    private void requestSetScheduleNames(long newScheduleId, String assignedName,
                                         String assignedDisplayCode, ScheduleInfo scheduleInfo, Long deviceId) {
        SmartHeaterDataManager mgr = getSharedData().getDataManager();
        // Each request takes a requestId from beforeRequest. Its callback always hands that requestId
        // back to afterRequest, on success or failure, so the two calls stay paired.
        long requestId = beforeRequest(true);
        // The callback carries scheduleInfo and deviceId forward so the next step can send them.
        mgr.setScheduleNames(newScheduleId, assignedName, assignedDisplayCode, "",
                (result, entityId, error) -> afterSetScheduleNames(result, scheduleInfo, deviceId, entityId, error, requestId));
    }

    /**
     * An error forces result to false and shows a message. On success cached data is invalidated
     * and the info request starts for the entity id the callback returned. Because that request
     * calls beforeRequest before this method's afterRequest, the two request brackets overlap
     * instead of leaving a gap between steps.
     */
    protected void afterSetScheduleNames(boolean result, ScheduleInfo scheduleInfo, Long deviceId, long newScheduleId,
                                         ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.toast_error_updating_schedule, "set plug schedule names", error);
            result = false;
        }

        if (result) {

            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }

            requestSetScheduleInfo(newScheduleId, scheduleInfo, deviceId);
        }

        afterRequest(requestId);
    }

    /**
     * A null scheduleInfo ends the chain here with no request.
     */
    private void requestSetScheduleInfo(long newScheduleId, ScheduleInfo scheduleInfo, Long deviceId) {
        if (scheduleInfo != null) {
            // The copy keeps removeUseless from changing the ScheduleInfo still held by the
            // on-mode and naming tabs, so going back after a failure still shows the user's rows.
            scheduleInfo = scheduleInfo.deepCopy();
            List<ScheduleIntervalEditData> userIntervals = scheduleInfo.getUserIntervals();
            ScheduleIntervalEditDataUtils.removeUseless(userIntervals);
            scheduleInfo.setUserIntervals(userIntervals);

            SmartHeaterDataManager mgr = getSharedData().getDataManager();
            long requestId = beforeRequest(true);
            mgr.setScheduleInfo(newScheduleId, scheduleInfo, deviceId,
                    (result, entityId, error) -> afterSetScheduleInfo(result, entityId, error, requestId));
        }
    }

    /**
     * A reported error shows a message; a plain false result only logs. Either way the chain
     * stops, and afterRequest always closes this step's bracket.
     */
    protected void afterSetScheduleInfo(boolean result, long newScheduleId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.toast_error_updating_schedule, "set schedule info", error);
            result = false;
        } else if (!result) {
            Log.e(LOG_TAG, "Server refused to update schedule info");
        }

        if (result) {
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }

            // Like the step before, the fetch's beforeRequest runs before this step's
            // afterRequest.
            requestSchedule(newScheduleId);
        }

        afterRequest(requestId);
    }

    private void requestSchedule(long newScheduleId) {
        SmartHeaterDataManager mgr = getSharedData().getDataManager();
        long requestId = beforeRequest(true);
        mgr.getScheduleImmediate(newScheduleId,
                (scheduleWrapper, entityId, error) -> afterGotSchedule(scheduleWrapper, entityId, error, requestId));
    }

    /**
     * Only a fetched schedule with the same id as the held one leads to the dialog; an error, null
     * result or other id ends the flow with the wizard still on screen. When the fetch returns a
     * different instance, its content is copied into the held schedule so the delegate gets
     * current data.
     */
    private void afterGotSchedule(ScheduleWrapper scheduleWrapper, long newScheduleId,
                                  ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            ProjectUIUtils.logCommonError("get schedule", error);
            scheduleWrapper = null;
        }
        if (scheduleWrapper != null && this.schedule != null &&
                this.schedule.isEqualId(scheduleWrapper.getEntityId())) {
            if (scheduleWrapper != this.schedule) {
                EntityUtils.copyScheduleContent(scheduleWrapper.getEntity(), this.schedule.getEntity());
            }

            // No dialog once the fragment is hidden; the request bracket is still closed below.
            if (!isBecameInvisible()) {
                showConfirmationDialog(getString(R.string.activate_schedule_title),
                        getString(R.string.activate_schedule_message2),
                        getString(R.string.button_yes), getString(R.string.button_ill_wait),
                        false,
                        () -> {
                            delegate.setActiveSchedule(schedule);
                            getSharedData().getDoBack().run();
                        },
                        () -> {
                            getSharedData().getDoBack().run();
                        });
            }
        }

        afterRequest(requestId);
    }

    /**
     * Keeps one lazily created instance per tab. The outer class calls the same getters to push
     * state, so the pager and the wizard work on the same tab objects.
     */
    private static class ScheduleAddPagerAdapter extends FragmentPagerAdapter {

        private TabFragStartingInfo fragStartingInfo;
        private TabFragOnModeAdd fragOnModeAdd;
        private TabFragAssignScheduleName fragAssignScheduleName;

        public ScheduleAddPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret;
            // Unknown positions fall back to the starting tab.
            switch (position) {
                case TAB_NR_ON_MODE_ADD:
                    ret = getFragOnModeAdd();
                    break;
                case TAB_NR_ASSIGN_SCHEDULE_NAME:
                    ret = getFragAssignScheduleName();
                    break;
                case TAB_NR_STARTING_INFO:
                default:
                    ret = getFragStartingInfo();
                    break;
            }
            return ret;
        }

        @Override
        public int getCount() {
            return 3;
        }

        public TabFragStartingInfo getFragStartingInfo() {
            if (fragStartingInfo == null) {
                fragStartingInfo = new TabFragStartingInfo();
            }
            return fragStartingInfo;
        }

        public TabFragOnModeAdd getFragOnModeAdd() {
            if (fragOnModeAdd == null) {
                fragOnModeAdd = new TabFragOnModeAdd();
            }
            return fragOnModeAdd;
        }

        public TabFragAssignScheduleName getFragAssignScheduleName() {
            if (fragAssignScheduleName == null) {
                fragAssignScheduleName = new TabFragAssignScheduleName();
            }
            return fragAssignScheduleName;
        }
    }

    /**
     * Common base for the three tabs; it adds nothing to FragBasePaged.
     */
    public static class TabFragScheduleAddBasePaged extends FragBasePaged {
    }

    /**
     * First tab: shows a message naming the plug and moves on through runnableNext when OK is
     * pressed.
     */
    public static class TabFragStartingInfo extends TabFragScheduleAddBasePaged {

        private DeviceWrapper device;
        private Runnable runnableNext;
        private TextView textTitle;
        private TextView textMessage;
        private TextView textMessage2;
        private Button buttonOK;

        public TabFragStartingInfo() {
        }

        /**
         * Safe to call before the view exists; refreshUI skips views that are still null.
         */
        public void setState(DeviceWrapper device, Runnable runnableNext) {
            this.device = device;
            this.runnableNext = runnableNext;
            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup viewFrag = null;
            if (getSharedData() != null) {
                viewFrag = (ViewGroup) inflater.inflate(R.layout.frag_schedule_add_tab_starting_info, container, false);
                textTitle = viewFrag.findViewById(R.id.text_title);
                textMessage = viewFrag.findViewById(R.id.text_message);
                textMessage2 = viewFrag.findViewById(R.id.text_message_2);
                buttonOK = viewFrag.findViewById(R.id.button_ok);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener(l -> {
                        actionNext();
                    });
                }

                refreshUI();
            } else {
                viewFrag = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            return viewFrag;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;
            buttonOK = null;
            super.onDestroyView();
        }

        /**
         * The device name fills the message's format argument, or an empty string without a
         * device; the second message is always hidden for plugs.
         */
        private void refreshUI() {
            if (textMessage != null) {
                String messageText = getString(R.string.schedule_add_starting_info_message_plug);
                messageText = String.format(messageText, device != null ? device.getEntity().getName() : "");
                textMessage.setText(messageText);
            }
            if (textMessage2 != null) {
                textMessage2.setVisibility(View.GONE);
            }
        }

        protected void actionNext() {
            if (runnableNext != null) {
                runnableNext.run();
            }
        }
    }

    /**
     * Shared holder type so one adapter can hold both row kinds.
     */
    static abstract class ViewHolderContent extends RecyclerView.ViewHolder {

        public ViewHolderContent(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the "add" row; any view may be missing from the layout, and binding checks each
     * one.
     */
    static class ViewHolderAddInterval extends ViewHolderContent {
        TextView textTitle;
        TextView textSubTitle;
        Button buttonAdd1;
        Button buttonAddGrad;
        Space spaceBottom;

        public ViewHolderAddInterval(View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.text_title);
            textSubTitle = itemView.findViewById(R.id.text_subtitle);
            buttonAdd1 = itemView.findViewById(R.id.button_add1);
            buttonAddGrad = itemView.findViewById(R.id.button_add_grad);
            spaceBottom = itemView.findViewById(R.id.space_bottom);
        }
    }

    /**
     * Holder for one editable interval; toggleDay1..toggleDay7 map to bits 0..6 of the interval's
     * days mask.
     */
    static class ViewHolderEditInterval extends ViewHolderContent {
        TextView textTitle;
        TextView textSubTitle;
        ImageButton buttonDelete;

        Button timeTextviewfrom;
        Button timeTextviewTo;

        ToggleButton toggleDay1;
        ToggleButton toggleDay2;
        ToggleButton toggleDay3;
        ToggleButton toggleDay4;
        ToggleButton toggleDay5;
        ToggleButton toggleDay6;
        ToggleButton toggleDay7;

        public ViewHolderEditInterval(View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.text_title);
            textSubTitle = itemView.findViewById(R.id.text_subtitle);
            buttonDelete = itemView.findViewById(R.id.button_delete);

            timeTextviewfrom = (Button) itemView.findViewById(R.id.textViewFrom);
            timeTextviewTo = (Button) itemView.findViewById(R.id.textViewTo);
            toggleDay1 = itemView.findViewById(R.id.toggleDay1);
            toggleDay2 = itemView.findViewById(R.id.toggleDay2);
            toggleDay3 = itemView.findViewById(R.id.toggleDay3);
            toggleDay4 = itemView.findViewById(R.id.toggleDay4);
            toggleDay5 = itemView.findViewById(R.id.toggleDay5);
            toggleDay6 = itemView.findViewById(R.id.toggleDay6);
            toggleDay7 = itemView.findViewById(R.id.toggleDay7);
        }
    }

    /**
     * One list row. With intervalVariation set it is an edit row; with it null and addSingle set
     * it is an add row, where true means the mode has no user interval yet.
     */
    private static class ContentWrapper {
        HeatingModeEditData modeEdit;
        ScheduleIntervalEditData intervalVariation;
        Boolean addSingle;

        public ContentWrapper(HeatingModeEditData modeEdit, ScheduleIntervalEditData intervalVariation,Boolean addSingle) {
            this.modeEdit = modeEdit;
            this.intervalVariation = intervalVariation;
            this.addSingle = addSingle;
        }
    }

    /**
     * Second tab: edits the user intervals of one mode over a fixed baseline. scheduleInfoStarting
     * is never changed here; scheduleInfo is a working copy whose packed intervals are rebuilt
     * from a fresh copy of the baseline plus the mode's user intervals on each edit or removal.
     * Next is enabled only when the rebuilt list contains the mode and every range fitted.
     */
    public static class TabFragOnModeAdd extends TabFragScheduleAddBasePaged {

        /**
         * Inner class so row listeners can call the tab's edit, remove and popup methods.
         */
        class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

            private View emptyView;
            private List<ContentWrapper> items;

            public ContentAdapter(View emptyView) {
                this.emptyView = emptyView;
            }

            /**
             * Keeps the list by reference; collectContentItems later refills that same list, so a
             * notify must follow it. The empty view is null when built by onCreateView, so the
             * visibility branch has no effect there.
             */
            public void setData(List<ContentWrapper> items) {
                this.items = items;

                if (getItemCount() > 0) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                notifyDataSetChanged();
            }

            @Override
            public int getItemViewType(int position) {
                int viewType;
                ContentWrapper item = getItemByPosition(position);
                // An item needs a mode; then an interval makes it an edit row, otherwise a
                // non-null addSingle makes it an add row.
                if (item != null && item.modeEdit != null) {
                    if (item.intervalVariation != null) {
                        viewType = VIEW_TYPE_EDIT;
                    } else if (item.addSingle != null) {
                        viewType = VIEW_TYPE_ADD;
                    } else {
                        viewType = -1;
                    }
                } else {
                    viewType = -1;
                }
                return viewType;
            }

            @Override
            public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
                ViewHolderContent ret = null;

                if (viewType == VIEW_TYPE_EDIT) {
                    View viewItem = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_interval_edit, parent, false);
                    ret = new ViewHolderEditInterval(viewItem);
                } else if (viewType == VIEW_TYPE_ADD) {
                    View viewItem = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_interval_add, parent, false);
                    ret = new ViewHolderAddInterval(viewItem);
                }

                return ret;
            }

            @Override
            public void onBindViewHolder(ViewHolderContent viewHolderContent, int position) {
                int itemViewType = viewHolderContent.getItemViewType();
                // Edit rows and add rows are bound from different holder types, picked by the view
                // type set when the holder was created.
                if (itemViewType == VIEW_TYPE_EDIT) {
                    ContentWrapper item = getItemByPosition(position);
                    HeatingModeEditData modeEdit = item.modeEdit;
                    ScheduleIntervalEditData intervalVariation = item.intervalVariation;

                    // Read once to set the toggles' checked states; each toggle's listener
                    // re-reads the mask at click time, so several taps build on each other.
                    long currDaysBitMask = intervalVariation.getDaysBitMask();
                    // Add rows are appended after edit rows, so position 0 is the first edit row
                    // whenever one exists, and only it shows the section title.
                    boolean showLabel = position == 0;

                    ViewHolderEditInterval viewHolder = (ViewHolderEditInterval) viewHolderContent;
                    if (viewHolder.textTitle != null) {
                        viewHolder.textTitle.setText(R.string.plug_is_on_new);
                        viewHolder.textTitle.setVisibility(showLabel ? View.VISIBLE : View.GONE);
                    }
                    if (viewHolder.textSubTitle != null) {
                        viewHolder.textSubTitle.setText(R.string.plug_schedule_add_mode_subtitle);
                        viewHolder.textSubTitle.setVisibility(showLabel ? View.VISIBLE : View.GONE);
                    }
                    if (viewHolder.buttonDelete != null) {
                        viewHolder.buttonDelete.setVisibility(View.VISIBLE);
                        // Removal goes through a confirmation dialog first.
                        viewHolder.buttonDelete.setOnClickListener(l -> {
                            actionRemoveIntervalEditConfirm(intervalVariation);
                        });
                    }

                    if (viewHolder.timeTextviewfrom != null && viewHolder.timeTextviewTo != null) {
                        // Packed minutes are split into hour and minute, e.g. 1439 gives 23:59. An
                        // end past midnight is folded back, e.g. 1560 gives 26:00, shown as 02:00.
                        int fromHour = (int) intervalVariation.getFromPackedMinutes();
                        int fromMinute = fromHour % 60;
                        fromHour = fromHour / 60;
                        int toHour = (int) intervalVariation.getToPackedMinutes();
                        int toMinute = toHour % 60;
                        toHour = toHour / 60;
                        if (toHour >= 24) {
                            toHour -= 24;
                        }

                        // Only the time part of today's date is set, and the user's time format
                        // prints it.
                        SimpleDateFormat formatter = getSharedData().getPreferences().getTimeFormat();
                        Calendar calendar = Calendar.getInstance();

                        calendar.set(Calendar.HOUR_OF_DAY, fromHour);
                        calendar.set(Calendar.MINUTE, fromMinute);
                        viewHolder.timeTextviewfrom.setText(formatter.format(calendar.getTime()));

                        calendar.set(Calendar.HOUR_OF_DAY, toHour);
                        calendar.set(Calendar.MINUTE, toMinute);
                        viewHolder.timeTextviewTo.setText(formatter.format(calendar.getTime()));

                        // Both time buttons open the same popup, which edits both ends at once.
                        View.OnClickListener listener = view -> {
                            openPopup(view.getContext(), modeEdit, intervalVariation);
                        };

                        viewHolder.timeTextviewfrom.setOnClickListener(listener);
                        viewHolder.timeTextviewTo.setOnClickListener(listener);
                    }

                    if (viewHolder.toggleDay1 != null) {
                        // The listener is detached while the checked state is restored from the
                        // mask, then reattached bound to this row's interval, so a recycled holder
                        // never keeps a previous row's interval.
                        viewHolder.toggleDay1.setOnClickListener(null);
                        viewHolder.toggleDay1.setChecked(MathUtils.isBitSet(currDaysBitMask, 0));
                        viewHolder.toggleDay1.setOnClickListener(v -> {
                            // Flips this day's bit, e.g. mask 0x05 (days 1 and 3) becomes 0x04
                            // after tapping day 1, then the packed intervals are rebuilt.
                            long updDaysBitMask = MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 0);
                            intervalVariation.setDaysBitMask(updDaysBitMask);
                            afterIntervalEdited(intervalVariation);
                        });
                    }

                    if (viewHolder.toggleDay2 != null) {
                        viewHolder.toggleDay2.setOnClickListener(null);
                        // Day 2 is bit 1; the same detach, restore and reattach order applies to
                        // each remaining day.
                        viewHolder.toggleDay2.setChecked(MathUtils.isBitSet(currDaysBitMask, 1));

                        viewHolder.toggleDay2.setOnClickListener(v -> {
                            long updDaysBitMask = MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 1);
                            intervalVariation.setDaysBitMask(updDaysBitMask);
                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (viewHolder.toggleDay3 != null) {
                        viewHolder.toggleDay3.setOnClickListener(null);
                        viewHolder.toggleDay3.setChecked(MathUtils.isBitSet(currDaysBitMask, 2));
                        viewHolder.toggleDay3.setOnClickListener(v -> {
                            long updDaysBitMask = MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 2);
                            intervalVariation.setDaysBitMask(updDaysBitMask);
                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (viewHolder.toggleDay4 != null) {
                        viewHolder.toggleDay4.setOnClickListener(null);
                        viewHolder.toggleDay4.setChecked(MathUtils.isBitSet(currDaysBitMask, 3));
                        viewHolder.toggleDay4.setOnClickListener(v -> {
                            long updDaysBitMask = MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 3);
                            intervalVariation.setDaysBitMask(updDaysBitMask);
                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (viewHolder.toggleDay5 != null) {
                        viewHolder.toggleDay5.setOnClickListener(null);
                        viewHolder.toggleDay5.setChecked(MathUtils.isBitSet(currDaysBitMask, 4));
                        viewHolder.toggleDay5.setOnClickListener(v -> {
                            long updDaysBitMask = MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 4);
                            intervalVariation.setDaysBitMask(updDaysBitMask);
                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (viewHolder.toggleDay6 != null) {
                        viewHolder.toggleDay6.setOnClickListener(null);
                        viewHolder.toggleDay6.setChecked(MathUtils.isBitSet(currDaysBitMask, 5));
                        viewHolder.toggleDay6.setOnClickListener(v -> {
                            long updDaysBitMask = MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 5);
                            intervalVariation.setDaysBitMask(updDaysBitMask);
                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (viewHolder.toggleDay7 != null) {
                        viewHolder.toggleDay7.setOnClickListener(null);
                        viewHolder.toggleDay7.setChecked(MathUtils.isBitSet(currDaysBitMask, 6));
                        viewHolder.toggleDay7.setOnClickListener(v -> {
                            long updDaysBitMask = MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 6);
                            intervalVariation.setDaysBitMask(updDaysBitMask);
                            afterIntervalEdited(intervalVariation);
                        });
                    }
                } else if (itemViewType == VIEW_TYPE_ADD) {
                    ContentWrapper item = getItemByPosition(position);
                    HeatingModeEditData modeEdit = item.modeEdit;
                    // With no intervals yet (addSingle true) the row shows the title, subtitle,
                    // the labelled add button and bottom space; otherwise only the small add
                    // button is visible. Both buttons add the same interval.
                    boolean addFirst = Boolean.TRUE.equals(item.addSingle);

                    ViewHolderAddInterval viewHolder = (ViewHolderAddInterval) viewHolderContent;
                    if (viewHolder.textTitle != null) {
                        viewHolder.textTitle.setText(R.string.plug_is_on_new);
                        viewHolder.textTitle.setVisibility(addFirst ? View.VISIBLE : View.GONE);
                    }
                    if (viewHolder.textSubTitle != null) {
                        viewHolder.textSubTitle.setText(R.string.plug_schedule_add_mode_subtitle);
                        viewHolder.textSubTitle.setVisibility(addFirst ? View.VISIBLE : View.GONE);
                    }

                    if (viewHolder.buttonAdd1 != null) {
                        viewHolder.buttonAdd1.setVisibility(!addFirst ? View.VISIBLE : View.GONE);
                        viewHolder.buttonAdd1.setOnClickListener(l -> {
                            actionAddIntervalEdit(modeEdit);
                        });
                    }
                    if (viewHolder.buttonAddGrad != null) {
                        viewHolder.buttonAddGrad.setText(R.string.add_on_mode);
                        viewHolder.buttonAddGrad.setVisibility(addFirst ? View.VISIBLE : View.GONE);
                        viewHolder.buttonAddGrad.setOnClickListener(l -> {
                            actionAddIntervalEdit(modeEdit);
                        });
                    }
                    if (viewHolder.spaceBottom != null) {
                        viewHolder.spaceBottom.setVisibility(addFirst ? View.VISIBLE : View.GONE);
                    }
                }
            }

            @Override
            public int getItemCount() {
                // Zero before setData or after a null list.
                return items != null ? items.size() : 0;
            }

            /**
             * Returns null for positions outside the list instead of throwing.
             */
            protected ContentWrapper getItemByPosition(int position) {
                ContentWrapper item;
                if (position >= 0 && position < getItemCount()) {
                    item = items.get(position);
                } else {
                    item = null;
                }
                return item;
            }
        }

        private TextView textTitle;
        private Button buttonNext;
        private WeeklyScheduleBarsView scheduleBars;
        private RecyclerView recyclerView;

        /**
         * Used only to stamp its id on new user intervals; -1 when absent.
         */
        private ScheduleWrapper schedule;
        /**
         * Mode whose intervals are listed and edited; other modes in relevantModes produce no
         * rows.
         */
        private HeatingModeEditData editMode;
        private List<HeatingModeEditData> relevantModes;
        private FragBaseCommon.IRunnableWith<ScheduleInfo> runnableNext;
        private ScheduleInfo scheduleInfo;
        private ScheduleInfo scheduleInfoStarting;
        private ContentAdapter listAdapter;
        /**
         * Same list instance the adapter holds; collectContentItems refills it in place.
         */
        private List<ContentWrapper> contentItems;
        /**
         * False once any user range failed to fit into the packed intervals; it keeps Next
         * disabled.
         */
        private boolean isIntervalsFitting;

        public TabFragOnModeAdd() {

        }

        /**
         * The order matters: the working copy is made first, the placeholder interval is added to
         * that copy, then rows are built from it and the UI is refreshed. isIntervalsFitting is
         * reset because the new baseline has no applied user ranges.
         */
        public void setState(ScheduleWrapper schedule, HeatingModeEditData editMode, List<HeatingModeEditData> relevantModes,
                             ScheduleInfo scheduleInfoStarting,
                             FragBaseCommon.IRunnableWith<ScheduleInfo> runnableNext) {

            this.schedule = schedule;
            this.editMode = editMode;
            this.relevantModes = relevantModes;
            // A null starting info leaves no working copy, and later edits then do nothing.
            if (scheduleInfoStarting != null) {
                this.scheduleInfoStarting = scheduleInfoStarting;
                this.scheduleInfo = scheduleInfoStarting.deepCopy();
            } else {
                this.scheduleInfoStarting = null;
                this.scheduleInfo = null;
            }
            this.runnableNext = runnableNext;

            maybeAddDefaultInterval(true);

            this.isIntervalsFitting = true;

            collectContentItems();

            refreshUI(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup viewFrag = null;

            if (getSharedData() != null) {
                viewFrag = (ViewGroup) inflater.inflate(R.layout.frag_schedule_add_tab_mode_add, container, false);

                textTitle = viewFrag.findViewById(R.id.text_title);
                buttonNext = viewFrag.findViewById(R.id.button_next);
                if (buttonNext != null) {
                    buttonNext.setOnClickListener(view -> actionNext());
                }

                scheduleBars = viewFrag.findViewById(R.id.view_schedule_bars);

                recyclerView = viewFrag.findViewById(R.id.recycler_view);
                if (recyclerView != null) {
                    recyclerView.setNestedScrollingEnabled(false);
                    // Rows may already exist from a setState that ran before the view; they are
                    // handed to the adapter here.
                    Context context = container.getContext();
                    LinearLayoutManager llm = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(llm);

                    RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                    // Item change animations are turned off so rebinding rows after each edit does
                    // not cross-fade them.
                    if (itemAnimator instanceof SimpleItemAnimator) {
                        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                    }

                    listAdapter = new ContentAdapter(null);
                    listAdapter.setData(contentItems);
                    recyclerView.setAdapter(listAdapter);
                }

                refreshUI(false);
            } else {
                viewFrag = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            return viewFrag;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            buttonNext = null;
            super.onDestroyView();
        }

        /**
         * Next needs at least one packed interval of the edited mode plus all user ranges fitting.
         * A freshly added placeholder has days mask 0 and is not in the packed list until an edit
         * rebuilds it, so Next starts disabled. refreshModes reloads the row list as well.
         */
        private void refreshUI(boolean refreshModes) {
            if (scheduleBars != null) {
                TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
                scheduleBars.setCommonData(timeZone, false, null);
            }

            boolean hasEditedModeInInterval = false;
            ScheduleInfo scheduleInfo = this.scheduleInfo;
            if (scheduleInfo != null && editMode != null) {
                List<ScheduleInterval> intervals = scheduleInfo.getPackedIntervals();
                for (ScheduleInterval interval : intervals) {
                    long modeId = interval.getMode();
                    // Compares against the mode's entity id, the same id user intervals store.
                    if (modeId == editMode.getMode().getEntityId()) {
                        hasEditedModeInInterval = true;
                        break;
                    }
                }
            }

            if (buttonNext != null) {
                buttonNext.setEnabled(hasEditedModeInInterval && this.isIntervalsFitting);
            }

            refreshUIForModes(refreshModes);
            refreshUIForScheduleIntervals();
        }

        private void refreshUIForModes(boolean refreshList) {
            // Reloads rows only when asked, and only once a mode list exists.
            if (refreshList && listAdapter != null && this.relevantModes != null) {
                listAdapter.setData(this.contentItems);
                listAdapter.notifyDataSetChanged();
            }

            if (scheduleBars != null && this.relevantModes != null) {
                scheduleBars.setModes(this.relevantModes, true, true);
            }
        }

        /**
         * Modes are set before intervals so the bars can resolve each interval's mode.
         */
        private void refreshUIForScheduleIntervals() {
            if (scheduleBars != null && this.scheduleInfo != null &&
                    this.scheduleInfo.getPackedIntervals() != null) {
                if (this.relevantModes != null) {
                    scheduleBars.setModes(this.relevantModes, true, true);
                }
                scheduleBars.setIntervals(this.scheduleInfo.getPackedIntervals());
            }
        }

        /**
         * Clears and refills the list the adapter already holds. Only the edited mode yields rows:
         * one edit row per user interval of that mode, then one add row; e.g. two intervals give
         * edit, edit, add(false), while none gives just add(true).
         */
        private void collectContentItems() {
            if (this.contentItems != null) {
                this.contentItems.clear();
            } else {
                this.contentItems = new ArrayList<>();
            }

            if (this.editMode != null && this.relevantModes != null) {
                for (HeatingModeEditData modeEdit : this.relevantModes) {
                    if (modeEdit.getMode().isEqualIdPrim(this.editMode.getMode().getEntityId()) && scheduleInfo != null) {
                        // A mode without an entity id uses -1, which matches no stored interval.
                        long modeId = modeEdit.getMode().getEntityId() != null ? modeEdit.getMode().getEntityId() : -1;
                        boolean hasUserInterval = false;
                        for (ScheduleIntervalEditData userInterval : scheduleInfo.getUserIntervals()) {
                            if (userInterval.getModeId() != modeId) {
                                continue;
                            }
                            this.contentItems.add(new ContentWrapper(modeEdit, userInterval, null));
                            hasUserInterval = true;
                        }
                        // the "add" row comes last; it is shown as the first entry when no interval exists yet
                        this.contentItems.add(new ContentWrapper(modeEdit, null, !hasUserInterval));
                    }
                }
            }
        }

        /**
         * Adds a placeholder interval for the edited mode unless one already exists, and only for
         * the Antifrost or Reduced modes. With the flag true it always adds one; with false only
         * Reduced gets one. The placeholder is 0..0 with no days, which afterIntervalEdited later
         * widens to the whole day.
         */
        private void maybeAddDefaultInterval(boolean addingScheduleBeingCreated) {
            long modeId = this.editMode != null ? this.editMode.getMode().getEntityId() : -1;
            List<ScheduleIntervalEditData> userIntervals = scheduleInfo != null ? scheduleInfo.getUserIntervals() : null;
            if (userIntervals != null) {
                for (ScheduleIntervalEditData interval : userIntervals) {
                    if (interval.getModeId() == modeId) {
                        return;
                    }
                }
            }
            if (this.editMode != null && this.scheduleInfo != null && this.relevantModes != null &&
                    (modeId == DefaultHeatingModeType.Antifrost.getId() || modeId == DefaultHeatingModeType.Reduced.getId())) {

                HeatingModeEditData mode = null;
                for (HeatingModeEditData searchingMode : this.relevantModes) {
                    if (searchingMode.getMode().isEqualIdPrim(this.editMode.getMode().getEntityId())) {
                        mode = searchingMode;
                        break;
                    }
                }

                if (mode != null) {
                    ScheduleIntervalEditData intervalVariation = new ScheduleIntervalEditData();
                    intervalVariation.setScheduleId(this.schedule != null ? this.schedule.getEntityId() : -1);
                    intervalVariation.setModeId(mode.getMode().getEntityId());
                    if(addingScheduleBeingCreated){
                        intervalVariation.setFromPackedMinutes(0);
                        intervalVariation.setToPackedMinutes(0);
                        intervalVariation.setDaysBitMask(0);
                        userIntervals.add(intervalVariation);
                    }else if(modeId == DefaultHeatingModeType.Reduced.getId()) {
                        intervalVariation.setFromPackedMinutes(0);
                        intervalVariation.setToPackedMinutes(0);
                        intervalVariation.setDaysBitMask(0);
                        userIntervals.add(intervalVariation);
                    }else {
                        return;
                    }

                }
            }
        }

        /**
         * A 0..0 interval becomes 0..1439, the whole day. Every user interval of the edited mode,
         * not only the changed one, is then reapplied to a fresh copy of the baseline, so the
         * result never depends on the order of earlier edits.
         */
        protected void afterIntervalEdited(ScheduleIntervalEditData updatingInterval) {
            if (updatingInterval != null &&
                    updatingInterval.getFromPackedMinutes() == 0 &&
                    updatingInterval.getToPackedMinutes() == 0) {
                updatingInterval.setToPackedMinutes(1439);
            }

            List<ScheduleInterval> newScheduleIntervals = ScheduleInterval.deepCopy(scheduleInfoStarting != null ?
                    scheduleInfoStarting.getPackedIntervals() : null);
            List<ScheduleIntervalEditData> userIntervals = scheduleInfo != null ? scheduleInfo.getUserIntervals() : null;
            if (updatingInterval != null && userIntervals != null) {

                TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
                int intervalOffs = ProjectUIUtils.getTimeZoneMinuteOffset(timeZone);

                boolean result = true;
                for (ScheduleIntervalEditData userInterval : userIntervals) {
                        if(this.editMode != null && userInterval.getModeId() == this.editMode.getMode().getEntityId()) {
                            long fromPM = userInterval.getFromPackedMinutes();
                            long toPM = userInterval.getToPackedMinutes();
                            // An interval crossing midnight is extended past 1440, then the time
                            // zone offset is added, e.g. 1320..120 becomes 1320..1560, and with
                            // offset 60, 1380..1620.
                            if (fromPM > toPM) {
                                toPM += 1440;
                            }
                            Boolean intervalResult = EntityUtils.addRangeToScheduleIntervals(fromPM + intervalOffs, toPM + intervalOffs,
                                    userInterval.getModeId(), userInterval.getDaysBitMask(),
                                    newScheduleIntervals, false);
                            // Only an explicit FALSE counts as not fitting; a null result is
                            // treated as fitting.
                            if (Boolean.FALSE.equals(intervalResult)) {
                                result = false;
                            }
                        }
                }
                scheduleInfo.setUserIntervals(userIntervals);
                scheduleInfo.setPackedIntervals(newScheduleIntervals);
                this.isIntervalsFitting = result;

                refreshUIForScheduleIntervals();
                refreshUI(false);
            }
        }

        /**
         * The new interval covers 0..1439 but has no days set, so the packed intervals are
         * unchanged until a day is toggled; only the rows are rebuilt.
         */
        protected void actionAddIntervalEdit(HeatingModeEditData mode) {
            if (this.scheduleInfo != null) {
                ScheduleIntervalEditData newInterval = new ScheduleIntervalEditData();
                newInterval.setScheduleId(this.schedule != null ? this.schedule.getEntityId() : -1);
                newInterval.setModeId(mode.getMode().getEntityId());
                newInterval.setFromPackedMinutes(0);
                newInterval.setToPackedMinutes(1439);
                newInterval.setDaysBitMask(0);

                this.scheduleInfo.getUserIntervals().add(newInterval);

                collectContentItems();
                refreshUI(true);
            }
        }

        /**
         * Rebuilds from the baseline after removing the interval. A whole-week Off range is laid
         * down first, then the remaining user intervals are reapplied. Filters by the Antifrost id
         * directly, where afterIntervalEdited filters by the edit mode. If the copied baseline
         * list is null, nothing is removed.
         */
        protected void actionRemoveIntervalEdit(ScheduleIntervalEditData currInterval) {
            if (this.scheduleInfo != null && currInterval != null) {
                List<ScheduleInterval> newScheduleIntervals = ScheduleInterval.deepCopy(scheduleInfoStarting != null ?
                        scheduleInfoStarting.getPackedIntervals() : null);
                List<ScheduleIntervalEditData> userIntervals = scheduleInfo.getUserIntervals();
                if (userIntervals != null && newScheduleIntervals != null) {
                    TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
                    int intervalOffs = ProjectUIUtils.getTimeZoneMinuteOffset(timeZone);

                    userIntervals.remove(currInterval);

                    EntityUtils.addRangeToScheduleIntervals(intervalOffs, intervalOffs + 1439,
                            DefaultHeatingModeType.Off.getId(), 0x7F, newScheduleIntervals, false);

                    boolean result = true;
                    for (ScheduleIntervalEditData userInterval : userIntervals) {
                        if (userInterval.getModeId() == DefaultHeatingModeType.Antifrost.getId()) {
                            long fromPM = userInterval.getFromPackedMinutes();
                            long toPM = userInterval.getToPackedMinutes();
                            if (fromPM > toPM) {
                                toPM += 1440;
                            }
                            Boolean intervalResult = EntityUtils.addRangeToScheduleIntervals(fromPM + intervalOffs, toPM + intervalOffs,
                                    userInterval.getModeId(), userInterval.getDaysBitMask(),
                                    newScheduleIntervals, false);
                            if (Boolean.FALSE.equals(intervalResult)) {
                                result = false;
                            }
                        }
                    }

                    scheduleInfo.setUserIntervals(userIntervals);
                    scheduleInfo.setPackedIntervals(newScheduleIntervals);
                    this.isIntervalsFitting = result;

                    collectContentItems();
                    refreshUI(true);
                }
            }
        }

        protected void actionRemoveIntervalEditConfirm(ScheduleIntervalEditData interval) {
            Context context = getContext();
            if (interval != null && context != null) {
                // Cancelling the dialog leaves the interval in place.
                showConfirmationDialog(
                        context.getString(R.string.confirm_delete_interval_variation_title),
                        context.getString(R.string.confirm_delete_interval_variation_message),
                        false,
                        () -> actionRemoveIntervalEdit(interval), null);
            } else {
                Log.e(LOG_TAG, "actionRemoveIntervalEditConfirm: unexpected state");
            }
        }

        /**
         * Hands over the working ScheduleInfo object itself, so later changes in this tab are
         * visible to the naming step.
         */
        protected void actionNext() {
            if (runnableNext != null) {
                runnableNext.run(scheduleInfo);
            }
        }

        /**
         * Edits both ends of one interval in a dialog with two time pickers, starting from the
         * interval's current times with an end past midnight folded back into 0..23 hours.
         */
        private void openPopup(Context context, HeatingModeEditData mode, ScheduleIntervalEditData intervalVariation) {
            int fromHour = (int) intervalVariation.getFromPackedMinutes();
            int fromMinute = fromHour % 60;
            fromHour = fromHour / 60;
            int toHour = (int) intervalVariation.getToPackedMinutes();
            int toMinute = toHour % 60;
            toHour = toHour / 60;
            if (toHour >= 24) toHour -= 24;

            final AppCompatDialog dialog = new AppCompatDialog(context);
            dialog.setCanceledOnTouchOutside(true);
            // The transparent window background lets the popup layout's own background show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.frag_schedule_edit_popup);

            CustomTimePicker timePickerFrom = dialog.findViewById(R.id.timePickerFrom);
            CustomTimePicker timePickerTo = dialog.findViewById(R.id.timePickerTo);
            if (timePickerFrom != null) {
                timePickerFrom.setTimePickerInterval(MINUTE_STEP_REDUCED);
                timePickerFrom.setOnTimeChangedListener(null);
                timePickerFrom.setIs24HourView(true);
                timePickerFrom.setCurrentHour(fromHour);
                timePickerFrom.setCurrentMinute(fromMinute);
            }

            if (timePickerTo != null) {
                timePickerTo.setTimePickerInterval(MINUTE_STEP_REDUCED);
                timePickerTo.setOnTimeChangedListener(null);
                timePickerTo.setIs24HourView(true);
                timePickerTo.setCurrentHour(toHour);
                timePickerTo.setCurrentMinute(toMinute);
            }

            Button dialogButton = (Button) dialog.findViewById(R.id.updateButton);
            dialogButton.setOnClickListener(view -> {
                long updatedFromMinute = timePickerFrom.getCurrentTotalMinutes();
                // An end of 00:00 is read as 1439, end of day. An end before the start wraps
                // forward, e.g. 22:00..02:00 stores 1320..1560, which afterIntervalEdited then
                // leaves as is because from is not greater than to.
                long updatedToMinute = timePickerTo.getCurrentTotalMinutes() == 0 ? 1439 : timePickerTo.getCurrentTotalMinutes();
                if (updatedFromMinute > updatedToMinute) {
                    updatedToMinute += 1440;
                }
                intervalVariation.setFromPackedMinutes(updatedFromMinute);
                intervalVariation.setToPackedMinutes(updatedToMinute);

                afterIntervalEdited(intervalVariation);
                // afterIntervalEdited refreshed without reloading rows; this reload shows the new
                // times in the list.
                refreshUI(true);
                dialog.dismiss();
            });

            dialog.show();
        }
    }

    /**
     * Last tab: takes a schedule name, validates it as it is typed and passes the name with the
     * schedule info to runnableNext.
     */
    public static class TabFragAssignScheduleName extends TabFragScheduleAddBasePaged {

        private TextInputLayout editScheduleNameLayout;
        private EditText editScheduleName;
        private TextView textMessage;
        private Button buttonOK;

        /**
         * Holds the normalized name while the field is valid and null otherwise; OK and actionNext
         * need it set.
         */
        private String editingScheduleName;
        private ScheduleInfo scheduleInfo;
        private FragBaseCommon.IRunnableWith<Pair<String, ScheduleInfo>> runnableNext;

        public TabFragAssignScheduleName() {
        }

        /**
         * Null arguments keep the previous values, so moving back and forward again does not lose
         * them.
         */
        public void setState(String editingScheduleName, ScheduleInfo scheduleInfo,
                             FragBaseCommon.IRunnableWith<Pair<String, ScheduleInfo>> runnableNext) {
            if (editingScheduleName != null) {
                this.editingScheduleName = editingScheduleName;
            }
            if (scheduleInfo != null) {
                this.scheduleInfo = scheduleInfo;
            }
            this.runnableNext = runnableNext;
            refreshUI(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup viewFrag = null;

            if (getSharedData() != null) {
                viewFrag = (ViewGroup) inflater.inflate(R.layout.frag_schedule_add_tab_assign_name, container, false);

                editScheduleNameLayout = viewFrag.findViewById(R.id.editScheduleNameLayout);
                editScheduleName = viewFrag.findViewById(R.id.editScheduleName);
                if (editScheduleName != null) {
                    editScheduleName.addTextChangedListener(new TextEditValidator(editScheduleName, editScheduleNameLayout) {
                        @Override
                        public void validate(EditText aView, TextInputLayout aLayout, String scheduleName) {
                            if (scheduleName != null) {
                                onChangingName(aLayout, scheduleName);
                            }
                        }
                    });
                    editScheduleName.setOnEditorActionListener((v, actionId, event) -> {
                        // Either the Enter key or the Done action submits; returning false lets
                        // the default editor handling go on.
                        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                                actionId == EditorInfo.IME_ACTION_DONE) {
                            actionNext();
                        }
                        return false;
                    });
                }
                textMessage = viewFrag.findViewById(R.id.text_message);
                buttonOK = viewFrag.findViewById(R.id.button_ok);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener(l -> {
                        actionNext();
                    });
                }

                refreshUI(true);
            } else {
                viewFrag = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }

            return viewFrag;
        }

        @Override
        public void onDestroyView() {
            editScheduleNameLayout = null;
            editScheduleName = null;
            textMessage = null;
            buttonOK = null;
            super.onDestroyView();
        }

        /**
         * refreshName rewrites the field and focuses it; OK is enabled, with the "done" label,
         * only while a valid name is held.
         */
        private void refreshUI(boolean refreshName) {
            if (textMessage != null) {
                textMessage.setText(R.string.plug_schedule_add_assign_name_subtitle);
            }

            if (refreshName && editScheduleName != null) {
                editScheduleName.setText(editingScheduleName);
                editScheduleName.requestFocus();
            }

            if (buttonOK != null) {
                if (editingScheduleName != null) {
                    buttonOK.setEnabled(true);
                    buttonOK.setText(R.string.button_im_done);
                } else {
                    buttonOK.setEnabled(false);
                    buttonOK.setText(R.string.button_im_ready);
                }
            }
        }

        /**
         * The normalized name is what gets validated and stored, not the raw text shown in the
         * field. An invalid name clears the stored one and shows the error on the layout.
         */
        protected void onChangingName(TextInputLayout aLayout, String scheduleName) {
            Context context = aLayout != null ? aLayout.getContext() : null;
            if (context != null) {
                if (scheduleName != null) {
                    scheduleName = ProjectUIUtils.normalizeName(scheduleName, false, true, false);
                }
                int errorStringRes = validateName(scheduleName);
                if (errorStringRes != 0) {
                    editingScheduleName = null;

                    aLayout.setError(context.getString(errorStringRes));
                } else {
                    editingScheduleName = scheduleName;

                    aLayout.setError(null);
                }
            }

            refreshUI(false);
        }

        /**
         * The length limit applies to the HTTP-encoded form, so a name whose encoded form exceeds
         * MAX_NAME_LENGTH is too long even when its raw length fits. Returns 0 when valid.
         */
        private int validateName(String scheduleName) {
            int errorStringRes = 0;
            if (TextUtils.isEmpty(scheduleName)) {
                errorStringRes = R.string.validation_empty;
            } else if (HTTPUtils.encodeHTTPString(scheduleName).length() > ProjectPreferenceUtils.MAX_NAME_LENGTH) {
                errorStringRes = R.string.validation_too_long;
            }
            return errorStringRes;
        }

        /**
         * Does nothing until a valid name is held.
         */
        protected void actionNext() {
            if (editingScheduleName != null) {
                if (runnableNext != null) {
                    runnableNext.run(new Pair<>(editingScheduleName, scheduleInfo));
                }
            }
        }
    }
}
