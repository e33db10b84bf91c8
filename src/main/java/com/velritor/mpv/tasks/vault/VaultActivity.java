/*
 * Main vault screen: it shows the vault items grouped by category in an expandable list, with a
 * filter field above it, an options menu, and a contextual action bar for selecting items to copy
 * or delete. Each time the screen resumes it checks the gates in order: registration first, then
 * login, then it loads the list. Results from the registration, login, maintenance and import
 * screens come back through onActivityResult, which either reloads and refocuses the list or
 * exits. mFilter, mActionMode and mCategoryAdapter are shared by the click handlers, the menu
 * handlers and the result handler.
 */
package com.velritor.mpv.tasks.vault;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.tasks.login.LoginActivity;
import com.velritor.mpv.tasks.registration.RegistrationActivity;
import com.velritor.mpv.tasks.registration.RegistrationInfo;
import com.velritor.mpv.tasks.settings.SettingsActivity;
import com.velritor.mpv.tasks.support.AboutDialog;
import com.velritor.mpv.tasks.support.SupportActivity;
import com.velritor.mpv.tasks.vaultExport.ExportActivity;
import com.velritor.mpv.tasks.vaultimport.ImportActivity;
import com.velritor.mpv.tasks.vaultreport.ReportActivity;
import com.velritor.mpv.utility.logger;
import com.velritor.mpv.utility.tbswEntryField;

import java.util.ArrayList;

/**
 * Main vault list screen. It starts the other screens with the ActivityCode_ request codes in
 * Constants; they answer with ActivityReturn_Success, ActivityReturn_Cancel, or anything else for
 * an error.
 */
public class VaultActivity extends MpvActivityBase implements ExpandableListView.OnChildClickListener, tbswEntryField.EntryFieldActionListener {
    private ExpandableListView mCategoryList;
    /**
     * Holds the filter text used for the last load. OnEntryFieldAction compares against it to skip
     * reloads that would change nothing, and the share screen receives it as an extra.
     */
    private String mFilter = "";

    CategoryListAdapter mCategoryAdapter;


    /**
     * Created on the first long-press and reused after that. mActionMode is non-null only while
     * the contextual bar is shown, and that switches item clicks from opening an item to toggling
     * its selection.
     */
    private ActionMode.Callback mActionModeCallback = null;
    private ActionMode mActionMode = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debugFlow(getClass(), "starting");

        // Runs before the layout is set and stores Play Services support in the saved
        // registration, whatever the outcome.
        checkGCMSupported();

        logger.debugFlow(getClass(), "setting Content View");
        setContentView(R.layout.vault_page);
        tbswEntryField filterField = (tbswEntryField) findViewById(R.id.vault_FilterOption);
        filterField.setActionListener(this);

        mCategoryList = (ExpandableListView) findViewById(R.id.categorylist);
        mCategoryList.setOnChildClickListener(this);
        mCategoryAdapter = new CategoryListAdapter(this);
        mCategoryList.setAdapter(mCategoryAdapter);
        // A long-press opens the contextual bar if it is not already open. Because mActionMode is
        // set first, the click passed on below toggles the pressed item's selection instead of
        // opening it.
        mCategoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int index, long arg) {
                if (mActionMode == null) {
                    if (mActionModeCallback == null) {
                        mActionModeCallback = getCABCallback();
                    }
                    mActionMode = startActionMode(mActionModeCallback);
                }
                vaultItem_OnClick(v);
                return true;

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs each time this screen comes back to the foreground, including after every
        // child screen closes, so the gates are checked again each time.
        RegistrationInfo registrationInfo = getApp().getRegistration();
        if (!registrationInfo.isAppRegistered()) {
            launchRegistration(Constants.ActivityCode_RegistrationNew);
        } else if (!getApp().isLoggedOn()) {
            launchLogin(getCurrentFocus());
        } else {
            launchMain();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * The request code is also passed as an extra so the registration screen can tell first
     * registration from an update.
     */
    public void launchRegistration(int code) {
        Intent registrationIntent = new Intent(this, RegistrationActivity.class);
        registrationIntent.putExtra(Constants.ActivityData_RequestCode, code);
        startActivityForResult(registrationIntent, code);
    }

    public void launchVaultItemMaintenance(int code) {
        launchVaultItemMaintenance(code, null);
    }

    /**
     * A row id of -1 means no existing item, as with the add flow. The request code extra (new,
     * update or copy) tells the maintenance screen which mode to run in.
     */
    public void launchVaultItemMaintenance(int code, VaultItem vaultItem) {
        Intent vaultDetailsIntent = new Intent(this, VaultMaintenanceActivity.class);
        long dbRowId = -1;
        if (vaultItem != null)
            dbRowId = vaultItem.getDbRowId();
        vaultDetailsIntent.putExtra(Constants.ActivityData_RequestCode, code);
        vaultDetailsIntent.putExtra(Constants.ActivityData_DBRowId, dbRowId);
        startActivityForResult(vaultDetailsIntent, code);
    }

    public void launchLogin(View view) {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, Constants.ActivityCode_Login);
    }


    /**
     * Repeats the registration and login gates. The list is loaded and progressDismiss is called
     * only when both pass, so callers such as the login success handler can call this without
     * checking anything first.
     */
    public void launchMain() {
        RegistrationInfo regInfo = getApp().getRegistration();
        if (!regInfo.isAppRegistered()) {
            launchRegistration(Constants.ActivityCode_RegistrationNew);
        } else if (!getApp().isLoggedOn()) {
            launchLogin(getCurrentFocus());
        } else {
            loadVaultList();
            getApp().progressDismiss();
        }
    }


    public void launchImportDialog(View v) {
        Intent importIntent = new Intent(this, ImportActivity.class);
        startActivityForResult(importIntent, Constants.ActivityCode_Import);
    }


    public void launchExportDialog(View v) {
        Intent exportIntent = new Intent(this, ExportActivity.class);
        startActivityForResult(exportIntent, Constants.ActivityCode_Export);
    }


    /**
     * Sends the task to the back and finishes this screen with RESULT_OK. The registration and
     * login paths use it when the user cancels or an error occurs.
     */
    public void exitApplication() {
        moveTaskToBack(true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Android delivers this result before onResume, so onResume's gate check runs right after
        // whatever is done here.
        logger.debugFlow(getClass(), "Starting with RequestCode %d, resultCode %d.", requestCode, resultCode);

        // Request codes with no case here, such as the export's, fall through without any action.
        switch (requestCode) {
            case Constants.ActivityCode_Login:
                switch (resultCode) {
                    case Constants.ActivityReturn_Success:
                        logger.debugFlow(getClass(), "logged in moving to main page");
                        launchMain();
                        break;
                    case Constants.ActivityReturn_Cancel:
                        logger.debugFlow(getClass(), "User Canceled Master Pin dialog leaving App.");
                        exitApplication();
                        break;
                    default:
                        logger.debugFlow(getClass(), "Error fetching Master Pin, leaving App");
                        exitApplication();
                        break;
                }
                break;
            case Constants.ActivityCode_RegistrationNew:
                switch (resultCode) {
                    case Constants.ActivityReturn_Success:
                        // onResume, which runs next, opens the login screen.
                        logger.debugFlow(getClass(), "App Registered, moving to login.");
                        break;
                    case Constants.ActivityReturn_Cancel:
                        logger.debugFlow(getClass(), "User Canceled Registration, leaving App.");
                        exitApplication();
                        break;
                    default:
                        logger.debugFlow(getClass(), "Error Registering, leaving App.");
                        exitApplication();
                        break;
                }
                break;
            case Constants.ActivityCode_RegistrationUpdate:
                switch (resultCode) {
                    case Constants.ActivityReturn_Success:
                        logger.debugFlow(getClass(), "Registration updated, sending update to server");
                        launchMain();
                        break;
                    case Constants.ActivityReturn_Cancel:
                        logger.debugFlow(getClass(), "Registration Update Canceled, moving to main page");
                        // On cancel, setLoggedOn is called before launchMain because launchMain's
                        // gate checks isLoggedOn.
                        getApp().setLoggedOn();
                        launchMain();
                        break;
                    default:
                        logger.debugFlow(getClass(), "Error updating Registration, moving to main page");
                        launchMain();
                        break;
                }
                break;
            case Constants.ActivityCode_VaultItemNew:
                switch (resultCode) {
                    case Constants.ActivityReturn_Success:
                        logger.debugFlow(getClass(), "Vault Item Added!.");
                        // Only the success result reads extras. The maintenance screen must then
                        // return data carrying the row id and the category.
                        Bundle extras = data.getExtras();
                        long vaultItemRowId = extras.getLong(Constants.ActivityData_DBRowId, -1);
                        String category = extras.getString(Constants.ActivityData_Category);

                        // A new item passes -1 to the refresh, as import does, while update and
                        // copy pass the affected row id. Focus is set after the refresh so the
                        // positions are looked up in the reloaded data.
                        refreshVaultList(-1);
                        setListItemFocus(category, vaultItemRowId);
                        break;
                    case Constants.ActivityReturn_Cancel:
                        logger.debugFlow(getClass(), "Vault Item Add new Canceled.");
                        break;
                    default:
                        logger.debugFlow(getClass(), "Vault Item Add Result Code Invalid.");
                        break;
                }
                break;
            case Constants.ActivityCode_VaultItemUpdate:
                switch (resultCode) {
                    case Constants.ActivityReturn_Success:
                        logger.debugFlow(getClass(), "Vault Item updated!.");
                        Bundle extras = data.getExtras();
                        long vaultItemRowId = extras.getLong(Constants.ActivityData_DBRowId, -1);
                        String category = extras.getString(Constants.ActivityData_Category);

                        refreshVaultList(vaultItemRowId);
                        setListItemFocus(category, vaultItemRowId);
                        break;
                    case Constants.ActivityReturn_Cancel:
                        logger.debugFlow(getClass(), "Vault Item Update Canceled.");
                        break;
                    default:
                        logger.debugFlow(getClass(), "Vault Item Update Result Code Invalid.");
                        break;
                }
                break;
            case Constants.ActivityCode_VaultItemCopy:
                // The selection is cleared before the result is checked, so a cancelled or failed
                // copy clears it too.
                mCategoryAdapter.clearSelection();
                switch (resultCode) {
                    case Constants.ActivityReturn_Success:
                        logger.debugFlow(getClass(), "Vault Item Copied!.");
                        Bundle extras = data.getExtras();
                        long vaultItemRowId = extras.getLong(Constants.ActivityData_DBRowId, -1);
                        String category = extras.getString(Constants.ActivityData_Category);

                        refreshVaultList(vaultItemRowId);
                        setListItemFocus(category, vaultItemRowId);
                        break;
                    case Constants.ActivityReturn_Cancel:
                        logger.debugFlow(getClass(), "Vault Item Copy Canceled.");
                        break;
                    default:
                        logger.debugFlow(getClass(), "Vault Item Copy Result Code Invalid.");
                        break;
                }
                break;
            case Constants.ActivityCode_Import:
                switch (resultCode) {
                    case Constants.ActivityReturn_Success:
                        logger.debugFlow(getClass(), "Import Success.");
                        refreshVaultList(-1);
                        break;
                    case Constants.ActivityReturn_Cancel:
                        logger.debugFlow(getClass(), "Import Canceled.");
                        break;
                    default:
                        logger.debugFlow(getClass(), "Import Result Code Invalid.");
                        break;
                }
                break;
        }
    }

    /**
     * Reads the field's raw text, without trimming or lowercasing, into mFilter and loads the
     * adapter with it. Exceptions are logged and swallowed so the screen stays up.
     */
    private void loadVaultList() {
        try {

            EditText vw = (EditText) findViewById(R.id.vault_FilterOption);
            mFilter = vw.getText().toString();
            vw.clearFocus();
            mCategoryAdapter.loadListData(mFilter);
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /**
     * Gets the adapter from the list view. It is the same CategoryListAdapter that onCreate
     * attached.
     */
    private void refreshVaultList(long dbRowId) {
        try {
            ExpandableListView expListView = (ExpandableListView) findViewById(R.id.categorylist);
            CategoryListAdapter adapter = (CategoryListAdapter) expListView.getExpandableListAdapter();
            adapter.refreshVaultItem(dbRowId);
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }


    /**
     * Maps a category and row id to group and child positions. A null category is looked up as "",
     * and nothing is selected unless both lookups find a position.
     */
    private void setListItemFocus(String category, long dbRowId) {
        try {
            if (category == null)
                category = "";
            int iGroupPos = mCategoryAdapter.getGroupPosition(category);
            int iItemPos = mCategoryAdapter.getChildPosition(iGroupPos, dbRowId);

            // Selection is skipped when the item is not found (-1).
            if ((iGroupPos >= 0) && (iItemPos >= 0))
                mCategoryList.setSelectedChild(iGroupPos, iItemPos, true);

        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.home_menu, menu);
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
        // Returns true so the menu is shown even when inflation threw and was logged.
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets these three items visible each time the menu is prepared. A missing item would
        // throw, be logged, and leave the remaining items unchanged.
        super.onPrepareOptionsMenu(menu);
        try {
            menu.findItem(R.id.menu_home_registration_update).setVisible(true);
            menu.findItem(R.id.menu_home_import).setVisible(true);
            menu.findItem(R.id.menu_home_export).setVisible(true);
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            Intent intent;
            // Ids with no case here do nothing, and every path returns the superclass result.
            logger.debugFlow(getClass(), "starting with Menu %d", item.getItemId());
            switch (item.getItemId()) {
                case R.id.menu_home_add:
                    logger.debugFlow(getClass(), "Add Vault Item clicked");
                    launchVaultItemMaintenance(Constants.ActivityCode_VaultItemNew);
                    break;
                case R.id.menu_home_registration_update:
                    logger.debugFlow(getClass(), "Edit Registration clicked");
                    launchRegistration(Constants.ActivityCode_RegistrationUpdate);
                    break;
                // Share, support and settings are started without a request code, so they never
                // reach onActivityResult.
                case R.id.menu_home_share:
                    logger.debugFlow(getClass(), "Share clicked");
                    intent = new Intent();
                    intent.setClass(this, ReportActivity.class);
                    intent.putExtra(Constants.ActivityData_Filter, mFilter);
                    startActivity(intent);
                    break;
                case R.id.menu_home_support:
                    logger.debugFlow(getClass(), "Support clicked");
                    intent = new Intent();
                    intent.setClass(this, SupportActivity.class);
                    startActivity(intent);
                    break;
                case R.id.menu_home_import:
                    logger.debugFlow(getClass(), "import clicked");
                    launchImportDialog(getCurrentFocus());
                    break;
                case R.id.menu_home_export:
                    logger.debugFlow(getClass(), "export clicked");
                    launchExportDialog(getCurrentFocus());
                    break;
                case R.id.menu_home_preferences:
                    logger.debugFlow(getClass(), "preferences clicked");
                    intent = new Intent();
                    intent.setClass(this, SettingsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.menu_home_about:
                    logger.debugFlow(getClass(), "About clicked");
                    AboutDialog aboutDialog = new AboutDialog(this, getApp());
                    aboutDialog.show();
                    break;
            }
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        vaultItem_OnClick(v);
        return true;
    }

    /**
     * The item comes from the view's tag. Outside action mode the click opens it for update.
     * Inside action mode it toggles the item and retitles the bar from the selection size: 3
     * selected gives "3 selected", and 0 gives an empty title.
     */
    public void vaultItem_OnClick(View v) {
        logger.debugFlow(getClass(), "Vault Item clicked");
        VaultItem vaultItem = (VaultItem) v.getTag();

        if (mActionMode == null) {
            launchVaultItemMaintenance(Constants.ActivityCode_VaultItemUpdate, vaultItem);
        } else {
            mCategoryAdapter.toggleVaultItemRowState(v, vaultItem);
            int count = mCategoryAdapter.getSelectionList().size();
            if (count > 0)
                mActionMode.setTitle(count + " selected");
            else
                mActionMode.setTitle("");
        }
    }

    private ActionMode.Callback getCABCallback() {
        ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returns false because nothing in the menu is changed when the bar is prepared.
                return false;
            }

            // Called when the action mode is destroyed.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing mActionMode first sends later clicks back to opening items, and the
                // selection is then emptied. Calling mode.finish() after a delete leads here as
                // well.
                mActionMode = null;
                mCategoryAdapter.clearSelection();

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.categorylist_cab_menu, menu);
                return true;
            }

            // Called by the system to notify you that an action item has been clicked.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.menu_cab_categoryList_copy:
                            // Copy the first selected vault item
                            ArrayList<VaultItem> vaultItems = mCategoryAdapter.getSelectionList();
                            // Only the first selected item is copied, and an empty selection does
                            // nothing.
                            if (!vaultItems.isEmpty()) {
                                VaultItem vaultItem = vaultItems.get(0);
                                launchVaultItemMaintenance(Constants.ActivityCode_VaultItemCopy, vaultItem);
                            }
                            break;

                        case R.id.menu_cab_categoryList_delete:
                            // Code to delete vault list item(s)
                            mCategoryAdapter.DeleteSelectedVaultItems();
                            mode.finish();
                            break;
                    }
                } catch (Exception ex) {
                    logger.error(getClass(), ex, "Exception: %s", ex.getCause());
                }

                // Returns true for every id, including ids with no case.
                return true;
            }
        };
        return actionModeCallback;
    }

    /**
     * Stores a trimmed, lowercased copy in mFilter and hides the keyboard. loadVaultList then
     * reads the field again and replaces mFilter with the untrimmed text before loading.
     */
    public void vaultFilter_OnClick(View view) {
        EditText vw = (EditText) findViewById(R.id.vault_FilterOption);
        String filter = vw.getText().toString().trim().toLowerCase();
        hideSoftKeyboard(R.id.vault_FilterOption);
        mFilter = filter;
        vw.clearFocus();
        loadVaultList();


    }


    /**
     * Returns true only when Play Services reports SUCCESS. The finally block saves the flag
     * whatever happens, so an exception saves false.
     */
    public boolean checkGCMSupported() {
        boolean flag = false;
        /*
         * Standard Routine to check the device for GCM Support and
         * store the result in the registration.
         */
        try {
            logger.debugFlow(getClass(), "starting");
            // Check device for Play Services APK.

            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

            // Any code but SUCCESS means Play Services cannot be used as installed.
            if (resultCode != ConnectionResult.SUCCESS) {
                //error
                logger.warn(getClass(), "Google Play Services Not Supported Code (%d)", resultCode);
                // Only errors that Play Services marks as user-recoverable show its error dialog.
                // Other codes are just logged.
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
                }
            } else {
                logger.info(getClass(), "Google Play Services are valid");
                flag=true;
            }
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }finally
        {
            //always set GCMSupported to true or false
            RegistrationInfo regInfo = getApp().getRegistration();
            regInfo.setGCMSupported(flag);
            getApp().saveRegistration();
        }
        return flag;
    }

    //entry field action
    @Override
    public void OnEntryFieldAction(View v, String fieldValue) {
        // Reloads only when the field value differs from mFilter. For example, if mFilter is
        // "bank" and the field reports "bank", nothing is reloaded.
        if (!mFilter.equals(fieldValue))
            loadVaultList();
    }

}
