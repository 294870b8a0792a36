/*
 * Adapts a Runnable to Android's TextWatcher and runs it once on every onTextChanged callback,
 * ignoring the before and after callbacks.
 */
package com.ralnerix.smarthome.heater.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Runs the given action whenever the text changes.
 */

public class EditTextChangeListener implements TextWatcher {
    private Runnable action;

    public EditTextChangeListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The action receives no text, so it must read any new value itself.
        action.run();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // not used
    }
}
