/*
 * Stand-in for the Samsung Pass SDK's Spass (a fingerprint reader, a device: not served by any
 * registry). Only the members the app calls. The reader has the fingerprint feature unless the
 * host (a test or a run) sets fingerprintReader to false.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    /** Whether the device has a fingerprint reader; set by the host. */
    public static boolean fingerprintReader = true;

    public void initialize(Context context) {
    }

    public boolean isFeatureEnabled(int type) {
        return type == DEVICE_FINGERPRINT && fingerprintReader;
    }
}
