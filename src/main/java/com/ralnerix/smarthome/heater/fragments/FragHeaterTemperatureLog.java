/*
 * Lists a device's recent temperature log entries in a RecyclerView, each row showing a formatted
 * temperature and a date label. setState must run before any results arrive: it binds the device
 * and creates or empties the temperatures list, which the adapter then holds by reference.
 * Requests go through the data manager. The callback checks the reply's ids against the current
 * device, refills that same list in place, and rebinds the adapter with the current unit, date
 * format and time zone.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.TemperaturesLog;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows the last temperature log entries for one device. A fetch happens only when
 * checkForOutdatedData is forced or follows a reconnection while the fragment is visible.
 */
public class FragHeaterTemperatureLog extends FragBaseMain {
    private static final String LOG_TAG = FragHeaterTemperatureLog.class.getSimpleName();

    private RecyclerView recyclerView;
    private ContentAdapter listAdapter;

    private DeviceWrapper device;
    /**
     * Created by setState and only mutated afterwards, so the adapter's items field keeps pointing
     * at this same list.
     */
    private List<TemperaturesLog> temperatures;

    public FragHeaterTemperatureLog() {
    }

    /**
     * The existing list is cleared rather than replaced, so an adapter already holding it sees the
     * empty contents.
     */
    public void setState(DeviceWrapper device) {
        this.device = device;
        if (temperatures == null)
            temperatures = new ArrayList<>();
        else temperatures.clear();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.heater_temperatures_log_title) + (device != null?" "+device.getEntity().getName():"");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data, only an empty layout is shown and listAdapter stays null. Later
        // calls to refreshUI then leave the view alone.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_heater_temperatures_log, container, false);
        setProgressContentView(v);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            Context context = container.getContext();
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            // Turning off change animations stops rows from cross-fading when they are rebound.
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator)
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

            // No empty view is passed, so setData only hides the RecyclerView while the list is
            // empty and shows it once entries exist.
            listAdapter = new ContentAdapter(null, recyclerView);

            UnitType unitType = getSharedData().getPreferences().getUnitType();
            SimpleDateFormat dateTimeFormat = getSharedData().getPreferences().getDateTimeFormat();
            TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
            listAdapter.setData(device, temperatures,unitType,dateTimeFormat,timeZone);
            recyclerView.setAdapter(listAdapter);
        }
        // With false, this call does not rebind; the adapter was already bound just above.
        refreshUI(false);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Clearing these means results that arrive after the view is destroyed skip the rebind,
        // because refreshUI checks listAdapter for null.
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }

    /**
     * Unit, date format and time zone are read again on every forced rebind, so preference changes
     * appear on the next refresh.
     */
    private void refreshUI(boolean forceRefreshData) {
        if (forceRefreshData && listAdapter != null) {
            UnitType unitType = getSharedData().getPreferences().getUnitType();
            SimpleDateFormat dateTimeFormat = getSharedData().getPreferences().getDateTimeFormat();
            TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
            listAdapter.setData(device, temperatures,unitType,dateTimeFormat,timeZone);
        }
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        if (!isBecameInvisible()) {
            if (force
                    || reconnected) {
                tryRequestGetLastTemperaturesLogs();
            }
        }
    }

    private void tryRequestGetLastTemperaturesLogs() {
        // Without a device or an entity id, no request is made and beforeRequest is skipped, so no
        // afterRequest is owed.
        if(device == null || device.getEntityId() == null)
            return;
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        // This timestamp travels through the callback to afterRequest, pairing the two calls.
        long timestamp = beforeRequest(true);
        dataManager.getLastTemperaturesLogs(device.getOfflineId(), device.getEntityId(),
                (results, entityId, offlineId, error) -> afterGotTemperaturesLogs(results, entityId, offlineId, error, timestamp));
    }

    protected void afterGotTemperaturesLogs(List<TemperaturesLog> results, Long entityId, long offlineId, ClientErrorHolder error, long timestamp) {
        // On error the results are dropped, so the list below ends up empty instead of keeping the
        // old entries.
        if (ProjectUIUtils.isError(error)) {
            results = null;
            showCommonErrorMessage(R.string.toast_error_getting_temperatures_log,"get temperature temperatures", error);
        }

        // A reply is applied only if its entity and offline ids still match the current device. A
        // reply for a device that setState has since replaced is logged and discarded.
        if (device != null && device.isEqualIdsPrim(entityId, offlineId)) {
            temperatures.clear();
            if (results != null)
                temperatures.addAll(results);
            // The list is refilled even while the fragment is invisible, but the adapter is
            // rebound only while it is visible.
            if (!isBecameInvisible()) {
                refreshUI(true);
            }
        } else Log.e(LOG_TAG, "get temperature temperatures unexpected ids");

        // Reached on every path, including errors and id mismatches.
        afterRequest(timestamp);
    }

    /**
     * Binds TemperaturesLog entries to rows using the list reference and formatting settings last
     * given to setData.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderLog> {
        private static final int TYPE_DATE = 0;

        private List<TemperaturesLog> items;
        private View emptyView;
        private RecyclerView recyclerView;
        private UnitType unitType;
        private SimpleDateFormat dateFormat;
        private TimeZone timeZone;
        private DeviceWrapper device;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        /**
         * Stores the list reference, sets visibility from the count, then notifyDataSetChanged
         * rebinds all rows. For example, with 0 entries the RecyclerView becomes GONE, and with 3
         * entries it becomes VISIBLE.
         */
        public void setData(DeviceWrapper device, List<TemperaturesLog> results, UnitType unitType, SimpleDateFormat dateFormat,TimeZone timeZone) {
            this.device = device;
            this.items = results;
            this.unitType = unitType;
            this.dateFormat = dateFormat;
            this.timeZone = timeZone;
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
        public ViewHolderLog onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_temperatures_log, parent, false);
            return new ViewHolderLog(v);
        }

        @Override
        public void onBindViewHolder(ViewHolderLog holder, int position) {
            Context context = getContext();

            TemperaturesLog item = getItemByPosition(position);

            if (holder.textValue != null) {
                // A missing item gives a null temperature. The device's calibration value is
                // passed along only when its entity is known.
                Integer temperature = item!=null?item.getTemperature():null;
                Integer calibrationTemperature = device != null && device.getEntity() != null?device.getEntity().getCalibrationTemperature():null;
                String result = ProjectUIUtils.formatTemperature(temperature, calibrationTemperature,unitType, true, context);
                holder.textValue.setText(result);
            }
            if (holder.textDate != null) {
                Timestamp logDate = item!=null?item.getLogDate():null;
                String dateLabel = "";
                // Rows without a log date show an empty label. Otherwise the label is the
                // preference date format applied to the log time in milliseconds.
                if(logDate!= null) {
                    final Calendar logDateSys = Calendar.getInstance(timeZone);
                    logDateSys.setTimeInMillis(logDate.getTime());
                    dateLabel = dateFormat.format(logDate.getTime());
                }
                holder.textDate.setText(dateLabel);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_DATE;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Out-of-range positions return null instead of throwing, and onBindViewHolder accepts
         * that null.
         */
        protected TemperaturesLog getItemByPosition(int position) {
            if (position >= 0 && position < getItemCount())
                return items.get(position);
            else return null;
        }
    }

    /**
     * Looks up both text views once per row. If the layout lacks an id, that view is null and
     * binding skips it.
     */
    static class ViewHolderLog extends RecyclerView.ViewHolder {
        TextView textValue;
        TextView textDate;

        public ViewHolderLog(View itemView) {
            super(itemView);
            textValue = (TextView) itemView.findViewById(R.id.text_value);
            textDate = (TextView) itemView.findViewById(R.id.text_date);
        }
    }
}
