/*
 * A LinearLayout that forces an exact size from the isEnlarging and aspectRatio attributes, with
 * height equal to width times aspectRatio and a ratio of 1 by default. One side is taken from the
 * size offered by the parent and the other is derived from it.
 */
package com.ralnerix.smarthome.heater.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralnerix.smarthome.heater.activity.R;

public class FixedAspectLinearLayout extends LinearLayout {
    private float aspectRatio = 1;
    private boolean isEnlarging = false;

    public FixedAspectLinearLayout(Context context) {
        super(context);
    }

    public FixedAspectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectLinearLayout, 0, 0);
        isEnlarging = attributeArray.getBoolean(R.styleable.FixedAspectLinearLayout_isEnlarging, false);
        aspectRatio = attributeArray.getFloat(R.styleable.FixedAspectLinearLayout_aspectRatio, 1);
        attributeArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Without enlarging, a space taller than wide is sized from its width and a wider one from
        // its height; enlarging flips this. With ratio 1 in 300x400 without enlarging, the result
        // is 300x300; with ratio 2 it is 300x600.
        boolean isFillHeight = !isEnlarging ^ originalHeight > originalWidth; //XOR

        if (isFillHeight)
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.round(originalHeight / aspectRatio), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
        else
            super.onMeasure(MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(originalWidth * aspectRatio), MeasureSpec.EXACTLY));
    }
}
