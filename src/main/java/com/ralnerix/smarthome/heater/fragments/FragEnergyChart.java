/*
 * Shows a zone's or a whole group's energy use as a weekly or monthly stacked bar chart. It also
 * shows a total, controls to step between periods, and a bottom dialog for editing a zone's power
 * limit. setState supplies the zone, group and device lists and resets paging and editing state.
 * onCreateView binds the views, and refreshUI redraws everything from the shared fields. Each user
 * action (granularity, previous or next period, zone choice) clears energyInfo, redraws and calls
 * tryRequestEnergyInfo, whose callback stores the result and redraws again. Granularity lives in
 * the shared preferences; dataPeriodOffset and the editingPowerLimit fields live in this fragment.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.slider.Slider;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyPoint;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.HeaterStateType;
import com.ralnerix.smart.heater.utils.MathUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds on FragBaseMain for shared data, visibility tracking and request bookkeeping through
 * beforeRequest and afterRequest. View fields are null until onCreateView binds them and again
 * after onDestroyView, so most view updates are guarded by null checks.
 */
public class FragEnergyChart extends FragBaseMain {
    /**
     * Declares no methods; setState accepts an instance but does not keep it.
     */
    public static interface IDelegate {
    }

    /**
     * Values stored as the energy granularity preference. Only 31 selects monthly mode in
     * isGranularityMonthly; any other value, including null, counts as weekly.
     */
    private static final int ENERGY_GRANULARITY_WEEKLY = 7;
    private static final int ENERGY_GRANULARITY_MONTHLY = 31;

    /**
     * Selected zone. When it is null but a group is set, the chart covers the whole group ("all
     * rooms").
     */
    private ZoneWrapper zone;
    private UserGroupWrapper group;
    private List<DeviceWrapper> groupDevices;
    /**
     * Zone choices for the picker dialog, with a leading null entry that stands for all rooms;
     * null when no group was given.
     */
    private List<ZoneWrapper> groupZones;

    private Button buttonSelectZone;
    private Button buttonSelectPowerLimit;
    private TextView textName;
    private TextView textTotalEnergy;
    private View imageSavedEnergy;
    private TextView textSavedEnergy;
    private RadioGroup radioGroupPeriodSize;
    private TextView textMetData;
    private TextView textEnergyUnits;
    private TextView textTemperatureUnits;
    private CombinedChart chart;
    private ProgressBar progress;
    private ImageButton buttonPeriodPrevious;
    private TextView textPeriod;
    private ImageButton buttonPeriodNext;

    /**
     * Number of periods back from the latest one, so 0 is the current week or month.
     * actionPreviousPeriod raises it, actionNextPeriod lowers it, and refreshUI bounds it by
     * enabling or disabling the two buttons.
     */
    private int dataPeriodOffset;
    /**
     * Data for the current target, granularity and offset. It is null before the first reply,
     * while a new period loads and after an error; then the chart is empty and the total shows
     * 0.0.
     */
    private EnergyInfo energyInfo;

    /**
     * Pending power-limit edits from the dialog; null means "use the zone entity's stored value".
     * setState and actionSetZone clear them, but a successful save does not.
     */
    private Integer editingPowerLimitPercent;
    private Integer editingPowerLimitInterval;
    private Long editingPowerLimitModeId;

    /**
     * Replaces the fragment's targets and resets paging, loaded data and pending edits, so the
     * next request starts at the latest period. groupZones is built only when both the group and
     * its zone list are given, prefixed with a null entry; e.g. zones [A, B] become [null, A, B].
     */
    public void setState(ZoneWrapper zone, UserGroupWrapper groupWrapper, List<ZoneWrapper> groupZoneWrappers, List<DeviceWrapper> groupDeviceWrappers, IDelegate delegate) {
        this.zone = zone;
        this.group = groupWrapper;
        this.groupDevices = groupDeviceWrappers;
        if (groupWrapper != null && groupZoneWrappers != null) {
            this.groupZones = new ArrayList<>(groupZoneWrappers.size() + 1);
            // Choosing this null entry calls actionSetZone(null), which makes tryRequestEnergyInfo
            // fall through to the group request.
            groupZones.add(null);
            groupZones.addAll(groupZoneWrappers);
        } else {
            this.groupZones = null;
        }
        this.dataPeriodOffset = 0;
        this.energyInfo = null;
        this.editingPowerLimitPercent = null;
        this.editingPowerLimitInterval = null;
        this.editingPowerLimitModeId = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data an empty layout is returned and no view fields are bound, so later
        // refreshes find null views and skip them.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        } else {
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_energy_chart, container, false);
            setProgressContentView(root);

            textName = (TextView) root.findViewById(R.id.text_room_name);
            textTotalEnergy = (TextView) root.findViewById(R.id.text_total_energy);
            imageSavedEnergy = root.findViewById(R.id.image_saving_energy);
            textSavedEnergy = (TextView) root.findViewById(R.id.text_saved_energy);

            radioGroupPeriodSize = (RadioGroup) root.findViewById(R.id.toggle);
            if (radioGroupPeriodSize != null) {
                // Any checked id other than the monthly button selects weekly granularity.
                radioGroupPeriodSize.setOnCheckedChangeListener((group, checkedId) -> {
                    if (checkedId == R.id.interval_switch_monthly) {
                        setGranularity(ENERGY_GRANULARITY_MONTHLY);
                    } else {
                        setGranularity(ENERGY_GRANULARITY_WEEKLY);
                    }
                });
            }

            buttonSelectZone = (Button) root.findViewById(R.id.button_select_zone);
            if (buttonSelectZone != null) {
                buttonSelectZone.setOnClickListener((v) -> actionShowZonesDialog());
            }

            buttonSelectPowerLimit = (Button) root.findViewById(R.id.button_select_power_limit);
            if (buttonSelectPowerLimit != null) {
                buttonSelectPowerLimit.setOnClickListener((v) -> actionShowZonePowerLimitDialog());
            }

            textMetData = (TextView) root.findViewById(R.id.text_met_data);
            textTemperatureUnits = (TextView) root.findViewById(R.id.outside_temperature_units);
            textEnergyUnits = (TextView) root.findViewById(R.id.enery_consumption_units);
            chart = (CombinedChart) root.findViewById(R.id.chart);
            progress = (ProgressBar) root.findViewById(R.id.progress);


            buttonPeriodPrevious = (ImageButton) root.findViewById(R.id.image_back);
            if (buttonPeriodPrevious != null) {
                buttonPeriodPrevious.setOnClickListener((v) -> actionPreviousPeriod());
            }

            textPeriod = (TextView) root.findViewById(R.id.text_week_name);

            buttonPeriodNext = (ImageButton) root.findViewById(R.id.image_next);
            if (buttonPeriodNext != null) {
                buttonPeriodNext.setOnClickListener((v) -> actionNextPeriod());
            }

            //Hiding unused UI stuff
            imageSavedEnergy.setVisibility(View.GONE);
            textSavedEnergy.setVisibility(View.GONE);

            // Fills the views from the current state right away. The data itself arrives later,
            // through checkForOutdatedData or a user action.
            refreshUI();

            return root;
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references makes refreshUI and late request callbacks skip view
        // updates once the view is gone.
        textName = null;
        textTotalEnergy = null;
        imageSavedEnergy = null;
        textSavedEnergy = null;

        radioGroupPeriodSize = null;

        textMetData = null;
        buttonSelectZone = null;
        buttonSelectPowerLimit = null;
        textTemperatureUnits = null;
        chart = null;
        progress = null;

        buttonPeriodPrevious = null;
        textPeriod = null;
        buttonPeriodNext = null;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return getString(R.string.energy_consumption);
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();
        // refreshUI returns early while the fragment is invisible, so changes made meanwhile are
        // drawn here.
        refreshUI();
    }

    @Override
    protected void onBecameInvisible() {
        super.onBecameInvisible();
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // Requests only while visible, only when forced or reconnected, and only if nothing
        // is loaded yet. Navigation and granularity changes clear energyInfo and request on their
        // own.
        if (!isBecameInvisible()) {
            if (force || reconnected) {
                if (energyInfo == null) {
                    tryRequestEnergyInfo();
                }
            }
        }
    }

    /**
     * Redraws labels, buttons and the chart from zone, group, energyInfo, dataPeriodOffset and the
     * granularity preference. It loads nothing itself and returns without changes while the
     * fragment is marked invisible.
     */
    protected void refreshUI() {
        if (isBecameInvisible()) {
            return;
        }
        boolean isMonthly = isGranularityMonthly();
        boolean usingGroup = this.group != null;
        if (textName != null) {
            // The zone name takes priority over the group name; the label is empty when neither is
            // set.
            String name = "";
            if (this.zone != null) {
                name = this.zone.getEntity().getName();
            } else if (this.group != null) {
                name = this.group.getEntity().getGroupName();
            }
            textName.setText(name);
        }
        if (textTemperatureUnits != null) {
            if (hasTemperatureData(this.energyInfo)) {
                textTemperatureUnits.setVisibility(View.VISIBLE);
                FragBaseCommon.FragmentSharedData sharedData = getSharedData();
                UnitType unitType = sharedData.getPreferences().getUnitType();
                // Fahrenheit when the unit preference is imperial, Celsius for any other value.
                String text = UnitType.IMPERIAL.equals(unitType) ? (MathUtils.DEGREE_SYMBOL + getString(R.string.temp_fahrenheit_short)) : (MathUtils.DEGREE_SYMBOL + getString(R.string.temp_celsius_short));
                textTemperatureUnits.setText(text);
            }
        }
        if (radioGroupPeriodSize != null) {
            RadioButton radioButton;
            if (isMonthly) {
                radioButton = (RadioButton) radioGroupPeriodSize.findViewById(R.id.interval_switch_monthly);
            } else {
                radioButton = (RadioButton) radioGroupPeriodSize.findViewById(R.id.interval_switch_weekly);
            }
            // Checking only an unchecked button keeps the group's listener, and so setGranularity,
            // from firing for the button already selected.
            if (radioButton != null && !radioButton.isChecked()) {
                radioButton.setChecked(true);
            }
        }
        if (buttonSelectZone != null) {
            String text = "";
            // The zone picker is shown only for group views. Its text is the selected zone's name,
            // or the all-rooms label when zone is null.
            if (usingGroup && this.zone != null) {
                text = this.zone.getEntity().getName();
            } else if (usingGroup) {
                text = getString(R.string.energy_consumption_graph_all_rooms);
            }
            buttonSelectZone.setText(text);
            buttonSelectZone.setVisibility(usingGroup ? View.VISIBLE : View.GONE);
        }
        if (buttonSelectPowerLimit != null) {
            buttonSelectPowerLimit.setVisibility(View.GONE);
        }
        if (buttonPeriodPrevious != null) {
            // Previous stays enabled up to offset 52 weekly or 11 monthly, so the furthest
            // reachable offsets are 53 and 12. For example, weekly at offset 53 the button is
            // disabled.
            buttonPeriodPrevious.setEnabled((dataPeriodOffset < 53 && !isMonthly) || (isMonthly && dataPeriodOffset < 12));
        }
        if (buttonPeriodNext != null) {
            // Offset 0 is the latest period, so Next is possible only after stepping back at least
            // once.
            buttonPeriodNext.setEnabled(dataPeriodOffset > 0);
        }
        if (textPeriod != null) {
            String name = "";
            if (this.energyInfo != null) {
                if (isMonthly) {
                    // The label stays empty until data arrives. The month from energyInfo is used
                    // by getMonthName as a zero-based index.
                    name = getMonthName(this.energyInfo.getMonth()) + "/" + this.energyInfo.getYear();
                } else {
                    name = getString(R.string.week) + " " + this.energyInfo.getWeekNr() + "/" + this.energyInfo.getYear();
                }
            }
            textPeriod.setText(name);
        }
        if (textTotalEnergy != null) {
            // Missing data shows as 0.0 instead of hiding the text.
            Double total = getTotalEnergyKWh(this.energyInfo);
            if (total == null) {
                total = 0.0;
            }
            final String text = String.format(getString(R.string.energy_chart_total_energy_consumption), total);
            textTotalEnergy.setText(text);
        }
        if (textSavedEnergy != null) {
            Double saved = getSavedEnergyKWh(this.energyInfo);
            if (saved == null) {
                saved = 0.0;
            }
            String text = String.format(getString(R.string.energy_chart_saved_energy_consumption), saved);
            textSavedEnergy.setText(text);
        }
        if (textMetData != null) {
            textMetData.setVisibility(hasTemperatureData(energyInfo) ? View.VISIBLE : View.GONE);
        }
        refreshChartUI(isMonthly);
    }

    /**
     * Always returns false. The temperature line, right-axis labels, temperature units and the met
     * data label therefore stay hidden whatever energyInfo holds.
     */
    private boolean hasTemperatureData(EnergyInfo energyInfo) {
        return false;
    }

    /**
     * Reconfigures the whole chart on every call and replaces its data. Axes, limit lines and
     * formatters are set again, then bar data is attached, with line data only when temperature
     * data exists, and invalidate redraws it.
     */
    private void refreshChartUI(boolean isMonthly) {
        if (this.chart == null) {
            return;
        }
        Context context = this.getContext();
        // Without a context, such as when the fragment is detached, all three colors fall back to
        // 0.
        int temperatureColor = context != null ? ContextCompat.getColor(context, R.color.temp20) : 0;
        int energyColor = context != null ? ContextCompat.getColor(context, R.color.emphasis) : 0;
        int savedColor = context != null ? ContextCompat.getColor(context, R.color.eco) : 0;
        int points = energyInfo != null && energyInfo.getPoints() != null ? energyInfo.getPoints().size() : 0;
        Long energyMax = getMaxEnergyValue(this.energyInfo);
        boolean hasTemperatureData = hasTemperatureData(this.energyInfo);
        // The axis length follows the loaded point count. With no points it uses 7 or 31 slots, so
        // an empty chart keeps the shape of its period.
        int xAxisMax = points > 0 ? points : (isMonthly ? 31 : 7);

        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        // Highlighting and zoom gestures are switched off, so taps, drags and double taps do
        // nothing on the chart.
        chart.setHighlightFullBarEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setMaxHighlightDistance(0.0f);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        // Bars are drawn first so the temperature line sits on top of them.
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });

        Legend l = chart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(true);
        l.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Bars sit at x = index + 1, so a 0.5 margin on each side centres them; with 7 points the
        // axis spans 0.5 to 7.5.
        xAxis.setAxisMinimum(0.5f);
        xAxis.setGranularity(1);

        // Limit lines from the previous draw are cleared, because monthly mode adds fresh
        // separators on each call.
        xAxis.removeAllLimitLines();

        if (!isMonthly) {
            final List<String> days = new ArrayList<>();
            days.add(getString(R.string.monday_short));
            days.add(getString(R.string.tuesday_short));
            days.add(getString(R.string.wednesday_short));
            days.add(getString(R.string.thursday_short));
            days.add(getString(R.string.friday_short));
            days.add(getString(R.string.saturday_short));
            days.add(getString(R.string.sunday_short));
            // Turns bar positions 1 to 7 into the short day names, e.g. 3 gives the Wednesday
            // label; values outside that range get an empty label.
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    if (value > 0 && value <= 7) {
                        return days.get((int) value - 1);
                    } else {
                        return "";
                    }
                }
            });
        } else {
            xAxis.setValueFormatter(null);

            if (energyInfo != null && energyInfo.getFirstPointWeekDay() != null) {
                // In monthly mode a dashed separator goes at point index 6 minus firstPointWeekDay
                // and then every 7 points. With firstPointWeekDay 2 and 31 points, t runs 4, 11,
                // 18 and 25, giving lines at 5.5, 12.5, 19.5 and 26.5, between the bars at x = t +
                // 1 and t + 2.
                int monday = 6 - energyInfo.getFirstPointWeekDay();
                for (int t = monday; t < points; t += 7) {
                    LimitLine ll;
                    ll = new LimitLine(t + 1.5f);
                    ll.setLineColor(xAxis.getAxisLineColor());
                    ll.setLineWidth(0.5f);
                    ll.enableDashedLine(45, 40, 0);
                    xAxis.addLimitLine(ll);
                }
            }
        }
        xAxis.setAxisMaximum(xAxisMax + 0.5f);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        // Clears any fixed maximum left from an earlier draw so larger data can auto-scale; the
        // fixed maxima below then apply only for no data or small values.
        leftAxis.resetAxisMaximum();
        leftAxis.setDrawLabels(true);
        leftAxis.setAxisMinimum(0);
        leftAxis.setGranularity(100.0f);
        // Left labels divide by 1000 and show one decimal, e.g. 2500 shows as 2.5, matching the
        // conversion in getTotalEnergyKWh.
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.1f", value / 1000.0);
            }
        });
        // No data gives an axis from 0 to 10000 (labels up to 10.0). A maximum of 1000 or less
        // fixes the axis at 1000 (label 1.0). Larger maxima are left to auto-scale.
        if (energyMax == null) {
            leftAxis.setAxisMaximum(10000);
        } else {
            if (energyMax <= 1000) {
                leftAxis.setAxisMaximum(1000); //1kwh
            }
        }

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(hasTemperatureData);
        rightAxis.setTextColor(temperatureColor);
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Right labels divide by 100, so a raw value of 2150 shows as 21.5.
                return String.format("%.1f", value / 100.0);
            }
        });

        CombinedData combinedData = new CombinedData();
        // Without temperature data the CombinedData holds only bars.
        if (hasTemperatureData) {
            combinedData.setData(generateTemperatureLineData(energyInfo, temperatureColor));
        }
        combinedData.setData(generateEnergyBarData(energyInfo, energyColor, savedColor));
        chart.setData(combinedData);
        chart.invalidate();

        if (textEnergyUnits != null) {
            textEnergyUnits.setVisibility(View.VISIBLE);
        }
        if (textTemperatureUnits != null) {
            if (hasTemperatureData) {
                textTemperatureUnits.setVisibility(View.VISIBLE);
            } else {
                textTemperatureUnits.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds one line on the right axis from each point's outsideTemp, placed at x = index + 1.
     * Points without a temperature are left out, so the line joins their neighbours directly.
     */
    private LineData generateTemperatureLineData(EnergyInfo energyInfo, int temperatureColor) {
        int points = energyInfo != null && energyInfo.getPoints() != null ? energyInfo.getPoints().size() : 0;
        List<Entry> entries = new ArrayList<Entry>(points);
        if (points > 0) {
            for (int index = 0; index < points; index++) {
                Integer outsideTemp = energyInfo.getPoints().get(index).getOutsideTemp();
                if (outsideTemp != null) {
                    entries.add(new Entry(index + 1, (float) outsideTemp));
                }
            }
        }
        LineDataSet linedataset = new LineDataSet(entries, "");
        linedataset.setColor(temperatureColor);
        linedataset.setLineWidth(2.5f);
        linedataset.setCircleColor(temperatureColor);
        linedataset.setCircleRadius(5f);
        linedataset.setFillColor(temperatureColor);
        linedataset.setMode(LineDataSet.Mode.LINEAR);
        linedataset.setDrawValues(false);
        linedataset.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineData lineData = new LineData();
        lineData.addDataSet(linedataset);
        return lineData;
    }

    /**
     * Builds one stacked bar per point at x = index + 1, with energy at the bottom and saved
     * energy above it, colored in stack order by the two-color array. Null values count as 0, and
     * points where neither value is above 0 get no bar; e.g. energy 1200 with saved null becomes
     * the stack [1200, 0].
     */
    private BarData generateEnergyBarData(EnergyInfo energyInfo, int energyColor, int savedColor) {
        int points = energyInfo != null && energyInfo.getPoints() != null ? energyInfo.getPoints().size() : 0;
        List<BarEntry> entries = new ArrayList<>(points);
        if (points > 0) {
            for (int index = 0; index < points; index++) {
                EnergyPoint point = energyInfo.getPoints().get(index);
                Long energyValue = point.getEnergy();
                Long savedValue = point.getSavedEnergy();
                float energy = energyValue != null ? energyValue : 0;
                float saved = savedValue != null ? savedValue : 0;
                if (energy > 0 || saved > 0) {
                    entries.add(new BarEntry(index + 1, new float[]{energy, saved}));
                }
            }
        }
        BarDataSet dataSet = new BarDataSet(entries, getString(R.string.energy_consumption));
        dataSet.setColors(new int[]{energyColor, savedColor});
        dataSet.setDrawValues(false);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        BarData data = new BarData(dataSet);
        // A width of 0.65 leaves gaps between bars that are one x unit apart.
        data.setBarWidth(0.65f);
        return data;
    }

    /**
     * Requests the selected zone's data, or the whole group's when no zone is selected, passing 1
     * for monthly or 0 for weekly and the current dataPeriodOffset. Nothing is requested without a
     * context or when both zone and group are null. The id from beforeRequest travels through the
     * callback to afterRequest.
     */
    protected void tryRequestEnergyInfo() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        int monthly = isGranularityMonthly() ? 1 : 0;
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        SmartHeaterDataManager dataManager = sharedData.getDataManager();
        if (this.zone != null) {
            final long requestId = beforeRequest(false);
            dataManager.getZoneEnergyInfo(this.zone.getEntityId(), monthly, this.dataPeriodOffset, (energyData, zoneId, error) -> {
                afterGotEnergyInfo(energyData, error, requestId);
            });
        } else if (this.group != null) {
            final long requestId = beforeRequest(false);
            dataManager.getGroupEnergyInfo(this.group.getEntity().getGroupId(), monthly, this.dataPeriodOffset, (energyData, groupId, error) -> {
                afterGotEnergyInfo(energyData, error, requestId);
            });
        }
    }

    /**
     * On error the message is shown and the data is dropped, so the chart empties instead of
     * keeping older values. afterRequest runs last whatever the outcome.
     */
    protected void afterGotEnergyInfo(EnergyInfo energyData, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.error, "get temperature temperatures", error);
            energyData = null;
        }
        this.energyInfo = energyData;
        refreshUI();
        afterRequest(requestId);
    }

    @Override
    protected void syncJobUI(View container, boolean isWithJob, boolean isWithMajor) {
        // The base view's progress is shown only for major jobs, and the local progress bar only
        // for minor ones, so at most one indicator is visible at a time.
        super.syncJobUI(container, isWithJob && isWithMajor, isWithMajor);
        if (progress != null) {
            progress.setVisibility(!isWithJob || isWithMajor ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only an explicit preference of 31 means monthly. Missing shared data, missing preferences or
     * a null value all mean weekly.
     */
    protected boolean isGranularityMonthly() {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        PreferenceData preferenceData = sharedData != null ? sharedData.getPreferences() : null;
        if (preferenceData != null) {
            Integer granularity = preferenceData.getEnergyGranularity();
            if (granularity != null && granularity == ENERGY_GRANULARITY_MONTHLY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when setEnergyGranularity returns true. It then saves the preferences, drops the
     * loaded data and resets the offset to 0, because the offset counts weeks or months depending
     * on granularity, then redraws and requests the new period.
     */
    protected void setGranularity(Integer granularity) {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        PreferenceData preferenceData = sharedData != null ? sharedData.getPreferences() : null;
        if (preferenceData != null) {
            if (preferenceData.setEnergyGranularity(granularity)) {
                Context context = getContext();
                ProjectPreferenceUtils.savePreferenceData(ProjectPreferenceUtils.getPreferences(context), context, preferenceData);
                this.energyInfo = null;
                this.dataPeriodOffset = 0;
                refreshUI();
                tryRequestEnergyInfo();
            }
        }
    }

    /**
     * Moves one period toward the latest. The button is enabled only while the offset is above 0,
     * so the UI cannot push it below 0.
     */
    protected void actionNextPeriod() {
        this.energyInfo = null;
        this.dataPeriodOffset--;
        refreshUI();
        tryRequestEnergyInfo();
    }

    /**
     * Moves one period further back; refreshUI disables the button once the upper offset bound is
     * reached.
     */
    protected void actionPreviousPeriod() {
        this.energyInfo = null;
        this.dataPeriodOffset++;
        refreshUI();
        tryRequestEnergyInfo();
    }

    /**
     * Keeps the period offset but discards the loaded data and any unsaved power-limit edits,
     * since those edits belonged to the previous zone. A null zone means all rooms of the group.
     */
    protected void actionSetZone(ZoneWrapper zone) {
        this.zone = zone;
        this.energyInfo = null;
        this.editingPowerLimitPercent = null;
        this.editingPowerLimitInterval = null;
        this.editingPowerLimitModeId = null;
        refreshUI();
        tryRequestEnergyInfo();
    }

    /**
     * Opens a full-width dialog anchored at the bottom that lists groupZones; tapping a row
     * dismisses it and calls actionSetZone. The button's trailing icon switches to the contract
     * image while the dialog is open and back to the expand image on dismiss, however the dialog
     * closes.
     */
    protected void actionShowZonesDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (buttonSelectZone != null) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_contract_white);
            buttonSelectZone.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }

        AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.item_group_energy_consumptio_graph_select_zone_menu);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);

        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new SelectZoneContentAdapter(context, this.groupZones, recyclerView, dialog));
        }

        dialog.setOnDismissListener((dialogInterface) -> {
            if (buttonSelectZone != null) {
                Drawable drawable = buttonSelectZone.getContext().getResources().getDrawable(R.drawable.ic_expand_white);
                buttonSelectZone.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        });

        dialog.show();
    }

    /**
     * Opens a dialog for the selected zone's power limit with these controls: an enable checkbox,
     * a day/week/month spinner, a 1 to 99 percent slider, an off-mode checkbox and a text showing
     * the resulting energy cap. Each control writes to an editingPowerLimit field and reruns
     * refreshSettings, which redraws every control. Nothing is sent until the dialog closes.
     */
    protected void actionShowZonePowerLimitDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Summed rated power of the zone's heaters, computed once when the dialog opens; null
        // shows "--" instead of a kWh figure.
        Long zonePowerMax = getPowerSavingZonePowerMax();

        if (buttonSelectPowerLimit != null) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_contract_white);
            buttonSelectPowerLimit.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }

        AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.item_energy_saving_settings);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);

        CheckBox checkEnabled = (CheckBox) dialog.findViewById(R.id.check_enabled);
        Spinner spinnerInterval = (Spinner) dialog.findViewById(R.id.spinner_interval);
        if (spinnerInterval != null) {
            // Spinner positions 0, 1 and 2 stand for intervals of 1, 7 and 31 days, in both
            // directions below.
            String[] intervals = {(String) getText(R.string.energy_limit_enabled_for_day), (String) getText(R.string.energy_limit_enabled_for_week), (String) getText(R.string.energy_limit_enabled_for_month)};
            ArrayAdapter<String> adapter = new ArrayAdapter(context, R.layout.item_spinner, intervals);
            adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
            spinnerInterval.setAdapter(adapter);
        }
        Slider slider = (Slider) dialog.findViewById(R.id.slider_percent);
        if (slider != null) {
            // The slider covers only 1 to 99, because 100 percent means "no limit" and is
            // represented by the enable checkbox instead.
            slider.setValueFrom(1);
            slider.setValueTo(99);
            slider.setStepSize(1.0f);
        }
        TextView textLimit = (TextView) dialog.findViewById(R.id.text_limit_val);

        CheckBox checkOff = (CheckBox) dialog.findViewById(R.id.check_mode_off);

        // Takes each value from the pending edit, else from the zone's stored value, else from a
        // default (100 percent, 1 day, the Antifrost mode id). A percentage below 100 means the
        // limit is on.
        Runnable refreshSettings = () -> {
            int percentage = this.editingPowerLimitPercent != null ? editingPowerLimitPercent : zone.getEntity().getPowerLimitPercent() != null ? zone.getEntity().getPowerLimitPercent() : 100;
            int interval = this.editingPowerLimitInterval != null ? editingPowerLimitInterval : zone.getEntity().getPowerLimitInterval() != null ? zone.getEntity().getPowerLimitInterval() : 1;
            long modeId = this.editingPowerLimitModeId != null ? editingPowerLimitModeId : zone.getEntity().getPowerLimitModeId() != null ? zone.getEntity().getPowerLimitModeId() : DefaultHeatingModeType.Antifrost.getId();
            final boolean queueOn = (percentage < 100);
            if (checkEnabled != null) {
                checkEnabled.setChecked(queueOn);
            }
            if (spinnerInterval != null) {
                // Intervals above 7 select month, exactly 7 selects week, and anything else
                // selects day; e.g. 31 gives position 2.
                spinnerInterval.setSelection(interval > 7 ? 2 : (interval == 7 ? 1 : 0));
            }
            if (slider != null) {
                // At 100 percent the slider shows 99 and is disabled. The slider listener ignores
                // that value because it stores values only while the current percentage is below
                // 100.
                slider.setValue(Math.max(1, Math.min(99, percentage)));
                slider.setEnabled(queueOn);
            }
            if (checkOff != null) {
                checkOff.setChecked(modeId == DefaultHeatingModeType.Off.getId());
            }
            if (textLimit != null) {
                String text = "--";
                if (queueOn && zonePowerMax != null) {
                    // For example, 2000 W over a week (168 hours) at 90 percent gives 2000 × 168 ×
                    // 90 / 100000 = 302 kWh after integer division.
                    long hours = 24L * interval;
                    // W * h * percent / 100 / 1000 gives kWh
                    long energyLimit = ((long) zonePowerMax) * hours * ((long) percentage) / 100000;
                    // A cap that rounds down to 0 is shown as 1 kWh; e.g. 10 W for one day at 1
                    // percent computes to 0.
                    if (energyLimit <= 0) {
                        energyLimit = 1;
                    }
                    text = energyLimit + " kWh";
                }
                textLimit.setText(text);
            }
        };
        // Initial fill runs before the listeners are attached, so these programmatic updates do
        // not reach them.
        refreshSettings.run();
        if (checkEnabled != null) {
            checkEnabled.setOnCheckedChangeListener((button, isOn) -> {
                // Turning the limit on starts at 90 percent and turning it off sets 100. The edit
                // is recorded only on a real change, so the setChecked call inside refreshSettings
                // does not loop back here.
                int currentPercentage = this.editingPowerLimitPercent != null ? editingPowerLimitPercent : zone.getEntity().getPowerLimitPercent() != null ? zone.getEntity().getPowerLimitPercent() : 100;
                boolean oldValue = (currentPercentage < 100);
                if (oldValue != isOn) {
                    this.editingPowerLimitPercent = isOn ? 90 : 100;
                    refreshSettings.run();
                }
            });
        }
        if (spinnerInterval != null) {
            spinnerInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    int currentInterval = FragEnergyChart.this.editingPowerLimitInterval != null ? FragEnergyChart.this.editingPowerLimitInterval : FragEnergyChart.this.zone.getEntity().getPowerLimitInterval() != null ? FragEnergyChart.this.zone.getEntity().getPowerLimitInterval() : 1;
                    // Stores only a real change, so the spinner selections made by refreshSettings
                    // are not written back as edits.
                    int newInterval = position == 2 ? 31 : (position == 1 ? 7 : 1);
                    if (newInterval != currentInterval) {
                        FragEnergyChart.this.editingPowerLimitInterval = newInterval;
                        refreshSettings.run();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
        if (slider != null) {
            slider.addOnChangeListener((s, sliderValue, fromUser) -> {
                // The slider reports floats; rounding gives the whole percent to store.
                int value = Math.round(sliderValue);
                int currentPercentage = this.editingPowerLimitPercent != null ? editingPowerLimitPercent : zone.getEntity().getPowerLimitPercent() != null ? zone.getEntity().getPowerLimitPercent() : 100;
                if (currentPercentage < 100 && value != currentPercentage) {
                    this.editingPowerLimitPercent = value;
                    refreshSettings.run();
                }
            });
        }
        if (checkOff != null) {
            checkOff.setOnCheckedChangeListener((button, isOn) -> {
                // Checked means the Off mode id and unchecked the Antifrost mode id; the
                // comparison against the current mode stops the setChecked calls in
                // refreshSettings from re-storing it.
                long modeId = (isOn ? DefaultHeatingModeType.Off.getId() : DefaultHeatingModeType.Antifrost.getId());
                long currentModeId = this.editingPowerLimitModeId != null ? editingPowerLimitModeId : zone.getEntity().getPowerLimitModeId() != null ? zone.getEntity().getPowerLimitModeId() : DefaultHeatingModeType.Antifrost.getId();
                if (modeId != currentModeId) {
                    this.editingPowerLimitModeId = modeId;
                    refreshSettings.run();
                }
            });
        }

        // On dismiss, the limit is sent only when at least one pending edit differs from the
        // zone's stored value. Unedited values are filled from the zone or the defaults, so the
        // request always carries all three.
        dialog.setOnDismissListener((dialogInterface) -> {
            if (buttonSelectPowerLimit != null) {
                Drawable drawable = buttonSelectPowerLimit.getContext().getResources().getDrawable(R.drawable.ic_expand_white);
                buttonSelectPowerLimit.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
            if (this.zone != null) {
                if ((this.editingPowerLimitPercent != null && !this.editingPowerLimitPercent.equals(this.zone.getEntity().getPowerLimitPercent())) || (this.editingPowerLimitInterval != null && !this.editingPowerLimitInterval.equals(this.zone.getEntity().getPowerLimitInterval())) || (this.editingPowerLimitModeId != null && !this.editingPowerLimitModeId.equals(this.zone.getEntity().getPowerLimitModeId()))) {
                    int percent = this.editingPowerLimitPercent != null ? this.editingPowerLimitPercent : this.zone.getEntity().getPowerLimitPercent() != null ? this.zone.getEntity().getPowerLimitPercent() : 100;
                    int interval = this.editingPowerLimitInterval != null ? this.editingPowerLimitInterval : this.zone.getEntity().getPowerLimitInterval() != null ? this.zone.getEntity().getPowerLimitInterval() : 1;
                    long modeId = this.editingPowerLimitModeId != null ? this.editingPowerLimitModeId : this.zone.getEntity().getPowerLimitModeId() != null ? this.zone.getEntity().getPowerLimitModeId() : DefaultHeatingModeType.Antifrost.getId();
                    requestSetPowerLimit(percent, interval, modeId);
                }
            }
        });

        dialog.show();
    }

    /**
     * Sends nothing when there is no zone or zone id. The zone is captured now so the reply
     * updates the zone that was sent, even if the selection changes before it arrives.
     */
    private void requestSetPowerLimit(int percent, int interval, long modeId) {
        if (this.zone == null || this.zone.getEntityId() == null) {
            return;
        }
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        SmartHeaterDataManager dataManager = sharedData.getDataManager();
        final long requestId = beforeRequest(true);
        final ZoneWrapper zone = this.zone;
        dataManager.setPowerLimit(this.zone.getEntityId(), percent, interval, modeId, (success, zoneId, error) -> {
            afterSetPowerLimit(success, error, requestId, zone, percent, interval, modeId);
        });
    }

    /**
     * The zone entity is updated only when the call succeeded without error; on failure it keeps
     * its old values. The pending edits stay in the editing fields either way until setState or
     * actionSetZone clears them.
     */
    protected void afterSetPowerLimit(boolean success, ClientErrorHolder error, long requestId, ZoneWrapper zone, int percent, int interval, long modeId) {
        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone, "set zone power limit", error);
            success = false;
        }
        if (success) {
            zone.getEntity().setPowerLimitPercent(percent);
            zone.getEntity().setPowerLimitInterval(interval);
            zone.getEntity().setPowerLimitModeId(modeId);
        }
        afterRequest(requestId);
    }

    /**
     * Long.MIN_VALUE marks that no value has been seen, so the method returns null for missing
     * data or when every energy value is null; e.g. energies [300, null, 800] give 800.
     */
    private Long getMaxEnergyValue(EnergyInfo energyInfo) {
        long max = Long.MIN_VALUE;
        int size = (energyInfo != null && energyInfo.getPoints() != null ? energyInfo.getPoints().size() : 0);
        if (size > 0) {
            for (EnergyPoint point : energyInfo.getPoints()) {
                Long value = point.getEnergy();
                if (value != null) {
                    max = Math.max(value, max);
                }
            }
        }
        return max != Long.MIN_VALUE ? max : null;
    }

    /**
     * Sums the non-null energy values and divides by 1000; e.g. 1500 and 2500 give 4.0. Returns
     * null only when there is no data or no point list, and an empty list gives 0.0.
     */
    private Double getTotalEnergyKWh(EnergyInfo energyInfo) {
        if (energyInfo == null || energyInfo.getPoints() == null) {
            return null;
        }
        long sum = 0;
        for (EnergyPoint point : energyInfo.getPoints()) {
            if (point.getEnergy() != null) {
                sum += point.getEnergy();
            }
        }
        return sum / 1000.0;
    }

    /**
     * Works like getTotalEnergyKWh but over savedEnergy. refreshUI writes the result into a view
     * that onCreateView hides.
     */
    private Double getSavedEnergyKWh(EnergyInfo energyInfo) {
        if (energyInfo == null || energyInfo.getPoints() == null) {
            return null;
        }
        long sum = 0;
        for (EnergyPoint point : energyInfo.getPoints()) {
            if (point.getSavedEnergy() != null) {
                sum += point.getSavedEnergy();
            }
        }
        return sum / 1000.0;
    }

    /**
     * month is a zero-based index into the twelve month names: 0 gives January and 11 December,
     * and any other value throws ArrayIndexOutOfBoundsException.
     */
    protected String getMonthName(int month) {
        return getString(new int[]{
                R.string.january,
                R.string.february,
                R.string.march,
                R.string.april,
                R.string.may,
                R.string.june,
                R.string.july,
                R.string.august,
                R.string.september,
                R.string.october,
                R.string.november,
                R.string.december
        }[month]);
    }

    /**
     * Adds up the rated power of devices in the selected zone whose type is one of the listed
     * heater types and whose state is known and not ManagedExternally. A heater with no rated
     * power counts as 1000, so two qualifying heaters of 1500 and unknown power give 2500. Returns
     * null without devices or a zone, or when no device qualifies.
     */
    private Long getPowerSavingZonePowerMax() {
        if (groupDevices == null || zone == null) {
            return null;
        }
        Long totalRating = null;
        Long zoneId = zone.getEntityId();
        for (DeviceWrapper heater : groupDevices) {
            if (!zoneId.equals(heater.getEntity().getZone())) {
                //another room
                continue;
            }
            DeviceType deviceType = heater != null ? DeviceType.getType(heater.getEntity().getType()) : null;
            if (deviceType != DeviceType.HEATER_BLE && deviceType != DeviceType.HEATER_BLE_SECURE
                    && deviceType != DeviceType.HEATER_VG11_BLE && deviceType != DeviceType.HEATER_VG11_BLE_SECURE
                    && deviceType != DeviceType.HEATER_GLAMOX_3001_BLE && deviceType != DeviceType.HEATER_GLAMOX_3001_BLE_SECURE
                    && deviceType != DeviceType.FLOOR_HEATER_S3) {
                //not heater
                continue;
            }
            if (heater.getEntity().getState() == null || heater.getEntity().getState() == HeaterStateType.ManagedExternally.getId()) {
                continue;
            }
            long heaterPower = heater.getEntity().getRatedPower() != null ? heater.getEntity().getRatedPower() : 1000;
            if (totalRating == null) {
                totalRating = heaterPower;
            } else {
                totalRating += heaterPower;
            }
        }
        return totalRating;
    }

    /**
     * Shows each zone's name and uses the all-rooms label for a null item. It keeps the dialog and
     * RecyclerView so that a row tap can find its position and close the dialog.
     */
    private class SelectZoneContentAdapter extends RecyclerView.Adapter<SelectZoneContentAdapter.ViewHolder> {
        private LayoutInflater inflater;
        private List<ZoneWrapper> zones;
        private AppCompatDialog dialog;
        private RecyclerView recyclerView;

        private SelectZoneContentAdapter(Context context, List<ZoneWrapper> zones, RecyclerView recyclerView, AppCompatDialog dialog) {
            this.inflater = LayoutInflater.from(context);
            this.zones = zones;
            this.recyclerView = recyclerView;
            this.dialog = dialog;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_energy_consumption_graph_zone_select_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ZoneWrapper item = zones.get(position);
            String name = item != null ? item.getEntity().getName() : getString(R.string.energy_consumption_graph_all_rooms);
            holder.textZoneName.setText(name);
        }

        @Override
        public int getItemCount() {
            return zones.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView textZoneName;

            ViewHolder(View itemView) {
                super(itemView);
                textZoneName = (TextView) itemView.findViewById(R.id.text_zone_name);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The tapped row's layout position is used as the index into zones, so list order
                // and row order must match.
                int index = recyclerView.getChildLayoutPosition(view);
                ZoneWrapper zone = zones.get(index);
                // The dialog closes before the zone switch starts its redraw and request.
                dialog.dismiss();
                actionSetZone(zone);
            }
        }
    }
}
