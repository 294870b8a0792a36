/*
 * Root fragment for a failure screen: setState stores a string resource id, and onCreateView shows
 * it as the title text when one was set. The toolbar title is the app name, and root navigation
 * stays visible.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnerix.smarthome.heater.activity.R;

public class FragFail extends FragBaseRoot {

    private Integer errorText;

    public void setState(int errorText) {
        this.errorText = errorText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragView = (ViewGroup) inflater.inflate(R.layout.frag_fail, container, false);

        TextView textTitle = fragView.findViewById(R.id.text_title);
        // errorText is null until setState runs, and then the layout's own title text is kept.
        if (errorText != null) {
            textTitle.setText(errorText);
        }

        return fragView;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public boolean isShowRootNavigation() {
        return true;
    }
}
