/*
 * Shows the user's groups and their devices as one scrolling list and opens edit or create screens
 * from its rows. Loaded homes reach afterGotHomes, where collectContentItems flattens groups and
 * devices into contentItems. refreshUI then hands that list to ContentAdapter, which picks a row
 * layout for each entry and binds it. The fragment and the adapter share the same list object, so
 * a rebuild is only seen once setData notifies the adapter. BLE scans and wifi status reads only
 * rebind the list already collected, and creating a group triggers another data check.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.HeaterStateType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.HomeType;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.List;

public class FragOverview extends FragBaseRoot
{
	/**
	 * Returned by getNavigationIndex to place this screen in the root navigation.
	 */
	public static final int NAVIGATION_INDEX = 1;

	/**
	 * Row type codes returned by getItemViewType and matched in onCreateViewHolder and
	 * onBindViewHolder, so the five values must stay distinct; -1 marks an entry that matches none
	 * of them.
	 */
	private static final int VIEW_TYPE_GROUP = 0;
	private static final int VIEW_TYPE_ZONE = 1;
	private static final int VIEW_TYPE_DEVICE_HEATER = 2;
	private static final int VIEW_TYPE_DEVICE_PLUG = 3;
	private static final int VIEW_TYPE_ADD_GROUP = 4;

	private RecyclerView recyclerView;
	private ContentAdapter listAdapter;
	/**
	 * The adapter holds this same list object after setData, so clearing and refilling it in
	 * collectContentItems changes what the adapter reads. After setData, an empty list hides the
	 * RecyclerView; every collection ends with the add-group entry, so the list is never empty
	 * after the first load.
	 */
	private List<ContentWrapper> contentItems = new ArrayList<>();
	/**
	 * Maps a stored house type id to a HomeType by array position: id 2 gives Apartment. Ids
	 * outside 0 to 4, or no id at all, fall back to Other when a group row is bound.
	 */
	HomeType[] homeTypeByIndex = {HomeType.Other, HomeType.House, HomeType.Apartment, HomeType.Cabin, HomeType.Office};

	@Override
	public int getNavigationIndex()
	{
		return NAVIGATION_INDEX;
	}

	@Override
	public boolean isShowRootNavigation()
	{
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without shared data only a placeholder is inflated; recyclerView and listAdapter stay
		// null, so later refreshUI calls do nothing.
		if (getSharedData() == null)
		{
			return inflater.inflate(R.layout.frag_empty, container, false);
		}

		ViewGroup viewContent = (ViewGroup)inflater.inflate(R.layout.frag_overview, container, false);
		setProgressContentView(viewContent);

		recyclerView = viewContent.findViewById(R.id.recycler_view);
		if (recyclerView != null)
		{
			// Nested scrolling is turned off, so the list does not scroll together with a
			// nested-scrolling parent.
			recyclerView.setNestedScrollingEnabled(false);
			Context context = container.getContext();
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
			recyclerView.setLayoutManager(layoutManager);
			RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
			if (itemAnimator instanceof SimpleItemAnimator)
			{
				SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator)itemAnimator;
				// Rows that are updated in place skip the cross-fade change animation.
				simpleItemAnimator.setSupportsChangeAnimations(false);
			}

			int normalTextColor = ContextCompat.getColor(context, R.color.main1);
			int notInRangeTextColor = ContextCompat.getColor(context, R.color.deemphasis);
			// No empty view is given, so setData only toggles the RecyclerView's own visibility.
			listAdapter = new ContentAdapter(null, recyclerView, normalTextColor, notInRangeTextColor);
			// The adapter starts on the shared list, which can be empty before the first load and
			// then hides the RecyclerView.
			listAdapter.setData(contentItems);
			recyclerView.setAdapter(listAdapter);
		}

		// With false, refreshUI leaves the freshly set up adapter alone.
		refreshUI(false);

		return viewContent;
	}

	@Override
	public void onDestroyView()
	{
		if (recyclerView != null)
		{
			// Detaching the adapter lets the RecyclerView release its rows. Nulling both fields
			// makes refreshUI skip adapter work until the next onCreateView.
			recyclerView.setAdapter(null);
		}
		recyclerView = null;
		listAdapter = null;

		super.onDestroyView();
	}

	@Override
	public String getTitle(Context context)
	{
		return context.getString(R.string.overview_title);
	}

	@Override
	protected void onBecameVisible()
	{
		super.onBecameVisible();

		// Rebinds the list as last collected; the entries themselves are rebuilt only in
		// afterGotHomes.
		refreshUI(true);
	}

	@Override
	public void checkForOutdatedData(boolean force, boolean reconnected)
	{
		super.checkForOutdatedData(force, reconnected);

		// Requests are made only while the screen is visible. Data reported as outdated is first
		// marked dirty and then requested. Data that is current is requested again only when
		// forced or after a reconnect: force=false with reconnected=true still requests, while
		// both false does nothing.
		if (!isBecameInvisible())
		{
			if (getSharedData().getDataManager().isDataNeedUpdate())
			{
				setDataDirty();
				tryRequestHomesInfo(force);
			}
			else if (force || reconnected)
			{
				tryRequestHomesInfo(force);
			}
		}
	}

	@Override
	public void afterPeriodicBleScan()
	{
		super.afterPeriodicBleScan();

		refreshUI(true);
	}

	@Override
	public void afterReadWifiDeviceStatus(Long deviceId)
	{
		super.afterReadWifiDeviceStatus(deviceId);

		refreshUI(true);
	}

	@Override
	protected void afterGotHomes(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> userGroups, List<Long> integrations, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder, long requestTime)
	{
		// On a failed load the error is logged only for results not taken from the cache. The base class then
		// receives null lists instead of whatever came with the failed result.
		if (ProjectUIUtils.isError(errorHolder))
		{
			if (!isCached)
			{
				ProjectUIUtils.logCommonError("get zones", errorHolder);
			}

			zones = null;
			devices = null;
			userGroups = null;
		}

		super.afterGotHomes(zones, devices, userGroups, integrations, isCached, isFinal, errorHolder, requestTime);

		// The list is rebuilt only while visible, so an invisible screen keeps its old entries
		// until a later load.
		if (!isBecameInvisible())
		{
			collectContentItems();

			refreshUI(true);
		}

		// After a final result not taken from the cache, data still reported as outdated triggers
		// one more check without a loading indicator.
		if (!isBecameInvisible() && !isCached && isFinal)
		{
			if (getSharedData().getDataManager().isDataNeedUpdate())
			{
				checkForOutdatedData(false, false);
			}
		}
	}

	/**
	 * Forwards withPairHub so the zone edit screen can receive the pair hub along with the zone's
	 * devices.
	 */
	private List<DeviceWrapper> getZoneDevices(ZoneWrapper zoneWrapper, boolean withPairHub)
	{
		return EntityWrapperUtils.getZoneDevices(zoneWrapper, getDevices(), withPairHub);
	}

	/**
	 * Rebuilds contentItems per group: first the group row, then that group's devices that have no
	 * zone, then for each zone of the group the devices in that zone, and last the add-group row.
	 * For example, group G with device A (no zone) and device B in zone Z gives G, A, B, then the
	 * add row. Zone ids are only used to order devices; no zone entry is added here. Devices whose
	 * group id matches no listed group do not appear.
	 */
	private void collectContentItems()
	{
		List<UserGroupWrapper> userGroups = getUserGroups();
		int groupsSize = userGroups != null ? userGroups.size() : 0;

		List<ZoneWrapper> zones = getZones();
		int zonesSize = zones != null ? zones.size() : 0;

		List<DeviceWrapper> devices = getDevices();
		int devicesSize = devices != null ? devices.size() : 0;

		// Clears in place rather than replacing the list, so the adapter's reference to it stays
		// valid.
		if (contentItems != null)
		{
			contentItems.clear();
		}
		else
		{
			contentItems = new ArrayList<>();
		}

		if (groupsSize > 0)
		{
			for (UserGroupWrapper userGroupWrapper : userGroups)
			{
				contentItems.add(new ContentWrapper(userGroupWrapper, null, null, false));
				Long groupId = userGroupWrapper.getEntityId();

				// A group without an id still gets its row, but no devices are listed under it.
				if (devicesSize > 0 && groupId != null)
				{
					for (int deviceIndex = 0; deviceIndex < devicesSize; deviceIndex++)
					{
						DeviceWrapper deviceWrapper = devices.get(deviceIndex);
						// A null zone marks a device that is in no zone; such devices come before
						// zoned ones.
						if (deviceWrapper.getEntity().getZone() == null &&
								groupId.equals(deviceWrapper.getEntity().getGroupId()))
						{
							contentItems.add(new ContentWrapper(null, null, deviceWrapper, false));
						}
					}
				}

				if (zonesSize > 0 && groupId != null)
				{
					for (int zoneIndex = 0; zoneIndex < zonesSize; zoneIndex++)
					{
						ZoneWrapper zoneWrapper = zones.get(zoneIndex);
						if (groupId.equals(zoneWrapper.getEntity().getGroupId()))
						{
							if (devicesSize > 0)
							{
								for (int deviceIndex = 0; deviceIndex < devicesSize; deviceIndex++)
								{
									DeviceWrapper deviceWrapper = devices.get(deviceIndex);
									// A device is listed under a zone only when both its zone id
									// and its group id match that zone's group.
									if (zoneWrapper.getEntity().getId().equals(deviceWrapper.getEntity().getZone()) &&
											groupId.equals(deviceWrapper.getEntity().getGroupId()))
									{
										contentItems.add(new ContentWrapper(null, null, deviceWrapper, false));
									}
								}
							}
						}
					}
				}
			}
		}

		// Always appended last, even when there are no groups, so the create button is always
		// reachable.
		contentItems.add(new ContentWrapper(null, null, null, true));
	}

	/**
	 * With false nothing happens. With true the current list is pushed to the adapter, and
	 * notifyDataSetChanged rebinds every row.
	 */
	private void refreshUI(boolean viewUpdateNeeded)
	{
		if (viewUpdateNeeded)
		{
			if (listAdapter != null)
			{
				listAdapter.setData(contentItems);
			}
		}
	}

	protected void actionToAddGroup()
	{
		// The selection screen's callback delivers the chosen name and home type to
		// actionCreateGroup.
		FragGroupAddSelectType fragAddSelectType = new FragGroupAddSelectType();
		fragAddSelectType.setState(null, (name, homeType) -> actionCreateGroup(name, homeType));
		getSharedData().getDoForward().run(fragAddSelectType, false);
	}

	protected void actionCreateGroup(String groupName, HomeType houseType)
	{
		requestCreateGroup(groupName, houseType);
	}

	protected void requestCreateGroup(String groupName, HomeType houseType)
	{
		// The timestamp from beforeRequest goes through groupAdd, comes back as
		// operationTimestamp, and is handed to afterRequest in afterCreateGroupRequest.
		long startTimestamp = beforeRequest(true);
		getSharedData().getDataManager().groupAdd(groupName, houseType, startTimestamp, (groupId, operationTimestamp, errorHolder) ->
		{
			afterCreateGroupRequest(groupId, operationTimestamp, errorHolder);
		});
	}

	protected void afterCreateGroupRequest(Long groupId, long operationTimestamp, ClientErrorHolder errorHolder)
	{
		// On error a message is shown and groupId is cleared, so no refresh is started;
		// afterRequest runs in both cases.
		if (ProjectUIUtils.isError(errorHolder))
		{
			showCommonErrorMessage(R.string.toast_error_creating_group, "create group", errorHolder);
			groupId = null;
		}

		if (groupId != null)
		{
			// This requests homes only if the data manager reports outdated data; the new group
			// then appears through afterGotHomes.
			checkForOutdatedData(false, false);
		}

		afterRequest(operationTimestamp);
	}

	/**
	 * Opens the group editor only for a group the user owns and returns whether it did. The editor
	 * gets the zones and devices filtered to this group's id, or empty lists when there are none.
	 */
	private boolean actionToGroupEdit(UserGroupWrapper userGroupWrapper)
	{
		if (userGroupWrapper != null && userGroupWrapper.getEntity() != null && userGroupWrapper.getEntity().isUserIsOwner())
		{
			FragGroupEdit fragGroupEdit = new FragGroupEdit();

			List<ZoneWrapper> zones = getZones();
			int zonesSize = zones != null ? zones.size() : 0;
			List<ZoneWrapper> groupZones = new ArrayList<>(zonesSize);
			if (zonesSize > 0)
			{
				EntityWrapperUtils.filterByGroupId(zones, userGroupWrapper.getEntityId(), groupZones);
			}

			List<DeviceWrapper> devices = getDevices();
			int devicesSize = devices != null ? devices.size() : 0;
			List<DeviceWrapper> groupDevices = new ArrayList<>(devicesSize);
			if (devicesSize > 0)
			{
				EntityWrapperUtils.filterByGroupId(devices, userGroupWrapper.getEntityId(), groupDevices);
			}

			fragGroupEdit.setState(userGroupWrapper, groupZones, groupDevices, isWithMultipleOwnedGroups(), true, true, false, (deletedGroupId) ->
			{
			});
			getSharedData().getDoForward().run(fragGroupEdit, false);

			return true;
		}

		return false;
	}

	private boolean actionToZoneEdit(ZoneWrapper zoneWrapper)
	{
		// Only owned zones open the editor, which receives the zone's devices including its pair
		// hub.
		if (zoneWrapper != null && zoneWrapper.getEntity() != null && zoneWrapper.getEntity().isUserIsOwner())
		{
			FragZoneEdit fragZoneEdit = new FragZoneEdit();
			List<DeviceWrapper> zoneDevices = getZoneDevices(zoneWrapper, true);
			fragZoneEdit.setState(zoneWrapper, zoneDevices);
			getSharedData().getDoForward().run(fragZoneEdit, false);

			return true;
		}

		return false;
	}

	protected void actionToDeviceEdit(DeviceWrapper deviceWrapper)
	{
		// Only owned devices open the editor. The editor's applyEdit callback is routed to
		// afterEditedDevice. The entity is read without a null check, so a wrapper passed here
		// must carry one.
		if (deviceWrapper != null && deviceWrapper.getEntity().isUserIsOwner())
		{
			FragDeviceEdit fragDeviceEdit = new FragDeviceEdit();
			fragDeviceEdit.setState(deviceWrapper, new FragDeviceEdit.IDelegate()
			{
				@Override
				public void applyEdit(DeviceWrapper deviceWrapper)
				{
					afterEditedDevice(deviceWrapper);
				}
			});
			getSharedData().getDoForward().run(fragDeviceEdit, false);
		}
	}

	/**
	 * A hook for subclasses; here an applied edit changes nothing until the next load.
	 */
	protected void afterEditedDevice(DeviceWrapper deviceWrapper)
	{
		// override if needed
	}

	/**
	 * Common base type, so one adapter can hold every row kind.
	 */
	static abstract class ViewHolderContent extends RecyclerView.ViewHolder
	{
		public ViewHolderContent(View itemView)
		{
			super(itemView);
		}
	}

	/**
	 * Each view lookup can be null if the layout lacks that id; the binder checks every field
	 * before using it.
	 */
	static class ViewHolderGroup extends ViewHolderContent
	{
		View viewLayout;
		TextView textName;
		ImageView imageMore;
		ImageView imageIcon;

		public ViewHolderGroup(View itemView)
		{
			super(itemView);

			viewLayout = itemView.findViewById(R.id.layout_group);
			textName = itemView.findViewById(R.id.text_name);
			imageMore = itemView.findViewById(R.id.image_more);
			imageIcon = itemView.findViewById(R.id.image_icon);
		}
	}

	static class ViewHolderZone extends ViewHolderContent
	{
		View viewLayout;
		TextView textName;
		ImageView imageMore;

		public ViewHolderZone(View itemView)
		{
			super(itemView);

			viewLayout = itemView.findViewById(R.id.layout_zone);
			textName = itemView.findViewById(R.id.text_name);
			imageMore = itemView.findViewById(R.id.image_more);
		}
	}

	/**
	 * Fields shared by heater and plug rows. imageSyncingAnimator belongs to one holder: it is
	 * started during binding while the device is syncing, and ended either when binding a row that
	 * is not syncing or when the holder is recycled.
	 */
	static abstract class ViewHolderDevice extends ViewHolderContent
	{
		View viewLayout;
		ImageView imageDevice;
		TextView textName;
		TextView textZone;
		ImageView imageMore;
		View attentionDotIndicator;
		ImageView imageSyncing;

		ObjectAnimator imageSyncingAnimator;

		public ViewHolderDevice(View itemView)
		{
			super(itemView);

			viewLayout = itemView.findViewById(R.id.layout_device);
			imageDevice = itemView.findViewById(R.id.image_device);
			textName = itemView.findViewById(R.id.text_name);
			textZone = itemView.findViewById(R.id.text_zone);
			imageMore = itemView.findViewById(R.id.image_more);
			attentionDotIndicator = itemView.findViewById(R.id.attention_dot_indicator);
			imageSyncing = itemView.findViewById(R.id.image_syncing);
		}
	}

	/**
	 * Adds two alternative device icons; binding shows exactly one of imageDevice, imagePlugHeater
	 * and imageFloorHeater, chosen by device type.
	 */
	static class ViewHolderDeviceHeater extends ViewHolderDevice
	{
		ImageView imagePlugHeater;
		ImageView imageFloorHeater;

		public ViewHolderDeviceHeater(View itemView)
		{
			super(itemView);

			imagePlugHeater = itemView.findViewById(R.id.image_plug_heater);
			imageFloorHeater = itemView.findViewById(R.id.image_floor_heater);
		}
	}

	static class ViewHolderDevicePlug extends ViewHolderDevice
	{
		public ViewHolderDevicePlug(View itemView)
		{
			super(itemView);
		}
	}

	static class ViewHolderAddGroup extends ViewHolderContent
	{
		Button buttonAdd;

		public ViewHolderAddGroup(View itemView)
		{
			super(itemView);

			buttonAdd = itemView.findViewById(R.id.button_add);
		}
	}

	/**
	 * One list entry. collectContentItems sets exactly one of group or device, or isAddGroup.
	 * getItemViewType checks group, then zone, then device, so that order decides the row type if
	 * more than one were set.
	 */
	private static class ContentWrapper
	{
		UserGroupWrapper group;
		ZoneWrapper zone;
		DeviceWrapper device;
		boolean isAddGroup;

		public ContentWrapper(UserGroupWrapper group, ZoneWrapper zone, DeviceWrapper device, boolean isAddGroup)
		{
			this.group = group;
			this.zone = zone;
			this.device = device;
			this.isAddGroup = isAddGroup;
		}
	}

	/**
	 * A non-static inner class, so its bind handlers can call the fragment's action methods,
	 * getString and getSharedData.
	 */
	class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent>
	{
		private View emptyView;
		private RecyclerView recyclerView;
		private List<ContentWrapper> items;

		private int normalTextColor;
		private int notInRangeTextColor;

		public ContentAdapter(View emptyView, RecyclerView recyclerView, int normalTextColor, int notInRangeTextColor)
		{
			this.emptyView = emptyView;
			this.recyclerView = recyclerView;
			this.normalTextColor = normalTextColor;
			this.notInRangeTextColor = notInRangeTextColor;
		}

		/**
		 * Stores the list by reference. With zero items the RecyclerView is hidden and the empty
		 * view, if any, is shown; with one or more the reverse.
		 */
		public void setData(List<ContentWrapper> items)
		{
			this.items = items;

			int itemCount = getItemCount();
			if (itemCount > 0)
			{
				if (emptyView != null) emptyView.setVisibility(View.GONE);
				if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
			}
			else
			{
				if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
				if (recyclerView != null) recyclerView.setVisibility(View.GONE);
			}

			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position)
		{
			// An out-of-range position yields a null entry and thus -1, for which
			// onCreateViewHolder returns null.
			ContentWrapper contentWrapper = getItemByPosition(position);
			if (contentWrapper != null)
			{
				if (contentWrapper.group != null)
				{
					return VIEW_TYPE_GROUP;
				}
				else if (contentWrapper.zone != null)
				{
					return VIEW_TYPE_ZONE;
				}
				else if (contentWrapper.device != null)
				{
					// Devices reporting isSomePlug get the plug row; every other device gets the
					// heater row.
					if (contentWrapper.device.isSomePlug())
					{
						return VIEW_TYPE_DEVICE_PLUG;
					}

					return VIEW_TYPE_DEVICE_HEATER;
				}
				else if (contentWrapper.isAddGroup)
				{
					return VIEW_TYPE_ADD_GROUP;
				}
			}

			return -1;
		}

		@Override
		public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType)
		{
			if (viewType == VIEW_TYPE_GROUP)
			{
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_overview, parent, false);
				return new ViewHolderGroup(itemView);
			}
			if (viewType == VIEW_TYPE_ZONE)
			{
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zone, parent, false);
				return new ViewHolderZone(itemView);
			}
			if (viewType == VIEW_TYPE_DEVICE_HEATER)
			{
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_heater, parent, false);
				return new ViewHolderDeviceHeater(itemView);
			}
			if (viewType == VIEW_TYPE_DEVICE_PLUG)
			{
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_plug, parent, false);
				return new ViewHolderDevicePlug(itemView);
			}
			if (viewType == VIEW_TYPE_ADD_GROUP)
			{
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_add_button, parent, false);
				return new ViewHolderAddGroup(itemView);
			}

			return null;
		}

		@Override
		public void onBindViewHolder(ViewHolderContent holder, int position)
		{
			// Binds by the holder's own view type, so the cast below matches the holder built in
			// onCreateViewHolder.
			int viewType = holder.getItemViewType();
			if (viewType == VIEW_TYPE_GROUP)
			{
				UserGroupWrapper userGroupWrapper = getItemByPosition(position).group;
				boolean isActionAvailable = userGroupWrapper != null && userGroupWrapper.getEntity().isUserIsOwner();

				ViewHolderGroup viewHolderGroup = (ViewHolderGroup)holder;
				if (viewHolderGroup.viewLayout != null)
				{
					viewHolderGroup.viewLayout.setOnClickListener(v -> actionToGroupEdit(userGroupWrapper));
					// setOnClickListener makes a view clickable, so clickability is set
					// afterwards; for groups the user does not own this turns clicks back off.
					viewHolderGroup.viewLayout.setClickable(isActionAvailable);
				}
				if (viewHolderGroup.textName != null)
				{
					viewHolderGroup.textName.setText(userGroupWrapper.getEntity().getGroupName());
				}
				if (viewHolderGroup.imageMore != null)
				{
					viewHolderGroup.imageMore.setVisibility(isActionAvailable ? View.VISIBLE : View.INVISIBLE);
				}
				if (viewHolderGroup.imageIcon != null)
				{
					Long homeTypeIdLong = userGroupWrapper.getEntity().getHouseTypeId();
					// A null id becomes -1. For example, id 3 gives Cabin, while -1 or 7 fail the
					// range check and show the Other icon.
					int homeTypeId = homeTypeIdLong != null ? homeTypeIdLong.intValue() : -1;
					boolean isHomeTypeIdAvailable = !(homeTypeId < 0 || homeTypeId >= homeTypeByIndex.length);
					HomeType homeType = isHomeTypeIdAvailable ? homeTypeByIndex[userGroupWrapper.getEntity().getHouseTypeId().intValue()] : HomeType.Other;
					viewHolderGroup.imageIcon.setImageResource(homeType.getImageId());
				}
			}
			else if (viewType == VIEW_TYPE_ZONE)
			{
				ZoneWrapper zoneWrapper = getItemByPosition(position).zone;
				boolean isActionAvailable = zoneWrapper != null && zoneWrapper.getEntity().isUserIsOwner();

				ViewHolderZone viewHolderZone = (ViewHolderZone)holder;
				if (viewHolderZone.viewLayout != null)
				{
					viewHolderZone.viewLayout.setOnClickListener(v -> actionToZoneEdit(zoneWrapper));
					// The listener is set on every bind, but the zone row responds only when the
					// user owns the zone.
					viewHolderZone.viewLayout.setClickable(isActionAvailable);
				}
				if (viewHolderZone.textName != null)
				{
					viewHolderZone.textName.setText(zoneWrapper.getEntity().getName());
				}
				if (viewHolderZone.imageMore != null)
				{
					viewHolderZone.imageMore.setVisibility(isActionAvailable ? View.VISIBLE : View.INVISIBLE);
				}
			}
			else if (viewType == VIEW_TYPE_DEVICE_HEATER)
			{
				DeviceWrapper deviceWrapper = getItemByPosition(position).device;
				DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
				// These device type ids decide which of the three heater icons is shown.
				boolean isPlug = deviceWrapper != null && (deviceWrapper.getEntity().getType() == DeviceType.PLUG_BLE_HEATER.getId() || deviceWrapper.getEntity().getType() == DeviceType.PLUG_BLE_HEATER_SECURE.getId());
				boolean isFloor = deviceWrapper != null && deviceWrapper.getEntity().getType() == DeviceType.FLOOR_HEATER_S3.getId();
				boolean isActionAvailable = deviceWrapper != null && deviceWrapper.getEntity().isUserIsOwner();
				boolean isController = deviceWrapper != null && deviceWrapper.isSomeHeater();
				boolean isPowerMeter = AdaxDeviceUtils.isWithPowerMeter(deviceType);
				boolean isManagedExternally = deviceWrapper != null && deviceWrapper.getEntity().getState() != null && deviceWrapper.getEntity().getState() == HeaterStateType.ManagedExternally.getId();
				Long lastSeen = EntityWrapperUtils.getLastSeen(deviceWrapper, true);
				// A device counts as online when it was last seen less than an hour ago: 30
				// minutes ago is online, 90 minutes ago is not. Offline icons are drawn at half
				// opacity.
				boolean isOnline = lastSeen != null && (System.currentTimeMillis() - lastSeen < DateUtils.HOUR_IN_MILLIS);
				boolean withControl = AdaxDeviceUtils.isFirmwareWithBleControl(DeviceType.getType(deviceWrapper.getEntity().getType()));
				// Either a pending BLE control sync or a pending wifi sync counts as syncing.
				boolean isSyncing = deviceWrapper != null && (deviceWrapper.getLocalData().isIndicateBleControlNeedSync() || deviceWrapper.getLocalData().isIndicateWifiNeedSync());

				ViewHolderDeviceHeater viewHolderDeviceHeater = (ViewHolderDeviceHeater)holder;

				if (viewHolderDeviceHeater.viewLayout != null)
				{
					viewHolderDeviceHeater.viewLayout.setOnClickListener(v -> actionToDeviceEdit(deviceWrapper));
					viewHolderDeviceHeater.viewLayout.setClickable(isActionAvailable);
				}

				if (viewHolderDeviceHeater.imageDevice != null)
				{
					viewHolderDeviceHeater.imageDevice.setAlpha(isOnline ? 1.f : 0.5f);
				}
				if (viewHolderDeviceHeater.imageDevice != null)
				{
					viewHolderDeviceHeater.imageDevice.setAlpha(isOnline ? 1.f : 0.5f);
					viewHolderDeviceHeater.imageDevice.setVisibility(!isPlug && !isFloor ? View.VISIBLE : View.GONE);
				}
				if (viewHolderDeviceHeater.imagePlugHeater != null)
				{
					viewHolderDeviceHeater.imagePlugHeater.setAlpha(isOnline ? 1.f : 0.5f);
					viewHolderDeviceHeater.imagePlugHeater.setVisibility(isPlug ? View.VISIBLE : View.GONE);
				}
				if (viewHolderDeviceHeater.imageFloorHeater != null)
				{
					viewHolderDeviceHeater.imageFloorHeater.setAlpha(isOnline ? 1.f : 0.5f);
					viewHolderDeviceHeater.imageFloorHeater.setVisibility(isFloor ? View.VISIBLE : View.GONE);
				}
				if (viewHolderDeviceHeater.textName != null)
				{
					Integer temperatureCelciusMilli = EntityWrapperUtils.getCurrentTemperatureCalibrated(deviceWrapper, true);
					// The temperature is formatted in the user's chosen unit; offline devices show
					// "--" instead.
					UnitType unitType = getSharedData().getPreferences().getUnitType();
					String temperatureString = isOnline ? ProjectUIUtils.formatTemperature(temperatureCelciusMilli, null, unitType, true, getContext()) : "--";
					// Shows the name followed by the temperature in parentheses, or empty text
					// when there is no name.
					viewHolderDeviceHeater.textName.setText(deviceWrapper != null && deviceWrapper.getEntity() != null && deviceWrapper.getEntity().getName() != null ? deviceWrapper.getEntity().getName() + " (" + temperatureString + ")" : "");
				}
				if (viewHolderDeviceHeater.textZone != null)
				{
					// Shows the device_in_zone string followed by the zone name, or empty text
					// when the device has no zone name.
					viewHolderDeviceHeater.textZone.setText(deviceWrapper != null && deviceWrapper.getEntity().getZoneName() != null ? getString(R.string.device_in_zone) + " " + deviceWrapper.getEntity().getZoneName() : "");
				}
				if (viewHolderDeviceHeater.imageMore != null)
				{
					viewHolderDeviceHeater.imageMore.setVisibility(isActionAvailable ? View.VISIBLE : View.INVISIBLE);
				}
				if (viewHolderDeviceHeater.attentionDotIndicator != null && deviceWrapper != null && deviceWrapper.getEntity() != null)
				{
					// The dot needs ownership and no external management, plus any one of: a
					// firmware update flag that is true (null counts as false); a heater
					// controller with no power meter, no rated power and firmware without BLE
					// control; or a pending sync.
					boolean isAttentionDotVisible = (isActionAvailable && !isManagedExternally && ((deviceWrapper.getEntity().getHasFirmwareUpdate() != null && deviceWrapper.getEntity().getHasFirmwareUpdate()) || (isController && isActionAvailable && !isPowerMeter && deviceWrapper.getEntity().getRatedPower() == null && !AdaxDeviceUtils.isFirmwareWithBleControl(deviceType)) || isSyncing));
					viewHolderDeviceHeater.attentionDotIndicator.setVisibility(isAttentionDotVisible ? View.VISIBLE : View.INVISIBLE);
				}
				if (viewHolderDeviceHeater.imageSyncing != null)
				{
					viewHolderDeviceHeater.imageSyncing.setVisibility(isSyncing ? View.VISIBLE : View.GONE);

					if (isSyncing)
					{
						// A new animator is created only when none exists, so rebinding a row that
						// is still syncing keeps the current spin running instead of restarting
						// it; each full turn takes 2000 ms and repeats without end.
						if (viewHolderDeviceHeater.imageSyncingAnimator == null)
						{
							viewHolderDeviceHeater.imageSyncingAnimator = ObjectAnimator.ofFloat(viewHolderDeviceHeater.imageSyncing, View.ROTATION, 0.f, 360.f).setDuration(2000);
							viewHolderDeviceHeater.imageSyncingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
							viewHolderDeviceHeater.imageSyncingAnimator.start();
						}
					}
					else
					{
						// A row that is no longer syncing ends its animator and drops it, so the
						// next sync starts a new one.
						if (viewHolderDeviceHeater.imageSyncingAnimator != null)
						{
							viewHolderDeviceHeater.imageSyncingAnimator.end();
							viewHolderDeviceHeater.imageSyncingAnimator = null;
						}
					}
				}
			}
			else if (viewType == VIEW_TYPE_DEVICE_PLUG)
			{
				DeviceWrapper deviceWrapper = getItemByPosition(position).device;
				boolean isActionAvailable = deviceWrapper != null && deviceWrapper.getEntity().isUserIsOwner();
				boolean isManagedExternally = deviceWrapper != null && deviceWrapper.getEntity().getState() != null && deviceWrapper.getEntity().getState() == HeaterStateType.ManagedExternally.getId();
				Long lastSeen = EntityWrapperUtils.getLastSeen(deviceWrapper, true);
				// This uses the same one-hour online rule as heater rows; here it only changes the
				// icon's opacity.
				boolean isOnline = lastSeen != null && (System.currentTimeMillis() - lastSeen < DateUtils.HOUR_IN_MILLIS);
				boolean isSyncing = deviceWrapper != null && (deviceWrapper.getLocalData().isIndicateBleControlNeedSync() || deviceWrapper.getLocalData().isIndicateWifiNeedSync());

				ViewHolderDevicePlug viewHolderDevicePlug = (ViewHolderDevicePlug)holder;

				if (viewHolderDevicePlug.viewLayout != null)
				{
					viewHolderDevicePlug.viewLayout.setOnClickListener(v -> actionToDeviceEdit(deviceWrapper));
					viewHolderDevicePlug.viewLayout.setClickable(isActionAvailable);
				}

				if (viewHolderDevicePlug.imageDevice != null)
				{
					viewHolderDevicePlug.imageDevice.setAlpha(isOnline ? 1.f : 0.5f);
				}
				if (viewHolderDevicePlug.textName != null)
				{
					// The suffix shows the plug's target state, so a plug named Lamp reads "Lamp
					// (on)".
					String postfix = deviceWrapper != null && deviceWrapper.getEntity() != null ? "(" + (deviceWrapper.getEntity().isPlugTargetState() ? getString(R.string.on) : getString(R.string.off)) + ")" : "";
					viewHolderDevicePlug.textName.setText(deviceWrapper != null && deviceWrapper.getEntity() != null && deviceWrapper.getEntity().getName() != null ? deviceWrapper.getEntity().getName() + " " + postfix : "");
				}
				if (viewHolderDevicePlug.textZone != null)
				{
					viewHolderDevicePlug.textZone.setText(deviceWrapper != null && deviceWrapper.getEntity().getZoneName() != null ? getString(R.string.device_in_zone) + " " + deviceWrapper.getEntity().getZoneName() : "");
				}
				if (viewHolderDevicePlug.imageMore != null)
				{
					viewHolderDevicePlug.imageMore.setVisibility(isActionAvailable ? View.VISIBLE : View.INVISIBLE);
				}
				if (viewHolderDevicePlug.attentionDotIndicator != null && deviceWrapper != null && deviceWrapper.getEntity() != null)
				{
					// The plug dot uses only the firmware update flag and the sync state; there is
					// no rated-power condition.
					boolean isAttentionDotVisible = (isActionAvailable && !isManagedExternally && ((deviceWrapper.getEntity().getHasFirmwareUpdate() != null && deviceWrapper.getEntity().getHasFirmwareUpdate()) || isSyncing));
					viewHolderDevicePlug.attentionDotIndicator.setVisibility(isAttentionDotVisible ? View.VISIBLE : View.INVISIBLE);
				}
				if (viewHolderDevicePlug.imageSyncing != null)
				{
					viewHolderDevicePlug.imageSyncing.setVisibility(isSyncing ? View.VISIBLE : View.GONE);

					if (isSyncing)
					{
						if (viewHolderDevicePlug.imageSyncingAnimator == null)
						{
							viewHolderDevicePlug.imageSyncingAnimator = ObjectAnimator.ofFloat(viewHolderDevicePlug.imageSyncing, View.ROTATION, 0.f, 360.f).setDuration(2000);
							viewHolderDevicePlug.imageSyncingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
							viewHolderDevicePlug.imageSyncingAnimator.start();
						}
					}
					else
					{
						if (viewHolderDevicePlug.imageSyncingAnimator != null)
						{
							viewHolderDevicePlug.imageSyncingAnimator.end();
							viewHolderDevicePlug.imageSyncingAnimator = null;
						}
					}
				}
			}
			else if (viewType == VIEW_TYPE_ADD_GROUP)
			{
				ViewHolderAddGroup viewHolderAddGroup = (ViewHolderAddGroup)holder;
				if (viewHolderAddGroup.buttonAdd != null)
				{
					// The add row only opens the group type selection; creating the group follows
					// from its callback.
					viewHolderAddGroup.buttonAdd.setOnClickListener(v -> actionToAddGroup());
				}
			}
		}

		@Override
		public void onViewRecycled(ViewHolderContent holder)
		{
			super.onViewRecycled(holder);

			// A recycled row ends its animator, so the row's next use does not keep spinning from
			// a previous device.
			if (holder instanceof ViewHolderDevice && ((ViewHolderDevice)holder).imageSyncingAnimator != null)
			{
				((ViewHolderDevice)holder).imageSyncingAnimator.end();
				((ViewHolderDevice)holder).imageSyncingAnimator = null;
			}
		}

		@Override
		public int getItemCount()
		{
			return items != null ? items.size() : 0;
		}

		protected ContentWrapper getItemByPosition(int position)
		{
			// Positions outside the list return null instead of throwing.
			return position >= 0 && position < getItemCount() ? items.get(position) : null;
		}
	}
}
