/*
 * Holds one support request, made of device info, a user message, a reply address and accumulated
 * log lines, and turns it into JSON with Gson. Gson reads the fields directly, so each field name
 * becomes a JSON key.
 */
package com.velritor.mpv.tasks.support;

import com.google.gson.Gson;
import com.velritor.mpv.tasks.registration.DeviceInfo;
import com.velritor.mpv.utility.logger;

import java.util.ArrayList;

public class SupportFile
{
    private DeviceInfo deviceInfo;
    /**
     * The empty defaults make unset strings serialize as "" instead of being left out.
     */
    private String supportMessage = "";
    private String replyEmail = "";
    private ArrayList<String> logData;

    /**
     * Initialize Support File
     */
    public SupportFile()
    {
        // Both objects are created here, so deviceInfo and logData are present in the JSON even
        // when never set.
        deviceInfo = new DeviceInfo();
        logData = new ArrayList<>();
    }

    public String getSupportMessage()
    {
        return supportMessage;
    }

    public void setSupportMessage(String supportMessage)
    {
        this.supportMessage = supportMessage;
    }

    public void setReplyEmail(String replyEmail)
    {
        this.replyEmail = replyEmail;
    }

    public DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    public void addLogData(String data)
    {
        this.logData.add(data);
    }

    public void addLogData(ArrayList<String> data)
    {
        // Lines are appended after any already added; nothing clears the list.
        this.logData.addAll(data);
    }

    /**
     * Convert To JSON String
     *
     * @return JSON text, or empty on failure
     */
    public String toJson()
    {
        String result = "";
        try
        {
            Gson gson = new Gson();
            // Gson reflects over this object's fields and the nested DeviceInfo.
            result = gson.toJson(this);
        }
        catch (Exception ex)
        {
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

}
