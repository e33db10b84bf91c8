/*
 * Collects a support request and hands it to an email app. The reply address is pre-filled from
 * the device registration email. On send, saveLogData writes a JSON file with device info, the
 * user's message, the reply address and the full log into the app folder. If the returned file
 * exists, an email chooser is launched with the file attached and the screen closes. On each
 * failure, saveLogData sets a status message and returns a File other than the data file, so the
 * exists check skips sending. Other buttons open the log viewer and the help dialogs.
 */
package com.velritor.mpv.tasks.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.help.HelpUtilities;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.tasks.filemgr.FileMgrUtilities;
import com.velritor.mpv.utility.Utilities;
import com.velritor.mpv.utility.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SupportActivity extends MpvActivityBase
{
    /*
        Support Window Methods
    */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);
        loadTextVwWithString(R.id.support_ReplyEmail, Utilities.getDeviceRegistrationEmail(this));
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Inflate the Menu
            getMenuInflater().inflate(R.menu.support_menu, menu);
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // Only logs the menu id; handling is left to the base class.
            logger.debugFlow(this.getClass(), "starting with Menu %d", item.getItemId());
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * on supportSend Send button clicked
     *
     * @param view
     */
    public void supportSend_OnClick(View view)
    {
        try
        {
            logger.debugFlow(this.getClass(), "Send Support data clicked");
            getApp().progressShow(this);

            EditText text = (EditText) findViewById(R.id.support_ReplyEmail);
            EditText msgVw = (EditText) findViewById(R.id.support_Message);
            // The subject carries the device id, so each request names its device.
            String subject = "Support-MPV-" + Utilities.getDeviceId(this);

            // Both fields are read at click time, so edits up to the moment of sending are
            // included.
            File supportFile = saveLogData(msgVw.getText().toString(), text.getText().toString());

            // This check alone decides whether mail is sent. On failure the screen stays open with
            // the status message already set.
            if (supportFile.exists())
            {
                logger.debug1(this.getClass(), "sending Support Email");
                String[] toEMail = {"support@helpdesk.example"};

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, toEMail);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The body repeats the user's message, and the JSON file is attached through a
                // file Uri.
                emailIntent.putExtra(Intent.EXTRA_TEXT, msgVw.getText());
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(supportFile));

                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                // The screen closes once the chooser is launched, whether or not the mail is
                // actually sent.
                finish();
            }
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }


    private File saveLogData(String userMessage, String replyEmail)
    {
        File dataFile = null;
        try
        {
            //Verify directory exists
            File supportFolder = FileMgrUtilities.getMpvFolder(this);
            if (!supportFolder.exists())
            {
                logger.error(this.getClass(), "Support folder does not exist: %s", supportFolder.getAbsolutePath());
                setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Support_InvalidFolder);
                // The missing folder itself is returned; because it does not exist, nothing is
                // mailed.
                return supportFolder;
            }

            //Prepare Supportfile name
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String expDate = sdf.format(date);
            // Naming the file by date gives one file per calendar day, support_yyyy-MM-dd.json,
            // and a second send on the same day replaces the first.
            String supportFileName = "support_" + expDate + ".json";
            dataFile = new File(supportFolder, supportFileName);

            //Delete Support file if already exists for date
            if (dataFile.exists())
            {
                // The old file must be removed first, because createNewFile returns false when the
                // file already exists.
                boolean mpvFileDeleted = dataFile.delete();
                if (!mpvFileDeleted)
                {
                    setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Support_Error_Delete);
                    logger.error(this.getClass(), "Unable to delete previous support file %s.", dataFile.getName());
                    return new File("deleteError");
                }
            }

            //Create Support file to write json data
            if (!dataFile.createNewFile())
            {
                logger.error(this.getClass(), "Unable to create support file %s.", dataFile.getName());
                setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Support_Error_Create);
                return new File("createError");
            }

            //Build Support object
            logger.debug1(this.getClass(), "Building support file");
            SupportFile support = new SupportFile();
            support.setDeviceInfo(getApp().getRegistration().getDeviceInfo());
            support.setSupportMessage(userMessage);
            support.setReplyEmail(replyEmail);
            // An empty filter takes the whole log buffer, not only this app's tag.
            ArrayList<String> data = SupportUtilities.getLogcatDataAsArray(this, "");
            support.addLogData(data);

            //Java object to JSON string
            String supportJson = support.toJson();

            //Write json string to file
            logger.debug1(this.getClass(), "Writing support file");
            FileOutputStream fStream = new FileOutputStream(dataFile);
            PrintWriter pw = new PrintWriter(fStream);
            pw.print(supportJson);
            pw.flush();
            pw.close();
            fStream.close();
            // PrintWriter does not throw IOException on writes; checkError reports a failed write.
            // The exception thrown here is caught below.
            if (pw.checkError())
                throw new IOException("Support file not written");
        }
        catch (Exception e)
        {
            // A failure after creation returns a file that does not exist, so nothing is mailed.
            // An empty result from toJson still leaves the file empty.
            logger.error(this.getClass(), e, "Exception: %s", e.getCause());
            setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Support_Error_Create);
            dataFile = new File("writeError");
        }
        return dataFile;
    }


    /**
     * on supportLog view button clicked
     *
     * @param view
     */
    public void supportLog_OnClick(View view)
    {
        // Opens the log viewer on top; this screen stays on the back stack.
        logger.debugFlow(this.getClass(), "log viewer clicked");
        Intent intent = new Intent();
        intent.setClass(this, LogViewerActivity.class);
        startActivity(intent);
    }


    /**
     * on ReplyEmail info click
     *
     * @param view
     */
    public void supportReplyEmailInfo_OnClick(View view)
    {
        // Help text comes from a string resource and is shown in the shared help dialog.
        String msg = getResources().getString(R.string.help_SupportReplyEmail);
        HelpUtilities.showHelpDialog(view.getContext(), msg);
    }

    /**
     * on Message info click
     *
     * @param view
     */
    public void supportMessageInfo_OnClick(View view)
    {
        String msg = getResources().getString(R.string.help_SupportMessage);
        HelpUtilities.showHelpDialog(view.getContext(), msg);
    }

}
