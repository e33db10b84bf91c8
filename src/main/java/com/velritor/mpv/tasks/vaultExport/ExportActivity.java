/*
 * Lets the user export the whole vault to a text file in a chosen folder. onCreate fills in the
 * app folder and a dated file name, and the folder button can replace that folder through the file
 * manager. The submit click checks the key phrase and the folder on the UI thread, then shows
 * progress and starts a worker thread. The worker checks the file name, prepares the file, has
 * ExportFile build the encrypted body from the vault items read through the DAO, and writes that
 * body. The worker's finally block sends one string resource id to a Handler, which dismisses the
 * progress and either finishes the activity with a success result or shows that id as an error.
 * mPhrase is set by the click before the worker starts, and the worker reads it.
 */
package com.velritor.mpv.tasks.vaultExport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.tasks.filemgr.FileMgrActivity;
import com.velritor.mpv.tasks.filemgr.FileMgrUtilities;
import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.utility.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Exports the whole vault as one file in the chosen folder (the app folder at first). The vault
 * items are encrypted with the key phrase the user enters on this screen.
 */
public class ExportActivity extends MpvActivityBase {

    /**
     * Key phrase taken from the screen on submit and read later by the worker thread to encrypt
     * the payload; it is assigned before the thread is started.
     */
    private String mPhrase = "";
    private ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger.debugFlow(this.getClass(), "starting ");
            logger.debugFlow(this.getClass(), "setting Content View");

            setContentView(R.layout.export_vault);
            TextView folderNameView = (TextView)findViewById(R.id.exportFolder);
            EditText filenameView = (EditText)findViewById(R.id.exportFilename);

            // The folder field is set only when the app folder exists; otherwise it keeps whatever
            // the layout gives it, and submit rejects a path that does not exist.
            File dir = FileMgrUtilities.getMpvFolder(this);
            if (dir != null && dir.exists())
                folderNameView.setText(dir.toString());

            Date date = new Date() ;
            // The yyyy-MM-dd pattern gives a four-digit year and a two-digit month and day joined
            // by dashes, so the default name has the form Export_YYYY-MM-DD.txt.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String expDate = dateFormat.format(date) ;
            filenameView.setText("Export_" + expDate + ".txt");

        } catch (Exception ex) {
            // Failures here are only logged, and the screen stays open with whichever fields were
            // already filled.
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /**
     * An empty phrase or a folder path that does not exist shows an info message and returns
     * before any progress is shown; otherwise the export is handed to a worker thread.
     */
    public void exportSubmit_OnClick(View view)
    {
        // Looked up before the worker is built so that the Runnable can read it; it decides
        // whether an existing file of the same name is replaced.
        CheckBox overwrite = (CheckBox) findViewById(R.id.exportOverwrite);

        try {
            EditText phraseView = (EditText)findViewById(R.id.exportKeyPhrase);
            mPhrase = phraseView.getText().toString();

            if (mPhrase.isEmpty()) {
                setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Export_phraseInvalid);
                return;
            }

            // The folder is taken from the displayed text, so it is either the default app folder
            // or the last folder picked in the file manager.
            File dir = new File(((TextView)findViewById(R.id.exportFolder)).getText().toString());
            if (!dir.exists()) {
                setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Export_InvalidFolder);
                return;
            }

            // build the handler for the completed event
            Handler finishedExport = new Handler() {
                @Override
                public void handleMessage(Message msg)
                {
                    getApp().progressDismiss();
                    // Only the success id sets the success result and closes the activity. Any other
                    // id is shown as an error message, and the screen stays open so the user can
                    // retry.
                    if (msg.what == R.string.msg_Export_Success) {
                        setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Export_Success);
                        setResult(Constants.ActivityReturn_Success);
                        finish();
                    } else
                        setDialogMessageText(Constants.StatusMessageError, msg.what);
                }
            };

            // Progress is shown before the worker starts and is dismissed only by the handler,
            // which the worker's finally block always messages.
            getApp().progressShow(this);
            getApp().progressSetMessage(R.string.msg_Export_ProcessingExport);
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    // The result starts at the generic error id. Each early return leaves its own
                    // error id, and only a write that ends without a PrintWriter error sets the
                    // success id.
                    int result = R.string.msg_Export_ErrorDuringExport;
                    try {
                        EditText filenameView = (EditText)findViewById(R.id.exportFilename);
                        String filename = filenameView.getText().toString();
                        if (filename == null || filename.isEmpty()) {
                            result = R.string.msg_Export_EmptyFilename;
                            return;
                        }

                        // An existing file is deleted only when overwrite is checked; otherwise
                        // the export stops with the file-exists message and the file is left
                        // untouched.
                        File file = new File(dir, filename);
                        if (file.exists()) {
                            if (overwrite.isChecked()) {
                                if (!file.delete()) {
                                    result = R.string.msg_Export_DeleteFailed;
                                    return;
                                }
                            } else {
                                result = R.string.msg_Export_FileExists;
                                return;
                            }
                        }

                        // createNewFile returns false when a file of that name is present, for
                        // example one that appeared after the check above.
                        if (!file.createNewFile()) {
                            result = R.string.msg_Export_CreateFailed;
                            return;
                        }

                        // Every vault item the DAO returns goes into the export, together with the
                        // registered device id.
                        ArrayList<VaultItem> privateData = getApp().getDAO().readVaultItems();
                        ExportFile exp = new ExportFile();
                        exp.setDeviceId(getApp().getRegistration().getDeviceId());
                        exp.setVaultItems(privateData);

                        String body = exp.buildExportBody(mPhrase);

                        // buildExportBody returns an empty string when it caught an exception, so
                        // an empty body means building or encrypting failed; the file created
                        // above is then left empty.
                        if (body.isEmpty()) {
                            result = R.string.msg_Export_ErrorBuildingExport;
                            return;
                        }

                        // PrintWriter over a plain stream encodes the text with the platform
                        // default charset.
                        FileOutputStream fStream = new FileOutputStream(file);
                        PrintWriter pw = new PrintWriter(fStream);
                        pw.print(body);
                        pw.flush();

                        pw.close();
                        fStream.close();

                        // PrintWriter keeps write errors to itself; a failed write leaves the error
                        // result.
                        if (!pw.checkError())
                            result = R.string.msg_Export_Success;
                    } catch (Exception ex) {
                        // Any exception, including an I/O failure, leaves the generic error id.
                        result = R.string.msg_Export_ErrorDuringExport;
                        logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
                    } finally {
                        // finally also runs on every early return, so the handler gets exactly one
                        // message and the progress is always dismissed.
                        finishedExport.sendEmptyMessage(result);
                    }
                }
            });
            worker.start();
        } catch (Exception ex) {
            // Reports failures thrown while setting up the export; in that case no message reaches
            // the handler.
            setDialogMessageText(Constants.StatusMessageError, R.string.msg_Export_ErrorDuringExport);
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.export_menu, menu);
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        // The method returns true even when inflation threw, so the menu is still shown.
        return true;
    }

    /**
     * Opens the file manager in single-select, directories-only mode, starting at the app folder.
     * The choice returns under ActivityCode_FileMgr.
     */
    public void exportSelectFileButton_OnClick(View view) {
        logger.debugFlow(this.getClass(), "starting");

        // The picker starts at the app folder; when that folder cannot be found, the picker is not
        // opened.
        File expFolder = FileMgrUtilities.getMpvFolder(this);
        if (expFolder == null) {
            setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Export_InvalidFolder);
            return;
        }

        Intent intent = new Intent(this, FileMgrActivity.class);
        intent.putExtra(FileMgrActivity.EXTRA_TITLE, getResources().getString(R.string.activity_export));
        intent.putExtra(FileMgrActivity.EXTRA_SUBTITLE, getResources().getString(R.string.exportPrompt_GetExportFolder));
        intent.putExtra(FileMgrActivity.EXTRA_ALLOW_ADD_FOLDER, true);
        intent.putExtra(FileMgrActivity.EXTRA_FILE_PATH, expFolder.getAbsolutePath());
        intent.putExtra(FileMgrActivity.EXTRA_SELECT_DIRECTORIES_ONLY, true);
        intent.putExtra(FileMgrActivity.EXTRA_SELECT_MULTIPLE, false);

        startActivityForResult(intent, Constants.ActivityCode_FileMgr);
    }

    /**
     * Only the file manager request is handled: a folder pick (RESULT_FIRST_USER) replaces the
     * folder text, while cancel and any other code only log.
     */
    @SuppressWarnings("unchecked")
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try {
			logger.debugFlow(this.getClass(), "Starting with RequestCode %d, resultCode %d.",requestCode,resultCode );
			
			switch(requestCode)
			{
                case Constants.ActivityCode_FileMgr:
					switch (resultCode) {
                        // The file path extra holds a list of File, and only the first entry is
                        // shown; exportSubmit_OnClick exports to the folder shown.
                        case RESULT_FIRST_USER: // Folder picked
                        {
				        	logger.debugFlow(this.getClass(), "file picked.");
				        	// The extra holds an ArrayList of File. An empty list or a missing
				        	// extra throws here, and the outer catch logs it.
				        	ArrayList<File> fileList = (ArrayList<File>) data.getSerializableExtra( FileMgrActivity.EXTRA_FILE_PATH );
				        	TextView fileUrlView = (TextView)findViewById(R.id.exportFolder);
				        	String filename = fileList.get(0).getPath();
				        	fileUrlView.setText(filename);
                        }
				        break;

                        case Constants.ActivityReturn_Cancel: // cancelled
				        	logger.debugFlow(this.getClass(), "canceled.");
				        	break;
				        	
						default: //error or otherwise
						    logger.debugFlow(this.getClass(), "Error , leaving activity.");
							break;
					}
					break;
				
			}
		} catch (Exception ex) {
			logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
		}
	}

}
