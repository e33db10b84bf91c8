/*
 * Stand-in for the Samsung Pass SDK's Spass (a fingerprint reader, a device: not served by any
 * registry). Only the members the app calls. This stand-in's reader exists and has the
 * fingerprint feature.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) {
    }

    public boolean isFeatureEnabled(int type) {
        return type == DEVICE_FINGERPRINT;
    }
}
