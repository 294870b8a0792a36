/*
 * Lets the user pick a rated power for a device from a fixed list of wattages shown as check-box
 * rows, and reports the choice to a delegate when the screen is removed. setState must run before
 * the view is created, because it fixes the starting and original power and builds the row list
 * that onCreateView gives to the adapter. Tapping a row calls actionSelectPower, which stores the
 * selection and has the adapter redraw only the rows whose checked state changed. On removal,
 * transferData passes the new power to the delegate only if it differs from the original, and null
 * otherwise.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragDeviceEditSelectPower extends FragBaseMain {

    public interface IDelegate {

        void setPower(Integer power);

    }

    /**
     * Ascending wattages; collectContentItems relies on this order to insert a non-listed current
     * power at its sorted position.
     */
    private static final Integer[] DEFAULT_POWERS = {250, 400, 500, 600, 750, 800, 1000, 1200, 1400, 1500, 2000, 2500};

    private IDelegate delegate;
    private DeviceWrapper device;

    private RecyclerView recyclerView;
    private ContentAdapter listAdapter;
    private List<ContentWrapper> contentItems;

    /**
     * Power as it was when setState ran; used to detect a change and to add a non-listed value to
     * the rows.
     */
    private Integer originalPower;
    private Integer selectedPower;

    /**
     * A non-null selectedPower wins; otherwise the device's rated power is used, and with no
     * device both values are null. The original is set equal to the starting selection so that an
     * untouched screen reports no change. The row list is built here, so this call must come
     * before onCreateView.
     */
    public void setState(DeviceWrapper device, Integer selectedPower, IDelegate delegate) {
        this.device = device;
        this.delegate = delegate;

        if (selectedPower != null) {
            this.selectedPower = selectedPower;
        } else {
            this.selectedPower = device != null ? device.getEntity().getRatedPower() : null;
        }
        originalPower = this.selectedPower;

        collectContentItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without shared data only an empty layout is shown, so listAdapter stays null and
        // selections are stored but not drawn.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_device_edit_select_power, container, false);
        setProgressContentView(rootView);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false);

            Context context = container.getContext();
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            // Turning change animations off lets notifyItemChanged redraw a toggled row in place
            // instead of cross-fading it.
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }

            // No empty view is passed, so setData only toggles the recycler's own visibility.
            listAdapter = new ContentAdapter(null, recyclerView);
            listAdapter.setData(contentItems, selectedPower);
            recyclerView.setAdapter(listAdapter);
        }

        // With false this pushes nothing, since the adapter already received the rows above.
        refreshUI(false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // After the view is gone, actionSelectPower still updates selectedPower but skips the
        // adapter.
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.select_watt);
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // Leaving the screen always goes through the saving path of transferData.
        transferData(true);
        super.beforeRemove(byBackKey);
    }

    /**
     * With save set and the fragment still shown, compares selection with original: original 750
     * and selected 1000 gives setPower(1000); selected 750 gives setPower(null); both null counts
     * as unchanged. In every other case the delegate gets null, so null always means keep the
     * current power.
     */
    private void transferData(boolean save) {
        boolean needsValue = false;
        Integer acceptedValue = null;
        if (save && !isBecameInvisible()) {
            // only report the power when it differs from the original one
            needsValue = selectedPower != null ? !selectedPower.equals(originalPower) : originalPower != null;
            acceptedValue = selectedPower;

            if (delegate != null) {
                delegate.setPower(needsValue ? acceptedValue : null);
            }
        } else {
            if (delegate != null) {
                delegate.setPower(null);
            }
        }
    }

    private void collectContentItems() {
        // The list is cleared in place because the adapter holds a reference to this same object.
        if (contentItems != null) {
            contentItems.clear();
        } else {
            contentItems = new ArrayList<>();
        }

        // A current power missing from the defaults, such as 900, goes in before the first larger
        // default, giving 800, 900, 1000. A value above 2500 never meets a larger default and so
        // gets no row of its own.
        boolean needAppendCurrent = originalPower != null && Arrays.asList(DEFAULT_POWERS).indexOf(originalPower) == -1;
        for (Integer valueDefault : DEFAULT_POWERS) {
            if (needAppendCurrent && valueDefault > originalPower) {
                contentItems.add(new ContentWrapper(originalPower));
                needAppendCurrent = false;
            }

            contentItems.add(new ContentWrapper(valueDefault));
        }
    }

    /**
     * Only rebinds the adapter when rebuildLists is true and the view exists.
     */
    private void refreshUI(boolean rebuildLists) {
        if (rebuildLists && listAdapter != null) {
            listAdapter.setData(contentItems, selectedPower);
        }
    }

    /**
     * Linear search over the rows; gives -1 for a null power, an empty list or a value with no
     * row. The adapter uses it to find the rows to redraw.
     */
    protected int getItemIndexForPower(@Nullable Integer power) {
        int size = contentItems != null ? contentItems.size() : 0;
        if (power != null && size > 0) {
            for (int i = 0; i < size; i++) {
                if (power.equals(contentItems.get(i).value)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Called from a row's check listener. Tapping the already checked row unchecks it, the
     * listener passes the same value, and the redraw checks it again, so the selection can be
     * moved but not cleared.
     */
    protected void actionSelectPower(@Nullable Integer power) {
        selectedPower = power;
        if (listAdapter != null) {
            listAdapter.setSelectedPower(power);
        }
    }

    private static class ContentWrapper  {

        /**
         * A null power gives a null label.
         */
        Integer value;
        String valueStr;

        public ContentWrapper(Integer power) {
            value = power;
            valueStr = value != null ? value.toString() : null;
        }

    }

    abstract static class ViewHolderContent  extends RecyclerView.ViewHolder {

        public ViewHolderContent(View itemView) {
            super(itemView);
        }

    }

    static class ViewHolderPower extends ViewHolderContent {

        TextView textName;

        CheckBox check;

        public ViewHolderPower(View view) {
            super(view);

            textName = view.findViewById(R.id.text_name);
            check = view.findViewById(R.id.check);
        }

    }

    /**
     * Keeps its own copy of the selected power, kept in step by setData and setSelectedPower.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        private View emptyView;
        private RecyclerView recyclerView;

        private List<ContentWrapper> items;
        private Integer selectedPower;

        public ContentAdapter(View emptyView, RecyclerView recyclerView) {
            super();
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        public void setData(List<ContentWrapper> items, Integer selectedPower) {
            this.items = items;
            this.selectedPower = selectedPower;

            if (getItemCount() > 0) {
                if (this.emptyView != null) {
                    this.emptyView.setVisibility(View.GONE);
                }
                if (this.recyclerView != null) {
                    this.recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (this.emptyView != null) {
                    this.emptyView.setVisibility(View.VISIBLE);
                }
                if (this.recyclerView != null) {
                    this.recyclerView.setVisibility(View.GONE);
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Redraws both the new and the previous row. Moving from 500 to 1000 redraws positions 2
         * and 6. If both are the same row it is redrawn once, and a value with no row is skipped.
         */
        public void setSelectedPower(@Nullable Integer power) {
            Integer powerOld = selectedPower;
            selectedPower = power;

            int indexNew = getItemIndexForPower(selectedPower);
            if (indexNew != -1) {
                notifyItemChanged(indexNew);
            }

            int indexOld = getItemIndexForPower(powerOld);
            if (indexOld != -1 && indexOld != indexNew) {
                notifyItemChanged(indexOld);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout.
            return 0;
        }

        @NonNull
        @Override
        public ViewHolderContent onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.item_device_power_select, parent, false);

            return new ViewHolderPower(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolderContent holder, int position) {
            ContentWrapper wrapperItem = getItemByPosition(position);

            ViewHolderPower holderPower = (ViewHolderPower) holder;

            if (holderPower.textName != null) {
                holderPower.textName.setText(wrapperItem.valueStr);
            }
            if (holderPower.check != null) {
                Integer value = wrapperItem.value;

                // The listener is removed before setChecked so that binding a recycled view does
                // not fire the previous row's listener and select the wrong power.
                holderPower.check.setOnCheckedChangeListener(null);

                holderPower.check.setChecked(selectedPower != null && selectedPower.equals(value));
                holderPower.check.setOnCheckedChangeListener((buttonView, isChecked) -> actionSelectPower(value));
            }
        }

        @Override
        public int getItemCount() {
            return (items != null ? items.size() : 0);
        }

        protected ContentWrapper getItemByPosition(int position) {
            // Gives null for a position outside the list.
            return (position < 0 || position >= getItemCount()) ? null : items.get(position);
        }

    }

}
