/*
 * Holds the app's registration record: user identity strings, the iv and key strings, the master
 * PIN, an embedded DeviceInfo, NOMO and GCM registration state, and a password state with its
 * change time. The NOMO and GCM pending flags and the PasswordResetInProgress state expire after
 * 60000 ms. That expiry is checked lazily inside their getters, so reading them can change the
 * object. toJSONString writes all instance fields, including the nested DeviceInfo, with Gson.
 */
package com.velritor.mpv.tasks.registration;

import com.google.gson.Gson;
import com.velritor.mpv.constants.Constants;

public class RegistrationInfo
{
    //*** Universal Data
    private long                dbRowId = -1;
    /**
     * dbRowId starts at -1, meaning no database row; isAppRegistered needs 0 or more.
     */
    private String              userName = "";
    private String              userAlias = "";
    private String              recoveryEmail = "";
    private String              iv = "";
    private String              key = "";
    private String              masterPin = "";
    //*** Device Info
    private DeviceInfo          deviceInfo = new DeviceInfo();
    //*** NOMO Registration Data
    private boolean             NOMORegistered = false;
    /**
     * The pending timestamps start at construction time and are compared only while the matching
     * pending flag is true.
     */
    private boolean             NOMORegistrationPending = false;
    private int                 NOMORegistrationResultCode = 0;
    private long                NOMORegistrationPendingDate = System.currentTimeMillis();
    //*** Local Data
    private int                 passwordState = Constants.PasswordInactive;
    /**
     * Updated on every setPasswordState, and getPasswordState measures the reset timeout from it.
     */
    private long                passwordStateChangeTM = System.currentTimeMillis();
    //*** GCM Data
    private boolean             GCMSupported = false;
    /**
     * Empty means no ID; isGCMSet treats both null and empty as unset.
     */
    private String              GCMId = "";
    private boolean             GCMRegistrationPending = false;
    private int                 GCMRegistrationResultCode = 0;
    private long                GCMRegistrationPendingDate = System.currentTimeMillis();
    //*** Consts
    final int                   maxPendingMilliseconds = 60000;
    /**
     * Both limits are 60000 ms, that is 60 s. As non-static fields they are also written out by
     * toJSONString.
     */
    final int                   maxPasswordMilliseconds = 60000;


    public RegistrationInfo()
    {
       ;  //*** Nothing to do
    }

    public boolean isAppRegistered()
    {
        // Both conditions must hold; for example, dbRowId 0 with PIN "12345" is registered, while
        // dbRowId -1 or PIN "1234" is not.
        return (dbRowId >= 0 && isMasterPinSet());
    }

    public boolean isNOMORegistered()
    { return NOMORegistered; }
    public boolean isNOMORegistrationPending()
    {
        // Expiry is checked lazily. With pending set at time t and a read at t+61000, the age of
        // 61000 is over 60000, so the flag is cleared and the date is reset; at exactly 60000 it
        // is still pending.
        if (NOMORegistrationPending)
        {
            long age = pendingDurationInMilliSeconds(NOMORegistrationPendingDate);

            //*** Check for too long
            if (age > maxPendingMilliseconds)
                setNOMORegistrationPending(false);
        }
        return NOMORegistrationPending;
    }

    private long pendingDurationInMilliSeconds(long date)
    {
        long age = 0;

        long currDate = System.currentTimeMillis();
        age = (currDate - date);

        return age;
    }

    /**
     * Integer division truncates, so 1999 ms gives 1.
     */
    private long pendingDurationInSeconds(long date)
    {
        long age = 0;

        long currDate = System.currentTimeMillis();
        age = (currDate - date) / 1000;

        return age;
    }

    public long NOMOPendingDurationInSeconds() { return pendingDurationInSeconds(NOMORegistrationPendingDate); }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    public int getGCMRegistrationResultCode() { return GCMRegistrationResultCode; }
    public void setGCMRegistrationResultCode(int GCMRegistrationResultCode) { this.GCMRegistrationResultCode = GCMRegistrationResultCode; }
    public long GCMPendingDurationInSeconds() { return pendingDurationInSeconds(GCMRegistrationPendingDate); }

    public void setNOMORegistrationPending(boolean pending)
    {
        // Setting pending true drops the registered flag, while false leaves it alone; unlike the
        // GCM setter, the date is refreshed either way.
        if(pending)
            NOMORegistered = false;  //*** Clear registered flag if we are pending

        NOMORegistrationPendingDate = System.currentTimeMillis();
        NOMORegistrationPending = pending;
    }
    /**
     * Setting the registered flag, true or false, ends any pending state.
     */
    public void setNOMORegistered(boolean registered)
    {
        NOMORegistered = registered;
        NOMORegistrationPending = false;
    }
    public void setNOMORegistrationResultCode(int retcode)
    { NOMORegistrationResultCode = retcode; }
    public int getNOMORegistrationResultCode()
    { return NOMORegistrationResultCode; }
    public boolean isUserNameSet() { return !userName.isEmpty(); }
    /**
     * Needs at least 5 characters, the same rule RegistrationActivity enforces.
     */
    public boolean isMasterPinSet() { return (masterPin.length() >= 5); }
    public String getMasterPin() { return masterPin; }
    public void setMasterPin(String pin) { this.masterPin = pin; }
    public long getDbRowId() { return dbRowId; }
    public void setDbRowId(long dbRowId) { this.dbRowId = dbRowId; }
    public String getUserName() { return this.userName; }
    public void setUserName(String username) { this.userName = username; }
    public String getRecoveryEmail() { return this.recoveryEmail; }
    public void setRecoveryEmail(String rcvrEmail) { this.recoveryEmail = rcvrEmail; }
    public boolean isRecoveryEmailSet() { return !recoveryEmail.isEmpty(); }
    public String getUserAlias() { return this.userAlias; }
    public void setUserAlias(String useralias) { this.userAlias = useralias; }
    /**
     * The device ID is kept in the embedded DeviceInfo, whose setter turns null into "".
     */
    public String getDeviceId() { return deviceInfo.getDeviceId(); }

    public void setDeviceId(String deviceId)
    {
        deviceInfo.setDeviceId(deviceId);
    }

    public String getIv() { return this.iv; }
    public void setIv(String iv) { this.iv = iv; }
    public String getKey() { return this.key; }
    public void setKey(String key) { this.key = key; }
    public boolean isGCMSupported() {
        return GCMSupported;
    }
    public void setGCMSupported(boolean GCMSupport) { this.GCMSupported = GCMSupport; }
    /**
     * Needs a set ID and a result code of 0 or less; the default code 0 counts as registered once
     * an ID is set.
     */
    public boolean isGCMRegistered() { return isGCMSet() && (getGCMRegistrationResultCode() <= 0); }
    public boolean isGCMSet() {
        // GCM support must be flagged as well, so a stored ID alone does not count.
        return (GCMSupported && GCMId != null && !GCMId.isEmpty());
    }
    public boolean isGCMRegistrationPending()
    {
        if (GCMRegistrationPending)
        {
            long age = pendingDurationInMilliSeconds(GCMRegistrationPendingDate);

            //*** Check for too long
            if (age > maxPendingMilliseconds)
                setGCMRegistrationPending(false);
        }
        return GCMRegistrationPending;
    }

    public String getGCMId() { return GCMId; }
    public void clearGCMId() {
        GCMId = "";
        GCMRegistrationPending= false;
    }

    /**
     * A null or empty ID is ignored and the previous ID and pending flag are kept; clearGCMId is
     * the way to remove one.
     */
    public void setGCMId(String gcmRegistrationId) {
        if (gcmRegistrationId != null && !gcmRegistrationId.isEmpty()) {
            GCMId = gcmRegistrationId;
            GCMRegistrationPending= false;
        }
    }
    public void setGCMRegistrationPending(boolean pending)
    {
        // The timestamp changes only when pending is set true; clearing the flag leaves the old
        // date.
        if(pending)
            GCMRegistrationPendingDate = System.currentTimeMillis();

        GCMRegistrationPending = pending;
    }

    /**
     * Every state change stamps the time, so setting the same state again restarts the reset
     * timeout.
     */
    public void setPasswordState(int pwState)
    {
        passwordState = pwState;
        passwordStateChangeTM = System.currentTimeMillis();
    }
    public int getPasswordState()
    {
        //*** Put the password back in sync when it's too long
        if (passwordState == Constants.PasswordResetInProgress)
        {
            // Only PasswordResetInProgress expires: after more than 60000 ms it becomes Active
            // with a new timestamp. Any other state is returned unchanged.
            long age = passwordDurationInMilliSeconds();
            if (age > maxPasswordMilliseconds)
                setPasswordState(Constants.PasswordActive);
        }

        return passwordState;
    }

    private long passwordDurationInMilliSeconds()
    {
        long age = 0;

        long currDate = System.currentTimeMillis();
        age = (currDate - passwordStateChangeTM);

        return age;
    }

    /**
     * Unlike DeviceInfo.toJson, nothing is caught here, so a Gson exception reaches the caller.
     */
    public String toJSONString()
    {
        String jsonstring = "";

        Gson gson = new Gson();
        jsonstring = gson.toJson(this);

        return jsonstring;
    }

}//end-class
