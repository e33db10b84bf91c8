/*
 * Runs the vault import screen, where the user picks a file, enters a key phrase and chooses merge
 * options before importing. importSubmit_OnClick reads the options, then runs DBImport on a worker
 * thread while a progress dialog is shown. When the import ends, the worker sends a string
 * resource id to a Handler, which shows it as the status message. A success id also sets the
 * activity result and closes the screen. The file picker is launched by
 * importSelectFileButton_OnClick, and onActivityResult copies the chosen path into the file URL
 * field.
 */
package com.velritor.mpv.tasks.vaultimport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.tasks.filemgr.FileMgrActivity;
import com.velritor.mpv.tasks.filemgr.FileMgrUtilities;
import com.velritor.mpv.utility.logger;

import java.io.File;
import java.util.ArrayList;

/*
* This class is used to handle the user interactions from the Import Activity
*/

public class ImportActivity extends MpvActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debugFlow(getClass(), "starting");

        // switch the active display to the Import Activity View
        logger.debugFlow(getClass(), "setting Content View");
        // The click handlers below look up views from this layout, so it must be set before any of
        // them run.
        setContentView(R.layout.import_vault);
    }


        /*
        use the importer to attempt to pull data into the vault
     */

    public void importSubmit_OnClick(View v) {
        try {
            logger.debugFlow(getClass(), "starting");

            setDialogMessageText(Constants.StatusMessageError, R.string.msg_Import_Processing);
            RadioButton deleteOptionPrompt = (RadioButton) findViewById(R.id.importDeleteVaultItems);
            // When checked, the importer is told to replace all vault items rather than merge with
            // them.
            final boolean replaceAllVaultItems = deleteOptionPrompt.isChecked();

            // get which import detail merge option the user selected
            RadioGroup importDetailOptionPrompt = (RadioGroup) findViewById(R.id.importDataOptions);
            // Returns -1 when no button in the group is checked, which falls through to the
            // default below.
            int selectedImportDetailOption = importDetailOptionPrompt.getCheckedRadioButtonId();

            // Maps the selected radio button to a merge option: "keep existing" gives KeepCurrent,
            // "replace all" gives ReplaceAllDetail, and any other id, including -1, keeps
            // KeepImport.
            int defaultImportDetailOption = DBImport.DetailOption_KeepImport;
            if (selectedImportDetailOption == R.id.importDataCollisionKeepExisting)
                defaultImportDetailOption = DBImport.DetailOption_KeepCurrent;
            else if (selectedImportDetailOption == R.id.importDataCollisionReplaceAll)
                defaultImportDetailOption = DBImport.DetailOption_ReplaceAllDetail;

            // The anonymous Runnable can only capture effectively final locals, and the variable
            // above is reassigned, so it is copied here.
            final int importDetailOption = defaultImportDetailOption;

            TextView fileUrlPromptVw = (TextView) findViewById(R.id.importFileUrl);
            final String fileUrl = fileUrlPromptVw.getText().toString();
            // Only a truly empty string is rejected; a path of spaces passes on to the importer.
            if (fileUrl.isEmpty()) {
                setDialogMessageText(Constants.StatusMessageError, R.string.msg_Import_File_Missing);
            } else {
                final EditText keyPhrasePromptVw = (EditText) findViewById(R.id.importKeyPhrase);
                hideSoftKeyboard(R.id.importKeyPhrase);

                final String keyPhrase = keyPhrasePromptVw.getText().toString();
                if (keyPhrase.isEmpty()) {
                    setDialogMessageText(Constants.StatusMessageError, R.string.msg_Import_Phrase_Invalid);
                } else {
                    // Created on the thread handling the click, so handleMessage runs there and
                    // may update views. The message's what field carries the string resource id to
                    // display.
                    Handler finishedImport = new Handler() {
                        @Override
                        public void handleMessage(Message resultMessage) {
                            if (resultMessage.what == R.string.msg_Import_Success) {
                                setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Import_Success);
                                // Only the success path reports a result to the caller and closes
                                // the screen; any failure leaves the screen open with an error.
                                setResult(Constants.ActivityReturn_Success);
                                finish();
                            } else {
                                setDialogMessageText(Constants.StatusMessageError, resultMessage.what);
                            }
                        }
                    };

                    // Shown before the worker starts; the worker's finally block dismisses it.
                    getApp().progressShow(this);
                    getApp().progressSetMessage(R.string.msg_Import_Processing);

                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stays as the generic failure message unless the importer returns
                            // normally.
                            int resourceId = R.string.msg_Import_Failed;

                            try {
                                DBImport importer = new DBImport(getApp());
                                importer.setOptionDetailMerge(importDetailOption);
                                importer.setOptionReplaceAll(replaceAllVaultItems);
                                // A false return means the file could not be imported, for example
                                // because the key phrase is wrong, and is reported as an invalid
                                // file rather than an exception.
                                boolean success = importer.ProcessImportFile(fileUrl, keyPhrase);
                                if (!success) {
                                    resourceId = R.string.msg_Import_InvalidFile;
                                } else {
                                    resourceId = R.string.msg_Import_Success;
                                }

                            } catch (Exception ex) {
                                resourceId = R.string.msg_Import_Failed;
                                logger.warn(getClass(), ex, "Exception: %s", ex.getCause());
                            } finally {
                                // Runs whether the import succeeded, returned false or threw, so
                                // the progress dialog is always closed and the handler always
                                // receives exactly one message.
                                getApp().progressDismiss();
                                finishedImport.sendEmptyMessage(resourceId);
                            }
                        }
                    });

                    worker.start();
                }
            }


        } catch (Exception ex) {
            // Catches only failures in the setup on the click thread; exceptions inside the worker
            // are handled in its own catch.
            logger.warn(getClass(), ex, "Exception: %s", ex.getCause());
            setDialogMessageText(Constants.StatusMessageError, R.string.msg_Import_Failed);
        }
    }

    /*
        create a list of file extensions the file picker will allow to be selected,
        then show a file picker for the user
     */

    public void importSelectFileButton_OnClick(View v) {
        logger.debugFlow(getClass(), "starting");

        ArrayList<String> extensions = new ArrayList<String>();
        // Extensions are given without a leading dot.
        extensions.add("mpv");
        extensions.add("txt");

        // The picker opens in the app's vault folder.
        File expFolder = FileMgrUtilities.getMpvFolder(this);

        Intent intent = new Intent(this, FileMgrActivity.class);
        intent.putExtra(FileMgrActivity.EXTRA_TITLE, getResources().getString(R.string.activity_import));
        intent.putExtra(FileMgrActivity.EXTRA_SUBTITLE, getResources().getString(R.string.exportPrompt_GetImportFile));
        intent.putExtra(FileMgrActivity.EXTRA_ALLOW_ADD_FOLDER, false);
        intent.putExtra(FileMgrActivity.EXTRA_FILE_PATH, expFolder.getAbsolutePath());
        intent.putExtra(FileMgrActivity.EXTRA_SELECT_FILES_ONLY, true);
        intent.putExtra(FileMgrActivity.EXTRA_SELECT_MULTIPLE, false);
        intent.putExtra(FileMgrActivity.EXTRA_ACCEPTED_FILE_EXTENSIONS, extensions);
        // The picker's reply arrives in onActivityResult under this request code.
        startActivityForResult(intent, Constants.ActivityCode_FileMgr);
    }

    /*
        handle actions returned from the file picker
     */

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            logger.debugFlow(getClass(), "Starting with RequestCode %d, resultCode %d.", requestCode, resultCode);

            switch (requestCode) {
                case Constants.ActivityCode_FileMgr: // return from import file selection

                    switch (resultCode) {
                        // The picker returns RESULT_FIRST_USER to signal that a file was chosen.
                        case RESULT_FIRST_USER:
                            logger.debugFlow(getClass(), "file picked.");
                            // The extra is read back as a list of File objects under the same key
                            // that was used to send the start path.
                            ArrayList<File> fileList = (ArrayList<File>) data.getSerializableExtra(FileMgrActivity.EXTRA_FILE_PATH);
                            TextView fileUrlPromptVw = (TextView) findViewById(R.id.importFileUrl);
                            // Only the first file is used, since single selection was requested. A
                            // null intent or an empty list throws here and is logged by the catch
                            // below.
                            String filename = fileList.get(0).getPath();
                            fileUrlPromptVw.setText(filename);
                            break;
                        case Constants.ActivityReturn_Cancel:
                            logger.debugFlow(getClass(), "canceled.");
                            break;
                        // Any other result code is only logged; the file field is left unchanged.
                        default:
                            logger.debugFlow(getClass(), "Error , leaving activity.");
                            break;
                    }
                    break;
            }

        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /*
        configure the screen menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.import_menu, menu);
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
        // Returns true even if inflation failed, so the menu is still shown.
        return true;
    }
}
