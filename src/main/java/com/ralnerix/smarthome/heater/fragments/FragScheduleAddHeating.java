/*
 * Runs a five-page wizard that creates a heating schedule for one zone, then opens the created
 * schedule. The outer fragment owns a pager that only moves through setVisibleTab. Each page gets
 * its inputs through setState and calls back into the outer fragment to go to the next step. The
 * path is: starting info, then the zone's heating modes (from cache or the data manager) into
 * relevantModes, comfort temperature, sleep (Reduced) intervals, away (Antifrost) intervals, then
 * the name. After that the schedule is created on the server, its interval info is uploaded, the
 * schedule is fetched, and the view moves forward to FragSchedule. setState must run before the
 * view is used, because it creates the relevantModes list that the mode pages share by reference.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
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
import android.widget.SeekBar;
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
import com.ralnerix.smarthome.heater.data.HeatingModeEditData;
import com.ralnerix.smarthome.heater.data.HeatingModeWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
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

public class FragScheduleAddHeating extends FragScheduleAddBase {
    private static final String LOG_TAG = FragScheduleAddHeating.class.getSimpleName();
    /**
     * Lowest temperature the comfort slider can express: progress 0 maps to 500, and each step
     * adds 100. Progress 15 gives 500 + 1500 = 2000.
     */
    private static final int DEFAULT_TARGET_MIN_TEMP = 500;

    /**
     * Page indices 0 to 4, in the order the pager adapter returns pages and matching its count of
     * 5.
     */
    private static final int TAB_NR_STARTING_INFO = 0;
    private static final int TAB_NR_COMFORT_TEMP = TAB_NR_STARTING_INFO + 1;
    private static final int TAB_NR_SLEEP_MODE_ADD = TAB_NR_COMFORT_TEMP + 1;
    private static final int TAB_NR_AWAY_MODE_ADD = TAB_NR_SLEEP_MODE_ADD + 1;
    private static final int TAB_NR_ASSIGN_SCHEDULE_NAME = TAB_NR_AWAY_MODE_ADD + 1;

    /**
     * Row types of the interval list. An edit row holds one interval, and an add row holds the add
     * buttons for a mode. getItemViewType returns -1 for any other item, and onCreateViewHolder
     * returns null for it.
     */
    private static final int VIEW_TYPE_EDIT = 0;
    private static final int VIEW_TYPE_ADD = 1;

    /**
     * Receives the calls made on the FragSchedule that is opened after creation. setActiveSchedule
     * is given the fetched schedule, not the argument FragSchedule passes.
     */
    public interface IDelegate {
        void setActiveSchedule(ScheduleWrapper src);
        void setManualControl(boolean isOn);
    }

    /**
     * Zone the schedule is created for. Its name fills the page messages, and its group and id go
     * into the create request.
     */
    private ZoneWrapper zone;
    /**
     * Initial schedule name handed to the name page each time it is entered.
     */
    private String newName;
    /**
     * Sent unchanged as the display code in the create request.
     */
    private String newDisplayCode;
    /**
     * Edit data for the zone's heating modes, rebuilt by updateHeatingModeEditsData. The same list
     * object is passed to both mode pages. Clearing and refilling it is visible to them, and the
     * Comfort entry's edit temperature is written here by actionToSleepModeAdd.
     */
    private List<HeatingModeEditData> relevantModes;
    private IDelegate delegate;

    /**
     * Set after moving forward to the created schedule's page. The next onBecameVisible consumes
     * it and runs the shared back action once.
     */
    private boolean isDoBackOnVisible; // special case

    private CustomViewPager viewPager;
    private ScheduleAddPagerAdapter pagerAdapter;

    /**
     * Resets the wizard inputs and replaces relevantModes with an empty list. It must be called
     * before the first page's next button, because actionToComfortTempEdit and
     * updateHeatingModeEditsData read these fields. With a null zone, the next button on the first
     * page does nothing.
     */
    public void setState(ZoneWrapper zone, String newName, String newDisplayCode, IDelegate delegate) {
        this.zone = zone;
        this.newName = newName;
        this.newDisplayCode = newDisplayCode;
        this.delegate = delegate;
        this.relevantModes = new ArrayList<>();
        this.isDoBackOnVisible = false; // special case
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data only an empty layout is shown. viewPager then stays null, so
        // setVisibleTab and handleSpecialBack have no effect.
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        if(sharedData == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.frag_schedule_add, container, false);
        setProgressContentView(root);

        // The pages are nested fragments, so they are hosted by this fragment's child manager, not
        // the activity's.
        this.pagerAdapter = new ScheduleAddPagerAdapter(getChildFragmentManager());

        this.viewPager = (CustomViewPager)root.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Swiping is off because each forward step must first push state into the next page. Pages
        // change only through setVisibleTab.
        viewPager.setAllowTouch(false);
        trySetCustomScroller(viewPager);

        // The first page gets the zone and its next step before it is shown; without it the OK
        // button does nothing.
        updateTabFragStartingInfoState();
        setVisibleTab(0);

        return root;
    }

    /**
     * Back steps through the wizard pages in reverse. The first two pages get their state
     * refreshed before being shown, while the mode pages keep theirs. Back on the first page, or
     * on any other page, is left to the caller.
     */
    @Override
    public boolean handleSpecialBack(boolean byBackKey, boolean fromToolbar) {
        if(byBackKey || fromToolbar) {
            // -1 matches no page, so with no pager the method falls through and returns false.
            int idx = (viewPager != null) ? viewPager.getCurrentItem() : -1;
            if(idx == TAB_NR_COMFORT_TEMP) {
                updateTabFragStartingInfoState();
                setVisibleTab(TAB_NR_STARTING_INFO);
                return true;
            }
            if(idx == TAB_NR_SLEEP_MODE_ADD) {
                // The comfort page is refilled from getTargetTempForModification of the Comfort
                // entry in relevantModes, or from the default when that entry is missing.
                updateTabFragComfortTempState();
                setVisibleTab(TAB_NR_COMFORT_TEMP);
                return true;
            }
            if(idx == TAB_NR_AWAY_MODE_ADD) {
                // The mode tab keeps its comfort value and schedule data from before.
                setVisibleTab(TAB_NR_SLEEP_MODE_ADD);
                return true;
            }
            if(idx == TAB_NR_ASSIGN_SCHEDULE_NAME) {
                setVisibleTab(TAB_NR_AWAY_MODE_ADD);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Drops the view references. onCreateView builds a new pager and a new adapter, and the
        // adapter's page fields start empty again.
        this.viewPager = null;
        this.pagerAdapter = null;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.create_schedule);
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();

        // special case
        if(isDoBackOnVisible) {
            isDoBackOnVisible = false;

            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            Runnable doRunnable = (sharedData != null) ? sharedData.getDoBack() : null;
            if(doRunnable != null) {
                doRunnable.run();
            }
        }
    }

    //region common tab

    private void setVisibleTab(int subTabTag) {
        // Reads the field once into a local, because onDestroyView may null it.
        CustomViewPager viewPager = this.viewPager;
        if(viewPager != null) {
            // Jumps straight to the page, then runs the shared after-sub-tab hook and hides the
            // keyboard. The keyboard can still be up from the name page, whose field takes focus.
            viewPager.setCurrentItem(subTabTag);

            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if(sharedData != null) {
                sharedData.getDoAfterSubTabBecameVisible().run();
            }

            tryHideKeyboard();
        }
    }

    /**
     * Common base of the five wizard pages; it adds nothing to FragBasePaged.
     */
    public static class TabFragScheduleAddBasePaged extends FragBasePaged {}

    //endregion

    //region tab: starting info

    public static class TabFragStartingInfo extends TabFragScheduleAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private Button buttonOK;

        private ZoneWrapper zone;
        private Runnable runnableNext;

        /**
         * May be called before or after the view exists. refreshUI skips missing views, and
         * onCreateView calls refreshUI again, so the text is right either way.
         */
        public void setState(ZoneWrapper zone, Runnable runnableNext) {
            this.zone = zone;
            this.runnableNext = runnableNext;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if(sharedData == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup root = (ViewGroup)inflater.inflate(R.layout.frag_schedule_add_tab_starting_info, container, false);

            this.textTitle = (TextView)root.findViewById(R.id.text_title);
            this.textMessage = (TextView)root.findViewById(R.id.text_message);
            this.buttonOK = (Button)root.findViewById(R.id.button_ok);
            if(this.buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            refreshUI();

            return root;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        private void refreshUI() {
            TextView textMessage = this.textMessage;
            if(textMessage != null) {
                String str = getString(R.string.schedule_add_starting_info_message_heater);
                ZoneWrapper zone = this.zone;
                // Formats the message with the zone name, or with an empty string when no zone is
                // set.
                textMessage.setText(String.format(str, (zone != null) ? zone.getEntity().getName() : ""));
            }
        }

        /**
         * Does nothing until setState has supplied a runnable.
         */
        protected void actionNext() {
            Runnable runnableNext = this.runnableNext;
            if(runnableNext != null) {
                runnableNext.run();
            }
        }
    }

    /**
     * Hands the first page the zone and the step that loads modes and opens the comfort page.
     */
    private void updateTabFragStartingInfoState() {
        ScheduleAddPagerAdapter pagerAdapter = this.pagerAdapter;
        TabFragStartingInfo fragStartingInfo = (pagerAdapter != null) ? pagerAdapter.getFragStartingInfo() : null;
        if(fragStartingInfo != null) {
            fragStartingInfo.setState(this.zone, () -> actionToComfortTempEdit());
        }
    }

    /**
     * Gets the zone's heating modes by one of two routes, and both end in
     * afterGotZoneHeatingModes, which fills relevantModes and shows the comfort page. Valid cached
     * modes are used at once. Otherwise a request goes through the data manager. With a null zone
     * nothing happens and the wizard stays on the first page.
     */
    protected void actionToComfortTempEdit() {
        Context context = getContext();
        if(context == null) {
            Log.e(LOG_TAG, "actionToComfortTempEdit: unexpected state");
            return;
        }

        if(zone != null) {
            if (zone.isCachedModesValid()) {
                afterGotZoneHeatingModes(zone.getLocalData().getCachedModes());
            } else {
                FragBaseCommon.FragmentSharedData sharedData = getSharedData();
                SmartHeaterDataManager dataManager = sharedData.getDataManager();

                // beforeRequest returns an id that the callback passes back to afterRequest,
                // pairing the start and end of this request.
                long requestId = beforeRequest(true);
                dataManager.getHeatingModesForZone(zone.getEntityId(),
                        (modes, zoneId, errorHolder)
                                -> afterGotZoneHeatingModes(modes, zoneId, errorHolder, requestId));
            }
        }
    }

    //endregion

    //region tab: comfort temp

    public static class TabFragComfortTemp extends TabFragScheduleAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private Button buttonOK;

        private SeekBar seekBar;
        private TextView textComfortTemp;

        /**
         * Current comfort value, kept between visits. It starts at TEMP_TARGET_DEFAULT and changes
         * through setState or the seek bar.
         */
        private int targetTemp;
        private ZoneWrapper zone;
        private FragBaseCommon.IRunnableWith<Integer> runnableNext;

        public TabFragComfortTemp() {
            this.targetTemp = ProjectPreferenceUtils.TEMP_TARGET_DEFAULT;
        }

        /**
         * A null targetTemp keeps the value held before, so the page never loses its value to a
         * missing input.
         */
        public void setState(ZoneWrapper zone, Integer targetTemp, FragBaseCommon.IRunnableWith<Integer> runnableNext) {
            this.zone = zone;
            if(targetTemp != null) {
                this.targetTemp = targetTemp;
            }
            this.runnableNext = runnableNext;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if(sharedData == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup root = (ViewGroup)inflater.inflate(R.layout.frag_schedule_add_tab_comfort_temp, container, false);

            this.textTitle = (TextView)root.findViewById(R.id.text_title);
            this.textMessage = (TextView)root.findViewById(R.id.text_message);
            this.buttonOK = (Button)root.findViewById(R.id.button_ok);
            if(this.buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            this.textComfortTemp = (TextView)root.findViewById(R.id.text_comfort_temp);
            this.seekBar = (SeekBar)root.findViewById(R.id.seekbar);
            if(this.seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Maps the slider back to a temperature. Progress 16 gives 500 + 16 × 100
                        // = 2100, which updateTempValue then clamps.
                        int targetTemp = DEFAULT_TARGET_MIN_TEMP + (progress * 100);
                        updateTempValue(targetTemp);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }

            // Runs after the listener is set. setProgress reaches onProgressChanged only when the
            // progress actually changes, and that call is what writes the value text.
            refreshUI();

            return root;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        /**
         * Clamps the value to the allowed range before storing it, so the value passed on is the
         * clamped one. It then formats it in the user's unit type. textComfortTemp must already be
         * bound.
         */
        protected void updateTempValue(int targetTemp) {
            targetTemp = ProjectUIUtils.clampTemperatureRange(targetTemp, false);
            this.targetTemp = targetTemp;

            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            UnitType unitType = sharedData.getPreferences().getUnitType();
            String text = ProjectUIUtils.formatTemperatureInt(targetTemp, null, unitType, false, getContext());
            this.textComfortTemp.setText(text);
        }

        private void refreshUI() {
            TextView textMessage = this.textMessage;
            if(textMessage != null) {
                String str = getString(R.string.schedule_add_comfort_temp_message);
                ZoneWrapper zone = this.zone;
                textMessage.setText(String.format(str, (zone != null) ? zone.getEntity().getName() : ""));
            }
            SeekBar seekBar = this.seekBar;
            if(seekBar != null) {
                // Reverse of the listener's mapping, using integer division. 2100 gives (2100 −
                // 500) / 100 = 16, and 2150 also gives 16.
                seekBar.setProgress((this.targetTemp - DEFAULT_TARGET_MIN_TEMP) / 100);
            }
        }

        /**
         * Passes the stored targetTemp, which setState, the clamp or the slider set last.
         */
        protected void actionNext() {
            FragBaseCommon.IRunnableWith<Integer> runnableNext = this.runnableNext;
            if(runnableNext != null) {
                runnableNext.run(this.targetTemp);
            }
        }
    }

    /**
     * Fills the comfort page from relevantModes. When the Comfort mode is missing, for example
     * after a failed mode fetch left the list empty, it logs a warning and uses
     * TEMP_TARGET_DEFAULT.
     */
    private void updateTabFragComfortTempState() {
        TabFragComfortTemp fragComfortTemp = this.pagerAdapter.getFragComfortTemp();
        if(fragComfortTemp != null) {
            HeatingModeEditData comfortEditData = HeatingModeEditData.getById(this.relevantModes, DefaultHeatingModeType.Comfort.getId());
            int comfortModeTargetTemp = (comfortEditData != null) ? comfortEditData.getTargetTempForModification() : ProjectPreferenceUtils.TEMP_TARGET_DEFAULT;

            if(comfortEditData == null) {
                Log.w(LOG_TAG, "updateTabFragComfortTempState: missing mode");
            }

            // The page's OK leads to actionToSleepModeAdd with the chosen temperature.
            fragComfortTemp.setState(this.zone, comfortModeTargetTemp,
                    (Integer targetComfortTemp) -> actionToSleepModeAdd(targetComfortTemp));
        }
    }

    /**
     * Builds the starting schedule for the sleep page. Each time this runs a new ScheduleInfo is
     * made, so going back to the comfort page and forward again drops earlier sleep edits.
     */
    protected void actionToSleepModeAdd(Integer targetComfortTemp) {
        Context context = getContext();
        if(context == null) {
            Log.e(LOG_TAG, "actionToSleepModeAdd: unexpected state");
            return;
        }

        // The Comfort mode may be missing when the mode fetch failed, so its edit temperature is
        // set only when it exists.
        HeatingModeEditData comfortEditData = HeatingModeEditData.getById(this.relevantModes, DefaultHeatingModeType.Comfort.getId());
        if(comfortEditData != null) {
            comfortEditData.setEditTargetTemp(targetComfortTemp);
        }

        // starting: comfort mode for the whole day on every day of the week
        List<ScheduleInterval> packedIntervals = new ArrayList<>();
        // Minute offset of the user's time zone. Intervals are shifted by it before they are added
        // to the packed list.
        int tzMinuteOffset = ProjectUIUtils.getTimeZoneMinuteOffset(getSharedData().getPreferences().getTimeZone());
        // One 1440-minute day of Comfort, shifted by the offset; an offset of 60 covers 60 to
        // 1499. The mask 127 has bits 0 to 6 set, and those are the seven bits the day toggles in
        // the interval list flip.
        EntityUtils.addRangeToScheduleIntervals(
                tzMinuteOffset,            tzMinuteOffset + 1439,
                DefaultHeatingModeType.Comfort.getId(),
                127L,
                packedIntervals, false);

        // Starts with no user intervals; the packed list is the baseline the mode pages lay their
        // own intervals over.
        ScheduleInfo scheduleInfo = new ScheduleInfo();
        scheduleInfo.setUserIntervals(new ArrayList<>());
        scheduleInfo.setPackedIntervals(packedIntervals);

        updateTabFragSleepModeAddState(targetComfortTemp, scheduleInfo);
        setVisibleTab(TAB_NR_SLEEP_MODE_ADD);
    }

    //endregion

    //region common tab: mode add

    public static class TabFragModeAdd extends TabFragScheduleAddBasePaged {
        private TextView textTitle;
        private Button buttonNext;
        private WeeklyScheduleBarsView scheduleBars;

        private RecyclerView recyclerView;
        /**
         * Rows of the interval list, rebuilt by collectContentItems. The adapter holds the same
         * list object.
         */
        private List<ContentWrapper> contentItems;
        private ContentAdapter listAdapter;

        private ScheduleWrapper schedule;
        private List<HeatingModeEditData> relevantModes;
        /**
         * The mode this page edits. Only its user intervals are listed, and its id chooses the
         * titles and the button rules.
         */
        private HeatingModeEditData editMode;
        /**
         * Comfort temperature carried from earlier pages and passed on unchanged by actionNext.
         */
        private Integer targetComfort;

        /**
         * ScheduleInfo received from the previous page. Every recompute starts from a copy of its
         * packed intervals, so edits never pile up on each other.
         */
        private ScheduleInfo scheduleInfoStarting;
        /**
         * Working ScheduleInfo from scheduleInfoStarting.deepCopy(). User interval edits go into
         * it, and it is what actionNext passes on.
         */
        private ScheduleInfo scheduleInfo;

        /**
         * Number of Reduced edit rows counted by collectContentItems. On the sleep page the delete
         * button shows only when it is above 1.
         */
        private int reducedModeEditCount;
        /**
         * False when the last recompute had a range that addRangeToScheduleIntervals reported as
         * FALSE. It disables the next and skip buttons.
         */
        private boolean isIntervalsFitting;

        private FragBaseCommon.IRunnableWith<Pair<Integer, ScheduleInfo>> runnableNext;

        public TabFragModeAdd() {
        }

        /**
         * Replaces all page state on each forward entry. A null scheduleInfoStarting leaves both
         * ScheduleInfo fields null, and then the page shows no rows and keeps its next button off.
         * The fitting flag is reset to true because no range has been checked yet.
         */
        public void setState(ScheduleWrapper schedule,
                             HeatingModeEditData editMode,
                             List<HeatingModeEditData> relevantModes,
                             Integer targetComfort,
                             ScheduleInfo scheduleInfoStarting,
                             FragBaseCommon.IRunnableWith<Pair<Integer, ScheduleInfo>> runnableNext) {
            this.schedule = schedule;
            this.editMode = editMode;
            this.relevantModes = relevantModes;
            this.targetComfort = targetComfort;

            if(scheduleInfoStarting != null) {
                this.scheduleInfoStarting = scheduleInfoStarting;
                this.scheduleInfo = this.scheduleInfoStarting.deepCopy();
            } else {
                this.scheduleInfoStarting = null;
                this.scheduleInfo = null;
            }

            this.runnableNext = runnableNext;

            // Gives the sleep page a blank Reduced interval when it has none. The away page starts
            // with no intervals.
            maybeAddDefaultInterval(false);
            this.isIntervalsFitting = true;

            collectContentItems();
            refreshUI(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if(sharedData == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup root = (ViewGroup)inflater.inflate(R.layout.frag_schedule_add_tab_mode_add, container, false);

            this.textTitle = (TextView)root.findViewById(R.id.text_title);
            this.buttonNext = (Button)root.findViewById(R.id.button_next);
            if(this.buttonNext != null) {
                buttonNext.setOnClickListener(view -> actionNext());
            }

            this.scheduleBars = (WeeklyScheduleBarsView)root.findViewById(R.id.view_schedule_bars);

            this.recyclerView = (RecyclerView)root.findViewById(R.id.recycler_view);
            if(this.recyclerView != null) {
                // Nested scrolling is off on the list.
                recyclerView.setNestedScrollingEnabled(false);

                Context context = container.getContext();
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                // With change animations off, rows that are rebound after an edit update in place
                // without the cross-fade.
                if(itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
                }

                // No empty view is passed, so setData's visibility switching does nothing here.
                View emptyView = null;
                this.listAdapter = new ContentAdapter(emptyView);
                // contentItems is still null if setState has not run; getItemCount treats that as
                // zero rows.
                listAdapter.setData(this.contentItems);
                recyclerView.setAdapter(listAdapter);
            }

            refreshUI(false);

            return root;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.buttonNext = null;

            super.onDestroyView();
        }

        /**
         * Sets the next button from the packed intervals. If any packed interval uses this page's
         * mode and all ranges fit, it shows enabled "next step". On the away page with no such
         * interval, it shows enabled "skip". Otherwise it is disabled. The sleep page's blank
         * interval has an empty day mask and is not added to the packed list until edited, so the
         * button starts disabled there.
         */
        private void refreshUI(boolean isDataSetFull) {
            WeeklyScheduleBarsView scheduleBars = this.scheduleBars;
            if(scheduleBars != null) {
                TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
                scheduleBars.setCommonData(timeZone, false, null);
            }

            ScheduleInfo scheduleInfo = this.scheduleInfo;
            List<ScheduleInterval> packedIntervals = (scheduleInfo != null) ? scheduleInfo.getPackedIntervals() : null;
            HeatingModeEditData editMode = this.editMode;
            boolean haveIntervals = false;
            // Looks in the packed list, not the user list. User intervals reach it only after
            // afterIntervalEdited or actionRemoveIntervalEdit rebuild it.
            if((scheduleInfo != null) && (editMode != null)) {
                long modeId = editMode.getMode().getEntityId();
                for(ScheduleInterval interval : packedIntervals) {
                    if(interval.getMode() == modeId) {
                        haveIntervals = true;
                        break;
                    }
                }
            }

            Button buttonNext = this.buttonNext;
            if(buttonNext != null) {
                boolean isAwayMode = (editMode != null)
                        && (editMode.getMode().getEntityId() == DefaultHeatingModeType.Antifrost.getId());

                if(haveIntervals && this.isIntervalsFitting) {
                    buttonNext.setEnabled(true);
                    buttonNext.setText(R.string.next_step);
                } else if (isAwayMode && this.isIntervalsFitting) {
                    buttonNext.setEnabled(true);
                    buttonNext.setText(R.string.button_skip);
                } else {
                    buttonNext.setEnabled(false);
                    buttonNext.setText(R.string.next_step);
                }
            }

            refreshUIForModes(isDataSetFull);
            refreshUIForScheduleIntervals();
        }

        /**
         * The row list is handed to the adapter and redrawn only on a full refresh. The bars
         * always get the current modes.
         */
        private void refreshUIForModes(boolean dataSetFull) {
            if(dataSetFull) {
                if((this.listAdapter != null) && (relevantModes != null)) {
                    this.listAdapter.setData(contentItems);
                    this.listAdapter.notifyDataSetChanged();
                }
            }

            WeeklyScheduleBarsView scheduleBars = this.scheduleBars;
            if((scheduleBars != null) && (relevantModes != null)) {
                scheduleBars.setModes(relevantModes,
                        true, false);
            }
        }

        /**
         * Hands the bars the modes and the packed intervals of the working copy. Nothing changes
         * while either is missing.
         */
        private void refreshUIForScheduleIntervals() {
            WeeklyScheduleBarsView scheduleBars = this.scheduleBars;
            ScheduleInfo scheduleInfo = this.scheduleInfo;
            List<ScheduleInterval> packedIntervals = (scheduleInfo != null) ? scheduleInfo.getPackedIntervals() : null;
            if((scheduleBars != null) && (packedIntervals != null)) {
                if(relevantModes != null) {
                    scheduleBars.setModes(relevantModes,
                            true, false);
                }
                scheduleBars.setIntervals(packedIntervals);
            }
        }

        /**
         * Rebuilds the rows for this page's mode only. Each user interval of the mode gives an
         * edit row, followed by one add row whose flag is true when there were none. With two
         * Reduced intervals on the sleep page the rows are edit, edit, add(false), and
         * reducedModeEditCount is 2.
         */
        private void collectContentItems() {
            List<ContentWrapper> contentItems = this.contentItems;
            if(contentItems != null) {
                contentItems.clear();
            } else {
                this.contentItems = new ArrayList<>();
            }

            HeatingModeEditData editMode = this.editMode;
            int reducedModeEditCount = 0;
            if((editMode != null) && (this.relevantModes != null)) {
                for(HeatingModeEditData modeEditData : this.relevantModes) {
                    if(!modeEditData.getMode().isEqualIdPrim(editMode.getMode().getEntityId())) {
                        continue;
                    }

                    if(scheduleInfo != null) {
                        // A mode without an id uses -1.
                        long modeId = (modeEditData.getMode().getEntityId() != null) ? modeEditData.getMode().getEntityId() : -1L;

                        boolean hasAny = false;
                        for (ScheduleIntervalEditData interval : scheduleInfo.getUserIntervals()) {
                            if (interval.getModeId() == modeId) {
                                hasAny = true;
                                this.contentItems.add(new ContentWrapper(modeEditData, interval, null));

                                if(modeId == DefaultHeatingModeType.Reduced.getId()) {
                                    reducedModeEditCount++;
                                }
                            }
                        }
                        // The add row always comes last. It is the only row when the mode has no
                        // intervals, and then it shows the large add button and titles.
                        this.contentItems.add(new ContentWrapper(modeEditData, null, !hasAny));
                    }
                }
            }
            this.reducedModeEditCount = reducedModeEditCount;
        }

        /**
         * Adds a blank interval (00:00 to 00:00, no days) for this page's mode when the mode has
         * none yet. With the flag false only Reduced gets one; with it true, Antifrost also does.
         * Other modes, missing inputs, or a mode absent from relevantModes add nothing.
         */
        private void maybeAddDefaultInterval(boolean forceByEmptyList) {
            HeatingModeEditData editMode = this.editMode;
            long modeId = (editMode != null) ? editMode.getMode().getEntityId() : -1L;

            boolean hasAny = false;
            ScheduleInfo scheduleInfo = this.scheduleInfo;
            if(scheduleInfo != null) {
                for (ScheduleIntervalEditData interval : scheduleInfo.getUserIntervals()) {
                    if (interval.getModeId() == modeId) {
                        hasAny = true;
                        break;
                    }
                }
            }
            if(hasAny) {
                // nothing to add
                return;
            }

            if((editMode == null) || (scheduleInfo == null) || (relevantModes == null)
                    || ((modeId != DefaultHeatingModeType.Antifrost.getId())
                        && (modeId != DefaultHeatingModeType.Reduced.getId()))) {
                return;
            }

            HeatingModeEditData modeEditData = null;
            for(HeatingModeEditData item : relevantModes) {
                if(item.getMode().isEqualIdPrim(editMode.getMode().getEntityId())) {
                    modeEditData = item;
                    break;
                }
            }
            if(modeEditData == null) {
                // unexpected state
                return;
            }

            ScheduleIntervalEditData interval_tmp = new ScheduleIntervalEditData();
            // The wizard pages are given a null schedule, so the new interval carries -1 as its
            // schedule id.
            interval_tmp.setScheduleId((schedule != null) ? schedule.getEntityId() : -1L);
            interval_tmp.setModeId(modeEditData.getMode().getEntityId());

            if(forceByEmptyList) {
                interval_tmp.setFromPackedMinutes(0L);
                interval_tmp.setToPackedMinutes(0L);
                interval_tmp.setDaysBitMask(0L);

                scheduleInfo.getUserIntervals().add(interval_tmp);
                return;
            }

            if(modeId == DefaultHeatingModeType.Reduced.getId()) {
                interval_tmp.setFromPackedMinutes(0L);
                interval_tmp.setToPackedMinutes(0L);
                interval_tmp.setDaysBitMask(0L);

                scheduleInfo.getUserIntervals().add(interval_tmp);
                return;
            }
        }

        /**
         * Rebuilds the packed intervals after a time or day change. A 00:00 to 00:00 interval is
         * first widened to 1439, a whole day. Starting from a copy of the baseline, each user
         * interval of this page's mode is laid over it, shifted by the time zone offset. The other
         * modes are already in the baseline.
         */
        protected void afterIntervalEdited(ScheduleIntervalEditData editedInterval) {
            if((editedInterval != null)
                    && (editedInterval.getFromPackedMinutes() == 0L)
                    && (editedInterval.getToPackedMinutes() == 0L)) {
                editedInterval.setToPackedMinutes(1439L);
            }

            // A copy is made each time, so repeated edits build on the baseline and not on the
            // previous result.
            List<ScheduleInterval> packedIntervals = ScheduleInterval.deepCopy((scheduleInfoStarting) != null ? scheduleInfoStarting.getPackedIntervals() : null);
            List<ScheduleIntervalEditData> userIntervals = (scheduleInfo != null) ? scheduleInfo.getUserIntervals() : null;
            if((editedInterval == null) || (userIntervals == null)) {
                return;
            }

            boolean isOK = true;
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            int tzMinuteOffset = ProjectUIUtils.getTimeZoneMinuteOffset(sharedData.getPreferences().getTimeZone());
            for(ScheduleIntervalEditData interval : userIntervals) {
                if((editMode != null)
                        && (interval.getModeId() == editMode.getMode().getEntityId())) {
                    long fromMinutes = interval.getFromPackedMinutes();
                    long toMinutes = interval.getToPackedMinutes();
                    // A range that crosses midnight is unwrapped. 22:00 to 06:00 is 1320 and 360,
                    // which gives 1320 to 1800; with an offset of 60, 1380 to 1860 is added.
                    if(fromMinutes > toMinutes) {
                        toMinutes += 1440L;
                    }
                    Boolean success = EntityUtils.addRangeToScheduleIntervals(
                            fromMinutes + tzMinuteOffset,
                            toMinutes + tzMinuteOffset,
                            interval.getModeId(),
                            interval.getDaysBitMask(),
                            packedIntervals, false);
                    // Only an explicit FALSE counts as not fitting; a null result does not.
                    if(Boolean.FALSE.equals(success)) {
                        isOK = false;
                    }
                }
            }

            scheduleInfo.setUserIntervals(userIntervals);
            scheduleInfo.setPackedIntervals(packedIntervals);

            // The fitting flag controls whether refreshUI enables the next and skip buttons.
            this.isIntervalsFitting = isOK;

            refreshUIForScheduleIntervals();
            refreshUI(false);
        }

        /**
         * Adds a new interval for the mode covering 0 to 1439 with no days selected. The packed
         * list is unchanged until the user edits it, and the list is rebuilt so the new edit row
         * shows.
         */
        protected void actionAddIntervalEdit(HeatingModeEditData modeEdit) {
            if(scheduleInfo != null) {
                ScheduleIntervalEditData interval_tmp = new ScheduleIntervalEditData();
                interval_tmp.setScheduleId((schedule != null) ? schedule.getEntityId() : -1L);
                interval_tmp.setModeId(modeEdit.getMode().getEntityId());
                interval_tmp.setFromPackedMinutes(0L);
                interval_tmp.setToPackedMinutes(1439L);
                interval_tmp.setDaysBitMask(0L);

                this.scheduleInfo.getUserIntervals().add(interval_tmp);

                collectContentItems();
                refreshUI(true);
            }
        }

        /**
         * Removes an interval and rebuilds the packed list from a copy of the baseline. It first
         * lays a whole day of Comfort on all seven days, then every remaining user interval of any
         * mode, unwrapped and shifted as in afterIntervalEdited. Without a baseline list it
         * returns before removing anything.
         */
        protected void actionRemoveIntervalEdit(ScheduleIntervalEditData interval) {
            if((scheduleInfo == null) || (interval == null)) {
                return;
            }

            List<ScheduleInterval> packedIntervals = ScheduleInterval.deepCopy((scheduleInfoStarting != null) ? scheduleInfoStarting.getPackedIntervals() : null);
            List<ScheduleIntervalEditData> userIntervals = scheduleInfo.getUserIntervals();
            if((userIntervals == null) || (packedIntervals == null)) {
                return;
            }

            boolean isOK = true;
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            int tzMinuteOffset = ProjectUIUtils.getTimeZoneMinuteOffset(sharedData.getPreferences().getTimeZone());

            // Removes the given object from the working list; its row disappears when
            // collectContentItems runs below.
            userIntervals.remove(interval);

            EntityUtils.addRangeToScheduleIntervals(
                    tzMinuteOffset,            tzMinuteOffset + 1439,
                    DefaultHeatingModeType.Comfort.getId(),
                    127L,
                    packedIntervals, false);

            for(ScheduleIntervalEditData interval_tmp : userIntervals) {
                long fromMinutes = interval_tmp.getFromPackedMinutes();
                long toMinutes = interval_tmp.getToPackedMinutes();
                if(fromMinutes > toMinutes) {
                    toMinutes += 1440L;
                }
                Boolean success = EntityUtils.addRangeToScheduleIntervals(
                        fromMinutes + tzMinuteOffset,
                        toMinutes + tzMinuteOffset,
                        interval_tmp.getModeId(),
                        interval_tmp.getDaysBitMask(),
                        packedIntervals, false);
                if(Boolean.FALSE.equals(success)) {
                    isOK = false;
                }
            }

            scheduleInfo.setUserIntervals(userIntervals);
            scheduleInfo.setPackedIntervals(packedIntervals);

            this.isIntervalsFitting = isOK;

            collectContentItems();
            refreshUI(true);
        }

        /**
         * Asks before deleting, and removes the interval only on confirm. It logs and stops when
         * there is no interval or context.
         */
        protected void actionRemoveIntervalEditConfirm(ScheduleIntervalEditData interval) {
            Context context = getContext();
            if((interval == null) || (context == null)) {
                Log.e(LOG_TAG, "actionRemoveIntervalEditConfirm: unexpected state");
                return;
            }
            showConfirmationDialog(
                    context.getString(R.string.confirm_delete_interval_variation_title),
                    context.getString(R.string.confirm_delete_interval_variation_message),
                    false,
                    () -> actionRemoveIntervalEdit(interval),
                    null
            );
        }

        /**
         * Passes the comfort value and the working ScheduleInfo to the outer fragment. The next
         * page receives that ScheduleInfo as its baseline.
         */
        protected void actionNext() {
            FragBaseCommon.IRunnableWith<Pair<Integer, ScheduleInfo>> runnableNext = this.runnableNext;
            if(runnableNext != null) {
                runnableNext.run(new Pair<>(this.targetComfort, this.scheduleInfo));
            }
        }

        /**
         * Adapter for the interval rows. It reads the page's editMode and reducedModeEditCount,
         * and its click handlers call the page's edit actions.
         */
        class ContentAdapter extends RecyclerView.Adapter<FragScheduleAddHeating.ViewHolderContent> {
            private final View emptyView;
            private List<ContentWrapper> items;

            public ContentAdapter(View emptyView) {
                this.emptyView = emptyView;
            }

            /**
             * Stores the list by reference and redraws. The empty view, if there is one, shows
             * only when there are no rows.
             */
            public void setData(List<ContentWrapper> items) {
                this.items = items;
                if(getItemCount() > 0) {
                    if(this.emptyView != null) {
                        this.emptyView.setVisibility(View.GONE);
                    }
                } else {
                    if(this.emptyView != null) {
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
                notifyDataSetChanged();
            }

            @Override
            public int getItemViewType(int position) {
                ContentWrapper it = getItemByPosition(position);
                if((it != null) && (it.modeEdit != null)) {
                    if(it.intervalVariation != null) {
                        return VIEW_TYPE_EDIT;
                    } else if(it.addSingle != null) {
                        return VIEW_TYPE_ADD;
                    }
                }
                return -1;
            }

            /**
             * Shows a dialog with two 24-hour pickers preset from the interval. An end past
             * midnight is folded back: 1800 minutes is hour 30, which becomes 6, minute 0, so the
             * picker shows 06:00.
             */
            private void openPopup(Context context, HeatingModeEditData modeEdit, ScheduleIntervalEditData interval) {
                int fromMinutes = (int)(interval.getFromPackedMinutes());
                int fromHour = fromMinutes / 60;
                int fromMin = fromMinutes % 60;

                int toMinutes = (int)(interval.getToPackedMinutes());
                int toHour = toMinutes / 60;
                if(toHour >= 24) {
                    toHour -= 24;
                }
                int toMin = toMinutes % 60;

                final AppCompatDialog dialog = new AppCompatDialog(context);
                dialog.setCanceledOnTouchOutside(true);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.frag_schedule_edit_popup);

                CustomTimePicker timeFrom = (CustomTimePicker) dialog.findViewById(R.id.timePickerFrom);
                CustomTimePicker timeTo = (CustomTimePicker) dialog.findViewById(R.id.timePickerTo);

                // Listeners are cleared before the pickers are preset.
                timeFrom.setOnTimeChangedListener(null);
                timeFrom.setIs24HourView(true);
                timeFrom.setCurrentHour(fromHour);
                timeFrom.setCurrentMinute(fromMin);

                timeTo.setOnTimeChangedListener(null);
                timeTo.setIs24HourView(true);
                timeTo.setCurrentHour(toHour);
                timeTo.setCurrentMinute(toMin);

                Button buttonSave = (Button) dialog.findViewById(R.id.updateButton);

                // Reads both pickers as minutes of the day. An end of 00:00 means 1439, the end of
                // the day. An end earlier than the start is pushed into the next day: 22:00 to
                // 06:00 is stored as 1320 and 1800.
                View.OnClickListener onSaveListener = view -> {
                    long fromTotal = timeFrom.getCurrentTotalMinutes();
                    long toTotal = timeTo.getCurrentTotalMinutes();
                    if(toTotal == 0L) {
                        toTotal = 1439L;
                    }
                    if(fromTotal > toTotal) {
                        toTotal += 1440L;
                    }

                    interval.setFromPackedMinutes(fromTotal);
                    interval.setToPackedMinutes(toTotal);

                    afterIntervalEdited(interval);
                    // afterIntervalEdited has refreshed without handing rows to the adapter; this
                    // full refresh redraws the rows so the new times show.
                    refreshUI(true);

                    dialog.dismiss();
                };
                buttonSave.setOnClickListener(onSaveListener);

                dialog.show();
            }

            /**
             * Inflates the layout for the row type; for an unknown type no holder is made.
             */
            @Override
            public FragScheduleAddHeating.ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
                FragScheduleAddHeating.ViewHolderContent holder = null;
                if(viewType == VIEW_TYPE_EDIT) {
                    View root = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_interval_edit, parent, false);
                    holder = new FragScheduleAddHeating.ViewHolderEditInterval(root);
                } else if(viewType == VIEW_TYPE_ADD) {
                    View root = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_interval_add, parent, false);
                    holder = new FragScheduleAddHeating.ViewHolderAddInterval(root);
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(FragScheduleAddHeating.ViewHolderContent abstractHolder, int position) {
                int viewType = abstractHolder.getItemViewType();
                if(viewType == VIEW_TYPE_EDIT) {
                    ContentWrapper it = getItemByPosition(position);

                    HeatingModeEditData modeEdit = it.modeEdit;
                    ScheduleIntervalEditData intervalVariation = it.intervalVariation;

                    // Titles and rules follow the page's editMode, not the row's own mode; without
                    // an editMode the id is 0.
                    long modeEditId = (editMode != null) ? editMode.getMode().getEntityId() : 0L;
                    boolean isAwayMode = (modeEditId == DefaultHeatingModeType.Antifrost.getId());
                    boolean isSleepMode = (modeEditId == DefaultHeatingModeType.Reduced.getId());
                    // Title and subtitle show only on the first row, so they head the list once.
                    boolean isFirst = (position == 0);

                    long daysBitMask = (intervalVariation != null) ? intervalVariation.getDaysBitMask() : 0L;
                    // The delete button is hidden only on the sleep page while it has one Reduced
                    // interval or none. With two it shows, and on the away page it always shows.
                    boolean haveRemoveButton = (!isSleepMode || (reducedModeEditCount > 1));

                    FragScheduleAddHeating.ViewHolderEditInterval holder = (FragScheduleAddHeating.ViewHolderEditInterval) abstractHolder;

                    if (holder.textTitle != null) {
                        if (isSleepMode) {
                            holder.textTitle.setText(R.string.sleep_mode);
                        } else if (isAwayMode) {
                            holder.textTitle.setText(R.string.away_mode);
                        } else {
                            holder.textTitle.setText("");
                        }
                        holder.textTitle.setVisibility(isFirst ? View.VISIBLE : View.GONE);
                    }

                    if (holder.textSubTitle != null) {
                        if (isSleepMode) {
                            holder.textSubTitle.setText(R.string.schedule_add_mode_when_you_sleep);
                        } else if (isAwayMode) {
                            holder.textSubTitle.setText(R.string.schedule_add_mode_when_you_away);
                        } else {
                            holder.textSubTitle.setText("");
                        }
                        holder.textSubTitle.setVisibility(isFirst ? View.VISIBLE : View.GONE);
                    }

                    if (holder.buttonDelete != null) {
                        holder.buttonDelete.setVisibility(haveRemoveButton ? View.VISIBLE : View.GONE);
                        holder.buttonDelete.setOnClickListener((View view) -> actionRemoveIntervalEditConfirm(intervalVariation));
                    }

                    if((holder.timeTextviewfrom != null) && (holder.timeTextviewTo != null)) {
                        // Same minute-to-time folding as openPopup, so an end stored as 1800 is
                        // shown as 06:00.
                        int fromMinutes = (int) (intervalVariation.getFromPackedMinutes());
                        int fromHour = fromMinutes / 60;
                        int fromMin = fromMinutes % 60;

                        int toMinutes = (int) (intervalVariation.getToPackedMinutes());
                        int toHour = toMinutes / 60;
                        if (toHour >= 24) {
                            toHour -= 24;
                        }
                        int toMin = toMinutes % 60;

                        // Only hour and minute are set on the current date, then formatted with
                        // the user's time format, so only the time of day is shown.
                        SimpleDateFormat sdf = getSharedData().getPreferences().getTimeFormat();
                        Calendar cal = Calendar.getInstance();

                        cal.set(Calendar.HOUR_OF_DAY, fromHour);
                        cal.set(Calendar.MINUTE, fromMin);
                        holder.timeTextviewfrom.setText(sdf.format(cal.getTime()));

                        cal.set(Calendar.HOUR_OF_DAY, toHour);
                        cal.set(Calendar.MINUTE, toMin);
                        holder.timeTextviewTo.setText(sdf.format(cal.getTime()));

                        // Either time button opens the same dialog for this row's interval.
                        View.OnClickListener onTimeListener = (View v) -> openPopup(v.getContext(), modeEdit, intervalVariation);
                        holder.timeTextviewfrom.setOnClickListener(onTimeListener);
                        holder.timeTextviewTo.setOnClickListener(onTimeListener);
                    }

                    // Toggles 1 to 7 map to mask bits 0 to 6. Each click flips its bit in the
                    // interval itself and rebuilds the packed list: from mask 0, toggle 3 flips
                    // bit 2 and gives 4. The row is not rebound after the click; the toggle keeps
                    // its own checked state.
                    if (holder.toggleDay1 != null) {
                        holder.toggleDay1.setOnClickListener(null);
                        holder.toggleDay1.setChecked(MathUtils.isBitSet(daysBitMask, 0L));
                        holder.toggleDay1.setOnClickListener((View view) -> {
                            long daysBitMask_tmp = intervalVariation.getDaysBitMask();
                            daysBitMask_tmp = MathUtils.toggleBit(daysBitMask_tmp, 0L);
                            intervalVariation.setDaysBitMask(daysBitMask_tmp);

                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (holder.toggleDay2 != null) {
                        holder.toggleDay2.setOnClickListener(null);
                        holder.toggleDay2.setChecked(MathUtils.isBitSet(daysBitMask, 1L));
                        holder.toggleDay2.setOnClickListener((View view) -> {
                            long daysBitMask_tmp = intervalVariation.getDaysBitMask();
                            daysBitMask_tmp = MathUtils.toggleBit(daysBitMask_tmp, 1L);
                            intervalVariation.setDaysBitMask(daysBitMask_tmp);

                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (holder.toggleDay3 != null) {
                        holder.toggleDay3.setOnClickListener(null);
                        holder.toggleDay3.setChecked(MathUtils.isBitSet(daysBitMask, 2L));
                        holder.toggleDay3.setOnClickListener((View view) -> {
                            long daysBitMask_tmp = intervalVariation.getDaysBitMask();
                            daysBitMask_tmp = MathUtils.toggleBit(daysBitMask_tmp, 2L);
                            intervalVariation.setDaysBitMask(daysBitMask_tmp);

                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (holder.toggleDay4 != null) {
                        holder.toggleDay4.setOnClickListener(null);
                        holder.toggleDay4.setChecked(MathUtils.isBitSet(daysBitMask, 3L));
                        holder.toggleDay4.setOnClickListener((View view) -> {
                            long daysBitMask_tmp = intervalVariation.getDaysBitMask();
                            daysBitMask_tmp = MathUtils.toggleBit(daysBitMask_tmp, 3L);
                            intervalVariation.setDaysBitMask(daysBitMask_tmp);

                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (holder.toggleDay5 != null) {
                        holder.toggleDay5.setOnClickListener(null);
                        holder.toggleDay5.setChecked(MathUtils.isBitSet(daysBitMask, 4L));
                        holder.toggleDay5.setOnClickListener((View view) -> {
                            long daysBitMask_tmp = intervalVariation.getDaysBitMask();
                            daysBitMask_tmp = MathUtils.toggleBit(daysBitMask_tmp, 4L);
                            intervalVariation.setDaysBitMask(daysBitMask_tmp);

                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (holder.toggleDay6 != null) {
                        holder.toggleDay6.setOnClickListener(null);
                        holder.toggleDay6.setChecked(MathUtils.isBitSet(daysBitMask, 5L));
                        holder.toggleDay6.setOnClickListener((View view) -> {
                            long daysBitMask_tmp = intervalVariation.getDaysBitMask();
                            daysBitMask_tmp = MathUtils.toggleBit(daysBitMask_tmp, 5L);
                            intervalVariation.setDaysBitMask(daysBitMask_tmp);

                            afterIntervalEdited(intervalVariation);
                        });
                    }
                    if (holder.toggleDay7 != null) {
                        holder.toggleDay7.setOnClickListener(null);
                        holder.toggleDay7.setChecked(MathUtils.isBitSet(daysBitMask, 6L));
                        holder.toggleDay7.setOnClickListener((View view) -> {
                            long daysBitMask_tmp = intervalVariation.getDaysBitMask();
                            daysBitMask_tmp = MathUtils.toggleBit(daysBitMask_tmp, 6L);
                            intervalVariation.setDaysBitMask(daysBitMask_tmp);

                            afterIntervalEdited(intervalVariation);
                        });
                    }

                } else if(viewType == VIEW_TYPE_ADD) {
                    // Add row. When the mode has no intervals it shows the titles, the large
                    // mode-specific add button and the bottom space. Otherwise only the small add
                    // button shows. Both buttons add a whole-day interval with no days.
                    ContentWrapper it = getItemByPosition(position);

                    HeatingModeEditData modeEdit = it.modeEdit;
                    long modeEditId = (editMode != null) ? editMode.getMode().getEntityId() : 0L;
                    boolean isAwayMode = (modeEditId == DefaultHeatingModeType.Antifrost.getId());
                    boolean isSleepMode = (modeEditId == DefaultHeatingModeType.Reduced.getId());
                    boolean isSingle = Boolean.TRUE.equals(it.addSingle);

                    FragScheduleAddHeating.ViewHolderAddInterval holder = (FragScheduleAddHeating.ViewHolderAddInterval) abstractHolder;

                    if (holder.textTitle != null) {
                        if (isSleepMode) {
                            holder.textTitle.setText(R.string.sleep_mode);
                        } else if (isAwayMode) {
                            holder.textTitle.setText(R.string.away_mode);
                        } else {
                            holder.textTitle.setText("");
                        }
                        holder.textTitle.setVisibility(isSingle ? View.VISIBLE : View.GONE);
                    }

                    if (holder.textSubTitle != null) {
                        if (isSleepMode) {
                            holder.textSubTitle.setText(R.string.schedule_add_mode_when_you_sleep);
                        } else if (isAwayMode) {
                            holder.textSubTitle.setText(R.string.schedule_add_mode_when_you_away);
                        } else {
                            holder.textSubTitle.setText("");
                        }
                        holder.textSubTitle.setVisibility(isSingle ? View.VISIBLE : View.GONE);
                    }

                    if (holder.buttonAdd1 != null) {
                        holder.buttonAdd1.setVisibility(isSingle ? View.GONE : View.VISIBLE);
                        holder.buttonAdd1.setOnClickListener((View view) -> actionAddIntervalEdit(modeEdit));
                    }

                    if (holder.buttonAddGrad != null) {
                        if (isSleepMode) {
                            holder.buttonAddGrad.setText(R.string.add_sleep_mode);
                        } else if (isAwayMode) {
                            holder.buttonAddGrad.setText(R.string.add_away_mode);
                        } else {
                            holder.buttonAddGrad.setText(R.string.add_more_variations);
                        }
                        holder.buttonAddGrad.setVisibility(isSingle ? View.VISIBLE : View.GONE);
                        holder.buttonAddGrad.setOnClickListener((View view) -> actionAddIntervalEdit(modeEdit));
                    }

                    if (holder.spaceBottom != null) {
                        holder.spaceBottom.setVisibility(isSingle ? View.VISIBLE : View.GONE);
                    }
                }
            }

            @Override
            public int getItemCount() {
                return (items != null) ? items.size() : 0;
            }

            /**
             * Out-of-range positions give null, and getItemViewType then returns -1.
             */
            protected ContentWrapper getItemByPosition(int position) {
                if ((position >= 0) && (position < getItemCount())) {
                    return items.get(position);
                }
                return null;
            }
        }
    }

    /**
     * Common base type so the adapter can hold both kinds of row holder.
     */
    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {
        public ViewHolderContent(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views of an edit row, looked up once per holder. Any of them may be null if the layout lacks
     * the id, and the binder checks before use.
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

        public ViewHolderEditInterval(View root) {
            super(root);
            textTitle = (TextView) root.findViewById(R.id.text_title);
            textSubTitle = (TextView) root.findViewById(R.id.text_subtitle);
            buttonDelete = (ImageButton) root.findViewById(R.id.button_delete);
            timeTextviewfrom = (Button) root.findViewById(R.id.textViewFrom);
            timeTextviewTo = (Button) root.findViewById(R.id.textViewTo);
            toggleDay1 = (ToggleButton) root.findViewById(R.id.toggleDay1);
            toggleDay2 = (ToggleButton) root.findViewById(R.id.toggleDay2);
            toggleDay3 = (ToggleButton) root.findViewById(R.id.toggleDay3);
            toggleDay4 = (ToggleButton) root.findViewById(R.id.toggleDay4);
            toggleDay5 = (ToggleButton) root.findViewById(R.id.toggleDay5);
            toggleDay6 = (ToggleButton) root.findViewById(R.id.toggleDay6);
            toggleDay7 = (ToggleButton) root.findViewById(R.id.toggleDay7);
        }
    }

    /**
     * Views of an add row; the binder shows either the small button or the large one with titles
     * and space.
     */
    static class ViewHolderAddInterval extends ViewHolderContent {
        TextView textTitle;
        TextView textSubTitle;

        Button buttonAdd1;
        Button buttonAddGrad;
        Space spaceBottom;

        public ViewHolderAddInterval(View root) {
            super(root);
            textTitle = (TextView) root.findViewById(R.id.text_title);
            textSubTitle = (TextView) root.findViewById(R.id.text_subtitle);
            buttonAdd1 = (Button) root.findViewById(R.id.button_add1);
            buttonAddGrad = (Button) root.findViewById(R.id.button_add_grad);
            spaceBottom = (Space) root.findViewById(R.id.space_bottom);
        }
    }

    /**
     * One list row. An edit row has an interval; an add row has no interval and a non-null
     * addSingle. This decides the row type.
     */
    private static class ContentWrapper {
        HeatingModeEditData modeEdit;
        ScheduleIntervalEditData intervalVariation;
        Boolean addSingle;

        public ContentWrapper(HeatingModeEditData modeEdit,
                              ScheduleIntervalEditData intervalVariation,
                              Boolean addSingle) {
            this.modeEdit = modeEdit;
            this.intervalVariation = intervalVariation;
            this.addSingle = addSingle;
        }
    }

    private void updateTabFragSleepModeAddState(Integer targetComfort, ScheduleInfo scheduleInfo) {
        // The page is pushed new state each time it is entered moving forward.
        TabFragModeAdd fragSleepModeAdd = this.pagerAdapter.getFragSleepModeAdd();
        // The sleep page gets the Reduced mode as editMode, the shared modes, the comfort value,
        // and the schedule built by actionToSleepModeAdd. Its next step leads to the away page.
        if(fragSleepModeAdd != null) {
            fragSleepModeAdd.setState(null,
                    HeatingModeEditData.getById(this.relevantModes, DefaultHeatingModeType.Reduced.getId()),
                    this.relevantModes,
                    targetComfort,
                    scheduleInfo,
                    (Pair<Integer, ScheduleInfo> p) -> actionToAwayModeAdd(p.first, p.second));
        }
    }

    /**
     * Moves from the sleep page to the away page with the sleep page's working schedule. It logs
     * and stops when detached from a context.
     */
    protected void actionToAwayModeAdd(Integer targetComfort, ScheduleInfo scheduleInfo) {
        Context context = getContext();
        if(context == null) {
            Log.e(LOG_TAG, "actionToAwayModeAdd: unexpected state");
            return;
        }

        updateTabFragAwayModeAddState(targetComfort, scheduleInfo);
        setVisibleTab(TAB_NR_AWAY_MODE_ADD);
    }

    //endregion

    //region tab: away mode

    private void updateTabFragAwayModeAddState(Integer targetComfort, ScheduleInfo scheduleInfo) {
        // Called when moving forward from the sleep page.
        TabFragModeAdd fragAwayModeAdd = this.pagerAdapter.getFragAwayModeAdd();
        if(fragAwayModeAdd != null) {
            // The away page edits Antifrost, and its baseline is the sleep page's working
            // schedule, which already has the Reduced intervals packed in. Its next step leads to
            // the name page.
            fragAwayModeAdd.setState(null,
                    HeatingModeEditData.getById(this.relevantModes, DefaultHeatingModeType.Antifrost.getId()),
                    this.relevantModes,
                    targetComfort,
                    scheduleInfo,
                    (Pair<Integer, ScheduleInfo> p) ->
                            actionToAssignScheduleName(p.first, p.second));
        }
    }

    /**
     * Gives the name page the initial name, comfort value and finished schedule, then shows it.
     * Its done step leads to actionTryCreate. Without a context nothing moves.
     */
    protected void actionToAssignScheduleName(Integer targetComfort, ScheduleInfo scheduleInfo) {
        Context context = getContext();
        if(context == null) {
            Log.e(LOG_TAG, "actionToAssignScheduleName: unexpected state");
            return;
        }

        TabFragAssignScheduleName fragAssignScheduleName = this.pagerAdapter.getFragAssignScheduleName();
        if(fragAssignScheduleName != null) {
            fragAssignScheduleName.setState(this.newName,
                    targetComfort,
                    scheduleInfo,
                    (Pair<Pair<String, Integer>, ScheduleInfo> p) ->
                            actionTryCreate(p.first.first, p.first.second, p.second));
        }

        setVisibleTab(TAB_NR_ASSIGN_SCHEDULE_NAME);
    }

    //endregion

    //region tab: assign name

    public static class TabFragAssignScheduleName extends TabFragScheduleAddBasePaged {
        private TextView textMessage;
        private Button buttonOK;
        private TextInputLayout editScheduleNameLayout;
        private EditText editScheduleName;

        /**
         * Last name that passed validation, or null while the field is invalid. A non-null value
         * enables the done button.
         */
        private String editingScheduleName;
        private Integer targetComfort;
        private ScheduleInfo scheduleInfo;
        private FragBaseCommon.IRunnableWith<Pair<Pair<String, Integer>, ScheduleInfo>> runnableNext;

        /**
         * Null arguments keep the values held before, so going back and forward again keeps the
         * entered name only when newName is null.
         */
        public void setState(String scheduleName,
                             Integer targetComfort,
                             ScheduleInfo scheduleInfo,
                             FragBaseCommon.IRunnableWith<Pair<Pair<String, Integer>, ScheduleInfo>> runnableNext) {
            if(scheduleName != null) {
                this.editingScheduleName = scheduleName;
            }
            if(targetComfort != null) {
                this.targetComfort = targetComfort;
            }
            if(scheduleInfo != null) {
                this.scheduleInfo = scheduleInfo;
            }

            this.runnableNext = runnableNext;

            refreshUI(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if(sharedData == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup root = (ViewGroup)inflater.inflate(R.layout.frag_schedule_add_tab_assign_name, container, false);

            this.editScheduleNameLayout = (TextInputLayout)root.findViewById(R.id.editScheduleNameLayout);
            this.editScheduleName = (EditText)root.findViewById(R.id.editScheduleName);
            if(this.editScheduleName != null) {
                // Each text change runs validation on the current text.
                this.editScheduleName.addTextChangedListener(new TextEditValidator(
                        this.editScheduleName, this.editScheduleNameLayout) {
                    @Override
                    public void validate(EditText editText, TextInputLayout inputLayout, String text) {
                        if(text != null) {
                            TabFragAssignScheduleName.this.onChangingName(inputLayout, text);
                        }
                    }
                });
                // Enter or the done action also submits. Returning false lets the default editor
                // handling run as well.
                editScheduleName.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
                    if(((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        actionNext();
                    }
                    return false;
                });
            }

            this.textMessage = (TextView)root.findViewById(R.id.text_message);
            this.buttonOK = (Button)root.findViewById(R.id.button_ok);
            if(this.buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            refreshUI(true);

            return root;
        }

        @Override
        public void onDestroyView() {
            this.editScheduleNameLayout = null;
            this.editScheduleName = null;

            this.textMessage = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        /**
         * With isSetCache true, the held name is written into the field and focused; that setText
         * runs the validator again. Typing calls this with false, so the field is not rewritten
         * while the user edits it.
         */
        private void refreshUI(boolean isSetCache) {
            TextView textMessage = this.textMessage;
            if(textMessage != null) {
                String str = getString(R.string.heater_schedule_add_assign_name_subtitle);
                textMessage.setText(str);
            }
            if(isSetCache) {
                EditText editText = this.editScheduleName;
                if(editText != null) {
                    editText.setText(this.editingScheduleName);
                    editText.requestFocus();
                }
            }

            Button buttonOK = this.buttonOK;
            if(buttonOK != null) {
                if(this.editingScheduleName != null) {
                    buttonOK.setEnabled(true);
                    buttonOK.setText(R.string.button_im_done);
                } else {
                    buttonOK.setEnabled(false);
                    buttonOK.setText(R.string.button_im_ready);
                }
            }
        }

        /**
         * Normalizes the typed text and validates it. A valid name is stored and the error
         * cleared. An invalid one sets the name to null and shows the error, which disables the
         * done button.
         */
        protected void onChangingName(TextInputLayout inputLayout, String text) {
            Context context = (inputLayout != null) ? inputLayout.getContext() : null;

            if(context != null) {
                if(text != null) {
                    text = ProjectUIUtils.normalizeName(text, false, true, false);
                }
                int errorTextRes = validateName(text);
                if(errorTextRes == 0) {
                    this.editingScheduleName = text;
                    inputLayout.setError(null);
                } else {
                    this.editingScheduleName = null;
                    inputLayout.setError(context.getString(errorTextRes));
                }
            }
            refreshUI(false);
        }

        /**
         * Returns 0 for a valid name, or the message id. Empty gives validation_empty. The length
         * limit is checked on the HTTP-encoded form, so a name can fail even when its raw length
         * is within MAX_NAME_LENGTH.
         */
        private int validateName(String name) {
            int res = 0;
            if(TextUtils.isEmpty(name)) {
                res = R.string.validation_empty;
            } else {
                String encodedName = HTTPUtils.encodeHTTPString(name);
                if(encodedName.length() > ProjectPreferenceUtils.MAX_NAME_LENGTH) {
                    res = R.string.validation_too_long;
                }
            }
            return res;
        }

        protected void actionNext() {
            // Nothing happens while the name is invalid or was never set.
            if(this.editingScheduleName == null) {
                return;
            }
            FragBaseCommon.IRunnableWith<Pair<Pair<String, Integer>, ScheduleInfo>> runnableNext = this.runnableNext;
            if(runnableNext != null) {
                Pair<String, Integer> nameAndComfort = new Pair<>(this.editingScheduleName, targetComfort);
                runnableNext.run(new Pair<>(nameAndComfort, this.scheduleInfo));
            }
        }
    }

    /**
     * Sends the create request with the zone's group and id. It returns false without a request
     * when no zone is set.
     */
    protected boolean actionTryCreate(String scheduleName,
                                      Integer targetComfort,
                                      ScheduleInfo scheduleInfo) {
        if(this.zone == null) {
            return false;
        }
        Long groupId = this.zone.getEntity().getGroupId();
        long zoneId = this.zone.getEntityId();
        requestCreate(
                scheduleName,
                newDisplayCode,
                targetComfort,
                groupId,
                zoneId,
                scheduleInfo);
        return true;
    }

    /**
     * Callback of the mode fetch. On error the list becomes null, so the wizard goes on with no
     * modes. The result is applied only while visible and only for the same zone. afterRequest
     * runs in every case to close the request.
     */
    protected void afterGotZoneHeatingModes(List<HeatingModeWrapper> modeList,
                                            long zoneId,
                                            ClientErrorHolder errorHolder,
                                            long requestId) {
        if(ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("get heating modes", errorHolder);
            modeList = null;
        }
        if(!isBecameInvisible()
                && (this.zone != null) && this.zone.isEqualIdPrim(zoneId)) {
            afterGotZoneHeatingModes(modeList);
        }

        afterRequest(requestId);
    }

    /**
     * Drops the result once the fragment is no longer visible. Otherwise it rebuilds
     * relevantModes, refills the comfort page and shows it.
     */
    private void afterGotZoneHeatingModes(List<HeatingModeWrapper> heatingModes) {
        if(!isBecameInvisible()) {
            updateHeatingModeEditsData(heatingModes);
        } else {
            return;
        }

        updateTabFragComfortTempState();
        setVisibleTab(TAB_NR_COMFORT_TEMP);
    }

    /**
     * Keeps modes whose id is below 100 and not Off, and skips those without an id; a mode with id
     * 150 is dropped. The kept modes become new edit data in the shared list, in their original
     * order. Comfort, Reduced and Antifrost get their default temperatures as edit temperatures.
     */
    private void updateHeatingModeEditsData(List<HeatingModeWrapper> heatingModes) {
        int modeCount = (heatingModes != null) ? heatingModes.size() : 0;
        List<HeatingModeWrapper> filteredModes = new ArrayList<>(modeCount);
        if(modeCount > 0) {
            for (int i = 0; i < modeCount; i++) {
                HeatingModeWrapper mode = heatingModes.get(i);
                Long entityId = mode.getEntityId();
                if(entityId != null) {
                    long modeEntityId = entityId;
                    if((modeEntityId < 100L)
                            && (modeEntityId != DefaultHeatingModeType.Off.getId())) {
                        filteredModes.add(mode);
                    }
                }
            }
        }

        int filteredCount = filteredModes.size();
        this.relevantModes.clear();
        for(int i = 0; i < filteredCount; i++) {
            HeatingModeWrapper mode = filteredModes.get(i);
            HeatingModeEditData modeEdit = new HeatingModeEditData(mode, null, null);

            long entityId = mode.getId();
            if(entityId == DefaultHeatingModeType.Comfort.getId()) {
                modeEdit.setEditTargetTemp(DefaultHeatingModeType.Comfort.getDefaultTemperature());
            } else if(entityId == DefaultHeatingModeType.Reduced.getId()) {
                modeEdit.setEditTargetTemp(DefaultHeatingModeType.Reduced.getDefaultTemperature());
            } else if(entityId == DefaultHeatingModeType.Antifrost.getId()) {
                modeEdit.setEditTargetTemp(DefaultHeatingModeType.Antifrost.getDefaultTemperature());
            }

            this.relevantModes.add(modeEdit);
        }
    }

    /**
     * Uploads the interval info for a new schedule. A copy of the ScheduleInfo is sent with
     * removeUseless applied to its user intervals. A null ScheduleInfo sends nothing.
     */
    private void requestSetScheduleInfo(long scheduleId,
                                        ScheduleInfo scheduleInfo,
                                        Long groupId) {
        if(scheduleInfo != null) {
            scheduleInfo = scheduleInfo.deepCopy();

            List<ScheduleIntervalEditData> userIntervals = scheduleInfo.getUserIntervals();
            ScheduleIntervalEditDataUtils.removeUseless(userIntervals);
            scheduleInfo.setUserIntervals(userIntervals);

            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            SmartHeaterDataManager dataManager = sharedData.getDataManager();
            long requestId = beforeRequest(true);
            dataManager.setScheduleInfo(scheduleId, scheduleInfo, groupId,
                    (boolean result, long updatedScheduleId, ClientErrorHolder errorHolder)
                            -> afterSetScheduleInfo(result, updatedScheduleId, errorHolder, requestId));
        }
    }

    /**
     * An error shows a message and counts as failure; a refusal is only logged. On success, other
     * views are told the data changed, and the schedule is fetched to open it.
     */
    protected void afterSetScheduleInfo(boolean result, long scheduleId, ClientErrorHolder errorHolder, long requestId) {
        if(ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_schedule, "set schedule info", errorHolder);
            result = false;
        } else if(!result) {
            Log.e(LOG_TAG, "Server refused to update schedule info");
        }
        if(result) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = sharedData.getDoAfterInvalidatedData();
            if(doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }
            requestSchedule(scheduleId);
        }
        afterRequest(requestId);
    }

    /**
     * Fetches the schedule by id; afterGotSchedule receives it along with this request's id.
     */
    private void requestSchedule(long scheduleId) {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        SmartHeaterDataManager dataManager = sharedData.getDataManager();
        long requestId = beforeRequest(true);
        dataManager.getScheduleImmediate(scheduleId,
                (ScheduleWrapper schedule, long fetchedScheduleId, ClientErrorHolder errorHolder)
                        -> afterGotSchedule(schedule, fetchedScheduleId, errorHolder, requestId));
    }

    /**
     * Opens the created schedule on the FragSchedule page. Its delegate passes activation and
     * manual control to this wizard's delegate. Without a schedule, when invisible or without a
     * zone, the wizard stays open.
     */
    private void afterGotSchedule(ScheduleWrapper schedule, long scheduleId, ClientErrorHolder errorHolder, long requestId) {
        if(ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("get heating modes", errorHolder);
            schedule = null;
        }
        ScheduleWrapper fetchedSchedule = schedule;
        if((fetchedSchedule != null) && !isBecameInvisible() && (this.zone != null)) {
            FragSchedule fragSchedule = new FragSchedule();
            fragSchedule.setState(fetchedSchedule,
                    this.zone,
                    null,
                    true,
                    getContext(),
                    new FragSchedule.IDelegate() {
                        @Override
                        public void afterScheduleUpdated(ScheduleWrapper schedule) {
                        }
                        @Override
                        public void afterScheduleDeleted(ScheduleWrapper schedule) {
                        }
                        @Override
                        public void setActiveSchedule(ScheduleWrapper schedule) {
                            FragScheduleAddHeating.this.delegate.setActiveSchedule(fetchedSchedule);
                        }
                        @Override
                        public void setManualControl(boolean isOn) {
                            FragScheduleAddHeating.this.delegate.setManualControl(isOn);
                        }
                    });

            // Flag set before moving forward, so when this fragment is shown again it steps back
            // out of the wizard.
            isDoBackOnVisible = true; // special case

            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            sharedData.getDoForward().run(fragSchedule, false);
        }

        afterRequest(requestId);
    }

    /**
     * Creates the schedule with the user's comfort value and the default Reduced and Antifrost
     * temperatures. The request id goes into the call and comes back in the callback. The
     * ScheduleInfo is held by the callback for the upload after creation.
     */
    private void requestCreate(String scheduleName,
                               String displayCode,
                               Integer targetComfort,
                               Long groupId,
                               long zoneId,
                               ScheduleInfo scheduleInfo) {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        SmartHeaterDataManager dataManager = sharedData.getDataManager();

        int targetReduced = DefaultHeatingModeType.Reduced.getDefaultTemperature();
        int targetAntifrost = DefaultHeatingModeType.Antifrost.getDefaultTemperature();
        long requestId = beforeRequest(true);
        dataManager.scheduleAddForZone(groupId, zoneId, scheduleName, displayCode,
                targetComfort, targetReduced, targetAntifrost,
                requestId,
                (Long scheduleId, long returnedRequestId, ClientErrorHolder errorHolder)
                        -> afterCreateRequest(scheduleId, returnedRequestId, errorHolder, scheduleInfo));
    }

    /**
     * An error shows a message and stops the flow. With a new id, other views are told the data
     * changed and the intervals are uploaded with no group id. The request is closed in every
     * case.
     */
    protected void afterCreateRequest(Long scheduleId,
                                      long requestId,
                                      ClientErrorHolder errorHolder,
                                      ScheduleInfo scheduleInfo) {
        if(ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_creating_schedule, "create schedule", errorHolder);
            scheduleId = null;
        }
        if(scheduleId != null) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = sharedData.getDoAfterInvalidatedData();
            if(doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }
            requestSetScheduleInfo(scheduleId, scheduleInfo, null);
        }
        afterRequest(requestId);
    }

    //endregion

    private static class ScheduleAddPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page instances, created on first request and then reused. The outer fragment pushes
         * state into the same objects the pager shows, through the getters below.
         */
        private FragScheduleAddHeating.TabFragStartingInfo fragStartingInfo;
        private FragScheduleAddHeating.TabFragComfortTemp fragComfortTemp;
        private FragScheduleAddHeating.TabFragModeAdd fragSleepModeAdd;
        private FragScheduleAddHeating.TabFragModeAdd fragAwayModeAdd;
        private FragScheduleAddHeating.TabFragAssignScheduleName fragAssignScheduleName;

        public ScheduleAddPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Maps page indices to pages; an unknown index gets the starting page.
            switch (position) {
            case TAB_NR_STARTING_INFO:
                return getFragStartingInfo();
            case TAB_NR_COMFORT_TEMP:
                return getFragComfortTemp();
            case TAB_NR_SLEEP_MODE_ADD:
                return getFragSleepModeAdd();
            case TAB_NR_AWAY_MODE_ADD:
                return getFragAwayModeAdd();
            case TAB_NR_ASSIGN_SCHEDULE_NAME:
                return getFragAssignScheduleName();
            default:
                return getFragStartingInfo();
            }
        }

        @Override
        public int getCount() {
            // Five pages, matching the tab indices 0 to 4.
            return 5;
        }

        public FragScheduleAddHeating.TabFragStartingInfo getFragStartingInfo() {
            if(fragStartingInfo == null) {
                fragStartingInfo = new FragScheduleAddHeating.TabFragStartingInfo();
            }
            return fragStartingInfo;
        }

        public FragScheduleAddHeating.TabFragComfortTemp getFragComfortTemp() {
            if(fragComfortTemp == null) {
                fragComfortTemp = new FragScheduleAddHeating.TabFragComfortTemp();
            }
            return fragComfortTemp;
        }

        public FragScheduleAddHeating.TabFragModeAdd getFragSleepModeAdd() {
            if(fragSleepModeAdd == null) {
                fragSleepModeAdd = new FragScheduleAddHeating.TabFragModeAdd();
            }
            return fragSleepModeAdd;
        }

        public FragScheduleAddHeating.TabFragModeAdd getFragAwayModeAdd() {
            if(fragAwayModeAdd == null) {
                fragAwayModeAdd = new FragScheduleAddHeating.TabFragModeAdd();
            }
            return fragAwayModeAdd;
        }

        public FragScheduleAddHeating.TabFragAssignScheduleName getFragAssignScheduleName() {
            if(fragAssignScheduleName == null) {
                fragAssignScheduleName = new FragScheduleAddHeating.TabFragAssignScheduleName();
            }
            return fragAssignScheduleName;
        }
    }
}
