/*
 * Alexa integration screen that reuses the base integration layout and supplies its own title and
 * info text. The text is six string resources joined into one block.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smarthome.heater.activity.R;

public class FragIntegrationAlexa extends FragIntegrationBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds nothing; the base class builds the view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.alexa);
    }

    /**
     * Skipped when the base layout has no info text view. The first message is followed by a blank
     * line, and the other five are separated by single line breaks.
     */
    @Override
    public void setInfoText() {
        if (textInfo != null) {
            String messageStr1 = getString(R.string.alexa_message_1);
            String messageStr2 = getString(R.string.alexa_message_2);
            String messageStr3 = getString(R.string.alexa_message_3);
            String messageStr4 = getString(R.string.alexa_message_4);
            String messageStr5 = getString(R.string.alexa_message_5);
            String messageStr6 = getString(R.string.alexa_message_6);

            SpannableString text = new SpannableString(messageStr1 + "\n\n" + messageStr2 + "\n" + messageStr3 + "\n" + messageStr4 + "\n" + messageStr5 + "\n" + messageStr6);
            textInfo.setText(text);
        }
    }
}
