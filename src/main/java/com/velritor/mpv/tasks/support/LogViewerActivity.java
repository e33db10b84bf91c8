/*
 * Shows the device log output, filtered by a tag that the user can edit, in a text view. The
 * filter box starts with this class's logger tag. Each refresh reads the filter on the UI thread,
 * shows the application's progress indicator and fetches the log on a worker thread. A Handler
 * then writes the text into the display and dismisses the progress. Clear empties the log buffer
 * and runs the same fetch again.
 */
package com.velritor.mpv.tasks.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.velritor.mpv.R;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.utility.logger;

public class LogViewerActivity extends MpvActivityBase
{
    /**
     * Written by the worker thread and read in the Handler after the worker posts its message.
     */
    private String mLogString = "";
    private String mFilter = "";

    /*
        Support Window Methods
    */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logviewer);
        String tag = logger.getLogTag(this.getClass());
        // Pre-filling the filter restricts the first fetch to this logger tag. The user can clear
        // the box to see the whole log.
        loadTextVwWithString(R.id.support_LogFilterOption, tag);
        displayLogcat();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * on refresh button clicked
     *
     * @param view
     */
    public void supportDetailRefresh_OnClick(View view)
    {
        displayLogcat();
    }

    /**
     * on clear button clicked
     *
     * @param view
     */
    public void supportDetailClear_OnClick(View view)
    {
        clearLogcat();
    }

    private void clearLogcat()
    {
        try
        {
            SupportUtilities.clearLogcatData(this);
            // Refetching after the clear shows what is left in the buffer.
            displayLogcat();
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }


    private void displayLogcat()
    {
        try
        {
            EditText filterVw = (EditText) findViewById(R.id.support_LogFilterOption);
            // The filter is read here on the UI thread, before the worker starts, so the worker
            // never touches views.
            mFilter = filterVw.getText().toString();

            // The no-argument Handler binds to the looper of the creating thread, here the UI
            // thread, so handleMessage may update views.
            final Handler finishedLogcatFetch = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    loadTextVwWithString(R.id.support_LogDisplay, mLogString);
                    getApp().progressDismiss();
                }
            };

            // The progress indicator is dismissed only in the Handler, after the worker's message
            // arrives.
            getApp().progressShow(this);
            Thread worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // An empty filter fetches the whole unfiltered log.
                    mLogString = SupportUtilities.getLogcatDataAsString(getApplicationContext(), mFilter);
                    finishedLogcatFetch.sendEmptyMessage(0);
                }
            });
            worker.start();
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Inflate the Menu
            getMenuInflater().inflate(R.menu.logviewer_menu, menu);
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return true;
    }
}
