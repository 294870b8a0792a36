/*
 * Steps an ImageView through an array of drawables on a Handler, one frame every animationStepMS.
 * start shows frame 0 and posts the first step. Each step advances one frame and reposts itself
 * until stop clears isRunning and removes the pending post, or until the image has no context.
 */
package com.ralnerix.smarthome.heater.views;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

public class ImageViewAnimator {
    private final Handler uiHandler;
    private final ImageView image;
    private final Drawable[] drawables;
    private final long animationStepMS;
    private final boolean isLooping;

    private boolean isRunning;
    private int currentIndex;

    public ImageViewAnimator(Handler uiHandler, ImageView image, Drawable[] drawables, long animationStepMS, boolean isLooping) {
        this.uiHandler = uiHandler;
        this.image = image;
        this.drawables = drawables;
        this.animationStepMS = animationStepMS;
        this.isLooping = isLooping;
    }

    public boolean start() {
        if ((uiHandler == null) || (image == null) || (image.getContext() == null) || (drawables == null) || (drawables.length == 0) || (animationStepMS <= 0) || isRunning)
            return false;

        isRunning = true;
        currentIndex = 0;
        image.setImageDrawable(drawables[currentIndex]);
        // Removing any queued step first keeps just one step pending at a time.
        uiHandler.removeCallbacks(animateRunnable);
        uiHandler.postDelayed(animateRunnable, animationStepMS);
        return true;
    }

    public void stop() {
        if (uiHandler != null) {
            isRunning = false;
            uiHandler.removeCallbacks(animateRunnable);
        }
    }

    /**
     * Holding a single Runnable instance lets removeCallbacks find and cancel the posted step.
     */
    private final Runnable animateRunnable = () -> animationStep();

    protected void animationStep() {
        if ((image == null) || (image.getContext() == null) || !isRunning) {
            stop();
            return;
        }

        int maxLength = (drawables != null) ? drawables.length : 0;

        // At the last frame a non-looping animation keeps showing that frame but still reposts, so
        // it keeps ticking until stop is called.
        if (currentIndex < (maxLength - 1)) {
            currentIndex++;
            image.setImageDrawable(drawables[currentIndex]);
        } else if (isLooping && (maxLength > 0)) {
            currentIndex = 0;
            image.setImageDrawable(drawables[currentIndex]);
        }

        uiHandler.postDelayed(animateRunnable, animationStepMS);
    }
}
