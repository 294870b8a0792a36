/*
 * Lets the user pick a home type from a five-item carousel, either to start adding a home or to
 * change the type of an existing one. In add mode, setState(groups, delegate) is used and OK opens
 * a new FragGroupAdd with the chosen type, passing the delegate on. In edit mode,
 * setState(userGroup, true, editDelegate) is used, OK is hidden, and the choice goes to
 * editDelegate when the view is destroyed. selectedType is the index into homeTypeByIndex. The
 * carousel callback and onBecameVisible write it, and both exits read it.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Carousel;

import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.HomeType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;

import java.util.List;

/**
 * Add a new group entry with type
 */

public class FragGroupAddSelectType extends FragBaseMain {
    /**
     * Set in setupCarousel and cleared in onDestroyView. The button listeners and onBecameVisible
     * use it only while the view exists.
     */
    private Carousel carousel;
    private FragGroupAdd.IDelegate delegate;
    /**
     * Index into homeTypeByIndex: 0 (Other), or the saved type in edit mode, until the carousel
     * reports a new item.
     */
    private int selectedType = 0;
    private List<UserGroupWrapper> groups;
    private TextView label;
    private UserGroupWrapper userGroup;
    /**
     * Chooses the exit path: OK opens the name step, or onDestroyView applies the edit.
     */
    private boolean isHomeEdit = false;
    private IDelegate editDelegate;
    /**
     * Carousel positions map one-to-one onto this array. count() returns its length, so the array
     * order sets each type's index, for example Cabin is 3.
     */
    HomeType[] homeTypeByIndex = {
            HomeType.Other, HomeType.House, HomeType.Apartment, HomeType.Cabin, HomeType.Office
    };

    public interface IDelegate {
        void applyGroupEdit(HomeType homeType);
    }

    public FragGroupAddSelectType() {
    }

    public void setState(List<UserGroupWrapper> groups, FragGroupAdd.IDelegate delegate) {
        this.delegate = delegate;
        this.groups = groups;
    }

    /**
     * With editType true, editDelegate must be non-null, because onDestroyView calls it without a
     * check.
     */
    public void setState(UserGroupWrapper userGroup, boolean editType, IDelegate editDelegate) {
        this.editDelegate = editDelegate;
        this.isHomeEdit = editType;
        this.userGroup = userGroup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_group_add_select_type, container, false);
        setProgressContentView(v);
        setupCarousel(v);
        View buttonOk = v.findViewById(R.id.button_ok);
        label = v.findViewById(R.id.selectLabel);
        if (buttonOk != null) {
            buttonOk.setOnClickListener(view -> actionToAddGroup());
        }
        // In edit mode the OK button is hidden, so the only exit is leaving the screen, and that
        // applies the type.
        if (isHomeEdit) {
            buttonOk.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();
        // Needs both a userGroup and a saved type id. In add mode userGroup is null, so the
        // carousel keeps its position. The loop keeps the last matching index; with no match
        // defIndex stays 0 (Other). For example, a saved id equal to Cabin's id gives defIndex 3.
        if (carousel != null && userGroup != null && userGroup.getEntity().getHouseTypeId() != null) {
            int defIndex = 0;
            for (int i = 0; i < homeTypeByIndex.length; i++) {
                if (userGroup.getEntity().getHouseTypeId().equals(homeTypeByIndex[i].getId())) {
                    defIndex = i;
                }
            }
            // selectedType and the label are set here by hand, together with the jump to the saved
            // index.
            carousel.jumpToIndex(defIndex);
            selectedType = defIndex;
            if (label != null) {
                label.setText(getContext().getText(homeTypeByIndex[defIndex].getStringId()));
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Nulling label makes any later onNewItem skip the text update. The edit is applied before
        // super so it uses the last selectedType.
        carousel = null;
        label = null;
        if (isHomeEdit) {
            // Sends the type at the last index the carousel settled on, or the saved type if the
            // user never moved it.
            editDelegate.applyGroupEdit(homeTypeByIndex[selectedType]);
        }
        super.onDestroyView();
    }

    protected void actionToAddGroup() {
        // A new FragGroupAdd is built on each tap, carrying the type selected at the moment of the
        // tap.
        FragGroupAdd f = new FragGroupAdd();
        f.setState(groups, homeTypeByIndex[selectedType], delegate);
        getSharedData().getDoForward().run(f, false);
    }

    private void setupCarousel(ViewGroup rootView) {
        carousel = rootView.findViewById(R.id.carousel);
        ImageButton backBtn = rootView.findViewById(R.id.button_select_back);
        ImageButton forwardBtn = rootView.findViewById(R.id.buttonSelectForward);
        if (carousel != null) {
            if (forwardBtn != null) {
                forwardBtn.setOnClickListener(view -> {
                    // The forward button moves to index minus 1 and the back button to index plus
                    // 1. Each checks its bound, so with 5 items, forward does nothing at index 0
                    // and back does nothing at index 4. Transitions last 500 ms.
                    int targetIndex = carousel.getCurrentIndex() - 1;
                    if (targetIndex >= 0)
                        carousel.transitionToIndex(targetIndex, 500);

                });
            }
            if (backBtn != null) {
                backBtn.setOnClickListener(view -> {
                    int targetIndex = carousel.getCurrentIndex() + 1;
                    if (targetIndex < carousel.getCount())
                        carousel.transitionToIndex(targetIndex, 500);
                });
            }
        }
        carousel.setAdapter(new Carousel.Adapter() {
            @Override
            public int count() {
                return homeTypeByIndex.length;
            }

            @Override
            public void populate(View view, int index) {
                // Only ImageView items receive the type's image; other views are left as they are.
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageResource(homeTypeByIndex[index].getImageId());
                }
            }

            // Besides the jump to the saved type, the only place selectedType changes, so what
            // gets applied is always the last item the carousel settled on.
            @Override
            public void onNewItem(int index) {
                selectedType = index;
                if (label != null) {
                    label.setText(getContext().getText(homeTypeByIndex[index].getStringId()));
                }
            }
        });
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.add_home);
    }
}
