/*
 * Shows and edits one home group: its name, house type, size, region, energy summary and rooms,
 * and, for owners, the member users and pending invitations. setState must supply the group, its
 * zones and devices, the display flags and a delegate before onCreateView builds the screen. Text
 * watchers and the type picker store pending values in the editing fields, and beforeRemove
 * commits them with one setGroupData request before reporting to the delegate. Users and
 * invitations load asynchronously through the data manager; each callback keeps only entries of
 * the shown group, rebuilds contentItems and pushes it to ContentAdapter, and each request begun
 * with beforeRequest ends its callback with afterRequest.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserInGroup;
import com.ralnerix.smart.heater.database.data.Invitation;
import com.ralnerix.smart.heater.database.data.Region;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.HomeType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for one home group. When shared data is missing a blank layout is inflated instead, so
 * every view field may stay null and each later use of a view checks for null first.
 */
public class FragGroupEdit extends FragBaseMain {
    private final static String LOG_TAG = FragGroupEdit.class.getSimpleName();

    /**
     * The shown group. A successful region change replaces it with the group the server returns.
     * Its entity supplies the stored name, type id, size, region and owner flag; the getCurrent
     * methods fall back to these whenever nothing is pending.
     */
    private UserGroupWrapper userGroup;
    /**
     * Zones of the group; they feed the rooms list, the summed day energy, the power-limit icon
     * and the energy chart.
     */
    private List<ZoneWrapper> groupZones;
    /**
     * Devices of the group. onCreateView reads its emptiness to decide whether the owner may
     * delete, and refreshUIForUserGroup matches them to each zone for the power-limit check.
     */
    private List<DeviceWrapper> groupDevices;
    // whether the user owns more than one home group
    private boolean isWithMultipleOwnedGroups;
    /**
     * Each display flag switches a section on in onCreateView; displayEnergy also hides the name
     * banner, the headers and the type and size rows, and displayUsers takes effect only for the
     * owner.
     */
    private boolean displayEnergy;
    private boolean displayRegions;
    private boolean displayUsers;

    private EditText editName; // can be null
    private TextInputLayout editNameTextLayout; // can be null
    private EditText editSizeText;
    private TextInputLayout editSizeTextLayout;
    private EditText editTypeText;
    private ImageView homeImage;
    private TextView textRegion;
    private RecyclerView recyclerView; // can be null
    private ContentAdapter listAdapter; // can be null
    private RecyclerView roomRecyclerView; // can be null
    private RoomsContentAdapter roomListAdapter; // can be null
    private LinearLayout layoutEnergy; // can be null
    private LinearLayout layoutRegion; // can be null
    private View imageEnergyMore; // can be null
    private View imageRegionMore; // can be null
    private TextView textPowerUsage; // can be null
    private View imageSavingEnergy; // can be null
    private Button buttonDelete; // can be null

    /**
     * Members of the shown group from the last load. setState makes it non-null, and each load
     * callback clears it before filling, so a failed load leaves it empty rather than stale.
     */
    private List<UserInGroup> groupUsers;
    /**
     * Invitations of the shown group from the last load; non-null after setState and cleared by
     * every load callback before it is refilled.
     */
    private List<Invitation> invitations;
    // true means the invitations have to be requested on the next data check
    private boolean isInvitationsDirty;

    
    /**
     * Rows of the users list, in order: members, then invitations, then exactly one 'add' row.
     * ContentAdapter holds this same list instance, so collectContentItems rebuilds it in place
     * and refreshUI(true) passes it to the adapter again.
     */
    private List<ContentWrapper> contentItems; // can be null


    /**
     * One row per zone, built by collectRoomsContentItems; RoomsContentAdapter holds this same
     * list instance.
     */
    private List<RoomsContentWrapper> roomsContentItems; // can be null

    /**
     * Receives the outcome of the screen in transferData when the fragment is removed.
     */
    private IDelegate delegate;

    private String editingGroupName; // !=null means needs to be applied
    private HomeType editingHomeType; // !=null means needs to be applied
    private Integer editingHouseSize; // !=null means needs to be applied

    /**
     * Callback to the screen that opened this one; transferData calls it on each removal of this
     * fragment.
     */
    public interface IDelegate {
        // if userGroup is null it means nothing changed
        void applyEdit(UserGroupWrapper userGroup);
    }

    /**
     * Must be called before the view is created: onCreateView reads groupDevices without a null
     * check and uses the other values to decide what to show. Resets pending name, type and size and the
     * user, invitation and list contents.
     */
    public void setState(UserGroupWrapper userGroup, List<ZoneWrapper> groupZones, List<DeviceWrapper> groupDevices, boolean isWithMultipleOwnedGroups,
                         boolean displayEnergy, boolean displayRegions, boolean displayUsers, IDelegate delegate){
        this.userGroup = userGroup;
        this.groupZones = groupZones;
        this.groupDevices = groupDevices;
        this.isWithMultipleOwnedGroups = isWithMultipleOwnedGroups;
        this.displayEnergy = displayEnergy;
        this.displayRegions = displayRegions;
        this.displayUsers = displayUsers;
        this.delegate = delegate;

        editingGroupName = null; // !=null means needs to be applied
        editingHomeType = null; // !=null means needs to be applied
        editingHouseSize = null; // !=null means needs to be applied

        // The lists are cleared in place rather than replaced, so an adapter that still holds one
        // of them sees the emptied contents instead of an old copy.
        if (groupUsers == null) {
            groupUsers = new ArrayList<>();
        } else {
            groupUsers.clear();
        }
        if (invitations == null) {
            invitations = new ArrayList<>();
        } else {
            invitations.clear();
        }
        // Because this flag is set, the next checkForOutdatedData loads invitations even when it
        // is called with force and reconnected both false.
        isInvitationsDirty = true; // request immediately
        if (contentItems == null) {
            contentItems = new ArrayList<>();
        } else {
            contentItems.clear();
        }

        if (roomsContentItems == null) {
            roomsContentItems = new ArrayList<>();
        } else {
            roomsContentItems.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The data manager and navigation all come from shared data, so without it a blank layout
        // is returned and none of the view fields below are assigned.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_group_edit, container, false);
        setProgressContentView(rootView);

        roomRecyclerView = (RecyclerView) rootView.findViewById(R.id.rooms_recycler_view);
        editNameTextLayout = (TextInputLayout) rootView.findViewById(R.id.editNameTextLayout);
        editName = (EditText) rootView.findViewById(R.id.editName);
        View nameBannerLayout = rootView.findViewById(R.id.layout_name_banner);


        homeImage = (ImageView) rootView.findViewById(R.id.house_image);
        View editTypeLayout = rootView.findViewById(R.id.editTypeLayout);
        editTypeText = (EditText) rootView.findViewById(R.id.editType);
        editSizeText = (EditText) rootView.findViewById(R.id.editSize);
        editSizeTextLayout = (TextInputLayout) rootView.findViewById(R.id.editSizeTextLayout);

        // Owner status drives the rest of the setup: the name, size and type fields are enabled
        // only for the owner, the region row only reacts to taps for the owner, and the delete
        // button deletes the group for owners but leaves it for others.
        boolean isOwner = userGroup != null && userGroup.getEntity().isUserIsOwner();
        // Computed once when the view is built and captured by the delete handler, so devices
        // added or removed afterwards do not change its decision until the view is created again.
        boolean empty = groupDevices.isEmpty();

        LinearLayout users_header_layout = (LinearLayout) rootView.findViewById(R.id.users_header_layout);
        LinearLayout info_header_layout = (LinearLayout) rootView.findViewById(R.id.info_header_layout);
        LinearLayout rooms_layout = (LinearLayout) rootView.findViewById(R.id.rooms_layout);
        LinearLayout editSizeLayout = (LinearLayout) rootView.findViewById(R.id.editSizeLayout);

        TextView headerText = (TextView) rootView.findViewById(R.id.headerText);
        if (headerText != null) {
            headerText.setText((userGroup != null ? userGroup.getEntity().getGroupName() : ""));
        }
        if (editName != null && editNameTextLayout != null) {
            editName.setClickable(isOwner);
            editName.setEnabled(isOwner);
            // Every text change runs onChangingName, which normalizes and validates the text and
            // keeps it as the pending name only when it is valid.
            editName.addTextChangedListener(new TextEditValidator(editName, editNameTextLayout) {
                @Override
                public void validate(EditText editView, TextInputLayout textInputLayout, String text) {
                    if (text != null) {
                        onChangingName(textInputLayout, text);
                    }
                }
            });
        }
        if (editSizeText != null && editSizeTextLayout != null) {
            editSizeText.setClickable(isOwner);
            editSizeText.setEnabled(isOwner);
            // Every text change runs onChangingSize, which keeps the parsed number as the pending
            // size only when the text is a valid integer.
            editSizeText.addTextChangedListener(new TextEditValidator(editSizeText, editSizeTextLayout) {
                @Override
                public void validate(EditText editView, TextInputLayout textInputLayout, String text) {
                    if (text != null) {
                        onChangingSize(textInputLayout, text);
                    }
                }
            });
        }

        if (editTypeText != null) {
            editTypeText.setClickable(isOwner);
            editTypeText.setEnabled(isOwner);
            // The type field is not typed into: a tap opens the type picker, whose choice becomes
            // the pending type and refreshes the fields.
            editTypeText.setOnClickListener(view -> actionToEditType());
        }

        // Energy mode turns the screen into an energy summary: the energy row and its two
        // separators are shown, while the rooms list, the name banner, the info and users headers,
        // and the type and size rows are hidden.
        if(displayEnergy){
            setViewVisible(rootView, R.id.separator_energy1);

            layoutEnergy = (LinearLayout) rootView.findViewById(R.id.layout_energy);
            if(layoutEnergy != null){
                layoutEnergy.setVisibility(View.VISIBLE);
            }
            imageEnergyMore = rootView.findViewById(R.id.image_energy_more);
            textPowerUsage = (TextView)rootView.findViewById(R.id.text_power_usage);
            imageSavingEnergy = rootView.findViewById(R.id.image_saving_energy);
            setViewHidden(rooms_layout);

            setViewVisible(rootView, R.id.separator_energy2);
            setViewHidden(nameBannerLayout);
            setViewHidden(info_header_layout);
            setViewHidden(users_header_layout);
            setViewHidden(rootView.findViewById(R.id.separator_type));
            setViewHidden(editTypeLayout);
            setViewHidden(editSizeLayout);
        }

        // The region row is always shown in this mode, but only the owner gets the tap handler
        // that opens the region picker; others just read the region text filled by showRegion.
        if(displayRegions){
            layoutRegion = (LinearLayout) rootView.findViewById(R.id.layout_region);
            if(layoutRegion != null){
                layoutRegion.setVisibility(View.VISIBLE);
                if(isOwner){
                    layoutRegion.setOnClickListener(view -> actionToSelectRegion());
                }
            }
            imageRegionMore = rootView.findViewById(R.id.image_region_more);
            textRegion = (TextView) rootView.findViewById(R.id.text_region);
        }

        if (users_header_layout != null && !isOwner) {
            // hide 'managing users' header if not owner
            users_header_layout.setVisibility(View.GONE);
        }

        // The users list is built only for owners with displayUsers set; otherwise recyclerView
        // and listAdapter stay null and every later refresh of the list skips them.
        if (displayUsers && isOwner) {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setNestedScrollingEnabled(false);

                final Context context = container.getContext();
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(layoutManager);
                RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                // Turning off change animations makes rows rebound by notifyDataSetChanged redraw
                // without a cross-fade.
                if (itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                }
                // The adapter starts with the shared contentItems, which may still be empty;
                // setData then hides the RecyclerView, and the refreshUI(true) after a load passes
                // the filled list and makes it visible again.
                listAdapter = new ContentAdapter(null, recyclerView, ContextCompat.getColor(context, R.color.main1), ContextCompat.getColor(context, R.color.deemphasis));
                listAdapter.setData(contentItems);
                recyclerView.setAdapter(listAdapter);
            }
        }

        if (roomRecyclerView != null) {
            roomRecyclerView.setVisibility(View.VISIBLE);
            roomRecyclerView.setNestedScrollingEnabled(false);

            final Context context = container.getContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            roomRecyclerView.setLayoutManager(layoutManager);
            RecyclerView.ItemAnimator itemAnimator = roomRecyclerView.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
            // The rooms adapter gets no empty view, so with no zones only the RecyclerView itself
            // is hidden by setData.
            roomListAdapter = new RoomsContentAdapter(null, roomRecyclerView);

            roomListAdapter.setData(roomsContentItems);
            roomRecyclerView.setAdapter(roomListAdapter);
        }

        buttonDelete = (Button) rootView.findViewById(R.id.button_delete);
        if(buttonDelete != null){
            // Three outcomes: an owner whose group had no devices when the view was built gets the
            // delete confirmation, an owner with devices gets an info message, and a non-owner
            // leaves the group.
            buttonDelete.setOnClickListener(view -> {
                if (isOwner) {
                    if (empty) {
                        actionConfirmDelete();

                    } else {
                        showInfoMessage(null, getContext().getString(R.string.delete_home_has_devices));
                    }
                }
                else{
                    actionLeaveGroup(userGroup);
                }
            });
        }
        // Fills the rooms list in place; the adapter set above already holds this same list
        // instance.
        collectRoomsContentItems();
        refreshUIForUserGroup();
        // With false, refreshUI does not call setData on either adapter; the list contents arrive
        // later through loads that call refreshUI(true).
        refreshUI(false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // avoid memory leak
        layoutEnergy = null;
        layoutRegion = null;
        imageEnergyMore = null;
        imageRegionMore = null;
        textPowerUsage = null;
        imageSavingEnergy = null;
        textRegion = null;
        homeImage = null;
        // The base class runs after the fields above are cleared, so nothing in it can see the old
        // view references of this fragment.
        super.onDestroyView();
    }

    @Override
    public String getTitle( Context context) {
        return getString(R.string.my_home);
    }

    /**
     * transferData(true) is only called from here, so pending name, type and size are committed on
     * every removal, whether byBackKey is true or not.
     */
    @Override
    public void beforeRemove(boolean byBackKey) {
        // go back - commit data
        transferData(true);

        super.beforeRemove(byBackKey);

    }

    /**
     * Only with forceRefreshData are the adapters given their lists again; setData recomputes
     * visibility from the row count and calls notifyDataSetChanged.
     */
    private void refreshUI(boolean forceRefreshData) {

        if (forceRefreshData) {
            if (listAdapter != null) {
                listAdapter.setData(contentItems);
            }
        }

        if (forceRefreshData) {
            if (roomListAdapter != null) {
                roomListAdapter.setData(roomsContentItems);
            }
        }
    }

    /**
     * Writes pending-or-stored values into the name, size and type fields, sets the house image,
     * refreshes the region text and recomputes the energy total and the power-limit icon. It runs
     * on creation, after a type is picked and after a successful save.
     */
    private void refreshUIForUserGroup() {
        // Strings and drawables below need a context; a detached fragment returns before touching
        // any view.
        if (getContext() == null) {
            return;
        }
        if (editName != null) {
            editName.setText(getCurrentEditName());
        }
        if (editSizeText != null) {
            Integer size = getCurrentEditSize();
            if (size != null) {
                editSizeText.setText(size.toString());
            } else {
                editSizeText.setText("");
            }
        }
        if (editTypeText != null) {
            HomeType type = getCurrentHomeType();
            if (type != null) {
                editTypeText.setText(getContext().getString(type.getStringId()));
            } else {
                editTypeText.setText("");
            }
        }

        if (homeImage != null) {

            // Image priority: the pending type, then the stored type id looked up through
            // HomeType.getById, then HomeType.Other when the group or its type id is missing.
            int imageId = editingHomeType != null ? editingHomeType.getImageId() :
                    (userGroup != null && userGroup.getEntity().getHouseTypeId() != null ? HomeType.getById(userGroup.getEntity().getHouseTypeId().longValue()).getImageId() : HomeType.Other.getImageId());
            homeImage.setImageResource(imageId);
        }


        if(layoutEnergy != null){
            // The listener is set again on every refresh; the row only exists in energy mode, so
            // outside it this step is skipped.
            layoutEnergy.setOnClickListener(view -> {
                actionToEnergyChart();
            });
        }
        if(imageEnergyMore != null){
            imageEnergyMore.setVisibility(View.VISIBLE);
        }
        if(imageRegionMore != null){
            imageRegionMore.setVisibility(View.VISIBLE);
        }
        showRegion();

        if(textPowerUsage != null){

            // Stays null until some zone has a day energy, so zones without a value are skipped
            // and a group where none has one shows "--" instead of zero.
            Long energy = null;
                if(groupZones != null){
                    for(ZoneWrapper zoneWrapper : groupZones){
                        Long dayEnergy = zoneWrapper.getEntity().getDayEnergy();
                        if(dayEnergy != null){
                            if(energy == null){
                                energy = dayEnergy;
                            }
                            else{
                                energy += dayEnergy;
                            }
                        }
                    }
                }
            // The total is divided by 1000 and shown with one decimal, e.g. day energies 1500 and
            // 2300 sum to 3800 and show "3.8"; String.format uses the default locale, so the
            // decimal separator may be a comma.
            textPowerUsage.setText((energy != null ? String.format("%.1f", ((double) energy)/1000) : "--") + " " + getContext().getString(R.string.used_energy_units));

        }

        if(imageSavingEnergy != null){

            // Null until a zone is checked, so a group without zones keeps the icon hidden. The
            // icon shows only if every zone has a limit below 100 and
            // isMostWithoutPowerLimitWarning holds for its devices; the first failing zone sets
            // false and stops the loop. E.g. limits 80 then 100: the second zone fails and the
            // icon is hidden.
            Boolean isPowerLimited = null;

            if(groupZones != null){
                for(ZoneWrapper zoneWrapper : groupZones){
                    if( zoneWrapper.getEntity().getPowerLimitPercent() != null &&
                            zoneWrapper.getEntity().getPowerLimitPercent() <  100 &&
                            EntityWrapperUtils.isMostWithoutPowerLimitWarning(EntityWrapperUtils.getZoneDevices(zoneWrapper, groupDevices, true))){
                        isPowerLimited = true;
                    }
                    else{
                        isPowerLimited = false;
                        break;
                    }
                }

            }

            imageSavingEnergy.setVisibility(Boolean.TRUE.equals(isPowerLimited) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pending name first, then the stored name, then an empty string when there is no group.
     */
    private String getCurrentEditName() {
        return editingGroupName != null ? editingGroupName : (userGroup != null ? userGroup.getEntity().getGroupName() : "");
    }

    /**
     * Pending size first, then the stored size; may return null when neither exists, which
     * refreshUIForUserGroup shows as an empty field.
     */
    private Integer getCurrentEditSize() {
        return editingHouseSize != null ? editingHouseSize : (userGroup != null ? userGroup.getEntity().getHouseSize() : null);
    }

    /**
     * Pending type first, then the stored type id looked up in HomeType, then HomeType.Other.
     */
    private HomeType getCurrentHomeType() {
        return editingHomeType != null ? editingHomeType : (userGroup != null && userGroup.getEntity().getHouseTypeId() != null ? HomeType.getById(userGroup.getEntity().getHouseTypeId()) : HomeType.Other);
    }

    /**
     * Rebuilds the users list from groupUsers and invitations. The logged-in user is left out only
     * when that entry is also marked as owner. Since the 'add' row is always appended, the list
     * has at least one row after this call.
     */
    private void collectContentItems() {
        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }
        int groupUsersCount = groupUsers != null ? groupUsers.size() : 0;
        int invitationsCount = invitations != null ? invitations.size() : 0;
        if (groupUsersCount > 0) {
            for (UserInGroup user : groupUsers) {
                // skip the logged-in user when being the owner
                if (Boolean.TRUE.equals(user.groupOwner() && user.id().equals(getSharedData().getLoginData().getLoginUserId()))) {
                    continue;
                }
                contentItems.add(new ContentWrapper(user, null, false));
            }
        }
        if (invitationsCount > 0) {
            for (Invitation invitation : invitations) {
                contentItems.add(new ContentWrapper(null, invitation, false));
            }
        }
        // last item is 'add new'
        contentItems.add(new ContentWrapper(null, null, true));
    }

    /**
     * Rebuilds the rooms list in place with one row per zone in groupZones order; a null or empty
     * zone list leaves it empty.
     */
    private void collectRoomsContentItems() {
        if (roomsContentItems != null) {
            roomsContentItems.clear();
        } else {
            roomsContentItems = new ArrayList<>();
        }
        int zoneCount = groupZones != null ? groupZones.size() : 0;
        if (zoneCount > 0) {
            for (ZoneWrapper zone : groupZones) {
                roomsContentItems.add(new RoomsContentWrapper(zone.getEntity()));
            }
        }

    }

    /**
     * Called only with true from beforeRemove. Changes are sent only if at least one pending value
     * differs from the stored one, and the delegate is told in every case.
     */
    private void transferData(boolean commitChanges) {
        if (commitChanges) {
            // Each flag needs a pending value that differs from the stored one; e.g. typing the
            // stored name back leaves nameChanged false, and an invalid name leaves
            // editingGroupName null so it never counts as a change.
            boolean nameChanged = (editingGroupName != null && userGroup != null) && !editingGroupName.equals(userGroup.getEntity().getGroupName());
            boolean typeChanged = (editingHomeType != null && userGroup != null) && !Long.valueOf(editingHomeType.getId()).equals(userGroup.getEntity().getHouseTypeId());
            boolean changedHouseSize = (editingHouseSize != null && userGroup != null) && !editingHouseSize.equals(userGroup.getEntity().getHouseSize());
            if (nameChanged || typeChanged || changedHouseSize) {
                // All three current values go in one request, so a field that was not changed is
                // sent with its stored value.
                requestSetData(getCurrentEditName(), getCurrentHomeType(), getCurrentEditSize());
            }
        }

        if (delegate != null) {
            // The group is passed only when committing while the screen is still visible; once
            // isBecameInvisible is true the delegate gets null.
            delegate.applyEdit(commitChanges && !isBecameInvisible() ? userGroup : null);
        }
    }

    // returns the corresponding resource string id or 0 if no error
    private int validateName(String name) {
        // A null or empty name fails first; the length limit of 128 is checked on the result of
        // HTTPUtils.encodeHTTPString, not on the typed text.
        if (TextUtils.isEmpty(name)) {
            return R.string.validation_empty;
        } else if (HTTPUtils.encodeHTTPString(name).length() > 128) {
            return R.string.validation_too_long;
        } else {
            return 0;
        }
    }

    // returns: 0 for correct state
    // returns: -1 for empty state
    // returns: >0 for error state
    private int validateNumber(String value){
        // Null or "" returns -1 so the caller can treat an empty field apart from an invalid one.
        if (value == null || value.equals("")) {
            return -1;

        }
        try {
            // parseInt rejects decimals, stray characters and values outside the int range, e.g.
            // "2.5", "12a" and "3000000000" all return validation_not_number, while "-5" passes.
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return R.string.validation_not_number;
        }
        return 0;
    }

    /**
     * Validates the normalized text without writing it back into the field. A valid name becomes
     * pending and clears the error; an invalid one shows the error and drops the pending name, so
     * transferData keeps the stored name.
     */
    protected void onChangingName(TextInputLayout textInputLayout, String name){
        Context context = (textInputLayout != null ? textInputLayout.getContext() : null);

        if (context == null) {
            return;
        }
        if (name != null) {
            name = ProjectUIUtils.normalizeName(name, false, true, false);
        }
        int err = validateName(name);
        if (err != 0) {
            textInputLayout.setError(context.getString(err));
            editingGroupName = null;
        } else {
            textInputLayout.setError(null);
            editingGroupName = name;
        }
    }

    /**
     * E.g. "120" clears the error and makes 120 the pending size; "12a" shows
     * validation_not_number and drops the pending size. An empty field drops the pending size and
     * returns before setError is called, so the error text is left as it was.
     */
    protected void onChangingSize(TextInputLayout textInputLayout, String houseSize) {
        Context context = (textInputLayout != null ? textInputLayout.getContext() : null);

        if (context == null) {
            return;
        }
        if (houseSize != null) {
            // normalize name
            houseSize = ProjectUIUtils.normalizeName(houseSize, false, true, false);
        }
        int err = validateNumber(houseSize);
        if (err == -1) {
            editingHouseSize = null;
            return;
        }
        if (err != 0) {
            textInputLayout.setError(context.getString(err));
            editingHouseSize = null;
        } else {
            textInputLayout.setError(null);
            editingHouseSize = Integer.parseInt(houseSize);
        }
    }

    // group users are requested when forced or reconnected; invitations also when marked dirty
    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);

        if (isBecameInvisible()) {
            // as an optimization - do not continue if screen is not visible anymore
            return;
        }


        // Group users reload only when forced or reconnected. Invitations also reload when
        // isInvitationsDirty was set by setState or afterInvitedUser. The flag is reset before the
        // request, so a failing request is not repeated by the next check.
        if (force || reconnected) {
            tryRequestGroupUsers();

        }

        if (force || reconnected || isInvitationsDirty) {
            isInvitationsDirty = false;
            tryRequestInvitations();
        }

    }


    // returns the index of the user in groupUsers or -1
    private int getGroupUserIndex(long userId) {
        // -1 is used as the 'no user' value, so it returns at once. Ids are compared by value
        // after unboxing, and entries without an id are skipped.
        if (userId == -1) {
            return -1;
        }
        int count = groupUsers.size();
        for (int i = 0; i < count; i++) {
            UserInGroup user = groupUsers.get(i);

            if (user.id() != null && user.id() == userId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when the chart screen was pushed; without a group nothing happens and false is
     * returned.
     */
    private boolean actionToEnergyChart(){
        if (userGroup != null) {
            FragEnergyChart next = new FragEnergyChart();
            next.setState(null , userGroup, groupZones, groupDevices, new FragEnergyChart.IDelegate() {
            });
            getSharedData().getDoForward().run(next, false);
            return true;
        }
        return false;
    }

    /**
     * The picker is opened in edit mode with the current group; its callback only stores the
     * pending type and refreshes the fields, so the type is saved when this screen is removed.
     */
    private void actionToEditType() {
        if (userGroup != null) {
            FragGroupAddSelectType next = new FragGroupAddSelectType();
            next.setState(userGroup, true, new FragGroupAddSelectType.IDelegate() {
                @Override
                public void applyGroupEdit(HomeType homeType) {
                    editingHomeType = homeType;
                    refreshUIForUserGroup();
                }
            });
            getSharedData().getDoForward().run(next, false);
        }
    }

    /**
     * The invite screen reports back through afterInvitedUser, which marks invitations for reload.
     * Returns true when the screen was pushed.
     */
    protected boolean actionToAddInvitation() {
        if (userGroup != null) {
            FragInviteUser next = new FragInviteUser();
            next.setState(userGroup, new FragInviteUser.IDelegate() {
                @Override
                public void afterInvitedUser(boolean goBack) {
                    FragGroupEdit.this.afterInvitedUser(goBack);
                }
            });
            getSharedData().getDoForward().run(next, false);
            return true;
        }
        return false;
    }

    /**
     * Passed to the region picker as its callback, so a chosen region is sent straight away
     * instead of waiting for removal like name, type and size.
     */
    protected void actionSetGroupRegion(Region region) {
        // go on with the request
        requestSetHomeRegion(region);
    }


    /**
     * A null region is ignored, so neither a request nor beforeRequest happens.
     */
    private void requestSetHomeRegion(Region region) {
        if (region != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long requestId = beforeRequest(true);
            dataManager.setHomeRegion(userGroup.getEntityId(), userGroup.getEntity().getGroupId(), region.getId(),
                    (groupItem, requestGroupId, error) -> afterSetGroupRegion(groupItem, requestGroupId, error, requestId));
        }
    }

    /**
     * An error discards the returned group and shows a message. On success the returned group
     * replaces userGroup, so later comparisons in transferData use its stored values.
     */
    protected void afterSetGroupRegion(UserGroupWrapper group, long requestGroupId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater, "set group region", error);
            group = null;
        }
        if (group != null) {
            userGroup = group;
            showRegion();

            afterRegionChanged(true, requestGroupId);
        }
        // finally - invalidate the request
        afterRequest(requestId);
    }

    /**
     * Three cases: a region the user selected shows its name, a region set automatically shows
     * location_auto followed by the name in brackets, and no region shows location_none.
     */
    private void showRegion() {
        if (textRegion == null || userGroup == null) {
            return;
        }
        if(userGroup.getEntity().getRegionId() != null && userGroup.getEntity().getUserSelectedLocation()){
            String regionName = userGroup.getEntity().getRegionName();
            textRegion.setText(regionName);
        }
        else if(userGroup.getEntity().getRegionId() != null){
            String regionName = userGroup.getEntity().getRegionName();
            textRegion.setText(getString(R.string.location_auto) + " (" + regionName + ")");
        }
        else{
            textRegion.setText(getString(R.string.location_none));
        }
    }

    /**
     * The picker gets the current group, a context and actionSetGroupRegion as its callback.
     */
    private void actionToSelectRegion() {
        FragGroupEditSelectRegion next = new FragGroupEditSelectRegion();
        next.setState(userGroup, getContext(), this::actionSetGroupRegion);
        getSharedData().getDoForward().run(next, false);
    }

    /**
     * With forceRefreshList the shared invalidation callback runs so other screens reload; users
     * are reloaded only while visible and when the response belongs to the shown group.
     */
    private void afterRegionChanged(boolean forceRefreshList, long groupId) {
        if (forceRefreshList) {
            // refresh the data after this request.
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }

        }
        // reload the users only if the changed group is the shown one
        if (userGroup != null && userGroup.isEqualIdPrim(groupId) && !isBecameInvisible()) {
            tryRequestGroupUsers();
        }
    }


    /**
     * Needs a group with an entity id; otherwise nothing is sent and no request is started.
     */
    protected void requestDelete() {
        if (userGroup != null && userGroup.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long requestId = beforeRequest(true);
            dataManager.groupRemove(userGroup.getEntityId(),
                    (retSuccess, entityId, error) -> afterDeleteRequest(retSuccess, entityId, error, requestId));
        }
    }

    /**
     * On success the shared data is invalidated and the screen goes back, since the group no
     * longer exists; on failure it stays with an error message.
     */
    protected void afterDeleteRequest(boolean retSuccess, long entityId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error) || !retSuccess) {
            showCommonErrorMessage(R.string.toast_error_deleting_group, "delete group", error);
            retSuccess = false;
        }
        if (retSuccess) {

            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }

            Runnable back = getSharedData().getDoBack();
            if (back != null) {
                back.run();
            }
        }

        // finally - invalidate the request
        afterRequest(requestId);
    }

    /**
     * Reached only from the delete button for an owner whose group had no devices; this adds the
     * rule that the last owned group is never deleted.
     */
    protected void actionConfirmDelete() {
        if (userGroup == null || userGroup.getEntity() == null) {
            return;
        }
        Context context = getContext();
        if (context != null) {
            // the last owned home group cannot be deleted
            if (!isWithMultipleOwnedGroups) {
                showInfoMessage(null, context.getString(R.string.delete_group_error_last));
                return;
            }

            // ask for confirmation and eventually - delete
            CharSequence confirmationPrompt = String.format(context.getString(R.string.delete_group_confirm).toString(), userGroup.getEntity().getGroupName());
            showConfirmationDialog(confirmationPrompt.toString(), () -> requestDelete(), null);

        } else {
            Log.e(LOG_TAG, "actionConfirmDelete: unexpected state");
        }
    }

    /**
     * Leaving applies only to non-owners; tryRequestRemoveFromGroup returns early for owners.
     */
    protected void actionLeaveGroup(UserGroupWrapper userInGroup) {
        tryRequestRemoveFromGroup(userInGroup);
    }

    // tries delete of the given user
    protected void actionDelete(UserInGroup userInGroup) {
        // The request is sent and the list rebuilt right away, but groupUsers still holds the
        // user, so the row stays until afterRemoveGroupUser removes it on success.
        tryRequestRemoveGroupUser(userInGroup);
        collectContentItems();
        refreshUI(true);
    }

    // tries delete of the given invitation
    protected void actionDelete(Invitation invitation) {
        // Like the member case, the invitation remains in invitations until afterRemoveInvitation
        // removes it on success.
        tryRemoveInvitation(invitation);
        // remove the element
        collectContentItems();
        refreshUI(true);
    }

    /**
     * Marks invitations for reload first, so both paths see the flag: going back leaves it for the
     * next check, and staying runs the check now.
     */
    protected void afterInvitedUser(boolean goBack) {
        isInvitationsDirty = true;

        if (goBack) {
            Runnable back = getSharedData().getDoBack();
            if (back != null) {
                back.run();
            }
        } else {
            // request the invitations immediately
            checkForOutdatedData(false, false);
        }
    }

    private void tryRequestRemoveGroupUser(UserInGroup user) {
        // Entries without an id or group id are ignored, and without a context nothing is sent.
        if (user == null || user.id() == null || user.groupId() == null) {
            return;
        }
        long groupId = user.groupId();
        long userId = user.id();

        Context context = getContext();
        if (context != null) {
            // request details
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long requestId = beforeRequest(true);
            dataManager.removeUserFromGroup(userId, groupId, userId,
                    (retSuccess, entityId, error) -> afterRemoveGroupUser(retSuccess, entityId, error, requestId));

        }
    }

    // tries to remove 'self'
    private void tryRequestRemoveFromGroup(UserGroupWrapper group) {
        // Only a non-owner with a group id and a non-zero user id can leave; owners return here
        // without a request.
        if (group == null || group.getEntity() == null || group.getEntity().getGroupId() == null || group.getEntity().getUserId() == 0
                || group.getEntity().isUserIsOwner()) {
            return;
        }
        long groupId =  group.getEntity().getGroupId() ;
        long userId =     group.getEntity().getUserId();

        // request details
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long requestId = beforeRequest(true);
        dataManager.removeUserFromGroup(groupId, groupId, userId,
                (retSuccess, entityId, error) -> afterRemoveFromGroup(retSuccess, entityId, error, requestId));


    }

    /**
     * The screen goes back after afterRequest whether the removal succeeded or not; only success
     * triggers the data invalidation.
     */
    protected void afterRemoveFromGroup(boolean retSuccess, long entityId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error) || !retSuccess) {
            showCommonErrorMessage(R.string.toast_error_deleting_user_group, "remove group user", error);
            retSuccess = false;
        }
        if (retSuccess) {
            // refresh the data after this request.
            afterUserGroupsChanged(true);
        }

        // finally - invalidate the request
        afterRequest(requestId);

        Runnable back = getSharedData().getDoBack();
        if (back != null) {
            back.run();
        }
    }

    /**
     * checkForOutdatedData(false, false) reloads invitations only when they are marked dirty;
     * group users are not reloaded by this call.
     */
    private void afterUserGroupsChanged(boolean forceRefreshData) {
        if (forceRefreshData) {
            // refresh the data after this request.
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }
        }
        checkForOutdatedData(false, false);
    }

    /**
     * On success the id from the response is looked up in groupUsers; an id not found leaves the
     * list as it is. The visible list is rebuilt only while the screen is visible.
     */
    protected void afterRemoveGroupUser(boolean retSuccess, long entityId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error) || !retSuccess) {
            showCommonErrorMessage(R.string.toast_error_deleting_group_user, "remove group user", error);
            retSuccess = false;
        }
        if (retSuccess) {
            int index = getGroupUserIndex(entityId);
            if (index != -1) {
                groupUsers.remove(index);
            }
            if (!isBecameInvisible()) {
                // refresh if still valid - resumed (not in background)

                collectContentItems();
                refreshUI(true);
            }
        }

        // finally - invalidate the request
        afterRequest(requestId);
    }

    /**
     * The request id goes to the data manager, and the id returned in the callback is the one
     * handed to afterRequest.
     */
    private void tryRequestGroupUsers() {
        Context ctx = getContext();
        if (ctx != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long requestId = beforeRequest(true);
            dataManager.getOwnedGroupUsers(requestId,
                    (loadedUsers, newRequestId, error) -> afterGotGroupUsers(loadedUsers, error, newRequestId));
        }
    }

    // keeps only the users of the shown group
    protected void afterGotGroupUsers(List<UserInGroup> loadedUsers, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            ProjectUIUtils.logCommonError("get group users", error);
            loadedUsers = null;
        }
        // Cleared before filling even when the load failed, so an error leaves only invitations
        // and the 'add' row in the list.
        groupUsers.clear();
        if (loadedUsers != null) {
            int nItems = loadedUsers != null ? loadedUsers.size() : 0;
            if (nItems > 0) {
                Long groupId = userGroup != null ? userGroup.getEntityId() : null;
                // fill users
                for (int i = 0; i < nItems; i++) {
                    UserInGroup user = loadedUsers.get(i);
                    Long userGroupId = user.groupId();

                    // A user matches when its group id equals the shown group's entity id; with no
                    // shown group only users without a group id match.
                    if (groupId != null ? groupId.equals(userGroupId) : userGroupId == null) {
                        groupUsers.add(user);
                    }
                }
            }
        }

        if (!isBecameInvisible()) {
            // show list only if not destroyed
            collectContentItems();
            refreshUI(true);
        }

        // finally - invalidate the request
        afterRequest(requestId);
    }

    /**
     * Expects a non-null invitation; without a context nothing is sent.
     */
    protected void tryRemoveInvitation(Invitation invitation) {
        Context context = getContext();
        if (context != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long requestId = beforeRequest(true);
            dataManager.invitationRemove(invitation.getId(),
                    (success, entityId, error) -> afterRemoveInvitation(success, entityId, error, requestId));

        }
    }

    /**
     * A false result without an error shows the same message; only a successful result removes the
     * invitation, looked up by the id from the response.
     */
    protected void afterRemoveInvitation(boolean retSuccess, long inviteId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.toast_error_deleting_invitation, "remove invite", error);
            retSuccess = false;
        } else if (!retSuccess) {
            showCommonErrorMessage(R.string.toast_error_deleting_invitation, "remove invite", error);
        }
        if (retSuccess) {
            int index = EntityUtils.getIndexById(invitations, inviteId);
            if (index != -1) {
                invitations.remove(index);
            }
            if (!isBecameInvisible()) {
                // refresh if still valid - resumed (not in background)

                collectContentItems();
                refreshUI(true);
            }
        }

        // finally - invalidate the request
        afterRequest(requestId);
    }

    /**
     * The callback keeps only invitations of the shown group and rebuilds the list.
     */
    private void tryRequestInvitations() {
        Context context = getContext();
        if (context != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long requestId = beforeRequest(true);
            dataManager.getInvitedTo(requestId,
                    (loadedInvitations, newRequestId, error) -> afterGotInvitations(loadedInvitations, newRequestId, error));

        }
    }

    // keeps only the invitations of the shown group
    protected void afterGotInvitations(List<Invitation> loadedInvitations, long newRequestId, ClientErrorHolder error) {
        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.error_getting_invitations, "get invitations", error);
            loadedInvitations = null;
        }
        // Cleared even on error, so a failed load leaves no invitations shown.
        invitations.clear();
        if (loadedInvitations != null && !loadedInvitations.isEmpty()) {
            Long groupId = userGroup != null ? userGroup.getEntityId() : null;

            for (Invitation invitation : loadedInvitations) {
                Long invitationGroupId = invitation.groupId();
                // Same matching rule as for users: equal group ids, or both null when no group is
                // shown.
                if (groupId != null ? groupId.equals(invitationGroupId) : invitationGroupId == null) {
                    invitations.add(invitation);
                }
            }
        }

        if (!isBecameInvisible()) {
            // refresh only if not in background
            collectContentItems();
            refreshUI(true);
        }

        // finally - invalidate the request
        afterRequest(newRequestId);
    }

    /**
     * Needs a group with an entity id; the type is sent as its numeric id.
     */
    private void requestSetData(String name, HomeType type, Integer houseSize) {
        if (userGroup != null && userGroup.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long requestId = beforeRequest(false);
            long homeTypeId = type.getId();
            dataManager.setGroupData(userGroup.getEntityId(), name, homeTypeId, houseSize,
                    (success, groupId, error) -> afterSetGroupName(success, name, homeTypeId, houseSize, groupId, error, requestId));
        }
    }

    /**
     * Any error turns the result into a failure. On success other screens are told to reload, and
     * when the response id matches the shown group only the name is written into the local entity;
     * type and size are not copied here.
     */
    protected void afterSetGroupName(boolean success, String newName, long typeId, Integer houseSize, long groupId, ClientErrorHolder error, long requestId) {
        if (ProjectUIUtils.isError(error)) {
            showCommonErrorMessage(R.string.toast_error_updating_group, "set group name", error);
            success = false;
        }
        if (success) {
            // modify the list only if the update is successful

            afterUserGroupChanged(true, groupId);

            if (userGroup != null && userGroup.getEntityId() != null && userGroup.getEntityId().longValue() == groupId) {
                // store the applied name
                userGroup.getEntity().setGroupName(newName);
                if (!isBecameInvisible()) {
                    // to avoid showing already closed group
                    refreshUIForUserGroup();
                }
            }
        }

        // finally - invalidate the request
        afterRequest(requestId);
    }

    /**
     * With forceRefreshList the shared invalidation callback runs so screens listing groups
     * reload.
     */
    private void afterUserGroupChanged(boolean forceRefreshList, long groupId) {
        if (forceRefreshList) {
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }
        }

    }




    /**
     * Views of a member row from item_user; any of them may be null when the layout lacks the id,
     * and binding checks each.
     */
    static class ViewHolderGroupUser extends ViewHolderContent {
        View viewLayout;
        TextView textName;
        ImageView imageMore;

        public ViewHolderGroupUser(View itemView) {
            super(itemView);
            this.viewLayout = itemView.findViewById(R.id.layout_group);
            this.textName = (TextView) itemView.findViewById(R.id.text_name);
            this.imageMore = itemView.findViewById(R.id.image_more);
        }
    }

    /**
     * Views of an invitation row; it uses the same item_user layout as members, with the name in
     * an EditText.
     */
    static class ViewHolderInvitation extends ViewHolderContent {
        View viewLayout;
        EditText textName;
        ImageView imageMore;

        public ViewHolderInvitation(View itemView) {
            super(itemView);
            this.viewLayout = itemView.findViewById(R.id.layout_group);
            this.textName = (EditText) itemView.findViewById(R.id.text_name);
            this.imageMore = itemView.findViewById(R.id.image_more);
        }
    }

    /**
     * Row holding only the button that opens the invite screen.
     */
    static class ViewHolderAddInvitation extends ViewHolderContent {
        Button buttonAdd;

        public ViewHolderAddInvitation(View itemView) {
            super(itemView);
            this.buttonAdd = itemView.findViewById(R.id.button_add);
        }
    }

    /**
     * Common base so both adapters can bind any of the holder types.
     */
    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {
        public ViewHolderContent(View itemView) {
            super(itemView);
        }
    }


    /**
     * Values from getItemViewType for member, pending invitation and 'add' rows; a position
     * outside the list yields -1.
     */
    private static final int VIEW_TYPE_GUEST = 0;
    private static final int VIEW_TYPE_GUEST_PENDING = 1;
    private static final int VIEW_TYPE_GUEST_ADD = 2;

    /**
     * One row of the users list. collectContentItems sets exactly one role per row: a member, an
     * invitation, or the 'add' flag, and getItemViewType checks them in that order.
     */
    private static class ContentWrapper {
        UserInGroup groupUser;
        Invitation invitation;
        // true for the last 'add invitation' item
        boolean isAddInvitation;

        public ContentWrapper(UserInGroup groupUser, Invitation invitation, boolean isAddInvitation) {
            this.groupUser = groupUser;
            this.invitation = invitation;
            this.isAddInvitation = isAddInvitation;
        }
    }

    /**
     * One row of the rooms list, holding the zone entity whose name is shown.
     */
    private static class RoomsContentWrapper{
        Zone zone;

        public RoomsContentWrapper(Zone zone){
            this.zone = zone;

        }
    }

    /**
     * Read-only list of zone names; every row uses the member layout, with its more-icon made
     * invisible and a room hint.
     */
    class RoomsContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        private List<RoomsContentWrapper> items;
        private View emptyView;
        private RecyclerView recyclerView;

        public RoomsContentAdapter(View emptyView, RecyclerView recyclerView) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        /**
         * Visibility follows the row count: with no rows the RecyclerView is set GONE and the
         * empty view, if any, shown; then all rows are rebound.
         */
        public void setData(List<RoomsContentWrapper> list) {
            this.items = list;

            // set empty view or regular event and trigger update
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




        /**
         * There is a single view type, so every row is a ViewHolderRoom built from item_user.
         */
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user, parent, false);
            return new ViewHolderRoom(layout);
        }

        @Override
        public void onBindViewHolder(ViewHolderContent holder, int position) {

                ViewHolderRoom roomHolder = (ViewHolderRoom) holder;
                // hide 'more' image
                if (roomHolder.imageMore != null) {
                    // INVISIBLE keeps the icon's space so names line up with the users list.
                    roomHolder.imageMore.setVisibility(View.INVISIBLE);

                }

                if (roomHolder.inputLayout != null) {
                    roomHolder.inputLayout.setHint(getString(R.string.label_room));
                }

                if (roomHolder.textName != null) {
                    if (items != null && items.get(position).zone != null) {
                        roomHolder.textName.setText(items.get(position).zone.getName());
                    }
                }

        }

        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Returns null for a position outside the list instead of throwing.
         */
        protected RoomsContentWrapper getItemByPosition(int position) {
            return position >= 0 && position < getItemCount() ? items.get(position) : null;
        }

    }

    /**
     * Views of a room row; inputLayout carries the hint set in onBindViewHolder.
     */
    static class ViewHolderRoom extends ViewHolderContent {
        View viewLayout;
        EditText textName;
        ImageView imageMore;
        TextInputLayout inputLayout;

        public ViewHolderRoom(View itemView) {
            super(itemView);
            this.viewLayout = itemView.findViewById(R.id.layout_group);
            this.textName = (EditText) itemView.findViewById(R.id.text_name);
            this.imageMore = itemView.findViewById(R.id.image_more);
            this.inputLayout = itemView.findViewById(R.id.layout_input_text);
        }
    }

    /**
     * Adapter for the users list. Members are drawn in normalTextColor and invitations in
     * invitationTextColor.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        private List<ContentWrapper> items;
        private View emptyView;
        private RecyclerView recyclerView;
        private int normalTextColor;
        private int invitationTextColor;

        public ContentAdapter(View emptyView, RecyclerView recyclerView, int normalTextColor, int invitationTextColor) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
            this.normalTextColor = normalTextColor;
            this.invitationTextColor = invitationTextColor;
        }

        /**
         * Because collectContentItems always appends the 'add' row, a collected list always makes
         * the RecyclerView visible here.
         */
        public void setData(List<ContentWrapper> list) {
            this.items = list;

            // set empty view or regular event and trigger update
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
            return item != null ? (item.groupUser != null ? VIEW_TYPE_GUEST : item.invitation != null ? VIEW_TYPE_GUEST_PENDING : item.isAddInvitation ? VIEW_TYPE_GUEST_ADD : - 1) : - 1;
        }

        /**
         * Members and invitations share item_user, and the 'add' row uses item_invitation_add.
         */
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolderContent ret = null;
            if (viewType == VIEW_TYPE_GUEST) {
                View layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user, parent, false);
                ret = new ViewHolderGroupUser(layout);
            } else if (viewType == VIEW_TYPE_GUEST_PENDING) {
                View layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user, parent, false);
                ret = new ViewHolderInvitation(layout);
            } else if (viewType == VIEW_TYPE_GUEST_ADD) {
                View layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_invitation_add, parent, false);
                ret = new ViewHolderAddInvitation(layout);
            }


            return ret;
        }

        @Override
        public void onBindViewHolder(ViewHolderContent holder, int position) {
            switch (holder.getItemViewType()) {
                case VIEW_TYPE_GUEST: {
                    // The lookup is by adapter position, so it relies on getItemViewType having
                    // matched a member at this position.
                    UserInGroup groupUser= getItemByPosition(position).groupUser;

                    ViewHolderGroupUser userHolder = (ViewHolderGroupUser) holder;
                    if (userHolder.textName != null) {
                        // Shows "first last" when either part is non-empty, else the email. E.g.
                        // first "Ana", last null gives "Ana "; first "", last "Lee" gives " Lee";
                        // both empty gives the email.
                        String name = (groupUser.firstName() != null && !groupUser.firstName().isEmpty()) || (groupUser.lastName() != null && !groupUser.lastName().isEmpty())
                                ? ((groupUser.firstName() != null ? groupUser.firstName() + " " : "") + (groupUser.lastName() != null ? groupUser.lastName() : "")) : groupUser.email();
                        userHolder.textName.setText(name);
                        userHolder.textName.setTextColor(normalTextColor);
                    }
                    // setup 'more' image
                    if (userHolder.imageMore != null) {
                        userHolder.imageMore.setImageDrawable(getContext().getDrawable(R.drawable.ic_delete));
                        userHolder.imageMore.setOnClickListener((v) -> {
                            // Same name rule as above, but without a name the confirmation gets an
                            // empty string instead of the email.
                            String linkName = (groupUser.firstName() != null && !groupUser.firstName().isEmpty()) || (groupUser.lastName() != null && !groupUser.lastName().isEmpty())
                                    ? ((groupUser.firstName() != null ? groupUser.firstName() + " " : "") + (groupUser.lastName() != null ? groupUser.lastName() : "")) : "";

                            tryDelete(linkName, groupUser);
                        });
                    }
                    break;
                }
                case VIEW_TYPE_GUEST_PENDING: {
                    Invitation pendingRelation = getItemByPosition(position).invitation;

                    ViewHolderInvitation invitationHolder = (ViewHolderInvitation) holder;
                    String email = pendingRelation.inviteeEmail();
                    // Joins first and last name and trims, e.g. first null, last "Lee" gives
                    // "Lee"; with neither part the invitee email is used, both for the row and the
                    // confirmation.
                    String linkName = ((pendingRelation.firstName() != null && pendingRelation.firstName().length() > 0) || (pendingRelation.lastName() != null && pendingRelation.lastName().length() > 0))
                            ? ((pendingRelation.firstName() != null ? pendingRelation.firstName() : "") + " " + (pendingRelation.lastName() != null ? pendingRelation.lastName() : "")).trim() : email;
                    if (invitationHolder.textName != null) {
                        // The invitation_pending string is appended after a space to mark the row
                        // as not yet accepted.
                        String name = linkName + " " + getString(R.string.invitation_pending);

                        invitationHolder.textName.setText(name);
                        invitationHolder.textName.setTextColor(invitationTextColor);
                    }
                    // setup 'more' image
                    if (invitationHolder.imageMore != null) {
                        invitationHolder.imageMore.setImageDrawable(getContext().getDrawable(R.drawable.ic_delete));
                        invitationHolder.imageMore.setOnClickListener((v) -> tryDelete(linkName, pendingRelation));
                    }
                    break;
                }
                case VIEW_TYPE_GUEST_ADD: {
                    // setup the button click listener
                    ViewHolderAddInvitation addHolder = (ViewHolderAddInvitation) holder;
                    if (addHolder.buttonAdd != null) {
                        // The listener is set on each bind, so a reused holder always opens the
                        // invite screen.
                        addHolder.buttonAdd.setOnClickListener((v) -> actionToAddInvitation());
                    }
                    break;
                }
            }
        }

        /**
         * delete_invitation_confirm is a format string that takes the row's name; confirming calls
         * actionDelete for the invitation.
         */
        protected void tryDelete(String linkName, Invitation invitation) {

            String msg = String.format(getString(R.string.delete_invitation_confirm), linkName);
            String title = getString(R.string.confirm_delete_title);
            ProjectUIUtils.showConfirmationDialog(title, msg, getString(R.string.button_yes), getString(R.string.cancel), false, () -> {
                actionDelete(invitation);
            }, null, getContext());
        }

        /**
         * delete_user_confirm is a format string that takes the member's name, which may be empty;
         * confirming calls actionDelete for the member.
         */
        protected void tryDelete(String linkName, UserInGroup userInGroup) {

            String msg = String.format(getString(R.string.delete_user_confirm), linkName);
            String title = getString(R.string.confirm_delete_title);
            ProjectUIUtils.showConfirmationDialog(title, msg, getString(R.string.button_yes), getString(R.string.cancel), false, () -> {
                actionDelete(userInGroup);
            }, null, getContext());
        }

        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Returns null for a position outside the list, which getItemViewType maps to -1.
         */
        protected ContentWrapper getItemByPosition(int position) {
            return position >= 0 && position < getItemCount() ? items.get(position) : null;
        }

    }

    // group edit screen - always shows navigation
    @Override
    public boolean isShowRootNavigation() {
        return true;
    }
}
