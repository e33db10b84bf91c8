/*
 * Application-wide holder for shared state: one lazily opened DAO, the cached registration record,
 * the default shared preferences, the logon state machine and a single progress dialog. onCreate
 * loads preference defaults and the log level, then opens and configures the database. Activities
 * move logon state between logged on, paused and logged off. isLoggedOn turns an expired pause
 * into logged off, using the timeout stored in preferences.
 */
package com.velritor.mpv.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.velritor.mpv.BuildConfig;
import com.velritor.mpv.R;
import com.velritor.mpv.data.DAO;
import com.velritor.mpv.tasks.registration.RegistrationInfo;
import com.velritor.mpv.utility.CustomProgressDialog;
import com.velritor.mpv.utility.logger;

import java.util.Date;

import static com.velritor.mpv.constants.Constants.VaultDetailMinTextSize;
import static com.velritor.mpv.constants.Constants.VaultDetailTextSize_Key;

public class MpvApplication  extends Application {

    private RegistrationInfo mReg = null;
    private SharedPreferences mSettings;
    private DAO mDB;

    private CustomProgressDialog mProgress;

    /**
     * Starts logged off; pausedTime is non-null only while the state is paused.
     */
    private int mLoggedOnState = LOGON_STATE_LOGGED_OFF;
    private static final int LOGON_STATE_LOGGED_ON = 1;
    private static final int LOGON_STATE_PAUSED = 2;
    private static final int LOGON_STATE_LOGGED_OFF = 3;
    private Date pausedTime = null;

    /**
     * Pause timeout in minutes, kept as a string because the preference stores it as text.
     */
    private static final String LOGIN_PAUSE_TIMEOUT = "20";

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            // With false, only keys that have never been set get their XML defaults, so user
            // choices survive restarts.
            PreferenceManager.setDefaultValues (this,R.xml.preferences, false);
            updateAppPreferences(true);

            logger.debugFlow(getClass(), "starting");

            // The DAO must exist before configureDB; getDAO creates it on first use.
            mDB = getDAO();
            mDB.configureDB();
        }
        catch (Exception ex)
        { logger.error(getClass(), ex, "Exception: %s",ex.getCause()); }
  }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }


    @Override
    public void onTerminate () {
        try {
            logger.debugFlow(getClass(), "starting");

            super.onTerminate();

            mDB.close();
        }
        catch (Exception ex)
        { logger.error(getClass(), ex, "Exception: %s", ex.getCause()); }
    }

    public DAO getDAO() {
        if (mDB == null)
            mDB = new DAO(getApplicationContext(), BuildConfig.VERSION_CODE);

        return mDB;
    }
    /**
     * Nulls the reference so the next getDAO opens a fresh instance instead of reusing a closed
     * one.
     */
    public void closeDAO() {
        if (mDB != null)
            mDB.close();

        mDB = null;
    }



    public SharedPreferences getSettings() {

        // Reloads preferences on every call, which also reapplies the log level.
        updateAppPreferences(false);

        return mSettings;
    }


    public RegistrationInfo getRegistration() {

        // Re-reads from the database while no master PIN is set, so a registration completed
        // elsewhere is picked up.
        if (mReg == null || ! mReg.isMasterPinSet() )
            mReg = getDAO().readRegistrationEntry();

        // A missing device id is filled from ANDROID_ID in memory only; it is persisted only when
        // saveRegistration runs.
        if( mReg.getDeviceId().isEmpty() ) {

            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            mReg.setDeviceId(android_id);
        }

        return mReg;
    }


    public RegistrationInfo saveRegistration(RegistrationInfo reg) {

        // The cache takes whatever entry the DAO returns, not the argument.
        mReg = getDAO().saveRegistrationEntry(reg);
        return mReg;
    }
    public RegistrationInfo saveRegistration() {

        mReg = getDAO().saveRegistrationEntry(mReg);
        return mReg;
    }

    public void setLoggedOn() {
        mLoggedOnState = LOGON_STATE_LOGGED_ON;
        pausedTime = null;
    }
    public void setLogonPaused() {

        // Pausing needs a live logon; isLoggedOn may itself expire an older pause first.
        if( isLoggedOn() ) {
            mLoggedOnState = LOGON_STATE_PAUSED;
            pausedTime = new Date();
        }
    }
    public void setLoggedOff() {
        mLoggedOnState = LOGON_STATE_LOGGED_OFF;
        pausedTime = null;
    }

    public boolean isLoggedOn() {

        boolean loggedOn = false;

        try
        {
            RegistrationInfo reg = getRegistration();
            // An unregistered app reports logged off but leaves the stored state unchanged.
            if( ! reg.isAppRegistered() )
                return loggedOn;

            if( mLoggedOnState == LOGON_STATE_PAUSED ) {

                // get pause timeout
                String timeoutKey = getResources().getString(R.string.preference_Login_Timeout_Key);
                int timeoutSetting = Integer.parseInt(mSettings.getString(timeoutKey, LOGIN_PAUSE_TIMEOUT));
                double timeoutMillis =  60 * 1000 * timeoutSetting;

                // A zero setting returns true but leaves the state paused, so the check repeats on
                // every call.
                if( timeoutSetting == 0 ) // no timeout
                    return true;

                // A null pausedTime leaves the difference at 0, so the pause resumes as logged on.
                long diffMillis = 0;
                if( pausedTime != null ) {
                    Date now = new Date();
                    diffMillis = now.getTime() - pausedTime.getTime();
                }

                // Example: the default 20 gives 1,200,000 ms; a pause of 5 minutes (300,000 ms)
                // restores the logon, a pause of 25 minutes logs off.
                if( diffMillis < timeoutMillis )
                    setLoggedOn();
                else
                    setLoggedOff();
            }
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s",ex.getCause());
            // Any failure, such as a timeout setting that is not numeric, forces logged off.
            setLoggedOff();
        }

        if( mLoggedOnState == LOGON_STATE_LOGGED_ON )
            loggedOn = true;

        return loggedOn;
    }

    public boolean useFingerPrint() {
        String fingerPrintKey = getResources().getString(R.string.preference_Fingerprint_Key);
        // The fingerprint option is off when the key is absent.
        return mSettings.getBoolean(fingerPrintKey,false);
    }

    public void updateAppPreferences(boolean onCreate) {
        try
        {
            logger.debugFlow(getClass(), "starting");

            mSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // The level is stored as a string; when it is absent, VERBOSE is used.
            String logLevel = mSettings.getString(getResources().getString(R.string.preference_LogLevel_Key), Integer.toString(logger.VERBOSE));
            logger.setLogLevel(logLevel);

            //Save the vault detail text size if it doesn't exist
            if(!mSettings.contains(VaultDetailTextSize_Key)) {
                // commit writes at once, so later reads of the key in this process already see the
                // default of 10.
                mSettings.edit().putInt(VaultDetailTextSize_Key, VaultDetailMinTextSize).commit();
            }
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    public void progressShow(Context context) {
        try {
            // Only one dialog is tracked; a visible one is dismissed before being replaced.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }

            // The dialog is bound to the caller's context, not to the application.
            mProgress = new CustomProgressDialog(context);
            logger.debug2(getClass(), "Showing Progress Bar.");
            mProgress.show();
        }
        catch (Exception ex)
        { logger.warn(getClass(), ex, "Exception: %s", ex.getCause()); }
    }

    public void progressDismiss() {
        try {
            if (mProgress != null && mProgress.isShowing()) {
                logger.debug2(getClass(), "Hiding Progress Bar.");
                // mProgress is kept after dismissal; progressSetMessage ignores it because it is
                // no longer showing.
                mProgress.dismiss();
            }
        }
        catch (Exception ex)
        { logger.warn(getClass(), ex, "Exception: %s", ex.getCause()); }
    }

    public void progressSetMessage(int resourceID) {
        if (mProgress != null && mProgress.isShowing())
            mProgress.setMessage(resourceID);
    }
}
