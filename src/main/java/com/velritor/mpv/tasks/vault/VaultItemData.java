/*
 * Holds one prompt/value pair of a vault entry, trims both on every set, and tests whether either
 * contains a search text, ignoring case.
 */
package com.velritor.mpv.tasks.vault;

/**
 * VaultItemData is a single entry of prompt value pair of data for a given VaultItem.
 *
 */
public class VaultItemData
{
    String prompt = "";
    String value = "";

    public String getPrompt()
    {
        return prompt;
    }

    public void setPrompt(String prompt)
    {
        this.prompt = prompt.trim();
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value.trim();
    }

    /**
     * An empty filter matches, and a filter of only spaces trims to an empty search string, which
     * every prompt contains, so it also matches. Otherwise "PIN" matches a prompt "Card pin" but
     * not "Account".
     */
    public boolean hasFilter(String filter)
    {
        boolean result = true;
        final String searchString = filter.trim().toLowerCase();

        if (!filter.isEmpty())
        {
            if (getPrompt().toLowerCase().contains(searchString) ||
                    getValue().toLowerCase().contains(searchString))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }
}
