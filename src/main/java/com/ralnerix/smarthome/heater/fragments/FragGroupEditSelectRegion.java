/*
 * Shows the regions available to a home, lets the user check one, and reports a changed choice
 * through a delegate when the screen is removed. setState must run first: it derives
 * selectedRegion and originalRegion from the home's saved region, using id 0 for an auto or none
 * placeholder. Regions are loaded from the data manager after a forced or reconnect refresh, or
 * after a location fix. afterGotRegions stores them, collectContentItems builds the rows, and
 * refreshUI hands the rows and the selection to the adapter. Checking a row calls
 * actionSelectRegion. beforeRemove calls transferData, which passes the region only when its id
 * differs from the original's, with id 0 turned into a null id.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.Region;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.LocationTracker;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragGroupEditSelectRegion extends FragBaseMain {
    private IDelegate delegate;
    private UserGroupWrapper userGroup;
    /**
     * Snapshot of the starting choice. transferData compares against it by id, and
     * collectContentItems uses it to keep the current region visible.
     */
    private Region originalRegion;
    private RecyclerView recyclerView;
    private ContentAdapter listAdapter;
    private LocationTracker locationTracker;
    private Button locationButton;
    /**
     * Last region list from the server, still including a trailing auto region. Each successful
     * load replaces its contents in place.
     */
    private List<Region> regions;
    /**
     * The rows on screen. The adapter holds this same list instance, so clearing and refilling it
     * followed by refreshUI updates the list.
     */
    private List<ContentWrapper> contentItems;
    /**
     * The checked region; rows count as checked when their id equals its id.
     */
    private Region selectedRegion;

    public interface IDelegate {
        void setRegion(Region region);
    }

    public FragGroupEditSelectRegion() {
    }

    /**
     * Covers three cases. A user-selected saved id becomes a real region with that id and name. A
     * saved id not chosen by the user becomes an id 0 placeholder named "auto (name)". No saved id
     * becomes an id 0 "none" placeholder.
     */
    public void setState(UserGroupWrapper userGroup, Context context, IDelegate delegate) {
        this.userGroup = userGroup;
        Long regionId = userGroup.getEntity().getRegionId();
        String regionName = userGroup.getEntity().getRegionName();
        Boolean regionChosen = userGroup.getEntity().getUserSelectedLocation();
        if (regionId != null && regionChosen) {
            //the region was selected by user before
            selectedRegion = new Region(regionId, regionName, null, null, null, false);
        } else if (regionId != null) {
            //the region was detected by app
            selectedRegion = new Region(0L, context.getString(R.string.location_auto) + " (" + regionName + ")", null, null, null, false);
        } else {
            selectedRegion = new Region(0L, context.getString(R.string.location_none), null, null, null, false);
        }
        // Both fields point at the same object, so until the user checks another row, no change is
        // reported.
        originalRegion = selectedRegion;
        this.delegate = delegate;
        // The list instance is reused and emptied, so rows from an earlier state are dropped
        // before any load.
        if (contentItems == null) {
            contentItems = new ArrayList<>();
        } else {
            contentItems.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data only an empty layout is shown, because tryRequestRegions needs
        // getSharedData.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_group_edit_select_region, container, false);
        setProgressContentView(v);
        SearchView search = v.findViewById(R.id.action_search);
        if (search != null) {
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke. Returning false leaves the search view's default
                    // handling in place.
                    filter(newText); //filtering on search event
                    return false;
                }
            });
            search.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search rebuilds the full rows from regions, including the
                    // placeholder row that filtering leaves out.
                    collectContentItems(regions);
                    refreshUI();
                    return false;
                }
            });
            // The lookup sits inside the search branch, so if the layout has no search view, the
            // location button gets no listener.
            locationButton = v.findViewById(R.id.button_location);
            if (locationButton != null) {
                locationButton.setOnClickListener(view -> {
                    // When the permission is missing, a request is started and this tap ends
                    // without a location.
                    if (checkLocationPermission()) {
                        getLocation();
                    }
                });
            }
        }

        recyclerView = v.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false);
            Context context = container.getContext();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            // Turning off change animations lets notifyItemChanged redraw a checkbox without a
            // cross-fade.
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
            // With a null empty view, setData only toggles the recycler's visibility.
            listAdapter = new ContentAdapter(null, recyclerView);
            listAdapter.setData(contentItems, selectedRegion);
            recyclerView.setAdapter(listAdapter);
        }
        return v;
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // Nothing is requested while the screen is invisible. A forced refresh or reconnect sends
        // a country-only request, with no coordinates.
        if (isBecameInvisible()) {
            //do nothing in background
            return;
        }
        if (force || reconnected) {
            tryRequestRegions(null, null);
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping the tracker keeps a late fix from starting a request after the view is gone.
        if (locationTracker != null) {
            locationTracker.stopTracking();
            locationTracker = null;
        }
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return getString(R.string.title_select_region);
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // Reports the outcome once, as the screen is removed.
        transferData(true);
        super.beforeRemove(byBackKey);
    }

    private boolean checkLocationPermission() {
        Context context = getContext();
        FragmentActivity activity = getActivity();
        if (context == null || activity == null) {
            return false;
        }
        // Returns false both when a request has to be made and when there is no context or
        // activity.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission
            // The callback method gets the
            // result of the request.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
            return false;
        } else {
            return true;
        }
    }

    private void getLocation() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Any earlier tracker is stopped first, so only one tracks at a time.
        if (locationTracker != null) {
            locationTracker.stopTracking();
        }
        locationTracker = new LocationTracker(context, FragGroupEditSelectRegion.class.getSimpleName());
        final LocationTracker tracker = locationTracker;
        // When GPS is off, the settings screen is opened and tracking still starts.
        if (!locationTracker.isGPSEnabled()) {
            //ask user to enable GPS
            Intent locationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(locationIntent);
        }
        locationTracker.startTracking(5000, 10000, new LocationTracker.ILocationStatusListener() {
            @Override
            public void onGPSStatusChanged(boolean isGPSEnabled, float horizontalAccuracy) {
            }

            @Override
            public void onLocationChanged(Location location, long fixTime) {
                if (location != null) {
                    tryRequestRegions(location.getLatitude(), location.getLongitude());
                    tracker.stopTracking();
                }
            }
        });
    }

    /**
     * Request code passed to requestPermissions.
     */
    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Rebuilds the rows. The first row is always an id 0 placeholder: "auto (name)" when the
     * server list ends with an auto region, otherwise "none". The auto entry is removed from a
     * copy, so the passed regions field keeps it and later rebuilding still finds it.
     */
    private void collectContentItems(List<Region> list) {
        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }
        if (list == null) {
            return;
        }
        list = new ArrayList<>(list);
        //check if last item is auto-region
        Region autoRegion = null;
        if (list.size() > 0) {
            autoRegion = list.get(list.size() - 1);
        }
        // For example, a server list [A, B, auto C] gives the rows "auto (C)" with id 0, then A,
        // then B.
        if (autoRegion != null && autoRegion.isAutoRegion()) {
            Region regionForViewElement = new Region(0L, getString(R.string.location_auto) + " (" + autoRegion.name() + ")",
                    null, null, null, false);
            list.remove(list.size() - 1);
            contentItems.add(new ContentWrapper(regionForViewElement));
        } else {
            Region regionForViewElement = new Region(0L, getString(R.string.location_none), null, null, null, false);
            contentItems.add(new ContentWrapper(regionForViewElement));
        }
        // An original region with a real id that is missing from the server list is appended, so
        // the current choice stays visible. For example, original id 42 with server ids 5 and 7
        // gives the rows placeholder, 5, 7, 42. An id 0 original is never appended, because the
        // first row already stands for it.
        boolean addPreviousItem = !(originalRegion != null && originalRegion.getId().equals(0L));
        for (Region region : list) {
            if (region.getId().equals(originalRegion.getId())) {
                addPreviousItem = false;
            }
            contentItems.add(new ContentWrapper(region));
        }
        if (addPreviousItem) {
            //add originally selected region to the end of the list
            contentItems.add(new ContentWrapper(originalRegion));
        }
    }

    public void filter(String text) {
        // Case-insensitive substring match on names over the server regions only, skipping a
        // trailing auto region, so the placeholder row never appears in results. Empty text
        // matches everything.
        text = text.toLowerCase();
        if (regions == null) {
            return;
        }
        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }
        // The auto region is matched by reference, so only that trailing object is skipped.
        Region autoRegion = !regions.isEmpty() && regions.get(regions.size() - 1).isAutoRegion()
                ? regions.get(regions.size() - 1) : null;
        for (Region region : regions) {
            if (region != autoRegion && region.name().toLowerCase().contains(text)) {
                ContentWrapper wrapper = new ContentWrapper(region);
                contentItems.add(wrapper);
            }
        }
        refreshUI();
    }

    private void transferData(boolean doAction) {
        // Passing null to the delegate means no change is reported.
        if (!doAction || isBecameInvisible()) {
            //do not do anything in background
            if (delegate != null) {
                delegate.setRegion(null);
            }
            return;
        }
        // A change means the ids differ. For example, an original id 0 with the placeholder
        // checked again is unchanged and the delegate gets null; an original id 42 with the
        // placeholder checked is a change.
        boolean selectedRegionChanged = (selectedRegion != null && !selectedRegion.getId().equals(originalRegion.getId())
                || (selectedRegion == null && originalRegion != null));
        if (delegate != null) {
            // The id 0 replacement happens whether or not the region changed, but the delegate
            // gets the new object only when it did.
            if (selectedRegion.getId().equals(0L)) {
                //in any case if auto-location was selected then reset id
                selectedRegion = new Region(null, selectedRegion.name(), selectedRegion.country(), selectedRegion.lat(),
                        selectedRegion.lon(), selectedRegion.isAutoRegion());
            }
            delegate.setRegion(selectedRegionChanged ? selectedRegion : null);
        }
    }

    protected void refreshUI() {
        if (listAdapter != null) {
            listAdapter.setData(contentItems, selectedRegion);
        }
    }

    private void tryRequestRegions(Double lat, Double lon) {
        if (getContext() == null) {
            return;
        }
        // Country is sent only when no coordinates are given. Otherwise country stays null.
        String country = null;
        // The country comes from the default locale and is sent only when coordinates are missing.
        if (lat == null || lon == null) {
            //country code, e.g. "RU"
            country = Locale.getDefault().getCountry();
        }
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        // The startTS returned by beforeRequest is handed to afterRequest in the callback, pairing
        // the two calls.
        long startTS = beforeRequest(true);
        dataManager.getRegions(userGroup.getEntityId(), lat, lon, country, userGroup.getEntity().getGroupId(), (list, requestGroupId, errorHolder) -> {afterGotRegions(list, errorHolder, startTS);});
    }

    protected void afterGotRegions(List<Region> list, ClientErrorHolder errorHolder, long startTS) {
        // On an error the list is dropped, so regions keeps its earlier contents and the rows are
        // rebuilt from those. Before any successful load, regions is null and the rows stay empty.
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("get regions", errorHolder);
            list = null;
        }
        if (list != null) {
            if (regions != null) {
                regions.clear();
                regions.addAll(list);
            } else {
                regions = new ArrayList<>();
                regions.addAll(list);
            }
        }
        afterRequest(startTS);
        collectContentItems(regions);
        refreshUI();
    }

    /**
     * Returns the first row whose id equals the region's id, or -1 for a null region or no rows.
     * An id 0 selection matches the placeholder row.
     */
    protected int getItemIndexForRegion(Region region) {
        int size = contentItems != null ? contentItems.size() : 0;
        if (region == null || size <= 0) {
            return -1;
        }
        for (int i = 0; i < size; i++) {
            ContentWrapper wrapper = contentItems.get(i);
            if (region.getId().equals(wrapper.value.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selecting a row does not rebuild the list; only the rows of the new and previous selection
     * are redrawn.
     */
    protected void actionSelectRegion(Region region) {
        selectedRegion = region;
        if (listAdapter != null) {
            listAdapter.setSelectedRegion(region);
        }
    }

    /**
     * Copies the name and id when it is built, and binding reads these copies.
     */
    private static class ContentWrapper {
        Region value;
        Long id;
        String valueStr;

        public ContentWrapper(Region region) {
            this.value = region;
            valueStr = region != null ? region.name() : null;
            id = region != null ? region.getId() : null;
        }
    }

    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {
        public ViewHolderContent(View v) {
            super(v);
        }
    }

    static class ViewHolderRegion extends ViewHolderContent {
        TextView textName;
        CheckBox check;

        public ViewHolderRegion(View v) {
            super(v);
            textName = v.findViewById(R.id.text_name);
            check = v.findViewById(R.id.check);
        }
    }

    /**
     * This is an inner class so it can call the fragment's getItemIndexForRegion and
     * actionSelectRegion. Its own selectedRegion is kept in step through setData and
     * setSelectedRegion.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {
        private List<ContentWrapper> items;
        private View emptyView;
        private RecyclerView recyclerView;
        private Region selectedRegion;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        /**
         * Shows the recycler when there are rows and the empty view otherwise, then redraws every
         * row.
         */
        public void setData(List<ContentWrapper> items, Region selectedRegion) {
            this.items = items;
            this.selectedRegion = selectedRegion;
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

        public void setSelectedRegion(Region region) {
            Region previous = selectedRegion;
            selectedRegion = region;
            // The index comes from the fragment's contentItems, the same list this adapter was
            // given. Selecting the same region again redraws one row.
            int index = getItemIndexForRegion(selectedRegion);
            if (index != -1) {
                notifyItemChanged(index);
            }
            int previousIndex = getItemIndexForRegion(previous);
            if (previousIndex != -1 && previousIndex != index) {
                notifyItemChanged(previousIndex);
            }
        }

        @Override
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_region_select, parent, false);
            return new ViewHolderRegion(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolderContent vHolder, int position) {
            ContentWrapper wrapper = getItemByPosition(position);
            ViewHolderRegion holder = (ViewHolderRegion) vHolder;
            if (holder.textName != null) {
                holder.textName.setText(wrapper.valueStr);
            }
            if (holder.check != null) {
                final Region finalRegion = wrapper.value;
                // Removing the listener before setChecked keeps a recycled holder's old listener
                // from firing actionSelectRegion during binding.
                holder.check.setOnCheckedChangeListener(null);
                holder.check.setChecked(selectedRegion != null && selectedRegion.getId().equals(wrapper.id));
                holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        actionSelectRegion(finalRegion);
                    }
                });
            }
        }

        protected ContentWrapper getItemByPosition(int position) {
            // A position outside 0 to count minus 1 gives null.
            if (position >= 0 && position < getItemCount()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single view type, so the cast to ViewHolderRegion when binding always
            // matches.
            return 0;
        }
    }
}
