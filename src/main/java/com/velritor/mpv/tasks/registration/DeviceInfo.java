/*
 * Builds a snapshot of the device and the app build. Every field except deviceId is filled by an
 * initializer from Build or BuildConfig when the object is created. deviceId is the only value
 * that can be set, and toJson turns all fields into a JSON string with Gson.
 */
package com.velritor.mpv.tasks.registration;

import android.os.Build;

import com.google.gson.Gson;
import com.velritor.mpv.BuildConfig;
import com.velritor.mpv.utility.logger;

public class DeviceInfo
{
    /**
     * Starts as "" and the setter turns null into "", so getDeviceId never returns null.
     */
    private String      deviceId = "";
    private String      deviceOS = "ANDROID";
    /**
     * Instance initializers run on each construction, so these values describe the device at the
     * time the object was made.
     */
    private String      deviceOSVersion = Build.VERSION.RELEASE;
    private String      deviceOSBase = Build.VERSION.INCREMENTAL;
    private int         deviceOSSdk = Build.VERSION.SDK_INT;
    private String      deviceManufacturer = Build.MANUFACTURER;
    private String      deviceModel = Build.MODEL;
    private String      deviceProduct = Build.PRODUCT;
    private String      deviceSerial = Build.SERIAL;
    private String      appName = BuildConfig.APP_NAME;
    private String      appPackage = BuildConfig.APPLICATION_ID;
    private String      appVersionName = BuildConfig.VERSION_NAME;
    private int         appVersionCode = BuildConfig.VERSION_CODE;
    private String appBuildType = BuildConfig.BUILD_TYPE;
    private int appBuildNumber = BuildConfig.BUILD_NUMBER;
    private String appFlavor = BuildConfig.FLAVOR;

    /**
     * Mapping null to "" keeps the JSON output and RegistrationInfo.getDeviceId free of nulls.
     */
    public void setDeviceId(String deviceId)
    { this.deviceId = deviceId == null ? "" : deviceId; }
    public String getDeviceId() { return this.deviceId; }
    public String getDeviceOS() { return this.deviceOS; }
    public String getDeviceOSVersion() { return this.deviceOSVersion; }
    public String getDeviceOSBase() { return this.deviceOSBase; }
    public int getDeviceOSSdk() { return this.deviceOSSdk; }
    public String getDeviceManufacturer() { return this.deviceManufacturer; }
    public String getDeviceModel() { return this.deviceModel; }
    public String getDeviceProduct() { return this.deviceProduct; }
    public String getDeviceSerial() { return this.deviceSerial; }
    public String getAppName() { return this.appName; }
    public String getAppPackage() { return this.appPackage; }
    public String getAppVersionName() { return this.appVersionName; }
    public int getAppVersionCode() { return this.appVersionCode; }
    public String getAppBuildType() { return this.appBuildType; }
    public int getAppBuildNumber() { return this.appBuildNumber; }
    public String getAppFlavor() { return this.appFlavor; }

    /**
     * Gson reads the private fields by reflection, so the field names become the JSON keys and
     * renaming a field changes the output. On any exception a warning is logged and "" is
     * returned.
     */
    public String toJson()
    {
        String jsonstring = "";

        try
        {
            Gson gson = new Gson();
            jsonstring = gson.toJson(this);
        }
        catch (Exception ex)
        {
            logger.warn(getClass(), ex, "Exception: %s", ex.getCause());
        }

        return jsonstring;
    }

}//end-class
