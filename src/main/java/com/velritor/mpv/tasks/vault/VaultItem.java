/*
 * Holds one vault entry: a row id, a category, a name and an ordered list of prompt/value pairs.
 * Helpers add, clear, reorder and search those pairs, and Gson turns the whole entry into JSON.
 * The row id is -1 until setDbRowId is called, and isValid requires both the name and the category
 * to be non-empty.
 */
package com.velritor.mpv.tasks.vault;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

/**
 * VaultItem is an entry to be stored in the database.
 */
public class VaultItem
{
    private long dbRowId = -1L;
    private String category = "";
    private String name = "";
    private ArrayList<VaultItemData> dataItems;

    public VaultItem()
    {
        dataItems = new ArrayList<VaultItemData>();
    }

    public long getDbRowId()
    {
        return dbRowId;
    }

    public void setDbRowId(long dbRowId)
    {
        this.dbRowId = dbRowId;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getVaultItemName()
    {
        return name;
    }

    public void setVaultItemName(String name)
    {
        this.name = name;
    }

    public ArrayList<VaultItemData> getDataItems()
    {
        return dataItems;
    }

    /**
     * Compares the trimmed argument with each stored prompt, ignoring case, so " pin " finds a
     * stored "PIN", and an empty list gives false.
     */
    public boolean isPromptSet(String promptData)
    {
        boolean result = false;
        for (VaultItemData data : dataItems)
        {
            if (promptData.trim().equalsIgnoreCase(data.getPrompt()))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Appends a new pair at the end with both prompt and value trimmed, so null arguments throw.
     */
    public void dataItemAdd(String prompt, String data)
    {
        VaultItemData info = new VaultItemData();
        info.setPrompt(prompt.trim());
        info.setValue(data.trim());
        dataItems.add(info);
    }

    public void clearData()
    {
        dataItems.clear();
    }

    /**
     * Keeps every prompt and its order but empties each value.
     */
    public void clearDataValues()
    {
        for (VaultItemData data : dataItems)
        {
            data.setValue("");
        }
    }

    /**
     * Appends the given objects themselves rather than copies, so the same VaultItemData can then
     * be shared with the source list.
     */
    public void dataAdd(ArrayList<VaultItemData> data)
    {
        for(VaultItemData dt : data)
        {
            dataItems.add(dt);
        }
    }

    public void dataReplace(ArrayList<VaultItemData> data)
    {
        clearData();
        dataAdd(data);
    }

    public boolean isValid()
    {
        return (name.length() >= 1 && category.length() >= 1);
    }

    /**
     * Swaps with the row above, leaves position 0 in place, and a position past the end makes
     * Collections.swap throw.
     */
    public void moveDataUp(int position)
    {
        if (position != 0)
        {
            Collections.swap(dataItems, position, position - 1);
        }
    }

    /**
     * Swaps with the row below and leaves the last row in place.
     */
    public void moveDataDown(int position)
    {
        if (position != dataItems.size() - 1)
        {
            Collections.swap(dataItems, position, position + 1);
        }
    }

    /**
     * A blank filter matches every entry. Otherwise, category and name are tested first against
     * the lowercased filter, and the pairs are tested only if neither contains it; for example,
     * "bank" matches a name "My Bank" without looking at the pairs.
     */
    public boolean hasFilter(String filter)
    {
        boolean result = true;
        if (!filter.trim().isEmpty())
        {
            result = false;

            final String searchString = filter.toLowerCase();

            if (getCategory().toLowerCase().contains(searchString) ||
                    getVaultItemName().toLowerCase().contains(searchString))
            {
                result = true;
            }
            else
            {
                for (VaultItemData itemData : getDataItems())
                {
                    if (itemData.hasFilter(filter))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gson serializes the fields under their own names: dbRowId, category, name and dataItems,
     * with each item's prompt and value.
     */
    public String toJSONString()
    {
        Gson gson = new Gson();
        String data = gson.toJson(this);
        return data;
    }
}
