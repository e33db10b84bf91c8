/*
 * Checks how DBImport turns outside data into vault items in the app's database. CSV files take
 * their item name, category and field prompts from the header row, and one malformed row rejects
 * the whole file. The detail-merge options decide how the fields of an existing item with the same
 * category and name are combined. An ExportFile body can be imported back only with the phrase it
 * was built with. Content goes in through a temporary file, and the vault is read back as one flat
 * string per item, so a single list comparison covers the whole stored state.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.tasks.vaultExport.ExportFile;
import com.velritor.mpv.tasks.vaultimport.DBImport;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class ImportRulesTest extends AppTestBase {

    /**
     * Each call makes a new temp file, and FileWriter writes in the platform default charset.
     * Try-with-resources closes the writer before the path is returned, so the content is flushed
     * before the importer reads it.
     */
    private File write(String content) throws Exception {
        File file = File.createTempFile("import", ".txt");
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Returns ProcessImportFile's success flag. A phrase is passed even for plain CSV content;
     * only the export test relies on it.
     */
    private boolean importFile(String content, String phrase) throws Exception {
        return new DBImport(app).ProcessImportFile(write(content).getPath(), phrase);
    }

    /**
     * Each item becomes "category/name" followed by its fields, joined by single spaces, for
     * example "Finance/Bank user=bob pin=1111". The list keeps readVaultItems' order.
     */
    private ArrayList<String> stored() {
        ArrayList<String> result = new ArrayList<>();
        for (VaultItem item : app.getDAO().readVaultItems()) {
            ArrayList<String> line = fields(item);
            line.add(0, item.getCategory() + "/" + item.getVaultItemName());
            result.add(String.join(" ", line));
        }
        return result;
    }

    @Test
    public void csvRowsBecomeItemsUnderTheHeaderPrompts() throws Exception {
        // The title column becomes the item name and the category column the category; each
        // further column name ("user") becomes a field prompt.
        assertTrue(importFile("title,category,user\nBank,Finance,bob\n", "x"));
        assertEquals(Arrays.asList("Finance/Bank user=bob"), stored());
    }

    @Test
    public void csvQuotedLastFieldsMissingNamesAndCategoriesAndEmptyValues() throws Exception {
        assertTrue(importFile("title,category,user,url\n\"Mail\",\"Web\",\"ann\",\"\"\n\"\",\"\",\"joe\",\"x.org\"\n", "x"));
        assertEquals(Arrays.asList("Web/Mail user=ann", "uncategorized/CSV Line 2 user=joe url=x.org"), stored());
    }

    @Test
    public void csvRowWithMoreFieldsThanTheHeaderRejectsTheFile() throws Exception {
        // The second data row has three fields against two header columns. The import returns
        // false, and even the valid first row is not kept.
        assertFalse(importFile("title,category\nBank,Finance\nCard,Finance,extra\n", "x"));
        assertTrue(stored().isEmpty());
    }

    /**
     * Imports a single Finance/Bank item, built from alternating prompts and values, with the
     * given merge options, and requires the import to succeed.
     */
    private void importItem(int mergeOption, boolean replaceAll, String... promptsAndValues) {
        VaultItem item = item("Finance", "Bank", promptsAndValues);
        DBImport importer = new DBImport(app);
        importer.setOptionDetailMerge(mergeOption);
        importer.setOptionReplaceAll(replaceAll);
        assertTrue(importer.processImportVaultItems(new ArrayList<>(Arrays.asList(item))));
    }

    @Test
    public void mergeKeepsCurrentKeepsImportedOrReplacesAllFieldsAndReplaceAllDropsOtherItems() {
        store("Finance", "Bank", "user", "bob", "pin", "1111");
        store("Mail", "Inbox", "user", "alice");

        // KeepCurrent matches "USER" to the stored "user" regardless of case and keeps bob; a
        // prompt the item lacks (url) is appended after the existing fields.
        importItem(DBImport.DetailOption_KeepCurrent, false, "USER", "carol", "url", "bank.example");
        assertEquals(Arrays.asList("Finance/Bank user=bob pin=1111 url=bank.example", "Mail/Inbox user=alice"), stored());

        // KeepImport takes both the imported value and its prompt spelling ("USER") in the same
        // position, and leaves pin and url as they were.
        importItem(DBImport.DetailOption_KeepImport, false, "USER", "carol");
        assertEquals(Arrays.asList("Finance/Bank USER=carol pin=1111 url=bank.example", "Mail/Inbox user=alice"), stored());

        // ReplaceAllDetail drops every existing field of Bank, so only the imported code=9
        // remains.
        importItem(DBImport.DetailOption_ReplaceAllDetail, false, "code", "9");
        assertEquals(Arrays.asList("Finance/Bank code=9", "Mail/Inbox user=alice"), stored());

        // With replace-all on, Mail/Inbox is removed because it is not in the import. KeepCurrent
        // then keeps the stored code=9 over the imported 1.
        importItem(DBImport.DetailOption_KeepCurrent, true, "code", "1");
        assertEquals(Arrays.asList("Finance/Bank code=9"), stored());
    }

    @Test
    public void exportPayloadOnlyOpensWithItsPhrase() throws Exception {
        store("Finance", "Bank", "user", "bob");
        ExportFile export = new ExportFile();
        export.setVaultItems(app.getDAO().readVaultItems());
        String body = export.buildExportBody("right phrase");
        // The vault is emptied so that only a successful import can bring Bank back.
        app.getDAO().deleteVaultAllEntries();

        assertFalse(body.contains("bob"));
        // A wrong phrase fails and leaves the vault empty; the following right-phrase import
        // restores the item exactly.
        assertFalse(importFile(body, "wrong phrase"));
        assertTrue(stored().isEmpty());
        assertTrue(importFile(body, "right phrase"));
        assertEquals(Arrays.asList("Finance/Bank user=bob"), stored());
    }
}
