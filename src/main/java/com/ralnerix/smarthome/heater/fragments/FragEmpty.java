/*
 * Root fragment that shows the empty layout and uses the app name as its title;
 * FragDeviceEditSelectZone falls back to the same layout when it has no shared data.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smarthome.heater.activity.R;

public class FragEmpty extends FragBaseRoot {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_empty, container, false);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.app_name);
    }

}
