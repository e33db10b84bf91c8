/*
 * Edits one vault entry. onCreate reads the entry from the DAO using the row id in the intent, or
 * makes a blank copy for the copy request code, then fills the name and category fields and lists
 * the entry's pairs through VaultDataListAdapter at a stored text size. The menu opens
 * VaultMaintenanceAddFieldActivity, whose returned prompts are appended as empty fields. Long
 * presses toggle row selection in a contextual action bar that moves selected rows or deletes
 * them. SaveMaintenance copies the name and category back, saves through the DAO when both are
 * present, and returns the category and row id.
 */
package com.velritor.mpv.tasks.vault;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.help.HelpUtilities;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.utility.Utilities;
import com.velritor.mpv.utility.logger;
import com.velritor.mpv.utility.tbswFormDirty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class VaultMaintenanceActivity extends MpvActivityBase
                                      implements AdapterView.OnItemLongClickListener,
                                                 AbsListView.MultiChoiceModeListener,
                                                 SeekBar.OnSeekBarChangeListener
{
    /**
     * Replaced in onCreate by the entry read from the DAO and again in SaveMaintenance by the
     * saved entry, and the adapter holds this entry's data list.
     */
    VaultItem mVaultInfo = new VaultItem();
    ListView mDataList = null;
    VaultDataListAdapter mDataAdapter = null;
    ActionMode mActionMode = null;
    /**
     * Number of rows toggled on during the current action mode, shown in its title.
     */
    private int mSelectedRowsCount = 0;
    /**
     * Value text size in sp, kept in step with the seek bar and stored only on a successful save.
     */
    private int mTextSize = Constants.VaultDetailMinTextSize;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged, and the screen keeps whatever was set up before
        // it.
        try
        {
            logger.debugFlow(this.getClass(), "starting");

            setContentView(R.layout.vaultdetails);
            ShowHelpButtons();

            // Stays -1 when the extra is absent; the copy request code asks for a copy of the
            // entry.
            int requestCode = -1;
            if (getIntent().hasExtra(Constants.ActivityData_RequestCode))
            {
                requestCode = getIntent().getExtras().getInt(Constants.ActivityData_RequestCode, -1);
            }

            long rowid = -1;
            if (getIntent().hasExtra(Constants.ActivityData_DBRowId))
            {
                rowid = getIntent().getExtras().getLong(Constants.ActivityData_DBRowId, -1);
            }

            // When the intent carries no row id, -1 is passed to the DAO unchanged.
            mVaultInfo = getApp().getDAO().readVaultEntry(rowid);
            // copy an existing vault entry
            if (mVaultInfo.getDbRowId() > -1 && requestCode == Constants.ActivityCode_VaultItemCopy)
            {
                mVaultInfo = copyVaultItem(mVaultInfo);
            }

            String vaultId = mVaultInfo.getVaultItemName();
            EditText vaultIdView = (EditText)findViewById(R.id.vault_id);
            vaultIdView.setText(vaultId);
            vaultIdView.addTextChangedListener(new tbswFormDirty(this, vaultId));

            String vaultCategory = mVaultInfo.getCategory();
            ArrayList<String> categories = getApp().getDAO().readCategoriesNames();
            ArrayAdapter<String> adapter =
                    new ArrayAdapter <String>(this,
                        android.R.layout.simple_dropdown_item_1line, categories);
            AutoCompleteTextView categoryTextView =
                    (AutoCompleteTextView)findViewById(R.id.vaultCategory);
            categoryTextView.setAdapter(adapter);
            categoryTextView.setText(vaultCategory);
            categoryTextView.addTextChangedListener(new tbswFormDirty(this, vaultCategory));

            SeekBar seekBar = (SeekBar)findViewById(R.id.vaultTextSize);
            mTextSize = getTextSizeSetting(Constants.VaultDetailTextSize_Key, Constants.VaultDetailMinTextSize);
            // The seek bar starts at 0 for the smallest size (10), so a stored 16 gives progress 6.
            int progress = mTextSize - Constants.VaultDetailMinTextSize;
            seekBar.setProgress(progress);
            seekBar.setOnSeekBarChangeListener(this);

            // set up data list
            mDataList = (ListView)findViewById(R.id.vaultDataList);
            // The adapter receives the entry's own list, so row edits and the moves and deletes in
            // onActionItemClicked all act on the same data.
            mDataAdapter = new VaultDataListAdapter(this, mVaultInfo.getDataItems());
            mDataAdapter.setTextSize(mTextSize);
            mDataList.setAdapter(mDataAdapter);
            // Modal multiple choice lets the list drive this activity's MultiChoiceModeListener
            // callbacks, and long presses are also handled by onItemLongClick.
            mDataList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            mDataList.setMultiChoiceModeListener(this);
            mDataList.setOnItemLongClickListener(this);

            // The hint box is hidden only when the entry already has fields.
            if (!mVaultInfo.getDataItems().isEmpty())
            {
                LinearLayout hintBox = (LinearLayout)findViewById(R.id.vault_detail_hint);
                hintBox.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /**
     * Builds a new entry with an empty name, the source's category and the same prompts with empty
     * values, and its row id stays -1. The new list holds the source's VaultItemData objects
     * themselves, so clearDataValues also empties them in the source, which onCreate then
     * replaces.
     */
    private VaultItem copyVaultItem(VaultItem source)
    {
        VaultItem vaultItem = new VaultItem();
        try
        {
            vaultItem.setVaultItemName("");
            vaultItem.setCategory(source.getCategory());
            vaultItem.getDataItems().addAll(source.getDataItems());
            vaultItem.clearDataValues();
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }

        return vaultItem;
    }

    private void ShowHelpButtons()
    {
        // show Help Buttons
        SetContextHelpButton(R.id.vault_id_Info);
        SetContextHelpButton(R.id.vaultCategory_Info);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        this.setResult(Constants.ActivityReturn_Stopped);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onPause sets a paused result code, and onStop, which runs after it, replaces it with the
        // stopped code.
        this.setResult(Constants.ActivityReturn_Paused);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        logger.debugFlow(this.getClass(), "Starting with RequestCode %d, resultCode %d.",
                requestCode, resultCode);

        // The add field screen is started from onOptionsItemSelected; its success result carries
        // the chosen prompts under ActivityData_Prompt.
        switch(requestCode)
        {
            case Constants.ActivityCode_AddField:
            {
                switch (resultCode)
                {
                    case Constants.ActivityReturn_Success:
                    {
                        logger.debugFlow(this.getClass(), "Field Added.");
                        // The extra is cast back to the string list the add field screen put in,
                        // so two returned prompts append two rows with empty values at the end.
                        ArrayList<String> newData = (ArrayList<String>) data.getExtras().get(Constants.ActivityData_Prompt);
                        if (newData != null)
                        {
                            boolean added = false;
                            for (String prompt : newData)
                            {
                                mVaultInfo.dataItemAdd(prompt, "");
                                added = true;
                            }

                            // The list is redrawn only when at least one row was appended.
                            if (added)
                            {
                                mDataAdapter.notifyDataSetInvalidated();
                            }

                            // The form is marked dirty even when the returned list is empty.
                            setFormDirty(true);
                        }
                        break;
                    }

                    case Constants.ActivityReturn_Cancel:
                    {
                        logger.debugFlow(this.getClass(), "User Canceled field Add.");
                        break;
                    }

                    default:
                        logger.debugFlow(this.getClass(), "AddField Result Code Invalid.");
                }
                break;
            }
        }
    }

    /**
     * Gets the adapter back from the list view, points it at the entry's current data list and
     * redraws. It runs after each size change and after every action bar item.
     */
    private void refreshDetailList()
    {
        ListView dataList = (ListView)findViewById(R.id.vaultDataList);
        VaultDataListAdapter adapter = (VaultDataListAdapter) dataList.getAdapter();
        adapter.setData(mVaultInfo.getDataItems());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress maps straight to size, so progress 0 is the minimum and progress 6 is the
        // minimum plus 6.
        mTextSize = Constants.VaultDetailMinTextSize + progress;
        mDataAdapter.setTextSize(mTextSize);
        refreshDetailList();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    public void vaultCategoryInfo_OnClick(View view)
    {
        String helpMessage = this.getResources().getString(R.string.help_VaultMaintenance_Category);
        // Shows the category help text in a dialog.
        HelpUtilities.showHelpDialog(view.getContext(), helpMessage);
    }

    public void vaultIdInfo_OnClick(View view)
    {
        String helpMessage = this.getResources().getString(R.string.help_VaultMaintenance_Name);
        HelpUtilities.showHelpDialog(view.getContext(), helpMessage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.vault_maintenance_menu, menu);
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
            logger.debugFlow(this.getClass(), "starting with Menu %d", item.getItemId());
            switch (item.getItemId())
            {
                case R.id.menu_vaultMaintenance_addField:
                {
                    logger.debugFlow(this.getClass(), "Add Field clicked");
                    Intent i = new Intent(this, VaultMaintenanceAddFieldActivity.class);
                    startActivityForResult(i, Constants.ActivityCode_AddField);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }

        // The base class result is returned for every item, including add field.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void SaveMaintenance()
    {
        super.SaveMaintenance();
        try
        {
            logger.debugFlow(this.getClass(), "starting");

            EditText vaultIdView = (EditText)findViewById(R.id.vault_id);
            // The first letter is capitalized before storing, for both the name and the category.
            String vaultIdString = Utilities.capitalizeFirstLetter(vaultIdView.getText().toString());
            mVaultInfo.setVaultItemName(vaultIdString);

            AutoCompleteTextView categoryTextView =
                    (AutoCompleteTextView)findViewById(R.id.vaultCategory);
            String vaultCategoryString =
                    Utilities.capitalizeFirstLetter(categoryTextView.getText().toString());
            mVaultInfo.setCategory(vaultCategoryString);

            // If the name or category is empty, nothing is saved and the screen stays open.
            if (mVaultInfo.isValid())
            {
                // The entry returned by the DAO is kept, so the row id in the result is the one it
                // reports.
                mVaultInfo = getApp().getDAO().saveVaultEntry(mVaultInfo);

                Intent data = new Intent();
                data.putExtra(Constants.ActivityData_Category, mVaultInfo.getCategory());
                data.putExtra(Constants.ActivityData_DBRowId, mVaultInfo.getDbRowId());
                setResult(Constants.ActivityReturn_Success, data);

                saveTextSizeSetting(Constants.VaultDetailTextSize_Key, mTextSize);
                finish();
            }
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Leaving action mode drops every selection. mSelectedRowsCount is reset when the next
        // action mode is created.
        mDataAdapter.clearSelections();
        mActionMode = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        logger.debugFlow(this.getClass(), "starting");
        // Each new action mode starts its selected-row count at zero.
        mSelectedRowsCount = 0;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vault_details_cab_menu, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        try
        {
            logger.debugFlow(this.getClass(), "starting Action Item %s", item.getTitle());
            switch (item.getItemId())
            {
                case R.id.menu_cab_vaultDetail_move_down:
                {
                    // Positions are the ones recorded at selection time, taken from the highest
                    // position down, so the selected rows move together.
                    ArrayList<Integer> positions = new ArrayList<>(mDataAdapter.getSelection().keySet());
                    // With rows 1 and 2 of four selected, row 2 is swapped with 3 first and then
                    // row 1 with 2, so both shift down by one. Taking row 1 first would swap it
                    // with the still-selected row 2.
                    Collections.sort(positions, Collections.reverseOrder());
                    for (int position : positions)
                    {
                        if (mDataAdapter.getSelection().get(position))
                        {
                            mVaultInfo.moveDataDown(position);
                        }
                    }
                    break;
                }

                case R.id.menu_cab_vaultDetail_move_up:
                {
                    for (Map.Entry<Integer, Boolean> pair : mDataAdapter.getSelection().entrySet())
                    {
                        int position = pair.getKey();
                        boolean selected = pair.getValue();
                        if (selected)
                        {
                            // Each selected row is swapped with the one above, and row 0 stays
                            // put.
                            mVaultInfo.moveDataUp(position);
                        }
                    }
                    break;
                }

                case R.id.menu_cab_vaultDetail_delete:
                {
                    ArrayList<Integer> positions = new ArrayList<>();
                    for (Map.Entry<Integer, Boolean> pair : mDataAdapter.getSelection().entrySet())
                    {
                        int position = pair.getKey();
                        boolean selected = pair.getValue();
                        if (selected)
                        {
                            positions.add(position);
                        }
                    }
                    // remove from the highest position down so earlier removals don't shift later ones
                    Collections.sort(positions, Collections.reverseOrder());
                    for (int position : positions)
                    {
                        // Because position is an int, List.remove(int) removes by index, so
                        // positions 1 and 3 remove index 3 and then index 1.
                        mVaultInfo.getDataItems().remove(position);
                    }
                    break;
                }
            }

            // Whatever item was chosen, the list is redrawn, the count and selections are reset,
            // and the action bar is closed, which also runs onDestroyActionMode.
            refreshDetailList();

            mSelectedRowsCount = 0;   // reset selected row counter
            mDataAdapter.clearSelections(); // remove all selections
            mode.finish();   // close context action bar.

        }
        catch (Exception e)
        {
            logger.error(this.getClass(), e, "Exception: %s", e.getCause());
        }

        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
        // Checked-state changes from the list are only logged, and selection is tracked by
        // onItemLongClick instead.
        logger.debugFlow(this.getClass(), "starting");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        boolean result = false;

        try
        {
            logger.debugFlow(this.getClass(), "starting");

            // A long press whose view is the value field closes any open action bar instead of
            // selecting the row.
            if (view.getId() == R.id.vaultData_value)
            {
                if (mActionMode != null)
                {
                    mActionMode.finish();   // close context action bar.
                }
            }
            else
            {
                if(mActionMode == null)
                {
                    // onCreateActionMode resets mSelectedRowsCount to 0 before the count below
                    // changes.
                    mActionMode = startActionMode(this); // init context action bar
                }

                // Each press toggles the row, so pressing rows 1, 3 and then 1 again leaves a
                // count of 1 with only row 3 selected.
                if(!mDataAdapter.isPositionChecked(position))
                {
                    // row was not selected yet: count it and mark it selected
                    mSelectedRowsCount++;
                    mDataAdapter.setNewSelection(position, true);
                }
                else
                {
                    // row was already selected: uncount it and unselect it
                    mSelectedRowsCount--;
                    mDataAdapter.removeSelection(position);
                }

                mActionMode.setTitle(mSelectedRowsCount + " selected");
                // True consumes the long press, and the result stays false for the value field and
                // on exceptions.
                result = true;
            }
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }

        return result;
    }
}
