/*
 * Keeps a row of small dot views in a LinearLayout in step with a ViewPager. refreshIndicators
 * rebuilds the row to match the adapter's page count and reuses the dot views it already has.
 * onPageSelected marks the current page's dot active, and clicking a dot moves the pager to that
 * page. All three paths share the pageIndicators list, which holds the dots in page order. Page
 * selection never creates dots, so refreshIndicators must run once the adapter is set or its count
 * changes.
 */
package com.ralnerix.smarthome.heater.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.ralnerix.smarthome.heater.activity.R;

import java.util.ArrayList;
import java.util.List;

public class PageIndicatorOnPageChangeListener implements ViewPager.OnPageChangeListener {
    private Context context;
    private ViewPager viewPager;

    private LinearLayout pageIndicatorsLayout;
    /**
     * A dot's position in this list is the page it stands for, and setTabForIndicator depends on
     * that order.
     */
    private List<View> pageIndicators;
    private int indicatorSize;
    private int indicatorMarginSize;

    /**
     * Hides the indicators layout when there is at most one page to indicate.
     */
    private boolean isClearSingleIndicatorSpace;

    public PageIndicatorOnPageChangeListener(Context context, ViewPager viewPager, LinearLayout pageIndicatorsLayout, boolean isClearSingleIndicatorSpace) {
        this.context = context;
        this.viewPager = viewPager;
        this.pageIndicatorsLayout = pageIndicatorsLayout;
        this.isClearSingleIndicatorSpace = isClearSingleIndicatorSpace;
        pageIndicators = new ArrayList<View>();

        // Both dimensions are read once, in pixels, and truncated to int.
        this.indicatorSize = (int) context.getResources().getDimension(R.dimen.tab_indicators_size);
        this.indicatorMarginSize = (int) context.getResources().getDimension(R.dimen.tab_indicators_margin);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        updateIndicatorImages(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Rebuilds the indicator views so that their number matches the adapter's page count.
     */
    public void refreshIndicators() {
        if (viewPager != null && viewPager.getAdapter() != null) {
            int indicatorLimit = pageIndicators.size();
            int pageCount = viewPager.getAdapter().getCount();
            // delta is the count of existing dots reused, not a difference: 5 dots and 3 pages
            // give delta 3, remove 2, add 0, while 2 dots and 4 pages give delta 2, remove 0, add
            // 2.
            int delta = Math.min(indicatorLimit, pageCount);
            int indicatorsToAdd = Math.max(pageCount - indicatorLimit, 0);
            int indicatorsToRemove = Math.max(indicatorLimit - pageCount, 0);

            // The layout is emptied first and only reused dots are re-added, so surplus dots leave
            // the screen before they leave the list.
            pageIndicatorsLayout.removeAllViews();
            if (delta > 0) {
                for (int i = 0; i < delta; i++) {
                    View indicatorView = pageIndicators.get(i);
                    LinearLayout.LayoutParams indicatorLayoutParams = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();
                    // A reused dot without layout params gets the same size and side margins as a
                    // new dot.
                    if (indicatorLayoutParams == null) {
                        indicatorLayoutParams = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
                        indicatorLayoutParams.setMargins(indicatorMarginSize, 0, indicatorMarginSize, 0);
                    }
                    pageIndicatorsLayout.addView(indicatorView, indicatorLayoutParams);
                }
            }
            if (indicatorsToRemove > 0) {
                for (int i = 0; i < indicatorsToRemove; i++) {
                    // Removes from the end backwards so each index stays valid: with delta 3 and 2
                    // to remove, index 4 goes, then index 3.
                    pageIndicators.remove(delta + indicatorsToRemove - i - 1);
                }
            }
            if (indicatorsToAdd > 0) {
                for (int i = 0; i < indicatorsToAdd; i++) {
                    View indicatorView = new View(context);
                    indicatorView.setBackgroundResource(R.drawable.selector_tab_small_indicator);
                    // The handler looks up the dot's index at click time, so it stays correct
                    // after the list shrinks.
                    indicatorView.setOnClickListener(view -> setTabForIndicator(view));
                    LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
                    indicatorLayoutParams.setMargins(indicatorMarginSize, 0, indicatorMarginSize, 0);

                    pageIndicatorsLayout.addView(indicatorView, indicatorLayoutParams);
                    pageIndicators.add(indicatorView);
                }
            }
            // New dots start inactive, so the current page's dot is marked again here.
            updateIndicatorImages(viewPager.getCurrentItem());

        }
    }

    protected void setTabForIndicator(View indicator) {
        if (viewPager != null) {
            int index = pageIndicators.indexOf(indicator);
            // -1 means the view is no longer in the list, and the click then does nothing.
            if (index != -1) {
                viewPager.setCurrentItem(index);
            }
        }
    }

    private void updateIndicatorImages(int position) {
        if (viewPager != null && viewPager.getAdapter() != null) {
            int totalPageCount = viewPager.getAdapter().getCount();
            // This is true when there is exactly one page, and it hides the dots while keeping
            // their space.
            boolean isHidden = totalPageCount == 1;

            for (int i = 0; i < totalPageCount; i++) {
                View indicatorView = null;
                // Guards against having fewer dots than pages, as when this runs before
                // refreshIndicators has added them.
                if (i < pageIndicators.size()) {
                    indicatorView = pageIndicators.get(i);
                }
                if (indicatorView != null) {
                    if (i == position) {
                        indicatorView.setBackgroundResource(R.drawable.selector_tab_small_indicator_active);
                    } else {
                        indicatorView.setBackgroundResource(R.drawable.selector_tab_small_indicator);
                    }
                    indicatorView.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
                }
            }
            // With this flag the whole layout is GONE for zero or one page, freeing its space,
            // unlike the INVISIBLE dots above.
            if (isClearSingleIndicatorSpace) {
                pageIndicatorsLayout.setVisibility(totalPageCount <= 1 ? View.GONE : View.VISIBLE);
            }
        }
    }
}
