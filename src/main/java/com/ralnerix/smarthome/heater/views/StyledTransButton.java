/*
 * A StyledButton with underlined text; the underline flag is added to the existing paint flags, so
 * those are kept.
 */
package com.ralnerix.smarthome.heater.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

public class StyledTransButton extends StyledButton {

    public StyledTransButton(Context context, AttributeSet attr) {
        super(context, attr);
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
