/*
 * Turns press-and-hold on one chosen view into repeated clicks. A down event on that view marks it
 * pressed and posts the shared runnable after the initial delay; each run fires the click listener
 * and posts itself again after the normal delay. An up event fires a single click only if no
 * repeat ran. stopRepeats is the one teardown path: it cancels the posted runnable and clears the
 * pressed state.
 */
package com.ralnerix.smarthome.heater.views;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

public class TouchRepeaterListener implements OnTouchListener {
	private Handler uiHandler;
	private int initialInterval;
	private final int normalInterval;
	private OnClickListener clickListener;
	private View wantedView;
	private View downView;
	private boolean isRepeated;
	/**
	 * One instance is kept so that removeCallbacks can find and cancel the pending post.
	 */
	private Runnable repeaterRunnable = () -> onRepeat();

	public TouchRepeaterListener(Handler uiHandler, int initialInterval, int normalInterval, View wantedView,
			OnClickListener clickListener) {

		if (uiHandler == null || initialInterval < 0 || normalInterval < 0) {
			throw new IllegalArgumentException();
		}

		this.uiHandler = uiHandler;
		this.initialInterval = initialInterval;
		this.normalInterval = normalInterval;

		set(wantedView, clickListener);
	}

	/**
	 * Changing the target view cancels any hold still in progress on the old one.
	 */
	public void set(View wantedView, OnClickListener clickListener) {
		if (wantedView != this.wantedView) {
			stopRepeats();
		}

		this.wantedView = wantedView;
		this.clickListener = clickListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning true for every action keeps the rest of the gesture coming to this listener.
		final boolean retValue = true;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				startRepeats(v);
				break;
			default :
				// Handle cancel and any other action
				stopRepeats();
				break;
			case MotionEvent.ACTION_MOVE :
				break;
			case MotionEvent.ACTION_UP :
				// release
				OnClickListener click = clickListener;
				boolean wasRepeatsCanceled = isRepeated;

				stopRepeats();

				// Send single click only;
				if (wasRepeatsCanceled == false && click != null) {
					click.onClick(v);
				} 
		}

		return retValue;
	}

	public boolean stopRepeats() {
		if (downView != null) {

			uiHandler.removeCallbacks(repeaterRunnable);

			downView.setPressed(false);
			downView = null;

			isRepeated = false;

			return true;
		} else {
			return false;
		}
	}

	private boolean startRepeats(View v) {
		if (downView == null && v == wantedView) {
			downView = v;
			isRepeated = false;
			v.setPressed(true);

			uiHandler.removeCallbacks(repeaterRunnable);
			uiHandler.postDelayed(repeaterRunnable, initialInterval);

			return true;
		} else {
			return false;
		}
	}

	protected void onRepeat() {
		if (downView != null && downView.getVisibility() == View.VISIBLE && downView.isEnabled()) {

			OnClickListener click = clickListener;

			if (click != null) {
				click.onClick(downView);
			}

			// Double check downView is still valid
			if (downView.getVisibility() == View.VISIBLE && downView.isEnabled()) {
				isRepeated = true;

				uiHandler.postDelayed(repeaterRunnable, normalInterval);
			} else {
				stopRepeats();
				// This is set after stopRepeats, which clears it, so the coming up event sees that
				// a repeat already fired the click and sends no extra one.
				isRepeated = true;
			}
		} else {
			stopRepeats();
		}
	}
}
