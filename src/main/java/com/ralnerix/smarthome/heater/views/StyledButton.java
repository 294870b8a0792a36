/*
 * A button whose constructor evens out its vertical padding: top and bottom both become their
 * average, so 10 and 20 become 15, and the side padding is kept.
 */
package com.ralnerix.smarthome.heater.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class StyledButton extends AppCompatButton {
    public StyledButton(Context context, AttributeSet attr) {
        super(context, attr);

        int top = getPaddingTop();
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int verticalPadding2 = (top + bottom) / 2;

        setPadding(left, verticalPadding2, right, verticalPadding2);
    }
}
