/*
 * Holds the data for one vault export and turns it into the text of the export file. Its fields
 * carry the device id, build values from BuildConfig, the creation time and the vault items.
 * buildExportBody serializes the whole object with Gson, encrypts that JSON with MCrypt using the
 * given phrase, and wraps the hex result in a small hand-built JSON envelope with readable date,
 * device, app name and version fields. DBImport decrypts the payload field and deserializes it
 * back into this class, so the field names here define the payload format.
 */
package com.velritor.mpv.tasks.vaultExport;

import com.google.gson.Gson;
import com.velritor.mpv.BuildConfig;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.utility.MCrypt;
import com.velritor.mpv.utility.logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExportFile {

	private String deviceId = "";
	private String appName = BuildConfig.APP_NAME;
	private String appPackage = BuildConfig.APPLICATION_ID;
	private String appVersionName = BuildConfig.VERSION_NAME;
	private int appVersionCode = BuildConfig.VERSION_CODE;
	private String appBuildType = BuildConfig.BUILD_TYPE;
	private int appBuildNumber = BuildConfig.BUILD_NUMBER;
	private String appFlavor = BuildConfig.FLAVOR;
	/**
	 * Set when the object is constructed and formatted in the default locale's date-time style, so
	 * it records when this ExportFile was created.
	 */
	private String exportTime = DateFormat.getDateTimeInstance().format(new Date());
	private ArrayList<VaultItem> vaultItems = new ArrayList<VaultItem>();
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getAppVersionName() {
		return appVersionName;
	}
	
	public int getAppVersionCode() {
		return appVersionCode;
	}
	
	public String getExportTime() {
		return exportTime;
	}
	
	public String getAppName() {
		return appName;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	
	public ArrayList<VaultItem> getVaultItems() {
		return vaultItems;
	}
	
	public void setVaultItems(ArrayList<VaultItem> vaultItems) {
		this.vaultItems = vaultItems;
	}


	//build the body of the export file
	public String buildExportBody(String encryptionPhrase) {
		StringBuilder body = new StringBuilder("");

        try {
            // convert our object to JSON
            Gson gson = new Gson();
            // toJson(this) includes every non-transient field, so the encrypted payload also
            // carries the device id, build values and export time, not only the items.
            String payloadRaw = gson.toJson(this);

            //encrypt the payload
            MCrypt mcrypt = new MCrypt(encryptionPhrase);
            // The ciphertext is written as hex, so the payload holds only hex digits and can sit
            // inside a JSON string without escaping.
            String payload = MCrypt.bytesToHex(mcrypt.encrypt(payloadRaw));

            //version label built from the version name and code
            String versionLabel = getAppVersionName() + "." + String.valueOf(getAppVersionCode());

            //build the export file
            body.append("{");
            body.append("\"exportDate\":");
            // DBImport recognizes an app export by the quoted device id key followed by a colon
            // and an opening quote, exactly as written below.
            body.append("\"").append(getExportTime()).append("\"");

            body.append(",\"" + Constants.Export_Field_Device_Id + "\":");
            body.append("\"").append(getDeviceId()).append("\"");

            body.append(",\"" + Constants.Export_Field_Application_Name + "\":");
            body.append("\"").append(getAppName()).append("\"");

            body.append(",\"" + Constants.Export_Field_Application_Version + "\":");
            body.append("\"").append(versionLabel).append("\"");

            body.append(",\"" + Constants.Export_Field_Payload + "\":");
            body.append("\"").append(payload).append("\"");
            body.append("}");
        } catch (Exception ex) {
            // On an exception the builder is returned as it stands, which is empty when encryption
            // failed; ExportActivity treats only an empty result as failure.
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }

		return body.toString();
	}
}
