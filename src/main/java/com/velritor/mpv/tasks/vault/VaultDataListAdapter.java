/*
 * Binds a list of VaultItemData rows to list item views. Each row shows its prompt, followed by a
 * colon, in a TextView and its value in an editable field. When that field loses focus, its text
 * is copied back into the same list. Prompt and value sizes come from setTextSize, which the
 * owning screen calls before redraws. A map from position to Boolean records which rows are
 * highlighted as selected, and every change made through setNewSelection, removeSelection or
 * clearSelections calls notifyDataSetChanged so the rows are redrawn with the right background.
 */
package com.velritor.mpv.tasks.vault;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.utility.tbswFormDirty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * VaultDataListAdapter is the adapter class for updating the vault item data list.
 */
public class VaultDataListAdapter extends BaseAdapter
{
    /**
     * Static, so it is shared by every adapter instance, and each constructor call replaces it
     * with the inflater of the newest activity.
     */
    private static LayoutInflater inflater;
    /**
     * The constructor stores the caller's list reference, so edits written back from rows change
     * the owning VaultItem's data directly.
     */
    private ArrayList<VaultItemData> mData;
    private Activity mActivity;
    private int mTextSize = Constants.VaultDetailMinTextSize;
    private int mPromptSize = Constants.VaultDetailMinTextSize;
    /**
     * Keys are row positions, and any key present makes getView draw that row as selected,
     * whatever its Boolean value.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

    public VaultDataListAdapter(Activity a, ArrayList<VaultItemData> data)
    {
        mActivity = a;
        mData = data;
        inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The value size is clamped to at least the minimum, and the prompt is 3 smaller but never
     * below the minimum. With a minimum of 10, a size of 16 gives a prompt of 13, while a size of
     * 12 is not above 13, so the prompt stays at 10.
     */
    public void setTextSize(int textSize)
    {
        if (textSize > Constants.VaultDetailMinTextSize)
        {
            mTextSize = textSize;
        }
        else
        {
            mTextSize = Constants.VaultDetailMinTextSize;
        }

        final int deltaToPrompt = 3;
        if (mTextSize > Constants.VaultDetailMinTextSize + deltaToPrompt)
        {
            mPromptSize = mTextSize - deltaToPrompt;
        }
        else
        {
            mPromptSize = Constants.VaultDetailMinTextSize;
        }
    }

    public int getCount()
    {
        return mData.size();
    }

    /**
     * Returns the position itself rather than the row's VaultItemData, matching getItemId.
     */
    public Object getItem(int position)
    {
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A recycled row view supplied by the list is reused, and the row layout is inflated only
        // when none is given.
        View itemView = convertView;
        if (convertView == null)
        {
            itemView = inflater.inflate(R.layout.vaultdetails_datarow, null);
        }

        final VaultItemData info = mData.get(position);
        String promptValue = info.getPrompt() + ":";
        String dataValue = info.getValue();

        TextView prompt = (TextView)itemView.findViewById(R.id.vaultData_prompt);
        prompt.setText(promptValue);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, mPromptSize);

        EditText value = (EditText)itemView.findViewById(R.id.vaultData_value);
        value.setText(dataValue);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        value.addTextChangedListener(new tbswFormDirty(mActivity, dataValue));
        // On losing focus, the field's current text is written into the item at this row's
        // position, trimmed by setValue, so that saving the entry sees the edit.
        value.setOnFocusChangeListener(
                new View.OnFocusChangeListener()
                {
                    public void onFocusChange(View view, boolean hasFocus)
                    {
                        if (hasFocus)
                        {
                            getAdapterItemPosition(view.getId());
                        }
                        else
                        {
                            if (position != -1)
                            {
                                EditText textView = (EditText)view;
                                mData.get(position).setValue(textView.getText().toString());
                            }
                        }
                    }
                }
        );

        // row background; selected rows get the selected row color.
        itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.ListRowBackground));
        if (mSelection.get(position) != null)
        {
            itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.ListSelectedRow));
        }

        return itemView;
    }

    /**
     * Scans positions from 0 upward for one whose item id equals rowId. Because getItemId returns
     * the position, rowId 2 with five rows gives 2, and rowId 7 runs off the end and gives -1.
     */
    private int getAdapterItemPosition(long rowId)
    {
        int position;

        for (position = 0; position < this.getCount(); ++position)
        {
            if (this.getItemId(position) == rowId)
            {
                break;
            }
        }

        if (position == this.getCount())
        {
            position = -1;
        }

        return position;
    }

    public ArrayList<VaultItemData> getData()
    {
        return mData;
    }

    public void setData(ArrayList<VaultItemData> data)
    {
        mData = data;
    }

    /**
     * Marks the row selected and redraws, and a repeated call for the same position just
     * overwrites its entry.
     */
    public void setNewSelection(int position, boolean value)
    {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position)
    {
        Boolean result = mSelection.get(position);
        // A position that was never set reads as unchecked.
        return result == null ? false : result;
    }

    public Set<Integer> getCurrentCheckedPosition()
    {
        // The key set is a live view of the current map, so it follows later puts and removes but
        // not clearSelections, which swaps in a new map.
        return mSelection.keySet();
    }

    public void removeSelection(int position)
    {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelections()
    {
        // A new map is assigned instead of clearing the old one, so maps obtained earlier from
        // getSelection keep their old entries.
        mSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, Boolean> getSelection()
    {
        return mSelection;
    }
}
