/*
 * Shows a close-account screen whose one button passes the request to an injected delegate and
 * then navigates back. The delegate comes from setState and may be absent, in which case the
 * button only navigates back.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smarthome.heater.activity.R;

public class FragCloseAccount extends FragBaseMain {

    public interface IDelegate {
        void requestCloseAccount();
    }

    private IDelegate delegate;

    public void setState(IDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without shared data an empty layout is returned and no button is wired.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup ret = (ViewGroup) inflater.inflate(R.layout.frag_close_account, container, false);
        setProgressContentView(ret);

        View buttonClose = ret.findViewById(R.id.button_close_account);
        buttonClose.setOnClickListener((v) -> actionClose());

        return ret;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.close_account);
    }

    /**
     * The delegate is notified first, then the shared data's back action runs if it exists; with
     * neither present, the click does nothing.
     */
    protected void actionClose() {
        if (delegate != null) {
            delegate.requestCloseAccount();
        }
        Runnable doBack = getSharedData() != null ? getSharedData().getDoBack() : null;
        if (doBack != null) {
            doBack.run();
        }
    }

}
