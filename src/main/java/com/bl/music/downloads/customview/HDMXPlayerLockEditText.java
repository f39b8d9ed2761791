/*
 * Restricts input to at most four digits shown as a password and watches every edit: any change
 * clears a shown error, and an edit that leaves exactly four characters hands the text to the
 * listener. Callers mark a wrong PIN with setError(true), and the next keystroke restores the
 * normal look.
 */
package com.bl.music.downloads.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A 4-digit PIN field. It reports the PIN once 4 digits are typed; the error state shows in red
 * until the text changes.
 */
public class HDMXPlayerLockEditText extends EditText {

    public interface OnPinEnteredListener {
        void onPinEntered(CharSequence pin);
    }

    private static final int PIN_LENGTH = 4;
    private OnPinEnteredListener listener;
    private ColorStateList normalColors;
    private boolean error;

    public HDMXPlayerLockEditText(Context context) {
        this(context, null);
    }

    public HDMXPlayerLockEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        // Captured before any setError call, so it holds the theme or layout colors that
        // setError(false) restores.
        normalColors = getTextColors();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (error) {
                    setError(false);
                }
                // Fires on each edit that leaves four characters, so deleting the last digit and
                // typing another reports the new PIN again; with no listener set, nothing happens.
                if (s.length() == PIN_LENGTH && listener != null) {
                    listener.onPinEntered(s.toString());
                }
            }
        });
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        this.listener = listener;
    }

    public void setError(boolean error) {
        this.error = error;
        setTextColor(error ? ColorStateList.valueOf(Color.RED) : normalColors);
    }
}
