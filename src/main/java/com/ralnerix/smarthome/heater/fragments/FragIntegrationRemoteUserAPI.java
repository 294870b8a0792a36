/*
 * Shows setup instructions for one remote-user API link, titles the screen with the link's client
 * id, and changes back navigation when the screen opens straight after that link was created.
 * setState must run before the fragment is shown. It passes the type and link to the base class
 * and stores the after-creation flag that handleSpecialBack reads. setInfoText picks what to show
 * from a case-insensitive substring match on the client id. One match gets a link to its
 * integration page, a second match gets no text, and any other id gets a general API page link,
 * built the same way into textInfo.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smarthome.heater.activity.R;

public class  FragIntegrationRemoteUserAPI extends FragIntegrationBase {

    /**
     * True only when a caller that has just created the link passes true through setState. While
     * it is set, either back path skips an extra screen.
     */
    protected boolean afterCreatedRemoteLink=false;


    public void setState(FragIntegrationsList.IntegrationType type, RemoteUserServiceClientLink link, boolean afterCreatedRemoteLink){
        super.setState(type, link);
        this.afterCreatedRemoteLink=afterCreatedRemoteLink;
    }

    //region VARIOUS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean handleSpecialBack(boolean byBackKey, boolean fromToolbar) {
        // The back key and the toolbar both count. With the flag set, the shared back-by-count
        // action runs with 2, which covers this screen and the add screen that pushed it.
        // Returning true reports the back press as handled. Returning false lets the default back
        // handling run.
        if ( (byBackKey || fromToolbar) && afterCreatedRemoteLink) {
            getSharedData().getDoBackByFragCount().run(2, false);
            return true;
        }
        return false;
    }

    @Override
    public String getTitle(Context context) {
        // link is set only by setState, so this needs setState to have run first.
        return link.getClientId();
    }


    @Override
    public void setInfoText() {

        // Lowercasing the id makes the match case-insensitive, so any capitalisation of the phrase
        // selects this branch.
        if (link.getClientId().toLowerCase().contains("home assistant")){


            //region HOME ASSISTANT

            final String linkUrl="https://www.home-assistant.io/integrations/adax/";
            // The [[url]] placeholder in the shared instruction string is replaced by the URL, and
            // the URL's position in the result gives the span range. For example, if the text
            // became "Open X now", the link would start at index 5 and end at 5 plus the URL
            // length.
            String text = getString(R.string.remote_user_integration_instructions).replace("[[url]]", linkUrl);
            Spannable spannable = new SpannableString(text);
            int linkStartIndex=text.indexOf(linkUrl);
            URLSpan urlSpan = new URLSpan(linkUrl);
            // The URL span, the 1.2x size and the red colour all cover the same range, so the
            // whole URL is styled as one unit.
            spannable.setSpan(urlSpan, linkStartIndex, linkStartIndex + linkUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(1.2f), linkStartIndex, linkStartIndex + linkUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.RED), linkStartIndex, linkStartIndex + linkUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The click opens the URL with an ACTION_VIEW intent, so the system picks an app that
            // can show it.
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View textView) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    startActivity(i);
                }
            };
            spannable.setSpan(clickableSpan, linkStartIndex, linkStartIndex + linkUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod, taps never reach the spans' onClick and the text is only
            // styled.
            textInfo.setMovementMethod(LinkMovementMethod.getInstance());
            textInfo.setText(spannable);

            //endregion HOME ASSISTANT

        } else if (link.getClientId().toLowerCase().contains("homebridge")){

            // no instructions are shown for Homebridge

        }else{

            //region UNKNOWN

            final String linkUrl="https://vendor.example/wi-fi/api-development";
            // Same construction as the first branch, pointing at the general API page instead.
            String text = getString(R.string.remote_user_integration_instructions).replace("[[url]]", linkUrl);
            Spannable spannable = new SpannableString(text);
            int linkStartIndex=text.indexOf(linkUrl);
            URLSpan urlSpan = new URLSpan(linkUrl);
            spannable.setSpan(urlSpan, linkStartIndex, linkStartIndex + linkUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(1.2f), linkStartIndex, linkStartIndex + linkUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.RED), linkStartIndex, linkStartIndex + linkUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View textView) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    startActivity(i);
                }
            };
            spannable.setSpan(clickableSpan, linkStartIndex, linkStartIndex + linkUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textInfo.setMovementMethod(LinkMovementMethod.getInstance());
            textInfo.setText(spannable);

            //endregion UNKNOWN
        }
    }

    //endregion VARIOUS
}
