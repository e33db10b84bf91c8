/*
 * List adapter for typing new field prompts, with one AutoCompleteTextView row per entry and
 * suggestions drawn from mPrompts. Edits are written into mData when a row loses focus. After each
 * write at least two empty rows are kept, and getView restores focus to the last focused row when
 * rows are rebuilt.
 */
package com.velritor.mpv.tasks.vault;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.utility.tbswFormDirty;

import java.util.ArrayList;
import java.util.HashMap;

public class VaultAddFieldListAdapter extends BaseAdapter implements
        View.OnFocusChangeListener {
    private ArrayList<String> mPrompts;
    private VaultMaintenanceAddFieldActivity mActivity;
    /**
     * Static, so it is shared by all instances, and each constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<String> mData = new ArrayList<>();
    private int mTextSize = Constants.VaultAddFieldMinTextSize;
    /**
     * Row index whose prompt last gained focus. getView requests focus on it again after
     * notifyDataSetChanged rebuilds the rows.
     */
    private int mFocusPosition = 0;
    private HashMap<Integer, Boolean> mSelection = new HashMap<>();

    public VaultAddFieldListAdapter(VaultMaintenanceAddFieldActivity activity,
                                    ArrayList<String> prompts) {
        mActivity = activity;
        mPrompts = prompts;

        inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AddEmptyRows();
    }

    /**
     * Clamps the size to the minimum. Any value at or below VaultAddFieldMinTextSize becomes that
     * minimum.
     */
    public void setTextSize(int textSize) {
        if (textSize > Constants.VaultAddFieldMinTextSize)
            mTextSize = textSize;
        else
            mTextSize = Constants.VaultAddFieldMinTextSize;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.vaultdetails_addfield_row, null);
            vi.setOnFocusChangeListener(this);
        }

        String dataValue = mData.get(position);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(vi.getContext(),
                 android.R.layout.simple_dropdown_item_1line, mPrompts);

        AutoCompleteTextView vwPromptValue = (AutoCompleteTextView) vi
                .findViewById(R.id.vault_addfield_new_prompt);
        vwPromptValue.setThreshold(1);
        vwPromptValue.setAdapter(adapter);
        // A recycled row drops the watcher of the prompt it showed before.
        vwPromptValue.removeTextChangedListener((tbswFormDirty) vwPromptValue.getTag(R.id.vault_addfield_new_prompt));
        vwPromptValue.setText(dataValue);
        // The plain tag holds the row index that onFocusChange uses to write back into mData.
        vwPromptValue.setTag(position);

        vwPromptValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        tbswFormDirty dirtyWatcher = new tbswFormDirty(mActivity,
                dataValue);
        vwPromptValue.setTag(R.id.vault_addfield_new_prompt, dirtyWatcher);
        vwPromptValue.addTextChangedListener(dirtyWatcher);
        vwPromptValue.setOnFocusChangeListener(this);
        if (position == mFocusPosition)
            vwPromptValue.requestFocus();

        return vi;
    }

    private int getAdapterItemPosition(long id) {
        for (int i = 0; i < this.getCount(); i++)
            if (this.getItemId(i) == id)
                return i;
        return -1;
    }

    /**
     * Returns a new list without the empty rows. For example, ["a","","b",""] gives ["a","b"].
     */
    public ArrayList<String> getData() {
        ArrayList<String> result = new ArrayList<>();
        for (String entry : mData) {
            if (!entry.isEmpty())
                result.add(entry);
        }
        return result;
    }

    /**
     * Replaces the list as given, with no empty rows added and no notify.
     */
    public void setData(ArrayList<String> data) {
        mData = data;
    }

    /**
     * Pads mData with "" until there are two empty entries, and returns true when it added any.
     * For example, ["a",""] has one empty entry, so it becomes ["a","",""] and returns true.
     */
    private boolean AddEmptyRows() {
        boolean result = false;
        int numEmpty = numEmptyRows();
        while (numEmpty < 2) {
            mData.add("");
            numEmpty++;
            result = true;
        }

        return result;
    }

    private int numEmptyRows() {
        int result = 0;
        for (String entry : mData)
            if (entry.isEmpty())
                result++;

        return result;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.vault_addfield_new_prompt:
                // On blur, the text is written to mData at the tagged index, and the list is
                // refreshed only if empty rows were added. On focus, only the position is
                // recorded.
                int position = (Integer) v.getTag();
                if (!hasFocus) {
                    AutoCompleteTextView vwPromptValue = (AutoCompleteTextView) v
                            .findViewById(R.id.vault_addfield_new_prompt);
                    String data = vwPromptValue.getText().toString();
                    mData.set(position, data);
                    if (AddEmptyRows())
                        notifyDataSetChanged();
                } else
                    mFocusPosition = position;
                break;
            default:
                break;
        }
    }

}
