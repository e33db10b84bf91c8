/*
 * Stand-in for the Samsung Pass SDK's SpassFingerprint (a fingerprint reader, a device: not served
 * by any registry). Only the members the app calls. The reader has an enrolled finger; an identify
 * reports onReady, onStarted, then onFinished with the status the host (a test or a run) set in
 * identifyStatus, a failed status when nothing was set.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS = 1;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 2;

    /** What the next identify reports; set by the host. */
    public static int identifyStatus = STATUS_AUTHENTIFICATION_FAILED;

    private int mIdentifiedIndex = -1;

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return true;
    }

    public void startIdentifyWithDialog(Context context, final IdentifyListener listener, boolean enablePassword) {
        final int status = identifyStatus;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mIdentifiedIndex = status == STATUS_AUTHENTIFICATION_SUCCESS ? 1 : -1;
                listener.onReady();
                listener.onStarted();
                listener.onFinished(status);
            }
        });
    }

    public int getIdentifiedFingerprintIndex() {
        if (mIdentifiedIndex < 0)
            throw new IllegalStateException("no finger identified");
        return mIdentifiedIndex;
    }

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }
}
