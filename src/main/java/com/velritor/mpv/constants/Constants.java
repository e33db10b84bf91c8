package com.velritor.mpv.constants;

//Application wide constants

public class Constants
{

//Start activity for result Activity Codes
	public static final int ActivityCode_Login = 1;
	/**
	 * Request codes must stay distinct so onActivityResult can tell the callers apart; gaps in the
	 * numbering are harmless.
	 */
	public static final int ActivityCode_RegistrationNew = 2;
    public static final int ActivityCode_RegistrationUpdate = 3;

	public static final int ActivityCode_VaultItemNew = 5;
	public static final int ActivityCode_VaultItemUpdate = 6;
	public static final int ActivityCode_VaultItemCopy = 7;
	public static final int ActivityCode_AddField = 8;
    public static final int ActivityCode_FileMgr = 9;
	public static final int ActivityCode_Import = 15;
	public static final int ActivityCode_Export = 20;

    public static final int ActivityCode_Support = 21;

//Start activity supplied data keys
	public static final String ActivityData_Category    = "CATEGORY";
	/**
	 * Intent extra keys; sender and receiver must use the same string.
	 */
	public static final String ActivityData_DBRowId     = "DB_ROW_ID";
    public static final String ActivityData_Filter      = "FILTER";
    public static final String ActivityData_Prompt      = "PROMPT";
    public static final String ActivityData_RequestCode = "REQUEST_CODE";


//Activity return values
//        ActivityReturn_Paused Meaning
//          ContentList: the activity was requested to be Paused by the calling activity.
//                       (calling activity must return normally to its respective onActivityResult method) and
//                       (calling activity should check isAppLoggedOn() when calling activity is resumed)
//          VaultItemDetail: the activity was requested to be Paused by the calling activity or the calling activity
//                          has exceeded its number of iterations of normal onResume() calls without intervening onPause() calls.
//                          (calling activity should FINISH)
	public static final int ActivityReturn_Success = 		1;
	/**
	 * Result codes returned to onActivityResult; each must stay distinct.
	 */
	public static final int ActivityReturn_Cancel = 		2;
	public static final int ActivityReturn_Stopped = 		3; //required stop
	public static final int ActivityReturn_Paused = 		4; //optional stop
    public static final int ActivityReturn_Declined = 		5; //operation declined from a dialog prompt.
	/**
	 * 99 is kept apart from the sequential results as a catch-all.
	 */
	public static final int ActivityReturn_Exception = 		99; //catch all for most problems.
    public static final int ActivityReturn_InvalidParameters = 10; //e.g. onCreate with null extra data

    /**
     * Password lifecycle states in the order inactive, active, reset in progress, reset.
     */
    public static final int PasswordInactive = 0;
    public static final int PasswordActive = 1;
    public static final int PasswordResetInProgress = 2;
    public static final int PasswordReset = 3;


//Status Message IDs (used by Custom List Views to determine background color)
	public static final int StatusMessageInfo = 1;
	public static final int StatusMessageWarn = 2;
	public static final int StatusMessageError = 3;

public static final int CategoryListCategoryTextSize = 15;
public static final int CategoryListVaultItemTextSize = 15;
/**
 * The smallest vault detail text size; it also seeds the stored preference under the key below.
 */
public static final int VaultDetailMinTextSize = 10;
public static final String VaultDetailTextSize_Key = "VaultDetailTextSize";
public static final int VaultAddFieldMinTextSize = 10;
public static final String VaultAddFieldSize_Key = "VaultAddFieldTextSize";
    public static final String supportEmail = "support@vault-app.example";
    //Export fields and values
public static final String Export_Field_Payload = "payload";
public static final String Export_Field_Device_Id = "originator";
public static final String Export_Field_Application_Version = "appversion";
public static final String Export_Field_Application_Name = "appname";


}
