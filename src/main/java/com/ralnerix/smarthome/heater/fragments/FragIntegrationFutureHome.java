/*
 * Futurehome variant of the integration screen: it reuses the base layout and behavior, supplies
 * the service title and fills the instructions text.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smarthome.heater.activity.R;

public class FragIntegrationFutureHome extends FragIntegrationBase {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.futurehome);
    }

    /**
     * The text is laid out as the intro, a blank line, four steps each on its own line, another
     * blank line, then the closing message. The SpannableString gets no spans, so it displays as
     * plain text. The base onCreateView calls this only when the instructions view exists.
     */
    @Override
    public void setInfoText() {

        if (textInfo != null) {
            String instructionsMessage = getString(R.string.futurehome_instructions_message);
            String instructionsMessage1 = getString(R.string.futurehome_instructions_message1);
            String instructionsMessage2 = getString(R.string.futurehome_instructions_message2);
            String instructionsMessage3 = getString(R.string.futurehome_instructions_message3);
            String instructionsMessage4 = getString(R.string.futurehome_instructions_message4);
            String instructionsMessage5 = getString(R.string.futurehome_instructions_message5);

            String fullMessage = instructionsMessage + "\n\n"
                    + instructionsMessage1 + "\n"
                    + instructionsMessage2 + "\n"
                    + instructionsMessage3 + "\n"
                    + instructionsMessage4 + "\n\n"
                    + instructionsMessage5;

            SpannableString spannableString = new SpannableString(fullMessage);

            textInfo.setText(spannableString);
        }
    }
}
