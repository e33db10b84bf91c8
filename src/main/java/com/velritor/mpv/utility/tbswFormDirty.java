/*
 * Watches an edit field's text and, after each change, compares the whole text with the value it
 * started from. When they differ, it sets the form-dirty flag of the hosting MpvActivityBase.
 */
package com.velritor.mpv.utility;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import com.velritor.mpv.tasks.MpvActivityBase;

/**
 * Marks the screen's form dirty once the watched text differs from its initial value.
 */
public class tbswFormDirty implements TextWatcher {

    private Activity mActivity;
    private String mInitialValue;

    public tbswFormDirty(Activity activity, String initialValue) {
        mActivity = activity;
        // A null initial value is treated as "", so an empty field does not count as a change.
        mInitialValue = initialValue == null ? "" : initialValue;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only ever sets the flag: typing the original text back does not clear it, and hosts that
        // are not an MpvActivityBase are ignored.
        if (!mInitialValue.equals(s.toString()) && mActivity instanceof MpvActivityBase)
            ((MpvActivityBase) mActivity).setFormDirty(true);
    }
}
