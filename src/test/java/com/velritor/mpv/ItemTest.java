/*
 * Drives the item editing screens through Robolectric. VaultActivity lists items; tapping one, or
 * the add menu, opens VaultMaintenanceActivity, whose add-field menu opens
 * VaultMaintenanceAddFieldActivity. Results come back through returnResult and are checked both on
 * screen and in the DAO. Every test starts logged on with Mail/Inbox stored before Finance/Bank,
 * yet the list shows Finance first, so the first position is Bank. The tests cover validation of
 * new items, adding fields, editing values, moving and deleting fields from the contextual bar, a
 * remembered text size, and leaving with unsaved changes.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.velritor.mpv.tasks.vault.VaultActivity;
import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.tasks.vault.VaultMaintenanceActivity;
import com.velritor.mpv.tasks.vault.VaultMaintenanceAddFieldActivity;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class ItemTest extends AppTestBase {

    /**
     * Kept so each test can read the saved item back by its database row id.
     */
    private VaultItem bank;
    private VaultActivity vault;

    @Before
    public void storeItems() {
        registerAndLogOn();
        store("Mail", "Inbox", "user", "alice", "server", "imap.example.org");
        bank = store("Finance", "Bank", "user", "bob", "pin", "4321", "note", "old");
        vault = openVault();
    }

    private VaultMaintenanceActivity openBank() {
        // Position 0, 0 opens Bank, because the list orders "Finance: Bank" before "Mail: Inbox".
        tapItem(vault, 0, 0);
        return next(vault, VaultMaintenanceActivity.class);
    }

    /** A view of a field row as the list shows it once redrawn. */
    private View rowView(VaultMaintenanceActivity item, int row, int id) {
        // Runs posted main-looper work for a second so the list has redrawn. getChildAt then sees
        // current rows, and only rows that are laid out on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView rows = (ListView) item.findViewById(R.id.vaultDataList);
        return rows.getChildAt(row).findViewById(id);
    }

    private EditText valueField(VaultMaintenanceActivity item, int row) {
        return (EditText) rowView(item, row, R.id.vaultData_value);
    }

    private View prompt(VaultMaintenanceActivity item, int row) {
        return rowView(item, row, R.id.vaultData_prompt);
    }

    @Test
    public void addSavesACapitalisedItemAndTheListShowsIt() {
        shadowOf(vault).clickMenuItem(R.id.menu_home_add);
        VaultMaintenanceActivity add = next(vault, VaultMaintenanceActivity.class);
        AutoCompleteTextView category = (AutoCompleteTextView) add.findViewById(R.id.vaultCategory);
        // The category box suggests the existing categories in sorted order.
        assertEquals(Arrays.asList("Finance", "Mail"), Arrays.asList(category.getAdapter().getItem(0), category.getAdapter().getItem(1)));

        // A category without an item name is not saved; the screen stays open.
        type(add, R.id.vaultCategory, "games");
        shadowOf(add).clickMenuItem(R.id.menu_maintenance_save);
        assertFalse(add.isFinishing());
        // A name without a category is rejected as well, so the DAO still holds just the two
        // original items.
        type(add, R.id.vault_id, "chess club");
        type(add, R.id.vaultCategory, "");
        shadowOf(add).clickMenuItem(R.id.menu_maintenance_save);
        assertFalse(add.isFinishing());
        assertEquals(2, app.getDAO().readVaultItems().size());

        type(add, R.id.vaultCategory, "games");
        shadowOf(add).clickMenuItem(R.id.menu_maintenance_save);
        returnResult(vault, add);
        // Both typed values have their first letter capitalised before saving: "games" becomes
        // "Games" and "chess club" becomes "Chess club".
        assertEquals(Arrays.asList("Finance: Bank", "Games: Chess club", "Mail: Inbox"), listed(vault));
    }

    @Test
    public void addFieldReturnsTheTypedPromptsAsEmptyFieldsAndRemembersItsTextSize() {
        VaultMaintenanceActivity item = openBank();
        shadowOf(item).clickMenuItem(R.id.menu_vaultMaintenance_addField);
        VaultMaintenanceAddFieldActivity addField = next(item, VaultMaintenanceAddFieldActivity.class);
        ((SeekBar) addField.findViewById(R.id.vaultTextSize)).setProgress(6);
        idle();
        ListView rows = (ListView) addField.findViewById(R.id.vault_addField_List);
        AutoCompleteTextView prompt = (AutoCompleteTextView) rows.getChildAt(0).findViewById(R.id.vault_addfield_new_prompt);
        // Prompt suggestions come from the stored items, each prompt once: Inbox gives user and
        // server, and Bank adds pin and note without repeating user.
        assertEquals(Arrays.asList("user", "server", "pin", "note"), suggestions(prompt));

        shadowOf(addField).clickMenuItem(R.id.menu_maintenance_save);
        // Saving while the only prompt row is empty shows the missing-prompt message and does not
        // close the screen.
        assertEquals(string(R.string.msg_AddField_MissingPrompt), message(addField));
        assertFalse(addField.isFinishing());

        focus(addField, prompt);
        prompt.setText("email");
        shadowOf(addField).clickMenuItem(R.id.menu_maintenance_save);
        returnResult(item, addField);
        // Bank's three fields plus the new "email" row make four list entries.
        assertEquals(4, ((ListView) item.findViewById(R.id.vaultDataList)).getAdapter().getCount());

        shadowOf(item).clickMenuItem(R.id.menu_vaultMaintenance_addField);
        addField = next(item, VaultMaintenanceAddFieldActivity.class);
        // The add-field screen reopens at the text size chosen last time.
        assertEquals(6, ((SeekBar) addField.findViewById(R.id.vaultTextSize)).getProgress());
        rows = (ListView) addField.findViewById(R.id.vault_addField_List);
        float size = ((AutoCompleteTextView) rows.getChildAt(0).findViewById(R.id.vault_addfield_new_prompt)).getTextSize();
        assertEquals(16 * item.getResources().getDisplayMetrics().scaledDensity, size, 0.01);
        // Leaving with home adds nothing more, so only email is added to the three original
        // fields.
        shadowOf(addField).clickMenuItem(android.R.id.home);
        returnResult(item, addField);

        shadowOf(item).clickMenuItem(R.id.menu_maintenance_save);
        // The new field is saved with an empty value after the existing fields, in their original
        // order.
        assertEquals(Arrays.asList("user=bob", "pin=4321", "note=old", "email="), fields(app.getDAO().readVaultEntry(bank.getDbRowId())));
    }

    private ArrayList<String> suggestions(AutoCompleteTextView field) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++)
            result.add((String) field.getAdapter().getItem(i));
        return result;
    }

    @Test
    public void editSavesChangedValuesAndKeepsTheRowId() {
        VaultMaintenanceActivity item = openBank();
        assertEquals("Bank", text(item, R.id.vault_id));
        // Row 1 is pin, the second stored field.
        EditText pin = valueField(item, 1);
        assertEquals("4321", pin.getText().toString());
        focus(item, pin);
        pin.setText("9876");
        shadowOf(item).clickMenuItem(R.id.menu_maintenance_save);

        // The result intent carries the edited item's row id (-1 if missing), showing the save
        // updated Bank in place rather than adding an item.
        assertEquals(bank.getDbRowId(), shadowOf(item).getResultIntent().getLongExtra("DB_ROW_ID", -1));
        assertEquals(Arrays.asList("user=bob", "pin=9876", "note=old"), fields(app.getDAO().readVaultEntry(bank.getDbRowId())));
        returnResult(vault, item);
        assertEquals(Arrays.asList("Finance: Bank", "Mail: Inbox"), listed(vault));
        // The row's tag holds the refreshed VaultItem, so the new pin is visible without reopening
        // the item.
        assertEquals("9876", ((VaultItem) itemRow(vault, 0, 0).getTag()).getDataItems().get(1).getValue());
    }

    @Test
    public void contextualBarMovesAndDeletesFieldsSelectedByLongPressOnTheirPrompts() {
        VaultMaintenanceActivity item = openBank();
        // Fields start as user, pin, note. Moving rows 0 and 1 down gives note, user, pin; moving
        // row 2 up gives note, pin, user; deleting row 0 leaves pin, user, which is what is saved.
        longPress(prompt(item, 0));
        longPress(prompt(item, 1));
        click(item, string(R.string.menu_move_down));
        longPress(prompt(item, 2));
        click(item, string(R.string.menu_move_up));
        longPress(prompt(item, 0));
        click(item, string(R.string.menu_delete));
        shadowOf(item).clickMenuItem(R.id.menu_maintenance_save);
        assertEquals(Arrays.asList("pin=4321", "user=bob"), fields(app.getDAO().readVaultEntry(bank.getDbRowId())));
    }

    @Test
    public void textSizeChangesTheFieldsAndIsRemembered() {
        VaultMaintenanceActivity item = openBank();
        ((SeekBar) item.findViewById(R.id.vaultTextSize)).setProgress(6);
        idle();
        float density = item.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(16 * density, valueField(item, 0).getTextSize(), 0.01);
        shadowOf(item).clickMenuItem(R.id.menu_maintenance_save);
        returnResult(vault, item);

        VaultMaintenanceActivity again = openBank();
        // After saving, reopening the item restores both the seek bar position and the field text
        // size.
        assertEquals(6, ((SeekBar) again.findViewById(R.id.vaultTextSize)).getProgress());
        assertEquals(16 * density, valueField(again, 0).getTextSize(), 0.01);
    }

    @Test
    public void leavingWithUnsavedChangesSavesOnlyWithAutoSave() {
        VaultMaintenanceActivity item = openBank();
        // Without auto-save, leaving by home with a changed name finishes with result code 2, and
        // the stored name stays "Bank".
        type(item, R.id.vault_id, "Bank two");
        shadowOf(item).clickMenuItem(android.R.id.home);
        assertTrue(item.isFinishing());
        assertEquals(2, shadowOf(item).getResultCode());
        assertEquals("Bank", app.getDAO().readVaultEntry(bank.getDbRowId()).getVaultItemName());
        returnResult(vault, item);

        // commit writes the setting synchronously, so the screen opened next already sees
        // auto-save on.
        app.getSettings().edit().putBoolean(string(R.string.preference_AutoSave_Key), true).commit();
        item = openBank();
        type(item, R.id.vault_id, "Bank two");
        shadowOf(item).clickMenuItem(android.R.id.home);
        assertTrue(item.isFinishing());
        // With auto-save on, the same home press stores the changed name.
        assertEquals("Bank two", app.getDAO().readVaultEntry(bank.getDbRowId()).getVaultItemName());
    }
}
