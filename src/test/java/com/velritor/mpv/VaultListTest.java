/*
 * Exercises the vault list screen and the DAO's category filter against three items stored before
 * each test: Bank and Card under Finance, and Inbox under Mail. UI tests drive the activity
 * through helpers inherited from AppTestBase and compare the rendered groups via listed(). Some
 * tests also read the DAO afterwards to check what was actually persisted.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.velritor.mpv.tasks.vault.CategoryListAdapter;
import com.velritor.mpv.tasks.vault.VaultActivity;
import com.velritor.mpv.tasks.vault.VaultCategory;
import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.tasks.vault.VaultMaintenanceActivity;
import com.velritor.mpv.utility.tbswEntryField;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class VaultListTest extends AppTestBase {

    private VaultItem bank;
    private VaultItem card;

    /**
     * Bank and Card are kept in fields so tests can later look them up by row id; Inbox matters
     * only for grouping and filtering.
     */
    @Before
    public void storeItems() {
        registerAndLogOn();
        bank = store("Finance", "Bank", "user", "bob", "pin", "4321");
        card = store("Finance", "Card", "number", "4111");
        store("Mail", "Inbox", "user", "alice@example.org");
    }

    @Test
    public void listGroupsItemsByCategory() {
        VaultActivity vault = start(VaultActivity.class);
        assertEquals(Arrays.asList("Finance: Bank, Card", "Mail: Inbox"), listed(vault));
        CategoryListAdapter adapter = (CategoryListAdapter) ((ExpandableListView) vault.findViewById(R.id.categorylist)).getExpandableListAdapter();
        // Card follows Bank in the Finance group, so its row id maps to child index 1 of group 0.
        assertEquals("a saved item is found in the first group too", 1, adapter.getChildPosition(0, card.getDbRowId()));
    }

    /**
     * Concatenates each matching category name with names() of its items, giving strings like
     * Finance[Card]; an empty result means no category matched.
     */
    private String matching(String filter) {
        StringBuilder shown = new StringBuilder();
        for (VaultCategory category : app.getDAO().readCategoriesList(filter))
            shown.append(category.getCategoryName()).append(names(category.getVaultItems()));
        return shown.toString();
    }

    @Test
    public void filterRulesMatchCategoryNamePromptOrValueIgnoringCase() {
        // The uppercase filter MAI still matches the category name Mail.
        assertEquals("Mail[Inbox]", matching("MAI"));
        assertEquals("Finance[Card]", matching("car"));
        // Pin matches only the prompt pin, which only Bank has.
        assertEquals("Finance[Bank]", matching("Pin"));
        assertEquals("Finance[Card]", matching("4111"));
        assertEquals("", matching("nothing"));
        // An empty filter returns every category with all its items.
        assertEquals("Finance[Bank, Card]Mail[Inbox]", matching(""));
    }

    @Test
    public void filterShowsMatchingItemsByButtonOrEnterAndClearIconShowsAllAgain() {
        VaultActivity vault = openVault();
        tbswEntryField filter = (tbswEntryField) vault.findViewById(R.id.vault_FilterOption);
        // The height must cover the top padding, the text size and the bottom padding.
        assertTrue("the filter field shows its text whole",
                filter.getHeight() >= filter.getCompoundPaddingTop() + filter.getTextSize() + filter.getCompoundPaddingBottom());
        filter.setText("ALICE");
        click(vault, string(R.string.filter_button));
        assertEquals(Arrays.asList("Mail: Inbox"), listed(vault));

        // A release one pixel inside the right edge lands on the clear icon, which empties the
        // field and relists every group.
        filter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, filter.getWidth() - 1, 1, 0));
        assertEquals("", filter.getText().toString());
        assertEquals(Arrays.asList("Finance: Bank, Card", "Mail: Inbox"), listed(vault));

        // The field is focused first so that the Enter key press is delivered to it.
        focus(vault, filter);
        filter.setText("card");
        pressKey(KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList("Finance: Card"), listed(vault));
    }

    @Test
    public void copyMakesAnItemWithTheSameCategoryAndPromptsAndBlankValues() {
        VaultActivity vault = openVault();
        // Long-pressing group 0, child 0 targets Bank for the context menu.
        longPressItem(vault, 0, 0);
        click(vault, string(R.string.menu_copy));
        VaultMaintenanceActivity copy = next(vault, VaultMaintenanceActivity.class);
        // The copy starts with a blank name but keeps Bank's category.
        assertEquals("", text(copy, R.id.vault_id));
        assertEquals("Finance", text(copy, R.id.vaultCategory));
        type(copy, R.id.vault_id, "Savings");
        shadowOf(copy).clickMenuItem(R.id.menu_maintenance_save);
        returnResult(vault, copy);

        assertEquals(Arrays.asList("Finance: Bank, Card, Savings", "Mail: Inbox"), listed(vault));
        VaultItem saved = app.getDAO().readVaultItemEntry("Savings");
        assertEquals(2, saved.getDataItems().size());
        assertEquals("user", saved.getDataItems().get(0).getPrompt());
        assertEquals("", saved.getDataItems().get(0).getValue());
        // Bank still holds bob, so blanking the copy's values left the original untouched.
        assertEquals("bob", app.getDAO().readVaultEntry(bank.getDbRowId()).getDataItems().get(0).getValue());
    }

    @Test
    public void deleteRemovesTheSelectedItemsAndASecondLongPressDeselects() {
        VaultActivity vault = openVault();
        // Bank, Card and Inbox are selected, then the fourth press deselects Bank. Delete
        // therefore removes Card and Inbox, and the emptied Mail group disappears.
        longPressItem(vault, 0, 0);
        longPressItem(vault, 0, 1);
        longPressItem(vault, 1, 0);
        longPressItem(vault, 0, 0);
        click(vault, string(R.string.menu_delete));
        assertEquals(Arrays.asList("Finance: Bank"), listed(vault));
        assertEquals(Arrays.asList("Bank"), names(app.getDAO().readVaultItems()));
    }
}
