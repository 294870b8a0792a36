/*
 * A TextWatcher base class that runs validate after every text change, passing the EditText, its
 * TextInputLayout and the current text. The other two callbacks are final and empty, so subclasses
 * only implement validate.
 */
package com.ralnerix.smarthome.heater.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public abstract class TextEditValidator implements TextWatcher {
    private EditText editText;
    private TextInputLayout layout;

    public TextEditValidator(EditText editText, TextInputLayout layout) {
        this.editText = editText;
        this.layout = layout;
    }

    public abstract void validate(EditText editText, TextInputLayout layout, String text);

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void afterTextChanged(Editable s) {
        // The text is read from the EditText rather than from the passed Editable, and a null
        // EditText gives null text.
        String text = (editText != null) ? editText.getText().toString() : null;
        validate(editText, layout, text);
    }
}
