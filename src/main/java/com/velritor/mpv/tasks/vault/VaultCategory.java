/*
 * Holds one category's name and its vault items. It answers whether the category matches a filter
 * and serializes the category to JSON after sorting its items.
 */
package com.velritor.mpv.tasks.vault;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VaultCategory {
    private String categoryName = "";

    private ArrayList<VaultItem> vaultItems = new ArrayList<>();

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public ArrayList<VaultItem> getVaultItems() {
        return vaultItems;
    }

    private void sortVaultList() {

        Collections.sort(vaultItems, new Comparator<VaultItem>() {
            @Override
            public int compare(VaultItem lhs, VaultItem rhs) {
                return lhs.getVaultItemName().compareTo(rhs.getVaultItemName());
            }
        });

    }


    /**
     * An empty filter matches. Otherwise the check is case-insensitive against the category name,
     * then each item's name, then each data item's own hasFilter, which is given the original
     * filter. For example, "bank" matches a category named "Banking". A filter that matches none
     * of these returns false.
     */
    public boolean hasFilter(String filter) {
        boolean flag = true;
        if (!filter.isEmpty()) {
            String category = getCategoryName().toLowerCase();
            String lowerFilter = filter.toLowerCase();
            if(!category.contains(lowerFilter))
            {
                for (VaultItem vaultItem : getVaultItems()) {
                    if (vaultItem.getVaultItemName().toLowerCase().contains(lowerFilter))
                        return flag;

                    for (VaultItemData vaultItemData : vaultItem.getDataItems()) {
                        if (vaultItemData.hasFilter(filter))
                            return flag;
                    }
                }
                flag = false;
            }
        }
        return flag;
    }

    public String toJSONString() {
        // Sorts the item list in place by name using case-sensitive compareTo, so the shared list
        // changes order too.
        sortVaultList();
        Gson gson = new Gson();
        String vaultJSON = gson.toJson(vaultItems);
        String catJSON = gson.toJson(categoryName);

        // Builds an object with "category" and "vaultItems" keys from the JSON produced by Gson
        // for the name and the items.
        return "{\"category\":" + catJSON + ",\"vaultItems\":" + vaultJSON + "}";
    }
}
