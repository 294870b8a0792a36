/*
 * Edits one schedule's name and intervals, either for a heater zone or for a plug device whose
 * schedule is passed together with the device. setState must run before the view is built. It
 * deep-copies the starting ScheduleInfo into a working copy, derives the per-mode user interval
 * rows, decides which modes start expanded and builds the flat row list that ContentAdapter shows.
 * Each edit made through the rows, the time popup or the day toggles rebuilds the working packed
 * intervals from the starting packed intervals and records whether every range still fits; the
 * schedule bars and a top warning snackbar follow those flags. Nothing is sent while editing. When
 * the screen is removed, a valid changed name and modified, fitting intervals go to the server,
 * and the reply callbacks notify IDelegate.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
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
import com.ralnerix.smarthome.heater.data.HeatingModeWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.utils.ScheduleIntervalEditDataUtils;
import com.ralnerix.smarthome.heater.views.CustomTimePicker;
import com.ralnerix.smarthome.heater.views.TextEditValidator;
import com.ralnerix.smarthome.heater.views.WeeklyScheduleBarsView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The UI logic to edit schedule variations.
 * <p>
 * Can also be used to edit plug schedules (pass device != null).
 */
public class FragScheduleEdit extends FragBaseMain {

    private static final String LOG_TAG = "FragScheduleEdit";


    // Data passed through public state
    private ZoneWrapper zone;
    /**
     * Non-null when a device's schedule is edited. Combined with isSomePlug it selects the plug
     * rules: only the Antifrost mode is listed and Off is the base fill of the week. It also
     * supplies the plug schedule id when schedule is null.
     */
    private DeviceWrapper device;
    /**
     * The edited schedule wrapper. Its id is used for name, fetch and delete requests, and it is
     * preferred over the device's plug schedule id when intervals are saved. A null value hides
     * nothing by itself, but delete, rename and adding rows all return early without it.
     */
    private ScheduleWrapper schedule;

    // Schedule info as it was before editing
    private ScheduleInfo scheduleInfoStarting;

    // Working copy of the schedule info being edited
    private ScheduleInfo scheduleInfo;

    /**
     * Mode edit data shared by the schedule bars and the rows. setState writes each entry's
     * expanded flag, and actionToggleMore flips it later.
     */
    private List<HeatingModeEditData> relevantModes;
    /**
     * The validated, normalized name typed by the user, or null when there is no valid pending
     * name. transferData sends it only when it differs from the schedule's current name.
     */
    private String editingScheduleName;

    /**
     * Receives the results of fetch, interval save and delete; it may be null, and every call site
     * checks for that.
     */
    private IDelegate delegate;

    // track if something was really changed in intervals/modes
    private boolean isIntervalsModified;

    // track if the edited intervals fit into the packed schedule
    private boolean isIntervalsModifiedFitting;

    // UI handling
    private Snackbar tooManyVariationsAlert;
    /**
     * Set to true when the warning is shown and reset by the snackbar's dismiss callback, so only
     * one warning is built while one is visible.
     */
    private boolean isShowingAlertSnackbar = false;

    // Reference widgets
    private TextInputLayout editNameLayout;
    private EditText editName;
    /**
     * Draws the working copy's packed intervals with the colours of the relevant modes.
     */
    private WeeklyScheduleBarsView scheduleBars;
    private RecyclerView recyclerView;
    private Button buttonDelete;
    private View textTooManyIntervals;

    // aliases we use to provide content to the RecyclerView
    private ContentAdapter listAdapter;
    /**
     * Flat row list built by collectContentItems. The adapter holds this same list object, so the
     * list is cleared and refilled rather than replaced.
     */
    private List<ContentWrapper> contentItems;

    // numbers of away and sleep variations in the content items
    protected int antifrostModeEditCount;
    /**
     * Both counts include only interval rows listed under expanded modes, because they are counted
     * while rows are collected. reducedModeEditCount decides whether a sleep row shows its delete
     * button.
     */
    protected int reducedModeEditCount;

    /**
     * Public method by which you can use this fragment. Must use this method after creating the fragment.
     *
     * @param schedule
     * @param zone
     * @param device                 the plug device whose schedule is edited, or null
     * @param scheduleInfoStarting
     * @param relevantModes
     * @param timeZone
     * @param zonesWithSharedPlugOut
     * @param delegate
     */
    public void setState(ScheduleWrapper schedule, ZoneWrapper zone, DeviceWrapper device,
                         ScheduleInfo scheduleInfoStarting,
                         List<HeatingModeEditData> relevantModes,
                         TimeZone timeZone,
                         List<ZoneWrapper> zonesWithSharedPlugOut,
                         IDelegate delegate) {
        this.schedule = schedule;
        this.zone = zone;
        this.device = device;

        this.scheduleInfoStarting = scheduleInfoStarting;
        // Edits go to a deep copy, so scheduleInfoStarting keeps the packed intervals that every
        // later rebuild starts from.
        this.scheduleInfo = scheduleInfoStarting.deepCopy();
        this.relevantModes = relevantModes;
        if (zonesWithSharedPlugOut != null) {
            // Extra zones are appended to the inherited zones list; a null parameter adds nothing.
            zones.addAll(zonesWithSharedPlugOut);
        }

        this.delegate = delegate;

        // A name typed on an earlier use is forgotten, so the field starts with the schedule's own
        // name.
        editingScheduleName = null;

        // We're a device _and_ this is a plug
        boolean isPlug = device != null && device.isSomePlug();

        // Fill the user interval edit data
        if (scheduleInfo.getUserIntervals() == null || scheduleInfo.getUserIntervals().isEmpty() || !isPlug) {
            // Heaters always get rows recomputed from the packed intervals, while a plug keeps
            // rows it already has. The id comes from the schedule, otherwise from the device's
            // plug schedule, and 0 is passed when neither provides one.
            Long scheduleId = null;
            if (this.schedule != null) {
                scheduleId = this.schedule.getEntityId();
            } else if (this.device != null) {
                scheduleId = this.device.getEntity().getPlugScheduleId();
            }

            // Converts the packed intervals into editable rows for the relevant modes, using the
            // preferred time zone.
            List<ScheduleIntervalEditData> userIntervals = ScheduleIntervalEditDataUtils.calculateIntervalEdits(
                    scheduleInfo.getPackedIntervals(), relevantModes, timeZone, scheduleId != null ? scheduleId : 0);

            scheduleInfo.setUserIntervals(userIntervals);
        }

        // Expand the mode wrappers if necessary

        this.isIntervalsModified = false;
        // Nothing counts as modified yet, so leaving the screen without edits sends no intervals
        // and shows no warning.
        this.isIntervalsModifiedFitting = false;

        this.contentItems = new ArrayList<>();

        // Reset here and recomputed by collectContentItems at the end of setState.
        antifrostModeEditCount = 0;
        reducedModeEditCount = 0;

        // Expansion rules: a plug expands only Antifrost. A heater expands a non-Comfort mode when
        // at least one user row uses its id, and Comfort stays collapsed. Example: if rows exist
        // only for Reduced, Reduced is expanded while Antifrost and Comfort are collapsed.
        if (relevantModes != null && relevantModes.size() > 0) {
            for (HeatingModeEditData modeEdit : relevantModes) {
                long modeId = modeEdit.getMode().getEntityId();
                boolean expanded = false;
                if (isPlug) {
                    // Plugs only expand the antifrost mode
                    expanded = modeId == DefaultHeatingModeType.Antifrost.getId();
                } else if (modeId != DefaultHeatingModeType.Comfort.getId()) {
                    // Show other modes than comfort if they are used
                    if (scheduleInfo != null && scheduleInfo.getUserIntervals() != null) {
                        for (ScheduleIntervalEditData intervalEdit : scheduleInfo.getUserIntervals()) {
                            if (modeId == intervalEdit.getModeId()) {
                                expanded = true;
                                break;
                            }
                        }
                    }
                }
                // Every relevant mode gets an explicit value, so an expanded flag left over from
                // an earlier use is overwritten.
                modeEdit.setExpanded(expanded);
            }
        }

        // And finally collect our data representation items
        collectContentItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data there are no preferences or data manager to read, so a blank layout
        // is returned and no widget is bound.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_schedule_edit, container, false);
        setProgressContentView(rootView);

        editNameLayout = (TextInputLayout) rootView.findViewById(R.id.editNameLayout);

        editName = (EditText) rootView.findViewById(R.id.editName);
        if (editName != null) {
            // Each text change is passed to onChangingName, which either shows a validation error
            // or stores the normalized name for saving.
            editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                @Override
                public void validate(EditText editText, TextInputLayout inputLayout, String text) {
                    if (text != null) {
                        onChangingName(inputLayout, text);
                    }
                }
            });
        }

        scheduleBars = (WeeklyScheduleBarsView) rootView.findViewById(R.id.view_schedule_bars);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false); // still within scrollable

            Context context = container.getContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            // With change animations off, rows rebound after notifyDataSetChanged are redrawn in
            // place without a cross-fade.
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                // Disable change animations
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }

            // No empty view is given, so setData only toggles the list's own visibility.
            listAdapter = new ContentAdapter(null, recyclerView);
            boolean isPlug = device != null && device.isSomePlug();
            listAdapter.setData(contentItems, isPlug);
            recyclerView.setAdapter(listAdapter);
        }

        textTooManyIntervals = rootView.findViewById(R.id.text_too_many_intervals);

        buttonDelete = (Button) rootView.findViewById(R.id.button_delete);
        if (buttonDelete != null) {
            // The button only asks for confirmation; the delete request is sent from the dialog's
            // positive action.
            buttonDelete.setOnClickListener(view -> actionConfirmDelete());
        }

        // Passing false keeps a name typed before the view was recreated. refreshUI then fills the
        // bars, the mode rows and the warning state.
        refreshUIForSchedule(false);
        refreshUI(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The warning needs the attached view, so it is refreshed once the view is in place.
        refreshUIForScheduleIntervals();
    }

    @Override
    public void onDestroyView() {
        // Widget references are dropped because the fragment object can outlive its view. Each
        // refresh method checks them for null before use.
        this.editNameLayout = null;
        this.editName = null;
        this.scheduleBars = null;
        this.recyclerView = null;
        this.listAdapter = null;

        this.buttonDelete = null;

        // An open warning is dismissed so it does not stay on screen once this view is gone.
        if (this.tooManyVariationsAlert != null) {
            this.tooManyVariationsAlert.dismiss();
        }

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        // With a schedule the title is its stored name, not the name being typed; otherwise a
        // generic edit title is used.
        if (schedule != null) {
            return schedule.getEntity().getName();
        } else {
            return context.getString(R.string.edit_program);
        }
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // Removing the screen is the save point for this editor: the pending name and intervals
        // are sent before the base class finishes the removal.
        transferData(true);
        super.beforeRemove(byBackKey);
    }

    /**
     * Sends the name only when it is valid and differs from the schedule's name, and sends
     * intervals only when an edit happened and every range fitted. With saveOnServer false nothing
     * is done.
     */
    private void transferData(boolean saveOnServer) {
        if (saveOnServer) {
            // Save name
            if (editingScheduleName != null && schedule != null && !editingScheduleName.equals(schedule.getEntity().getName())) {
                requestSetNames(editingScheduleName, schedule.getEntity().getCode(), schedule.getEntity().getDescription());
            }
            // Save intervals
            if (isIntervalsModified && isIntervalsModifiedFitting) {
                // Intervals that were modified but do not fit are not sent; the warning snackbar
                // was shown for them instead.
                requestSetScheduleInfo();
            }
        }
    }


    /**
     * Called after rows or modes change. modesChanged true rebinds the adapter to the rebuilt row
     * list before the bars and the warning are refreshed.
     */
    private void refreshUI(boolean modesChanged) {
        boolean hasZone = zone != null;

        // INVISIBLE keeps the button's space in the layout; delete is offered only when a zone is
        // set.
        if (buttonDelete != null) buttonDelete.setVisibility(hasZone ? View.VISIBLE : View.INVISIBLE);

        if (scheduleBars != null) {
            // getSharedData is read without a null check, so this path relies on onCreateView
            // having passed its shared-data check first.
            TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
            scheduleBars.setCommonData(timeZone, false, null);
        }

        refreshUIForModes(modesChanged);
        refreshUIForScheduleIntervals();
    }

    /**
     * With scheduleFromServerChanged the typed name is discarded so the freshly fetched name
     * replaces it. Otherwise a pending typed name wins over the stored name, and an empty string
     * is shown when there is no schedule.
     */
    private void refreshUIForSchedule(boolean scheduleFromServerChanged) {
        if (scheduleFromServerChanged) {
            editingScheduleName = null;
        }
        if (editName != null) {
            String name = editingScheduleName;
            if (name == null) {
                if (schedule != null) {
                    name = schedule.getEntity().getName();
                } else {
                    name = "";
                }
            }
            editName.setText(name);
        }
    }

    /**
     * Keeps the rows and the bars in line with relevantModes. The row list must already be rebuilt
     * by collectContentItems before this runs with modesChanged true.
     */
    private void refreshUIForModes(boolean modesChanged) {
        List<HeatingModeEditData> relevantModeEdits = relevantModes;

        if (modesChanged && listAdapter != null && relevantModes != null) {
            boolean isPlug = device != null && device.isSomePlug();
            listAdapter.setData(contentItems, isPlug);
        }

        if (scheduleBars != null && relevantModeEdits != null) {
            // The third argument is true for any device, whether or not it is a plug.
            scheduleBars.setModes(relevantModeEdits, true, device != null);
        }
    }

    /**
     * Pushes the working packed intervals to the bars and syncs the warning with the two flags:
     * modified and not fitting shows it, and any other state dismisses an open one.
     */
    private void refreshUIForScheduleIntervals() {
        if (scheduleBars != null && scheduleInfo != null && scheduleInfo.getPackedIntervals() != null) {
            if (relevantModes != null) {
                scheduleBars.setModes(relevantModes, true, device != null);
            }
            scheduleBars.setIntervals(scheduleInfo.getPackedIntervals());
        }

        if (isIntervalsModified && !isIntervalsModifiedFitting) {
            showTooManyVariationsSnackbar();
        } else {
            if (isShowingAlertSnackbar) {
                tooManyVariationsAlert.dismiss();
            }
        }
    }

    /**
     * Builds an indefinite snackbar with empty text and places the warning layout before the
     * snackbar's own content, so on the transparent background only the custom view is seen.
     */
    private void showTooManyVariationsSnackbar() {
        // Show it at top and until dismissed
        if (!isShowingAlertSnackbar && getView() != null) {
            // LENGTH_INDEFINITE keeps the bar up until a tap, the next fitting refresh or the
            // destruction of the view dismisses it.
            tooManyVariationsAlert = Snackbar.make(getView(), "", Snackbar.LENGTH_INDEFINITE);
            tooManyVariationsAlert.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    isShowingAlertSnackbar = false;
                }
            });
            View customView = getLayoutInflater().inflate(R.layout.dialog_too_many_variations_warning, null);

            tooManyVariationsAlert.getView().setBackgroundColor(Color.TRANSPARENT); // Transparent
            // A tap anywhere on the bar dismisses it, and the callback above then clears the
            // showing flag.
            tooManyVariationsAlert.getView().setOnClickListener(v -> tooManyVariationsAlert.dismiss());

            // Change its position
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tooManyVariationsAlert.getView().getLayoutParams();
            params.gravity = Gravity.TOP;
            // Fade mode replaces the default slide animation for the top-positioned bar.
            tooManyVariationsAlert.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE);
            tooManyVariationsAlert.getView().setLayoutParams(params);

            Rect rect = new Rect();
            FrameLayout frame = (FrameLayout) tooManyVariationsAlert.getView();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); // get actual status bar height
            // rect.top is the top of the visible window area, so padding the bar by it keeps the
            // warning below the status bar. Index 0 puts the custom view before the snackbar's own
            // children.
            frame.setPadding(0, rect.top, 0 ,0);
            frame.addView(customView, 0);

            tooManyVariationsAlert.show();

            isShowingAlertSnackbar = true;
        }
    }

    // Input manipulation

    private int validateName(String text) {
        // Returns a string resource id for the error, or 0 when the name is valid. Empty or null
        // text fails first, then the length check is applied.
        if (TextUtils.isEmpty(text)) {
            return R.string.validation_empty;
        }
        // Limit on the encoded length
        if (HTTPUtils.encodeHTTPString(text).length() > ProjectPreferenceUtils.MAX_NAME_LENGTH) {
            return R.string.validation_too_long;
        }
        return 0;
    }

    protected void onChangingName(TextInputLayout inputLayout, String text) {

        // Without the layout there is no context for the error text, so nothing is validated or
        // stored.
        Context context = null;
        if (inputLayout != null) {
            context = inputLayout.getContext();
        }
        if (context == null) {
            return;
        }

        String prettyText = text;
        if (prettyText != null) {
            // The name is normalized before validation, so the stored and sent value is the
            // normalized text, not the raw input.
            prettyText = ProjectUIUtils.normalizeName(prettyText, false, true, false);
        }
        int validationStringId = validateName(prettyText);

        if (validationStringId != 0) {
            String errorString = context.getString(validationStringId);
            inputLayout.setError(errorString);
            // An invalid name clears the pending name, so leaving the screen keeps the old name on
            // the server instead of sending the invalid one.
            editingScheduleName = null;
        } else {
            inputLayout.setError(null);
            editingScheduleName = prettyText;
        }
    }

    // Content items work

    private static final int VIEW_TYPE_MODE = 0;
    /**
     * Along with VIEW_TYPE_MODE these map the field patterns of ContentWrapper to row layouts;
     * getItemViewType does the mapping.
     */
    private static final int VIEW_TYPE_EDIT = 1;
    private static final int VIEW_TYPE_ADD = 2;
    private static final int VIEW_TYPE_SEPARATOR = 3;

    /**
     * Rebuilds the flat list in mode order. Each mode gets a header row; an expanded mode then
     * gets its interval rows plus one add row; each mode ends with a separator. Example for a
     * heater with Comfort, Reduced (two rows, expanded) and Antifrost (collapsed): Comfort header,
     * separator, Reduced header, edit, edit, add, separator, Antifrost header, separator.
     */
    private void collectContentItems() {
        // Collect items which we will use to provide for RecyclerView
        int modeEditCount = relevantModes != null ? relevantModes.size() : 0;

        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }

        // The counters are local, so the fields change only once the full pass is done.
        int antifrostCount = 0;
        int reducedCount = 0;

        if (modeEditCount > 0) {
            boolean isPlug = device != null && device.isSomePlug();

            for (HeatingModeEditData modeEdit : relevantModes) {
                // Determine parent wrapper & whether we add interval edits
                long modeId = modeEdit.getMode().getEntityId() != null ? modeEdit.getMode().getEntityId() : -1;
                // For plugs every mode other than Antifrost is skipped entirely, including its
                // header and separator.
                if (isPlug && modeId != DefaultHeatingModeType.Antifrost.getId()) {
                    continue;
                }

                // Header row: only modeEdit is set.
                contentItems.add(new ContentWrapper(modeEdit, null, null, false));

                if (modeEdit.isExpanded()) {
                    // Add interval edits
                    boolean hasUserIntervalVariations = false; // add dummy item at the end (the add single item)

                    if (scheduleInfo != null && scheduleInfo.getUserIntervals() != null) {
                        for (ScheduleIntervalEditData intervalVariation : scheduleInfo.getUserIntervals()) {

                            if (modeId == intervalVariation.getModeId()) {
                                hasUserIntervalVariations = true;

                                // isFirst marks only the first Antifrost row and the first Reduced
                                // row in the whole list, so their explaining subtitle appears
                                // once. Rows of other modes never get it.
                                boolean isFirstClarification = false;
                                if (modeId == DefaultHeatingModeType.Antifrost.getId()) {
                                    antifrostCount++;
                                    isFirstClarification = antifrostCount == 1;
                                } else if (modeId == DefaultHeatingModeType.Reduced.getId()) {
                                    reducedCount++;
                                    isFirstClarification = reducedCount == 1;
                                }

                                contentItems.add(new ContentWrapper(modeEdit, intervalVariation, null, isFirstClarification));
                            }
                        }
                    }

                    // The add row's addSingle is TRUE when the mode has no rows yet, which makes
                    // it show the large labelled button and subtitle instead of the small button.
                    contentItems.add(new ContentWrapper(modeEdit, null, !hasUserIntervalVariations, false));
                }

                // Separator row: all fields are null.
                contentItems.add(new ContentWrapper(null, null, null, false));
            }
        }

        // The totals are written back to the fields the adapter reads when it binds edit rows.
        antifrostModeEditCount = antifrostCount;
        reducedModeEditCount = reducedCount;
    }


    // Server requests

    private void tryRequestSchedule() {
        // Final so the callback lambda can capture it. It is assigned only on the path that sends
        // the request; without a schedule id nothing is requested.
        final long requestId;

        if (schedule != null && schedule.getEntityId() != null) {
            SmartHeaterDataManager client = getSharedData().getDataManager();
            // The request id from beforeRequest is passed as requestId so afterRequest closes
            // this same request. The callback's second argument arrives as scheduleId.
            requestId = beforeRequest(true);
            client.getScheduleImmediate(schedule.getEntityId(), (result, scheduleId, err) -> {
                afterGotSchedule(result, scheduleId, err, requestId);
            });
        }
    }

    /**
     * On error the fetched value is dropped, so only afterRequest runs. A result is applied only
     * when it carries the edited schedule's id: its content is copied into the existing wrapper
     * object so every holder of that wrapper sees it, then the name field is reset and the
     * delegate is told.
     */
    protected void afterGotSchedule(ScheduleWrapper scheduleFetched, long scheduleId, ClientErrorHolder err, long requestId) {
        if (ProjectUIUtils.isError(err)) {
            showCommonErrorMessage(R.string.toast_error_getting_schedule, "get schedule", err);
            scheduleFetched = null;
        }

        // Do we need to save it?
        if (scheduleFetched != null && schedule != null && schedule.isEqualId(scheduleFetched.getEntityId())) {
            // When the data manager returns the same wrapper object, the content is already in
            // place and nothing is copied.
            if (scheduleFetched != schedule) {
                EntityUtils.copyScheduleContent(scheduleFetched.getEntity(), schedule.getEntity());
            }
            // and request UI update
            if (!isBecameInvisible()) {
                refreshUIForSchedule(true);
            }
            if (delegate != null) {
                delegate.afterScheduleUpdated(scheduleFetched);
            }
        }

        // Runs on every path, closing the request opened by beforeRequest in tryRequestSchedule.
        afterRequest(requestId);
    }

    /**
     * Sends name, code and description together, with a null description sent as an empty string.
     * A schedule id is required, so a plug edit without a schedule never sends a name.
     */
    private void requestSetNames(String name, String code, String description) {

        if (schedule != null && schedule.getEntityId() != null) {
            if (description == null) {
                description = "";
            }
            SmartHeaterDataManager client = getSharedData().getDataManager();
            long requestId = beforeRequest(false);
            client.setScheduleNames(schedule.getEntityId(), name, code, description,
                    (result, scheduleId, err) -> {
                        afterSetScheduleNames(result,scheduleId, err, requestId);
                    });
        }
    }

    /**
     * A false result or an error both skip the invalidation hook. Whatever the outcome, a matching
     * schedule id triggers a fresh fetch, so the shown name follows the server's state.
     */
    protected void afterSetScheduleNames(boolean success, long scheduleId, ClientErrorHolder err, long requestId) {

        boolean isOk = success;

        if (ProjectUIUtils.isError(err)) {
            showCommonErrorMessage(R.string.toast_error_updating_schedule, "set schedule names", err);
            isOk = false;
        }

        if (isOk) {
            // The shared after-invalidation hook is optional and is run with this fragment.
            FragBaseCommon.IRunnableWithFragment runnable = getSharedData().getDoAfterInvalidatedData();
            if (runnable != null) {
                runnable.run(this, false);
            }
        }

        if (schedule != null && schedule.isEqualIdPrim(scheduleId)) {
            tryRequestSchedule();
        }

        afterRequest(requestId);
    }


    /**
     * Uses the schedule's id, or for a device edit the device's plug schedule id. With neither id,
     * or without a working copy, nothing is sent.
     */
    private void requestSetScheduleInfo() {

        Long scheduleId = null;

        if (schedule != null) {
            scheduleId = schedule.getEntityId();
        } else if (device != null) {
            scheduleId = device.getEntity().getPlugScheduleId();
        }

        if (scheduleId != null && scheduleInfo != null) {
            // Send a cleaned-up copy

            ScheduleInfo scheduleInfoClone = scheduleInfo.deepCopy();

            List<ScheduleIntervalEditData> userIntervals = scheduleInfoClone.getUserIntervals();
            // removeUseless works on the clone's list, so the working copy keeps every row the
            // user sees.
            ScheduleIntervalEditDataUtils.removeUseless(userIntervals);
            scheduleInfoClone.setUserIntervals(userIntervals);

            Long deviceId = null;
            // A device id is sent only for plugs; heater schedules are saved by schedule id alone.
            if (device != null && device.isSomePlug()) {
                deviceId = device.getEntityId();
            }

            SmartHeaterDataManager client = getSharedData().getDataManager();
            long requestId = beforeRequest(false);
            client.setScheduleInfo(scheduleId, scheduleInfoClone, deviceId,
                    (result, updatedScheduleId, err) -> {
                        // The clone is handed to the callback, so the delegate receives exactly
                        // the data that was sent.
                        afterSetScheduleInfo(result, scheduleInfoClone, updatedScheduleId, err, requestId);
                    });
        }
    }

    /**
     * An error shows a message and forces actionFinished to false; a plain false result without an
     * error is only logged. Either way afterRequest closes the request.
     */
    protected void afterSetScheduleInfo(boolean actionFinished, ScheduleInfo finalScheduleInfoClone, long
            scheduleId, ClientErrorHolder err, long requestId) {

        if (ProjectUIUtils.isError(err)) {
            showCommonErrorMessage(R.string.toast_error_updating_schedule, "set schedule info", err);
            actionFinished = false;
        } else {
            if (!actionFinished) {
                Log.e(LOG_TAG, "Server refused to update schedule info");
            }
        }

        if (actionFinished) {

            FragBaseCommon.IRunnableWithFragment runnable = getSharedData().getDoAfterInvalidatedData();
            if (runnable != null) {
                runnable.run(this, false);
            }

            // The reply is applied only when its id matches this screen's schedule or the plug
            // schedule of its device. The flags are then cleared, so a later removal of the screen
            // does not send the same intervals again.
            if ((schedule != null && schedule.isEqualIdPrim(scheduleId)) ||
                    (device != null && device.getEntity().getPlugScheduleId() != null && device.getEntity().getPlugScheduleId() == scheduleId)
            ) {
                isIntervalsModified = false;
                isIntervalsModifiedFitting = false;
                if (delegate != null) {
                    delegate.afterScheduleIntervalsUpdated(schedule, device, finalScheduleInfoClone);
                }
            }
        }
        // Runs on every path, closing the request opened in requestSetScheduleInfo.
        afterRequest(requestId);
    }

    /**
     * Reached from the confirmation dialog; it requires a schedule id.
     */
    protected void requestDelete() {
        if (schedule != null && schedule.getEntityId() != null) {
            SmartHeaterDataManager client = getSharedData().getDataManager();
            long requestId = beforeRequest(true);
            client.scheduleRemove(schedule.getEntityId(), (result, scheduleId, err) -> {
                afterDeleteRequest(result, scheduleId, err, requestId);
            });
        }
    }

    /**
     * An error turns the result into "not deleted". On success the invalidation hook runs, the
     * delegate receives the deleted schedule and the shared back action leaves this screen.
     */
    protected void afterDeleteRequest(boolean deleted, long scheduleId, ClientErrorHolder err, long requestId) {
        if (ProjectUIUtils.isError(err)) {
            showCommonErrorMessage(R.string.toast_error_deleting_schedule, "delete schedule", err);
            deleted = false;
        }

        if (deleted) {
            FragBaseCommon.IRunnableWithFragment runnable = getSharedData().getDoAfterInvalidatedData();
            if (runnable != null) {
                runnable.run(this, false);
            }

            if (delegate != null) {
                delegate.afterScheduleDeleted(schedule);
            }

            Runnable runnableGoBack = getSharedData().getDoBack();
            if (runnableGoBack != null) {
                runnableGoBack.run();
            }
        }

        afterRequest(requestId);
    }

    // Edit actions

    protected void afterIntervalEdited(ScheduleIntervalEditData intervalEdit) {

        // Rebuilds the working packed intervals after one row changed. The row is moved to the end
        // of the user list, then packed data is rebuilt from a copy of the starting packed
        // intervals. A base mode fills the whole week and each relevant row is added in list
        // order, so the edited row is applied last.
        if (intervalEdit != null) {
            // Only an exact 0..0 pair is widened to 0..1439; other pairs with equal from and to
            // are kept as they are.
            if (intervalEdit.getFromPackedMinutes() == 0 && intervalEdit.getToPackedMinutes() == 0) {
                // A (0,0) interval means the whole day
                intervalEdit.setToPackedMinutes(1439);
            }
        }

        // Each rebuild starts from a fresh copy of the starting packed intervals, never from the
        // previous result.
        List<ScheduleInterval> intervals =
                ScheduleInterval.deepCopy(scheduleInfoStarting != null ? scheduleInfoStarting
                        .getPackedIntervals() : null);
        List<ScheduleIntervalEditData> finalUserIntervals = scheduleInfo != null ? scheduleInfo.getUserIntervals() : null;

        if (intervalEdit != null && finalUserIntervals != null) {

            // indexOf uses equals of ScheduleIntervalEditData. When the row is not found, the list
            // order stays unchanged.
            int indexEdited = finalUserIntervals.indexOf(intervalEdit);

            if (indexEdited > -1) {
                finalUserIntervals.remove(indexEdited);
                finalUserIntervals.add(intervalEdit);
            }

            TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
            // The offset is added to every range below, so ranges are passed in offset-shifted
            // minutes. For example, with an offset of 60 the base fill covers 60..1499 on all
            // seven days (mask 0b1111111).
            int timeZoneOffsetMinutes = ProjectUIUtils.getTimeZoneMinuteOffset(timeZone);

            boolean isPlug = device != null && device.isSomePlug();

            boolean isFittingIntervals = true;

            // For plugs the base fill is Off, and only Antifrost rows are laid over it.
            if (isPlug) {
                // Plug is off the whole week, then antifrost intervals are added
                EntityUtils.addRangeToScheduleIntervals(timeZoneOffsetMinutes, timeZoneOffsetMinutes + 24 * 60 - 1L,
                        DefaultHeatingModeType.Off.getId(), 0b1111111, intervals, false);

                for (ScheduleIntervalEditData interval : finalUserIntervals) {
                    if (interval.getModeId() == DefaultHeatingModeType.Antifrost.getId()) {
                        long startPackedTime = interval.getFromPackedMinutes();
                        long endPackedTime = interval.getToPackedMinutes();
                        // A range that crosses midnight is unwrapped: from 1320 (22:00) to 360
                        // (06:00) becomes 1320..1800, and with an offset of 60 it is passed as
                        // 1380..1860.
                        if (startPackedTime > endPackedTime) {
                            endPackedTime += 1440L;
                        }
                        long fromMins = startPackedTime + timeZoneOffsetMinutes;
                        long toMins = endPackedTime + timeZoneOffsetMinutes;
                        // Boolean.FALSE marks a range that did not fit; a null result does not
                        // count as a failure.
                        Boolean isRangeFitting =
                                EntityUtils.addRangeToScheduleIntervals(fromMins, toMins, interval.getModeId(),
                                        interval.getDaysBitMask(), intervals, false);
                        if (Boolean.FALSE.equals(isRangeFitting)) {
                            isFittingIntervals = false;
                        }
                    }
                }
                scheduleInfo.setUserIntervals(finalUserIntervals);
                scheduleInfo.setPackedIntervals(intervals);
                // Both flags are set on every rebuild, so a later edit that fits again clears the
                // warning.
                isIntervalsModified = true;
                isIntervalsModifiedFitting = isFittingIntervals;

            } else {
                // Comfort fills the whole week, then other modes are added

                EntityUtils.addRangeToScheduleIntervals(timeZoneOffsetMinutes, timeZoneOffsetMinutes + 24 * 60 - 1L,
                        DefaultHeatingModeType.Comfort.getId(), 0b1111111, intervals, false);

                for (ScheduleIntervalEditData interval : finalUserIntervals) {
                    // Comfort rows are skipped because Comfort is already the base fill of the
                    // week.
                    if (interval.getModeId() != DefaultHeatingModeType.Comfort.getId()) {

                        long startPackedTime = interval.getFromPackedMinutes();
                        long endPackedTime = interval.getToPackedMinutes();

                        if (startPackedTime > endPackedTime) {
                            endPackedTime += 1440L;
                        }

                        long fromMins = startPackedTime + timeZoneOffsetMinutes;
                        long toMins = endPackedTime + timeZoneOffsetMinutes;
                        Boolean isRangeFitting =
                                EntityUtils.addRangeToScheduleIntervals(fromMins, toMins, interval.getModeId(),
                                        interval.getDaysBitMask(), intervals, false);
                        if (Boolean.FALSE.equals(isRangeFitting)) {
                            isFittingIntervals = false;
                        }
                    }
                }
                scheduleInfo.setPackedIntervals(intervals);
                scheduleInfo.setUserIntervals(finalUserIntervals);
                isIntervalsModified = true;
                isIntervalsModifiedFitting = isFittingIntervals;
            }

            // Only the bars and the warning are refreshed here; the row list itself is not
            // rebuilt.
            if (!isBecameInvisible()) {
                refreshUIForScheduleIntervals();
            }
        }
    }


    protected void actionConfirmDelete() {
        // A schedule entity is required; with none there is nothing to delete.
        if (this.schedule == null || this.schedule.getEntity() == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            Log.e(LOG_TAG, "actionConfirmDelete: unexpected state");
            return;
        }

        // Other zones still using this schedule are listed by name in the message, joined with
        // commas, for example "Kitchen, Hall" for two zones.
        List<ZoneWrapper> usedInOtherZones = getOtherZonesWithActiveSchedule(this.schedule, zone, null);

        int numberOfZones = usedInOtherZones != null ? usedInOtherZones.size() : 0;

        String message = null;
        if (numberOfZones > 0) {
            StringBuilder sbUsedInZones = new StringBuilder();
            for (int i = 0; i < numberOfZones; i++) {
                ZoneWrapper zoneUsedElsewhere = usedInOtherZones.get(i);
                if (i > 0) {
                    sbUsedInZones.append(", ");
                }
                sbUsedInZones.append(zoneUsedElsewhere.getEntity().getName());
            }

            message = String.format(context.getString(R.string.schedule_delete_multiuse_confirm), sbUsedInZones.toString());
        } else {

            message = context.getString(R.string.delete_schedule_confirm_new);
        }

        // Deletion starts only after the user confirms; cancelling does nothing.
        showConfirmationDialog(context.getString(R.string.button_delete_schedule),
                message, false, () -> requestDelete(), null);
    }

    /**
     * Flips one mode's expansion, then rebuilds the rows and rebinds the adapter. Packed intervals
     * do not change.
     */
    protected void actionToggleMore(HeatingModeEditData modeEdit) {
        if (modeEdit != null) {
            modeEdit.setExpanded(!modeEdit.isExpanded());
            collectContentItems();
            refreshUI(true);
        }
    }

    protected void actionAddIntervalEdit(HeatingModeEditData modeEdit) {
        // The new row takes its schedule id from the schedule wrapper, so the method returns
        // without change when only a device is set.
        if (scheduleInfo == null || schedule == null) {
            return;
        }

        // New row: no id yet, covering the whole day 0..1439, with no days selected.
        ScheduleIntervalEditData newIntervalEdit = new ScheduleIntervalEditData();

        newIntervalEdit.setId(null);
        newIntervalEdit.setScheduleId(schedule.getEntityId());
        newIntervalEdit.setModeId(modeEdit.getMode().getEntityId());
        newIntervalEdit.setFromPackedMinutes(0);
        newIntervalEdit.setToPackedMinutes(1439L);
        newIntervalEdit.setDaysBitMask(0);


        // A missing list is created and stored back, so later reads see the new row.
        List<ScheduleIntervalEditData> userIntervals = scheduleInfo.getUserIntervals();
        if (userIntervals == null) {
            userIntervals = new ArrayList<>();
        }

        userIntervals.add(newIntervalEdit);
        scheduleInfo.setUserIntervals(userIntervals);

        // Packed intervals and the modified flags stay as they are; they change the first time
        // this row's times or days are edited.
        collectContentItems();
        if (!isBecameInvisible()) {
            refreshUI(true);
        }
    }

    /**
     * Removes one row and rebuilds packed data the same way afterIntervalEdited does, with the
     * same base fills and midnight unwrapping.
     */
    protected void actionRemoveIntervalEdit(ScheduleIntervalEditData intervalEdit) {
        if (scheduleInfo == null || schedule == null || intervalEdit == null) {
            return;
        }

        List<ScheduleInterval> intervals =
                ScheduleInterval.deepCopy(scheduleInfoStarting != null ? scheduleInfoStarting.getPackedIntervals() : null);
        List<ScheduleIntervalEditData> userIntervals = scheduleInfo.getUserIntervals();

        // Without a user list or starting packed intervals the method returns before anything is
        // removed.
        if (userIntervals == null || intervals == null)
            return;

        TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
        int timeZoneOffsetMinutes = ProjectUIUtils.getTimeZoneMinuteOffset(timeZone);

        // List.remove(Object) removes the first element equal to the argument.
        userIntervals.remove(intervalEdit);

        boolean isPlug = device != null && device.isSomePlug();
        boolean isFittingIntervals = true;

        if (isPlug) {
            // Plug is off the whole week, then antifrost intervals are added
            EntityUtils.addRangeToScheduleIntervals(timeZoneOffsetMinutes, timeZoneOffsetMinutes + 24 * 60 - 1L,
                    DefaultHeatingModeType.Off.getId(), 0b1111111, intervals, false);

            for (ScheduleIntervalEditData interval : userIntervals) {
                if (interval.getModeId() == DefaultHeatingModeType.Antifrost.getId()) {
                    long startPackedTime = interval.getFromPackedMinutes();
                    long endPackedTime = interval.getToPackedMinutes();
                    if (startPackedTime > endPackedTime) {
                        endPackedTime += 1440L;
                    }
                    long fromMins = startPackedTime + timeZoneOffsetMinutes;
                    long toMins = endPackedTime + timeZoneOffsetMinutes;
                    Boolean isRangeFitting =
                            EntityUtils.addRangeToScheduleIntervals(fromMins, toMins, interval.getModeId(),
                                    interval.getDaysBitMask(), intervals, false);
                    if (Boolean.FALSE.equals(isRangeFitting)) {
                        isFittingIntervals = false;
                    }
                }
            }
            scheduleInfo.setUserIntervals(userIntervals);
            scheduleInfo.setPackedIntervals(intervals);
            isIntervalsModified = true;
            isIntervalsModifiedFitting = isFittingIntervals;

        } else {
            // Comfort fills the whole week, then other modes are added

            EntityUtils.addRangeToScheduleIntervals(timeZoneOffsetMinutes, timeZoneOffsetMinutes + 24 * 60 - 1L,
                    DefaultHeatingModeType.Comfort.getId(), 0b1111111, intervals, false);

            for (ScheduleIntervalEditData interval : userIntervals) {
                if (interval.getModeId() != DefaultHeatingModeType.Comfort.getId()) {

                    long startPackedTime = interval.getFromPackedMinutes();
                    long endPackedTime = interval.getToPackedMinutes();

                    if (startPackedTime > endPackedTime) {
                        endPackedTime += 1440L;
                    }

                    long fromMins = startPackedTime + timeZoneOffsetMinutes;
                    long toMins = endPackedTime + timeZoneOffsetMinutes;
                    Boolean isRangeFitting =
                            EntityUtils.addRangeToScheduleIntervals(fromMins, toMins, interval.getModeId(),
                                    interval.getDaysBitMask(), intervals, false);
                    if (Boolean.FALSE.equals(isRangeFitting)) {
                        isFittingIntervals = false;
                    }
                }
            }
            scheduleInfo.setUserIntervals(userIntervals);
            scheduleInfo.setPackedIntervals(intervals);
            isIntervalsModified = true;
            isIntervalsModifiedFitting = isFittingIntervals;
        }

        // Unlike afterIntervalEdited, the row list is rebuilt here because a row disappeared,
        // which also recomputes the counts used for delete buttons.
        collectContentItems();
        if (!isBecameInvisible()) {
            refreshUI(true);
        }
    }

    /**
     * Asks before removing a row; the removal itself runs only from the dialog's positive action.
     */
    protected void actionRemoveIntervalEditConfirm(ScheduleIntervalEditData intervalEdit) {
        Context context = getContext();
        if (intervalEdit == null || context == null) {
            Log.e(LOG_TAG, "actionRemoveIntervalEditConfirm: unexpected state");
            return;
        }

        showConfirmationDialog(context.getString(R.string.confirm_delete_interval_variation_title),
                context.getString(R.string.confirm_delete_interval_variation_message), false,
                () -> actionRemoveIntervalEdit(intervalEdit), null);
    }

    /**
     * Stored to-values can exceed one day after midnight unwrapping; for example 1800 gives hour
     * 30, which is shown as 6 with minute 0.
     */
    private void openPopup(Context context, ScheduleIntervalEditData intervalEdit) {
        int totalMinutesFrom = (int) intervalEdit.getFromPackedMinutes();
        int fromHour = totalMinutesFrom / 60;
        int fromMinute = totalMinutesFrom % 60;
        int totalMinutesTo = (int) intervalEdit.getToPackedMinutes();
        int toHour = totalMinutesTo / 60;
        if (toHour >= 24) {
            toHour -= 24;
        }
        int toMinute = totalMinutesTo % 60;


        AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        // The transparent window background lets the popup layout draw its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.frag_schedule_edit_popup);

        CustomTimePicker timePickerFrom = dialog.findViewById(R.id.timePickerFrom);
        CustomTimePicker timePickerTo = dialog.findViewById(R.id.timePickerTo);

        boolean isPlug = device != null && device.isSomePlug();

        if (timePickerTo != null) {
            if (isPlug) {
                // Plugs use the MINUTE_STEP_REDUCED minute step in both pickers.
                timePickerTo.setTimePickerInterval(MINUTE_STEP_REDUCED);
            }
            timePickerTo.setIs24HourView(true);
            timePickerTo.setCurrentHour(toHour);
            timePickerTo.setCurrentMinute(toMinute);
        }

        if (timePickerFrom != null) {
            if (isPlug) {
                timePickerFrom.setTimePickerInterval(MINUTE_STEP_REDUCED);
            }
            timePickerFrom.setIs24HourView(true);
            timePickerFrom.setCurrentHour(fromHour);
            timePickerFrom.setCurrentMinute(fromMinute);
        }

        Button updateButton = dialog.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(v -> {

            // Worked case: from 22:00 (1320) to 06:00 (360) is stored as 1320..1800. A to of 00:00
            // first becomes 1439 (23:59), so a range ending at midnight stays within the same day.
            long newTotalMinutesFrom = timePickerFrom.getCurrentTotalMinutes();
            long newTotalMinutesTo = timePickerTo.getCurrentTotalMinutes();
            if (newTotalMinutesTo == 0) {
                newTotalMinutesTo = 1439L;
            }
            if (newTotalMinutesFrom > newTotalMinutesTo) {
                newTotalMinutesTo += 24 * 60;
            }
            intervalEdit.setFromPackedMinutes(newTotalMinutesFrom);
            intervalEdit.setToPackedMinutes(newTotalMinutesTo);
            // afterIntervalEdited rebuilds the packed data, and refreshUI(true) then rebinds the
            // rows so the new times are shown.
            afterIntervalEdited(intervalEdit);
            refreshUI(true);
            dialog.dismiss();
        });

        dialog.show();
    }

    // RecyclerView implementation

    /**
     * Wraps an item of our RecyclerView
     */
    private static class ContentWrapper {

        /**
         * Null only for separator rows; header, edit and add rows all carry their mode.
         */
        HeatingModeEditData modeEdit;
        /**
         * Set only on edit rows and points at the live row in the working user list, so edits made
         * through it change the working copy directly.
         */
        ScheduleIntervalEditData intervalVariation;
        /**
         * Non-null only on add rows. TRUE means the mode has no rows yet and selects the large add
         * layout.
         */
        Boolean addSingle;
        /**
         * Shows the explaining subtitle; only the first Antifrost and the first Reduced edit rows
         * have it set.
         */
        boolean isFirst;

        public ContentWrapper(HeatingModeEditData modeEdit, ScheduleIntervalEditData intervalVariation, Boolean addSingle, boolean isFirst) {
            this.modeEdit = modeEdit;
            this.intervalVariation = intervalVariation;
            this.addSingle = addSingle;
            this.isFirst = isFirst;
        }
    }

    /**
     * Common base type so one adapter can serve all four row kinds.
     */
    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {
        public ViewHolderContent(View itemView) {
            super(itemView);
        }
    }

    /**
     * Header row: temperature indicator, mode name and expand button.
     */
    static class ViewHolderMode extends ViewHolderContent {
        View viewLayout;
        View viewTempIndicator;
        TextView textName;
        ImageButton buttonToggleMore;

        public ViewHolderMode(View itemView) {
            super(itemView);

            viewLayout = itemView.findViewById(R.id.layout_mode);
            viewTempIndicator = itemView.findViewById(R.id.view_temp_indicator);
            textName = (TextView) itemView.findViewById(R.id.text_name);
            buttonToggleMore = (ImageButton) itemView.findViewById(R.id.button_toggle_more);
        }
    }

    /**
     * Interval row: subtitle, delete button, two time buttons that open the popup, and seven day
     * toggles.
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

            textTitle = (TextView) itemView.findViewById(R.id.text_title);
            textSubTitle = (TextView) itemView.findViewById(R.id.text_subtitle);
            buttonDelete = (ImageButton) itemView.findViewById(R.id.button_delete);
            timeTextviewfrom = (Button) itemView.findViewById(R.id.textViewFrom);
            timeTextviewTo = (Button) itemView.findViewById(R.id.textViewTo);


            toggleDay1 = (ToggleButton) itemView.findViewById(R.id.toggleDay1);
            toggleDay2 = (ToggleButton) itemView.findViewById(R.id.toggleDay2);
            toggleDay3 = (ToggleButton) itemView.findViewById(R.id.toggleDay3);
            toggleDay4 = (ToggleButton) itemView.findViewById(R.id.toggleDay4);
            toggleDay5 = (ToggleButton) itemView.findViewById(R.id.toggleDay5);
            toggleDay6 = (ToggleButton) itemView.findViewById(R.id.toggleDay6);
            toggleDay7 = (ToggleButton) itemView.findViewById(R.id.toggleDay7);
        }
    }


    /**
     * Add row with a small button, a large labelled button and a bottom spacer; binding shows one
     * button or the other.
     */
    static class ViewHolderAddInterval extends ViewHolderContent {
        TextView textTitle;
        TextView textSubTitle;

        Button buttonAdd1;
        Button buttonAddGrad;
        Space spaceBottom;

        public ViewHolderAddInterval(View itemView) {
            super(itemView);

            textTitle = (TextView) itemView.findViewById(R.id.text_title);
            textSubTitle = (TextView) itemView.findViewById(R.id.text_subtitle);
            buttonAdd1 = (Button) itemView.findViewById(R.id.button_add1);
            buttonAddGrad = (Button) itemView.findViewById(R.id.button_add_grad);
            spaceBottom = (Space) itemView.findViewById(R.id.space_bottom);
        }
    }

    /**
     * Separator row with no bound data.
     */
    static class ViewHolderSeparator extends ViewHolderContent {
        public ViewHolderSeparator(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner, not static, so bound rows can call the fragment's action methods and read
     * reducedModeEditCount.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        private View emptyView;

        private RecyclerView recyclerView;

        /**
         * Copied from setData. Plug rows use different labels and hide the temperature indicator
         * and the expand button.
         */
        private boolean isPlug;

        private List<ContentWrapper> items;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            super();
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        public void setData(List<ContentWrapper> items, boolean isPlug) {
            this.items = items;
            this.isPlug = isPlug;

            // Visibility follows the new item count: an empty list hides the RecyclerView and
            // shows the empty view when there is one.
            if (getItemCount() > 0) {
                if (emptyView != null) emptyView.setVisibility(View.GONE);
                if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            } else {
                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                if (recyclerView != null) recyclerView.setVisibility(View.GONE);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // -1 is returned for a position outside the list, and onCreateViewHolder returns null
            // for that type.
            int viewType = -1;

            ContentWrapper modeWrapper = getItemByPosition(position);
            if (modeWrapper != null) {

                if (modeWrapper.modeEdit != null) {

                    if (modeWrapper.intervalVariation != null) {
                        // we have edit interval data
                        viewType = VIEW_TYPE_EDIT;
                    } else if (modeWrapper.addSingle != null) {
                        // add variation item
                        viewType = VIEW_TYPE_ADD;
                    } else {
                        // mode
                        viewType = VIEW_TYPE_MODE;
                    }
                } else {
                    viewType = VIEW_TYPE_SEPARATOR;
                }
            }
            return viewType;
        }

        @Override
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEW_TYPE_MODE) {
                View modeView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_interval_mode, parent, false);

                return new ViewHolderMode(modeView);
            } else if (viewType == VIEW_TYPE_EDIT) {
                View editView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_interval_edit, parent, false);

                return new ViewHolderEditInterval(editView);

            } else if (viewType == VIEW_TYPE_ADD) {
                View addView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_interval_add, parent, false);

                return new ViewHolderAddInterval(addView);
            } else if (viewType == VIEW_TYPE_SEPARATOR) {
                View separatorView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_interval_separator, parent, false);

                return new ViewHolderSeparator(separatorView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolderContent holder, int position) {

            // The holder's type already reflects the row kind at this position, so the casts below
            // match the branch taken.
            int viewType = holder.getItemViewType();

            if (viewType == VIEW_TYPE_MODE) {

                Context context = getContext();

                ContentWrapper modeWrapper = getItemByPosition(position);
                HeatingModeEditData modeEdit = modeWrapper.modeEdit;
                HeatingModeWrapper mode = modeEdit.getMode();

                boolean isPlug = this.isPlug;
                // For plug headers, the Off mode gets the stroked indicator and the off label.
                // Only Antifrost headers are listed for plugs, so the on label is the one shown
                // there.
                boolean isPlugOff = isPlug && mode != null && mode.getEntityId() != null && mode.getEntityId() == DefaultHeatingModeType.Off.getId();
                boolean isComfort = modeEdit.getMode().getEntityId().equals(DefaultHeatingModeType.Comfort.getId());

                boolean isExpanded = modeEdit.isExpanded();

                ViewHolderMode modeViewHolder = (ViewHolderMode) holder;

                if (modeViewHolder.viewTempIndicator != null) {
                    if (isPlug) {
                        // stroked background drawable for off
                        modeViewHolder.viewTempIndicator.setBackgroundResource(
                                isPlugOff ? R.drawable.selector_temp_indicator_background_stroked : R.drawable.selector_temp_indicator_background);
                    } else {
                        // tint it
                        int targetTempForModification = modeEdit.getTargetTempForModification();
                        // Heaters tint the indicator with the colour for the mode's target
                        // temperature.
                        modeViewHolder.viewTempIndicator.setBackgroundTintList(ContextCompat.getColorStateList(context,
                                ProjectUIUtils.getColorForTemp(targetTempForModification)));
                    }

                    // The indicator is hidden for plugs
                    modeViewHolder.viewTempIndicator.setVisibility(isPlug ? View.INVISIBLE : View.VISIBLE);
                }
                if (modeViewHolder.textName != null) {
                    String name = null;

                    if (isPlug) {
                        name = isPlugOff ? getString(R.string.plug_is_off) : getString(R.string.plug_is_on_new);
                    } else {
                        if (isComfort) {
                            name = getString(R.string.scheduleEdit_Comfort);
                        } else if (modeEdit.getMode().getEntityId().equals(DefaultHeatingModeType.Antifrost.getId())) {
                            name = getString(R.string.scheduleEdit_Away);
                        } else if (modeEdit.getMode().getEntityId().equals(DefaultHeatingModeType.Reduced.getId())) {
                            name = getString(R.string.scheduleEdit_Sleep);
                        } else {
                            name = modeEdit.getMode().getEntity().getName();
                        }
                    }
                    modeViewHolder.textName.setText(name);
                }
                if (modeViewHolder.buttonToggleMore != null) {
                    modeViewHolder.buttonToggleMore.setOnClickListener(view -> actionToggleMore(modeEdit));
                    modeViewHolder.buttonToggleMore.setImageResource(isExpanded ? R.drawable.ic_contract : R.drawable.ic_expand);
                    // The expand button is hidden for plugs and for Comfort, so those headers keep
                    // the expansion state set in setState.
                    modeViewHolder.buttonToggleMore.setVisibility(isPlug || isComfort ? View.INVISIBLE : View.VISIBLE);
                }
            } else if (viewType == VIEW_TYPE_EDIT) {

                ContentWrapper contentItem = getItemByPosition(position);
                HeatingModeEditData modeEdit = contentItem.modeEdit;
                ScheduleIntervalEditData intervalVariation = contentItem.intervalVariation;

                boolean isAntifrostMode = modeEdit.getMode().getEntityId().equals(DefaultHeatingModeType.Antifrost.getId());
                boolean isReducedMode = modeEdit.getMode().getEntityId().equals(DefaultHeatingModeType.Reduced.getId());
                boolean isFirstClarification = contentItem.isFirst;

                // Bits 0..6 of the mask map to toggleDay1..toggleDay7; for example a mask of 5
                // (0b101) checks the first and third toggles.
                long daysSelectBitfield = intervalVariation.getDaysBitMask();

                // a single sleep variation of a heater can't be deleted
                boolean showDeleteButton = !(!isPlug && isReducedMode && reducedModeEditCount <= 1);

                ViewHolderEditInterval editViewHolder = (ViewHolderEditInterval) holder;

                if (editViewHolder.textTitle != null) {
                    editViewHolder.textTitle.setVisibility(View.GONE);
                }
                if (editViewHolder.textSubTitle != null) {

                    if (isPlug) {
                        editViewHolder.textSubTitle.setText(R.string.plug_schedule_add_mode_subtitle);
                    } else if (isReducedMode) {
                        editViewHolder.textSubTitle.setText(R.string.schedule_add_mode_when_you_sleep);
                    } else if (isAntifrostMode) {
                        editViewHolder.textSubTitle.setText(R.string.schedule_add_mode_when_you_away);
                    } else {
                        editViewHolder.textSubTitle.setText("");
                    }

                    // The subtitle shows only on the first Antifrost or Reduced row, as marked by
                    // collectContentItems.
                    editViewHolder.textSubTitle.setVisibility(isFirstClarification ? View.VISIBLE : View.GONE);
                }
                if (editViewHolder.buttonDelete != null) {
                    editViewHolder.buttonDelete.setVisibility(!showDeleteButton ? View.GONE : View.VISIBLE);
                    // Deleting goes through a confirmation dialog before the row is removed.
                    editViewHolder.buttonDelete.setOnClickListener(view -> actionRemoveIntervalEditConfirm(intervalVariation));
                }
                if (editViewHolder.timeTextviewfrom != null && editViewHolder.timeTextviewTo != null) {

                    int totalMinutesFrom = (int) intervalVariation.getFromPackedMinutes();
                    int fromHour = totalMinutesFrom / 60;
                    int fromMinute = totalMinutesFrom % 60;
                    int totalMinutesTo = (int) intervalVariation.getToPackedMinutes();
                    int toHour = totalMinutesTo / 60;
                    if (toHour >= 24) {
                        toHour -= 24;
                    }
                    int toMinute = totalMinutesTo % 60;

                    // Only hour and minute are set on the current calendar, so the output follows
                    // the time format chosen in the preferences.
                    SimpleDateFormat fmt = getSharedData().getPreferences().getTimeFormat();
                    Calendar calFrom = Calendar.getInstance();
                    calFrom.set(Calendar.HOUR_OF_DAY, fromHour);
                    calFrom.set(Calendar.MINUTE, fromMinute);
                    String time = fmt.format(calFrom.getTime());
                    editViewHolder.timeTextviewfrom.setText(time);

                    Calendar calTo = Calendar.getInstance();
                    calTo.set(Calendar.HOUR_OF_DAY, toHour);
                    calTo.set(Calendar.MINUTE, toMinute);
                    time = fmt.format(calTo.getTime());
                    editViewHolder.timeTextviewTo.setText(time);

                    // Both time buttons open the same popup, which edits the start and the end
                    // together.
                    View.OnClickListener onClickListener = view -> openPopup(view.getContext(), intervalVariation);
                    editViewHolder.timeTextviewfrom.setOnClickListener(onClickListener);
                    editViewHolder.timeTextviewTo.setOnClickListener(onClickListener);
                }
                if (editViewHolder.toggleDay1 != null) {
                    // The previous listener is removed before setChecked because holders are
                    // recycled, and the new listener acts on the row bound now.
                    editViewHolder.toggleDay1.setOnClickListener(null);
                    editViewHolder.toggleDay1.setChecked(MathUtils.isBitSet(daysSelectBitfield, 0));
                    editViewHolder.toggleDay1.setOnClickListener(view -> {
                        // Each tap flips one bit on the row and rebuilds the packed data. The row
                        // list is not rebuilt, and the toggle keeps its own checked state.
                        intervalVariation.setDaysBitMask(MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 0));
                        afterIntervalEdited(intervalVariation);
                    });
                }
                if (editViewHolder.toggleDay2 != null) {
                    editViewHolder.toggleDay2.setOnClickListener(null);
                    editViewHolder.toggleDay2.setChecked(MathUtils.isBitSet(daysSelectBitfield, 1));
                    editViewHolder.toggleDay2.setOnClickListener(view -> {
                        intervalVariation.setDaysBitMask(MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 1));
                        afterIntervalEdited(intervalVariation);
                    });
                }
                if (editViewHolder.toggleDay3 != null) {
                    editViewHolder.toggleDay3.setOnClickListener(null);
                    editViewHolder.toggleDay3.setChecked(MathUtils.isBitSet(daysSelectBitfield, 2));
                    editViewHolder.toggleDay3.setOnClickListener(view -> {
                        intervalVariation.setDaysBitMask(MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 2));
                        afterIntervalEdited(intervalVariation);
                    });
                }
                if (editViewHolder.toggleDay4 != null) {
                    editViewHolder.toggleDay4.setOnClickListener(null);
                    editViewHolder.toggleDay4.setChecked(MathUtils.isBitSet(daysSelectBitfield, 3));
                    editViewHolder.toggleDay4.setOnClickListener(view -> {
                        intervalVariation.setDaysBitMask(MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 3));
                        afterIntervalEdited(intervalVariation);
                    });
                }
                if (editViewHolder.toggleDay5 != null) {
                    editViewHolder.toggleDay5.setOnClickListener(null);
                    editViewHolder.toggleDay5.setChecked(MathUtils.isBitSet(daysSelectBitfield, 4));
                    editViewHolder.toggleDay5.setOnClickListener(view -> {
                        intervalVariation.setDaysBitMask(MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 4));
                        afterIntervalEdited(intervalVariation);
                    });
                }
                if (editViewHolder.toggleDay6 != null) {
                    editViewHolder.toggleDay6.setOnClickListener(null);
                    editViewHolder.toggleDay6.setChecked(MathUtils.isBitSet(daysSelectBitfield, 5));
                    editViewHolder.toggleDay6.setOnClickListener(view -> {
                        intervalVariation.setDaysBitMask(MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 5));
                        afterIntervalEdited(intervalVariation);
                    });
                }
                if (editViewHolder.toggleDay7 != null) {
                    editViewHolder.toggleDay7.setOnClickListener(null);
                    editViewHolder.toggleDay7.setChecked(MathUtils.isBitSet(daysSelectBitfield, 6));
                    editViewHolder.toggleDay7.setOnClickListener(view -> {
                        intervalVariation.setDaysBitMask(MathUtils.toggleBit(intervalVariation.getDaysBitMask(), 6));
                        afterIntervalEdited(intervalVariation);
                    });
                }
            } else if (viewType == VIEW_TYPE_ADD) {
                ContentWrapper contentItem = getItemByPosition(position);
                HeatingModeEditData modeEdit = contentItem.modeEdit;

                boolean isAntifrostMode = modeEdit.getMode().getEntityId().equals(DefaultHeatingModeType.Antifrost.getId());
                boolean isReducedMode = modeEdit.getMode().getEntityId().equals(DefaultHeatingModeType.Reduced.getId());

                // TRUE only when the mode had no rows when the list was collected.
                boolean isSingle = Boolean.TRUE.equals(contentItem.addSingle);

                ViewHolderAddInterval addViewHolder = (ViewHolderAddInterval) holder;
                if (addViewHolder.textTitle != null) {
                    addViewHolder.textTitle.setVisibility(View.GONE);
                }
                if (addViewHolder.textSubTitle != null) {
                    if (isPlug) {
                        addViewHolder.textSubTitle.setText(R.string.plug_schedule_add_mode_subtitle);
                    } else if (isReducedMode) {
                        addViewHolder.textSubTitle.setText(R.string.schedule_add_mode_when_you_sleep);
                    } else if (isAntifrostMode) {
                        addViewHolder.textSubTitle.setText(R.string.schedule_add_mode_when_you_away);
                    } else {
                        addViewHolder.textSubTitle.setText("");
                    }

                    // The subtitle explains the mode only in the single case, when there are no
                    // rows above it.
                    addViewHolder.textSubTitle.setVisibility(isSingle ? View.VISIBLE : View.GONE);
                }
                if (addViewHolder.buttonAdd1 != null) {
                    // The small button is used when rows already exist; the large labelled button
                    // replaces it when there are none.
                    addViewHolder.buttonAdd1.setVisibility(isSingle ? View.GONE : View.VISIBLE);
                    addViewHolder.buttonAdd1.setOnClickListener(view -> actionAddIntervalEdit(modeEdit));
                }
                if (addViewHolder.buttonAddGrad != null) {

                    if (isPlug) {
                        addViewHolder.buttonAddGrad.setText(R.string.add_on_mode);
                    } else if (isReducedMode) {
                        addViewHolder.buttonAddGrad.setText(R.string.add_sleep_mode);
                    } else if (isAntifrostMode) {
                        addViewHolder.buttonAddGrad.setText(R.string.add_away_mode);
                    } else {
                        addViewHolder.buttonAddGrad.setText(R.string.add_more_variations);
                    }

                    addViewHolder.buttonAddGrad.setVisibility(isSingle ? View.VISIBLE : View.GONE);
                    // Both buttons add the same whole-day row with no days selected.
                    addViewHolder.buttonAddGrad.setOnClickListener(view -> actionAddIntervalEdit(modeEdit));
                }
                if (addViewHolder.spaceBottom != null) {
                    addViewHolder.spaceBottom.setVisibility(isSingle ? View.VISIBLE : View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A list not yet set counts as empty.
            return items != null ? items.size() : 0;
        }

        protected ContentWrapper getItemByPosition(int position) {
            // Returns null for out-of-range positions instead of throwing.
            return position >= 0 && position < getItemCount() ? items.get(position) : null;
        }
    }

    // Outgoing delegate behaviors

    public interface IDelegate {
        /**
         * Called after a fetched schedule with a matching id has been copied into the edited
         * wrapper.
         */
        void afterScheduleUpdated(ScheduleWrapper schedule);
        /**
         * Called after the server accepted the intervals, with the cleaned-up copy that was sent;
         * schedule is null for a plug device edit without a schedule.
         */
        void afterScheduleIntervalsUpdated(ScheduleWrapper schedule, DeviceWrapper device, ScheduleInfo scheduleInfo);
        /**
         * Called after a successful delete, before the back action runs.
         */
        void afterScheduleDeleted(ScheduleWrapper schedule);
    }
}
