/*
 * Pager adapter that keeps a lookup of the fragments it has created, keyed by position. getItem
 * asks the subclass's createItem for a fragment and records it, and destroyItem drops it. Each
 * change clears a cached highest position, which getMaxFragIndex recomputes only when asked. No
 * state is saved, and restoreState ignores what it is given.
 */
package com.ralnerix.smarthome.heater.views;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class TrackingFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private final SparseArray<Fragment> refMap;
	private int maxFragIndex;

	public TrackingFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		refMap = new SparseArray<>();
		maxFragIndex = -1;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment retFrag = createItem(position);
		refMap.put(position, retFrag);
		maxFragIndex = -1;
		return retFrag;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		refMap.remove(position);
		maxFragIndex = -1;
	}

	abstract public Fragment createItem(int position);

	public Fragment getFragment(int index) {
		return refMap.get(index);
	}

	/**
	 * Returns 0, not -1, when no fragment is tracked; keys 2, 5 and 3, for example, give 5.
	 */
	public int getMaxFragIndex() {
		if (maxFragIndex == -1) {
			int result = 0;

			int fragCt = refMap.size();
			for (int index = 0; index < fragCt; index++) {
				int i = refMap.keyAt(index);
				if (i > result) {
					result = i;
				}
			}

			maxFragIndex = result;
		}

		return maxFragIndex;
	}
}
