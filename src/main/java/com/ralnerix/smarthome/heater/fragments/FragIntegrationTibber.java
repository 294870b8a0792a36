/*
 * Builds the instruction text for an integration screen from string resources: an intro, four
 * titled steps and, when ProjectUIUtils.isGlamox() is true, a closing message. In that case one
 * brand name is swapped for the other, case-insensitively, in the titles and in four of the six
 * messages. The titles are then found in the joined text and made bold before the result goes into
 * textInfo. onDestroyView clears textInfo so later calls do nothing.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragIntegrationTibber extends FragIntegrationBase {

    //region VARIOUS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // With textInfo cleared, setInfoText skips all work once the view is gone.
        textInfo = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.tibber);
    }


    @Override
    public void setInfoText() {

        if (textInfo != null) {

            String title1 = getString(R.string.tibber_instructions_title1);
            String title2 = getString(R.string.tibber_instructions_title2);
            String title3 = getString(R.string.tibber_instructions_title3);
            String title4 = getString(R.string.tibber_instructions_title4);

            String message = getString(R.string.tibber_instructions_message);
            String message1 = getString(R.string.tibber_instructions_message1);
            String message2 = getString(R.string.tibber_instructions_message2);
            String message3 = getString(R.string.tibber_instructions_message3);
            String message4 = getString(R.string.tibber_instructions_message4);
            String message5 = getString(R.string.tibber_instructions_message5);

            // The messages are gathered into an array so the rename loop can index them, and the
            // named variables are reassigned from it afterwards.
            String[] messages = new String[]{message, message1, message2, message3, message4, message5};

            if (ProjectUIUtils.isGlamox()) {
                title1 = title1.replaceAll("(?i)Adax", "Glamox");
                title2 = title2.replaceAll("(?i)Adax", "Glamox");
                title3 = title3.replaceAll("(?i)Adax", "Glamox");
                title4 = title4.replaceAll("(?i)Adax", "Glamox");

                for (int i = 0; i < messages.length; i++) {
                    // message3 and message5, at indices 3 and 5, keep their original wording.
                    // Indices 0, 1, 2 and 4 are renamed.
                    if (i != 3 && i != 5) {
                        messages[i] = messages[i].replaceAll("(?i)Adax", "Glamox");
                    }
                }

                // Copying back is needed because the StringBuilder below reads the named
                // variables, not the array.
                message = messages[0];
                message1 = messages[1];
                message2 = messages[2];
                message3 = messages[3];
                message4 = messages[4];
                message5 = messages[5];
            }

            // The order is message, a blank line, title1, a newline, message1, a blank line, and
            // so on, ending with message4 and no trailing newline.
            StringBuilder instructionsText = new StringBuilder();
            instructionsText.append(message).append("\n\n");
            instructionsText.append(title1).append("\n");
            instructionsText.append(message1).append("\n\n");
            instructionsText.append(title2).append("\n");
            instructionsText.append(message2).append("\n\n");
            instructionsText.append(title3).append("\n");
            instructionsText.append(message3).append("\n\n");
            instructionsText.append(title4).append("\n");
            instructionsText.append(message4);
            // message5 is appended after a blank line only in this case.
            if (ProjectUIUtils.isGlamox()){
                instructionsText.append("\n\n");
                instructionsText.append(message5);
            }
            String instructionsStr = instructionsText.toString();

            SpannableString spanText = new SpannableString(instructionsStr);

            // indexOf gives the first occurrence of each title in the joined text. A result of -1
            // means the title was not found, and it stays plain.
            int indexTitle1 = instructionsStr.indexOf(title1);
            int indexTitle2 = instructionsStr.indexOf(title2);
            int indexTitle3 = instructionsStr.indexOf(title3);
            int indexTitle4 = instructionsStr.indexOf(title4);

            if (indexTitle1 != -1) {
                spanText.setSpan(new StyleSpan(Typeface.BOLD), indexTitle1, indexTitle1 + title1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (indexTitle2 != -1) {
                spanText.setSpan(new StyleSpan(Typeface.BOLD), indexTitle2, indexTitle2 + title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (indexTitle3 != -1) {
                spanText.setSpan(new StyleSpan(Typeface.BOLD), indexTitle3, indexTitle3 + title3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (indexTitle4 != -1) {
                spanText.setSpan(new StyleSpan(Typeface.BOLD), indexTitle4, indexTitle4 + title4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The text is set only after every bold span has been attached to spanText.
            textInfo.setText(spanText);
        }
    }
    //endregion VARIOUS
}
