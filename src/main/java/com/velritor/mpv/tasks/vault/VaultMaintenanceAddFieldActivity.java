/*
 * Lists the prompts read from the DAO through VaultAddFieldListAdapter. On save, the list the
 * adapter reports is returned to VaultMaintenanceActivity as a success result. A seek bar sets the
 * row text size, which starts from a stored setting and is stored again only on a successful save.
 * An empty list keeps the screen open with an error message.
 */
package com.velritor.mpv.tasks.vault;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ListView;
import android.widget.SeekBar;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.utility.logger;

import java.util.ArrayList;

/**
 * Activity for the add field dialog window.
 *
 */
public class VaultMaintenanceAddFieldActivity
    extends MpvActivityBase
    implements SeekBar.OnSeekBarChangeListener
{
    private VaultAddFieldListAdapter mAdapter;
    /**
     * Filled from the DAO in onCreate when it is still null, and handed to the adapter.
     */
    private ArrayList<String> mPrompts;
    /**
     * Row text size in sp, kept in step with the seek bar.
     */
    private int mTextSize = Constants.VaultAddFieldMinTextSize;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            logger.debugFlow(this.getClass(), "starting");

            logger.debugFlow(this.getClass(), "setting Content View");
            setContentView(R.layout.vaultdetails_addfield);

            SeekBar seekBar = (SeekBar)findViewById(R.id.vaultTextSize);
            mTextSize = getTextSizeSetting(Constants.VaultAddFieldSize_Key, Constants.VaultAddFieldMinTextSize);
            // Progress is the size above the minimum, so a stored size of the minimum plus 4 shows
            // progress 4.
            int progress = mTextSize - Constants.VaultAddFieldMinTextSize;
            seekBar.setProgress(progress);
            seekBar.setOnSeekBarChangeListener(this);

            if (mPrompts == null)
            {
                mPrompts = getApp().getDAO().readPrompts();
            }

            mAdapter = new VaultAddFieldListAdapter(this, mPrompts);
            mAdapter.setTextSize(mTextSize);
            ListView list = (ListView)findViewById(R.id.vault_addField_List);
            list.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            // Setup failures are logged as warnings, and the screen is left only partly set up.
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.vault_addfield_menu, menu);
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }

        return true;
    }

    @Override
    protected void SaveMaintenance()
    {
        super.SaveMaintenance();
        try
        {
            logger.debugFlow(this.getClass(), "starting");

            // The list the adapter reports is what the calling screen appends as empty fields.
            ArrayList<String> newData = mAdapter.getData();

            if (newData.isEmpty())
            {
                // Nothing is returned, and the activity stays open so prompts can be chosen.
                setDialogMessageText(Constants.StatusMessageError, R.string.msg_AddField_MissingPrompt);
            }
            else
            {
                // The text size is stored only when prompts are returned.
                saveTextSizeSetting(Constants.VaultAddFieldSize_Key, mTextSize);
                Intent data = new Intent();
                // VaultMaintenanceActivity casts this extra back to ArrayList<String> under
                // ActivityCode_AddField.
                data.putExtra(Constants.ActivityData_Prompt, newData);

                setResult(Constants.ActivityReturn_Success, data);
                finish();
            }
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Uses the same mapping as onCreate, so progress 0 is the minimum size.
        mTextSize = Constants.VaultAddFieldMinTextSize + progress;
        mAdapter.setTextSize(mTextSize);
        // Redraws the rows so the new size applies at once.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
