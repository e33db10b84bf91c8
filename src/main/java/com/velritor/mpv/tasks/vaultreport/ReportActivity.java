package com.velritor.mpv.tasks.vaultreport;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.tasks.vault.VaultCategory;
import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.tasks.vault.VaultItemData;
import com.velritor.mpv.utility.Utilities;
import com.velritor.mpv.utility.logger;
import com.velritor.mpv.utility.tbswEntryField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/*
    Class to handle the primary activity of showing a list of the vault contents
 */

public class ReportActivity extends MpvActivityBase
                    implements tbswEntryField.EntryFieldActionListener, ReportWebViewClient.ReportWebViewInterface {

    private WebView mWebView = null;
    private ArrayList<VaultCategory> mCategories = new ArrayList<VaultCategory>();

    private String mFilter  = "";
    private String mReportHtml = "";
    private File mReportFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger.debugFlow(getClass(), "starting ");
            setContentView(R.layout.report_vault);
            mWebView = (WebView) findViewById(R.id.vault_report_html);
            mWebView.setWebViewClient(new ReportWebViewClient(this));
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);

            // check whether a filter was passed in at invocation time.
            mFilter = getIntent().getStringExtra(Constants.ActivityData_Filter);
            if (mFilter==null)
                mFilter="";

            // set the initial filter on the screen
            EditText vw = (EditText) findViewById(R.id.share_FilterOption);
            vw.setText(mFilter);
            ((tbswEntryField) vw).setActionListener(this);

        } catch (Exception ex)  {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReportHtml.isEmpty()) {
            fetchVaultData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the emailed report file holds the vault unencrypted, so it lasts only as long as this
        // screen
        if (mReportFile != null)
            mReportFile.delete();
    }

    /*
        create menu for the screen
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.report_menu, menu);
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
        return true;
    }

    /*
        set dynamic visibility for the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mReportHtml.isEmpty()) {
            menu.findItem(R.id.menu_report_email).setVisible(false);
            menu.findItem(R.id.menu_report_print).setVisible(false);
            }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
       handle a user's menu selection.
     */

    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            logger.debugFlow(getClass(), "starting with Menu %d", item.getItemId());
            switch (item.getItemId()) {
                case R.id.menu_report_print:
                    logger.debugFlow(getClass(), "Print clicked");
                    printReport();
                    break;
                case R.id.menu_report_email:
                    logger.debugFlow(getClass(), "Email clicked");
                    emailReport();
                    break;
            }
        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
        return super.onOptionsItemSelected(item);
    }

    /*
        detect user action in the child EntryField and force a change in the filter
        for the data to be shared.
     */
    public void OnEntryFieldAction(View v, String fieldValue) {
        if (!mFilter.equals(fieldValue)) {
            getApp().progressShow(this);
            fetchVaultData();
        }
    }


    /*
     * display the vault contents as html onscreen
     * each item is it's own table
    */

    private void previewDataToShare() {
        try {
            buildReportHTML();
            mWebView.loadDataWithBaseURL(null, mReportHtml, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception ex)  {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }

     }

    /*
    place all the current categories, items and items into a data set for reporting
     */

    private void buildReportHTML() {
        mReportHtml = "";
        try {

            String strResults = "";
            for (VaultCategory category : mCategories) {
                strResults += "<h1>" + htmlText(category.getCategoryName()) + "</h1>\n";

                for (VaultItem item : category.getVaultItems()) {
                    strResults += "<h2>" + htmlText(item.getVaultItemName()) + "</h2>\n";

                    boolean wroteAlready = false;
                    for (VaultItemData data : item.getDataItems()) {

                        if (!wroteAlready) {
                            strResults += "<table>\n";
                            wroteAlready = true;
                        }

                        strResults += "<tr>";
                        strResults += "<td id=\"itemprompt\">" + htmlText(data.getPrompt()) + "</td>";
                        strResults += "<td>&nbsp</td>";
                        strResults += "<td id=\"itemvalue\">" + htmlText(data.getValue()) + "</td>";
                        strResults += "</tr>\n";
                    }
                    if (wroteAlready) {
                        strResults += "</table>\n";
                    }

                }
            }

            String strReport = Utilities.getStringFromFileResource(this, R.raw.report_template);
            mReportHtml = strReport.replace("~ReportBodyHere~", strResults);



        } catch (Exception ex)  {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }


    }

    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private void fetchVaultData() {
        try {

            // get any filter from the user
            EditText vw = (EditText) findViewById(R.id.share_FilterOption);
            mFilter = vw.getText().toString();
            vw.clearFocus();

            // clear any existing data from memory
            mCategories = new ArrayList<VaultCategory>();
            Handler finishedShareFetch = new Handler() {
                @Override
                public void handleMessage(Message resultMessage) {
                    previewDataToShare();
                    getApp().progressDismiss();
                }
            };
            getApp().progressShow(this);
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    mCategories = getApp().getDAO().readCategoriesList(mFilter);
                    finishedShareFetch.sendEmptyMessage(0);
                }
            });
            worker.start();

        } catch (Exception ex)  {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /*
        reset the view when the user requested a filter
     */

    public void reportFilter_OnClick(View v) {
        fetchVaultData();
    }

    /*
        this is called from the webview once the results are complete
     */

    public void ReportLoaded() {
        invalidateOptionsMenu();
        getApp().progressDismiss();
    }

    /*
        print the currently displayed vault contents.
        assume html is complete per above   <= results forced by the callback
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void printReport() {
        try  {
            // Create a PrintManager instance
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            String jobName = getString(R.string.app_name) + " Report";

            // get a print adapter instance
            PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();

            // create a print job with name and adapter instance
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }

    }

    /*
        send the report to a utility with sharing capabilities, which may include
        a standalone email client
     */

    private void emailReport() {
        try {
            logger.debugFlow(getClass(), "Starting");
            String jobName = getString(R.string.app_name) + " Report";

            File file = mReportFile = createReportFile();
            if (file.exists()) {

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, jobName);
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(emailIntent, "Email:"));
            }

        } catch (Exception ex) {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }
    /*
    write the current report HTML to a temp file for later sharing
     */

    private File createReportFile() {
        File result = new File("");
        try {
            String outFile = getCacheDir().getCanonicalPath();

            // get the default root folder
            outFile += "/" + getString(R.string.mpv_default_folder);

            // ensure that the folder exists
            File mpvDir = new File(outFile);
            if (mpvDir.exists() || mpvDir.mkdir()) {

                // get the target report filename for temp storage
                String fileName = getString(R.string.mpv_report_temp_file);
                File file = new File(mpvDir, fileName);

                // delete any existing file
                if (!file.exists() || file.delete()) {

                    // create the file and write out the data
                    if (file.createNewFile()) {
                        FileOutputStream fStream = new FileOutputStream(file);
                        PrintWriter pw = new PrintWriter(fStream);

                        pw.print(mReportHtml);
                        pw.flush();
                        pw.close();

                        fStream.close();

                        if (!pw.checkError())
                            result = file;

                    } else {
                        logger.warn(getClass(), "unable to create report file");
                    }
                } else {
                    logger.warn(getClass(), "unable to delete existing report file.");
                }
            } else {
                logger.warn(getClass(), "Mkdir failed");
            }
            } catch(Exception ex){
                logger.error(getClass(), ex, "Exception: %s", ex.getCause());

            }
        return result;

    }
}
