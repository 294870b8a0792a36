/*
 * Lists a zone's devices with each device's rated power and lets the user change that power.
 * Tapping a row whose device is not a plug opens a power selection screen. The chosen value is
 * sent through the data manager, and on success the matching device in the list is updated in
 * place and the list is rebound while the fragment is visible. setState supplies the device list
 * before the view is built. The adapter holds that same list object, so changing an entity in it
 * changes what the rows show.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.List;

public class FragZoneEditDevicesPower extends FragBaseMain {

	private static final String LOG_TAG = "FragZoneEditDevicesPower";

	/**
	 * The only row type; getItemViewType returns -1 for positions outside the list.
	 */
	private static final int VIEW_TYPE_DEVICE = 1;

	public interface IDelegate {
	}

	/**
	 * Stored by setState; the interface declares no methods.
	 */
	private IDelegate delegate;

	private List<DeviceWrapper> devices;
	private RecyclerView recyclerView;
	private ContentAdapter listAdapter;

	public FragZoneEditDevicesPower()
	{}

	public void setState(List<DeviceWrapper> devices, IDelegate delegate)
	{
		this.devices = devices;
		this.delegate = delegate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstance)
	{
		if (getSharedData() == null)
			return inflater.inflate(R.layout.frag_empty, container, false);

		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.frag_zone_edit_devices_power, container, false);
		setProgressContentView(view);

		recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
		if (recyclerView != null) {
			// The list does not take part in nested scrolling with a scrolling parent.
			recyclerView.setNestedScrollingEnabled(false);
			Context ctx = container.getContext();
			LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
			recyclerView.setLayoutManager(layoutManager);
			RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
			// Turns off change animations so that rebinding after notifyDataSetChanged does not
			// cross-fade rows.
			if (animator instanceof SimpleItemAnimator)
				((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
			// There is no empty view here, so an empty list only hides the RecyclerView.
			ViewGroup emptyView = null;
			listAdapter = new ContentAdapter(emptyView, recyclerView);
			listAdapter.setData(devices);
			recyclerView.setAdapter(listAdapter);
		}

		ImageButton buttonHelp = (ImageButton)view.findViewById(R.id.button_help);
		if (buttonHelp != null) {
			buttonHelp.setOnClickListener(v -> actionShowHelp());
		}

		// Passes false because the adapter already received the list just above.
		refreshUI(false);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		recyclerView = null;
		listAdapter = null;

		super.onDestroyView();
	}

	@Override
	public String getTitle(Context ctx)
	{
		return ctx.getString(R.string.energy_consumption);
	}

	/**
	 * Re-sets the adapter data only when asked and while the view exists; listAdapter is null
	 * after onDestroyView.
	 */
	private void refreshUI(boolean needUpdateAdapter)
	{
		if (needUpdateAdapter && listAdapter != null) {
			listAdapter.setData(devices);
		}
	}

	protected void actionShowHelp()
	{
		Context ctx = getContext();
		if (ctx != null) {
            showInfoMessage(ctx.getString(R.string.device_power_help_title), ctx.getString(R.string.device_power_help_message));
        }
	}

	protected void actionSetDevicePower(DeviceWrapper device, Integer ratedPower)
	{
		requestSetDevicePower(device, ratedPower);
	}

	protected void actionToSelectPower(DeviceWrapper device)
	{
		// Plug devices do not open the selection screen.
		if (device != null && device.isSomePlug())
			return;

		FragDeviceEditSelectPower frag = new FragDeviceEditSelectPower();
		// The delegate forwards the chosen power to actionSetDevicePower for this row's device.
		frag.setState(device, null, new FragDeviceEditSelectPower.IDelegate() {
			@Override
			public void setPower(Integer ratedPower)
			{
				actionSetDevicePower(device, ratedPower);
			}
		});
		// The shared forward action shows the selection fragment.
		getSharedData().getDoForward().run(frag, false);
	}


	private void requestSetDevicePower(DeviceWrapper device, Integer ratedPower)
	{
		// A null device or power sends nothing and starts no request.
		if (device != null && ratedPower != null) {
			SmartHeaterDataManager dataManager = getSharedData().getDataManager();
			// The request id is carried through the callback to afterRequest.
			long requestId = beforeRequest(true);
			dataManager.setDeviceRatedPower(device.getEntityId(), ratedPower,
					(isSuccess, affectedId, errorHolder) -> afterSetDevicePower(isSuccess, ratedPower, affectedId, errorHolder, requestId));
		}
	}

	protected void afterSetDevicePower(boolean isSuccess, Integer ratedPower, long entityId, ClientErrorHolder errorHolder, long requestId)
	{
		if (ProjectUIUtils.isError(errorHolder)) {
			showCommonErrorMessage(R.string.toast_error_updating_heater, "set device power", errorHolder);
			isSuccess = false;
		}

		if (isSuccess) {
			// do action stored in shared data
			FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
			if (doAfterInvalidatedData != null)
				doAfterInvalidatedData.run(this, false);

			// Writes the new power into the device entity in the shared list so the rebound row
			// shows it; if the id is not in the list, nothing is updated locally.
			DeviceWrapper deviceWrapper = EntityWrapperUtils.getById(devices, entityId);
			if (deviceWrapper != null) {
				deviceWrapper.getEntity().setRatedPower(ratedPower);
				// Rebinding is skipped while the fragment is hidden.
				if (!isBecameInvisible()) { // updateList
					refreshUI(true);
				}
			}
		}

		// Runs on every reply, whether it succeeded or failed.
		afterRequest(requestId);
	}


	/* **************************
	 * Content adapter for device items
	 */

	abstract static class ViewHolderContent extends RecyclerView.ViewHolder {
		public ViewHolderContent(View itemView)
		{
			super(itemView);
		}
	}

	static class ViewHolderDevice extends ViewHolderContent {
		View viewLayout;
		TextView textName;
		TextView textPower;

		public ViewHolderDevice(View itemView)
		{
			super(itemView);
			viewLayout = itemView.findViewById(R.id.layout_device);
			textName = (TextView)itemView.findViewById(R.id.text_name);
			textPower = (TextView)itemView.findViewById(R.id.text_power);
		}
	}

	/**
	 * Binds the device list given to setData, keeping a reference to it rather than a copy.
	 */
	class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

		private View emptyView;
		private RecyclerView recyclerView;
		private List<DeviceWrapper> items;

		public ContentAdapter(View emptyView, RecyclerView recyclerView)
		{
			this.emptyView = emptyView;
			this.recyclerView = recyclerView;
		}

		public void setData(List<DeviceWrapper> items)
		{
			this.items = items;
			// Hides the RecyclerView when the list is null or empty and shows it otherwise.
			if (getItemCount() > 0) {
				if (emptyView != null)
					emptyView.setVisibility(View.GONE);
				if (recyclerView != null)
					recyclerView.setVisibility(View.VISIBLE);
			} else {
				if (emptyView != null)
					emptyView.setVisibility(View.VISIBLE);
				if (recyclerView != null)
					recyclerView.setVisibility(View.GONE);
			}
			// Rebinds every row, both on the first load and after a power change.
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position)
		{
			return (getItemByPosition(position) != null ? VIEW_TYPE_DEVICE : -1);
		}

		@Override
		public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType)
		{
			ViewHolderContent holder = null;
			if (viewType == VIEW_TYPE_DEVICE) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				View view = inflater.inflate(R.layout.item_device_power, parent, false);
				holder = new ViewHolderDevice(view);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolderContent holder, int position)
		{
			if (holder.getItemViewType() == VIEW_TYPE_DEVICE) {
				DeviceWrapper device = getItemByPosition(position);
				ViewHolderDevice deviceHolder = (ViewHolderDevice)holder;
				if (deviceHolder.viewLayout != null) {
					// The listener captures this row's device, so a tap opens power selection for
					// that device.
					deviceHolder.viewLayout.setOnClickListener(v -> actionToSelectPower(device));
				}

				if (deviceHolder.textName != null) {
					deviceHolder.textName.setText(device.getEntity().getName());
				}

				if (deviceHolder.textPower != null) {
					// Shows the rated power as a number, or the select-watt prompt string when no
					// power is set.
					String power = (device.getEntity().getRatedPower() != null ? device.getEntity().getRatedPower().toString() :
							deviceHolder.textPower.getContext().getString(R.string.select_watt));
					deviceHolder.textPower.setText(power);
				}
			}
		}

		@Override
		public int getItemCount()
		{
			return items != null ? items.size() : 0;
		}

		protected DeviceWrapper getItemByPosition(int position)
		{
			// Positions outside the list give null instead of throwing.
			return (position >= 0 && position < getItemCount() ? items.get(position) : null);
		}

	}

}
