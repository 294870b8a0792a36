/*
 * Shows a three-page introduction in a ViewPager with a row of dot indicators, and runs the
 * Runnable given to setState when the user chooses to go on. onCreateView installs a pager adapter
 * that creates each tab on first use and caches it; each tab picks its layout by index and calls
 * back into actionNext. A page change listener keeps one indicator view per page, highlights the
 * selected one and lets a tap on an indicator jump to its page. onDestroyView detaches the adapter
 * and drops the view references, so the next onCreateView builds a fresh adapter and indicator
 * set.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.List;

public class FragPreWelcome extends FragBaseRoot {

    private ViewPager viewPager;
    private PreWelcomePagerAdapter pagerAdapter;

    /**
     * Run when the user leaves the introduction; while null, the buttons do nothing.
     */
    private Runnable nextRunnable;

    public FragPreWelcome() {
    }

    /**
     * Tabs reach this value through actionNext at click time, so replacing it later still takes
     * effect.
     */
    public void setState(Runnable nextRunnable) {
        this.nextRunnable = nextRunnable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data only an empty layout is shown and no pager or indicators are set up.
        if (null == getSharedData()) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_pre_welcome, container, false);
        setProgressContentView(rootView);

        PageIndicatorOnPageChangeListener pageChangeListener = null;

        viewPager = rootView.findViewById(R.id.pager);
        trySetCustomScroller(viewPager);

        LinearLayout pageIndicatorsLayout = rootView.findViewById(R.id.page_indicators);
        // Pager and indicators are wired only when both views exist; otherwise pageChangeListener
        // stays null and the refresh below is skipped.
        if (null != viewPager && null != pageIndicatorsLayout) {
            // Calling actionNext instead of passing nextRunnable makes each click read the field's
            // current value.
            pagerAdapter = new PreWelcomePagerAdapter(getChildFragmentManager(), () -> actionNext()
            );
            viewPager.setAdapter(pagerAdapter);

            Context context = container.getContext();
            // false keeps the indicator row's space with a single page; only the dot itself is
            // made invisible.
            pageChangeListener = new PageIndicatorOnPageChangeListener(context, viewPager, pageIndicatorsLayout, false) {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        // Builds the first indicator set, since the listener only reacts to later page selections.
        if (null != pageChangeListener)
            pageChangeListener.refreshIndicators();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        if (null != viewPager) {
            // Detaching the adapter lets the next onCreateView install a new one together with a
            // new tab cache.
            viewPager.setAdapter(null);
        }
        viewPager = null;
        pagerAdapter = null;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return "";
    }

    protected void actionNext() {
        if (null != nextRunnable)
            nextRunnable.run();
    }

    /**
     * Creates each of the three tabs on its first getItem call and keeps it in frags, so later
     * calls for that position return the same fragment; a position outside 0 to 2 throws from the
     * list.
     */
    private static class PreWelcomePagerAdapter extends FragmentStatePagerAdapter {
        private Runnable nextRunnable;
        private int count;
        private List<TabFragPreWelcome> frags;

        public PreWelcomePagerAdapter(FragmentManager fm, Runnable nextRunnable) {
            super(fm);

            this.nextRunnable = nextRunnable;
            count = 3;
            frags = new ArrayList<>(count);
            // Filled with nulls so set works for every index in range; a list with capacity but no
            // elements would reject set.
            for (int i = 0; i < count; ++i)
                frags.add(null);
        }

        @Override
        public TabFragPreWelcome getItem(int position) {
            TabFragPreWelcome frag = frags.get(position);
            if (null == frag) {
                frag = new TabFragPreWelcome();
                frag.setState(position, nextRunnable);
                frags.set(position, frag);
            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages never move, so existing fragments are kept when the adapter is notified of
            // changes.
            return POSITION_UNCHANGED;
        }

        /**
         * Saving and restoring are both disabled, so no fragment state survives recreation and
         * tabs are rebuilt from setState values in getItem.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // kept stateless
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * tabNr selects the layout: 0 the first, 1 the second, 2 and any other value the third.
     */
    public static class TabFragPreWelcome extends FragBasePaged {
        private int tabNr;
        protected Runnable nextRunnable;

        protected Button buttonOk;

        /**
         * Must be called before onCreateView; otherwise tabNr stays 0 and the first layout is
         * shown.
         */
        public void setState(int tabNr, Runnable nextRunnable) {
            this.tabNr = tabNr;
            this.nextRunnable = nextRunnable;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            ViewGroup rootView;

            switch (tabNr) {
                case 0: {
                    rootView = (ViewGroup) inflater.inflate(R.layout.frag_pre_welcome_tab_1, container, false);

                    // customise if glamox
                    if (ProjectUIUtils.isGlamox()) {
                        TextView textWelcome = rootView.findViewById(R.id.textWelcome);
                        textWelcome.setText(R.string.welcome_tab1_message1_glamox);
                    }

                    buttonOk = rootView.findViewById(R.id.button_ok);
                    if (null != buttonOk)
                        buttonOk.setOnClickListener(v -> {
                                    if (null != nextRunnable)
                                        nextRunnable.run();
                                }
                        );
                    break;
                }
                case 1: {
                    rootView = (ViewGroup) inflater.inflate(R.layout.frag_pre_welcome_tab_2, container, false);

                    buttonOk = rootView.findViewById(R.id.button_ok);
                    if (null != buttonOk)
                        buttonOk.setOnClickListener(v -> {
                                    if (null != nextRunnable)
                                        nextRunnable.run();
                                }
                        );
                    break;
                }
                case 2:
                default: {
                    rootView = (ViewGroup) inflater.inflate(R.layout.frag_pre_welcome_tab_3, container, false);

                    buttonOk = rootView.findViewById(R.id.button_ok);
                    if (null != buttonOk)
                        buttonOk.setOnClickListener(v -> {
                                    if (null != nextRunnable)
                                        nextRunnable.run();
                                }
                        );

                    // On the last page a tap anywhere on the page moves on, not only the button.
                    rootView.setOnClickListener(v -> {
                        if (null != nextRunnable)
                            nextRunnable.run();
                    });
                }
            }

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }
    }

    /////////////////
    //  manage indicator updating
    ///////////////////////////////

    public class PageIndicatorOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final Context context;
        private final ViewPager viewPager;
        private final LinearLayout pageIndicatorsLayout;
        /**
         * When true, the whole indicator row is set to GONE for zero or one page; when false, a
         * single dot is only made invisible and keeps its space.
         */
        private final boolean isClearSingleIndicatorSpace;

        private final List<View> pageIndicators;

        private final int indicatorWidth;
        private final int indicatorHeight;
        private final int indicatorMarginSize;


        public PageIndicatorOnPageChangeListener(Context context, ViewPager viewPager, LinearLayout pageIndicatorsLayout, boolean isClearSingleIndicatorSpace) {
            this.context = context;
            this.viewPager = viewPager;
            this.pageIndicatorsLayout = pageIndicatorsLayout;
            this.isClearSingleIndicatorSpace = isClearSingleIndicatorSpace;

            pageIndicators = new ArrayList<>();

            // Width and height come from the same resource, so every indicator is square.
            indicatorWidth = (int) context.getResources().getDimension(R.dimen.tab_indicators_size);
            indicatorHeight = (int) context.getResources().getDimension(R.dimen.tab_indicators_size);
            indicatorMarginSize = (int) context.getResources().getDimension(R.dimen.tab_indicators_margin);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateIndicatorImages(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }


        /**
         * Brings the indicator count to the adapter's page count, then marks the current page.
         * Example: with 5 indicators and 3 pages, validMax is 3, needNew 0 and needRemove 2, so
         * the first three are re-added and indices 4 then 3 are removed; with none and 3 pages,
         * three new views are made.
         */
        public void refreshIndicators() {

            if (null == viewPager || null == viewPager.getAdapter())
                return;

            int currentMaxIndicators = pageIndicators.size();
            int requestedIndicators = viewPager.getAdapter().getCount();

            int validMax = Math.min(currentMaxIndicators, requestedIndicators);
            int needNew = Math.max(requestedIndicators - currentMaxIndicators, 0);
            int needRemove = Math.max(currentMaxIndicators - requestedIndicators, 0);

            // add to the layout existing ones, which deleting pending ones at the end
            pageIndicatorsLayout.removeAllViews();
            for (int i = 0; i < validMax; ++i) {
                View itemView = pageIndicators.get(i);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                // Re-added views keep their own params; new square params with side margins are
                // used only when a view has none.
                if (null == layoutParams) {
                    layoutParams = new LinearLayout.LayoutParams(indicatorWidth, indicatorHeight);
                    layoutParams.setMargins(indicatorMarginSize, 0, indicatorMarginSize, 0);
                }

                pageIndicatorsLayout.addView(itemView, layoutParams);
            }
            for (int i = 0; i < needRemove; ++i) {
                // Removing from the end backwards keeps the lower indices valid while the list
                // shrinks.
                pageIndicators.remove(validMax + needRemove - 1 - i);
            }

            // add missing indicators
            for (int i = 0; i < needNew; ++i) {
                View itemView = new View(context);
                // Every new view starts with the active background; updateIndicatorImages at the
                // end gives each view the right one.
                itemView.setBackgroundResource(R.drawable.selector_tab_small_indicator_active);
                // The handler finds the page by the view's position in pageIndicators, not by a
                // stored index.
                itemView.setOnClickListener((View clickedView) -> setTabForIndicator(clickedView));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorWidth, indicatorHeight);
                layoutParams.setMargins(indicatorMarginSize, 0, indicatorMarginSize, 0);

                pageIndicatorsLayout.addView(itemView, layoutParams);
                pageIndicators.add(itemView);
            }

            // at last, update selected indicator
            int current = viewPager.getCurrentItem();
            updateIndicatorImages(current);
        }

        protected void setTabForIndicator(View clickedView) {
            if (null == viewPager) return;

            // -1 means the view is no longer in the list, and the tap is ignored.
            int tabIndex = pageIndicators.indexOf(clickedView);
            if (-1 != tabIndex)
                viewPager.setCurrentItem(tabIndex);
        }

        /**
         * Only indices below both the page count and the indicator count are updated; the selected
         * page gets the active background and all others the plain one.
         */
        private void updateIndicatorImages(int positionSelected) {
            if (null == viewPager || null == viewPager.getAdapter())
                return;
            int pageCount = viewPager.getAdapter().getCount();

            // a single page shows no visible indicator
            boolean isSingleIndicators = (1 == pageCount);

            int i = 0;
            for (; i < pageCount; ++i) {
                View itemView = i < pageIndicators.size() ? pageIndicators.get(i) : null;
                if (null != itemView) {
                    if (i == positionSelected) {
                        itemView.setBackgroundResource(R.drawable.selector_tab_small_indicator_active);
                    } else {
                        itemView.setBackgroundResource(R.drawable.selector_tab_small_indicator);
                    }

                    // With exactly one page the dot is made invisible but keeps its space unless
                    // the row itself is hidden below.
                    itemView.setVisibility(isSingleIndicators ? View.INVISIBLE : View.VISIBLE);
                }
            }

            if (isClearSingleIndicatorSpace) {
                pageIndicatorsLayout.setVisibility(pageCount <= 1 ? View.GONE : View.VISIBLE);
            }
        }
    }
}
