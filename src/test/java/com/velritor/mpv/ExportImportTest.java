/*
 * Drives export, import and the file manager as a user would, from the vault list's menu. Each
 * test starts logged on with two stored items, Bank under Finance and Inbox under Mail, with the
 * list showing. Export and import screens are reached with next, and folders and files are picked
 * in a FileMgrActivity whose result returnResult hands back. Background work is waited out before
 * the status line is read. Files live under an MPV folder in the public Downloads directory.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velritor.mpv.tasks.filemgr.FileMgrActivity;
import com.velritor.mpv.tasks.vault.VaultActivity;
import com.velritor.mpv.tasks.vaultExport.ExportActivity;
import com.velritor.mpv.tasks.vaultExport.ExportFile;
import com.velritor.mpv.tasks.vaultimport.ImportActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ExportImportTest extends AppTestBase {

    private VaultActivity vault;
    private File appFolder;

    @Before
    public void storeItemsAndShowTheList() {
        registerAndLogOn();
        store("Finance", "Bank", "user", "bob");
        store("Mail", "Inbox", "user", "alice");
        vault = openVault();
        // The folder that export and the file manager are expected to start in.
        appFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MPV");
    }

    private String todaysExport() {
        // The file name export is expected to propose, built from today's date as year-month-day,
        // so a second export on the same day collides with the first.
        return "Export_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";
    }

    private ExportActivity openExport() {
        shadowOf(vault).clickMenuItem(R.id.menu_home_export);
        return next(vault, ExportActivity.class);
    }

    /**
     * Submits, waits for the background work and its progress dialog, then returns the status
     * line, or "" when none is shown.
     */
    private String submitExport(ExportActivity export) {
        click(export, string(R.string.submit));
        waitForProgress();
        return message(export);
    }

    /** The file manager's rows as shown: names, folders ending in "/". */
    private ArrayList<String> rows(FileMgrActivity files) {
        ListView list = files.getListView();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fileMgrRowName)).getText().toString());
        return names;
    }

    private void tapRow(FileMgrActivity files, String name) {
        ListView list = files.getListView();
        int position = rows(files).indexOf(name);
        // The position also serves as the row id; the row view is built fresh because it may not
        // be on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void exportWritesTheItemsEncryptedWithTheKeyPhrase() throws Exception {
        ExportActivity export = openExport();
        assertEquals(appFolder.getPath(), text(export, R.id.exportFolder));
        // With no key phrase, the export stops and shows the phrase message.
        assertEquals(string(R.string.msg_Export_phraseInvalid), submitExport(export));

        type(export, R.id.exportKeyPhrase, "open sesame");
        submitExport(export);
        assertTrue(export.isFinishing());
        // A successful export finishes with result code 1.
        assertEquals(1, shadowOf(export).getResultCode());
        String body = new String(Files.readAllBytes(new File(appFolder, todaysExport()).toPath()), "UTF-8");
        // The app name is written as plain text while an item value such as "alice" is not, which
        // shows the items are stored encrypted.
        assertTrue(body.contains("\"appname\":\"MPV\""));
        assertFalse(body.contains("alice"));

        export = openExport();
        type(export, R.id.exportKeyPhrase, "open sesame");
        // With the same phrase and the same default name as the first export, the existing file
        // blocks this one.
        assertEquals(string(R.string.msg_Export_FileExists), submitExport(export));
        type(export, R.id.exportFilename, "");
        // An empty file name is refused with its own message.
        assertEquals(string(R.string.msg_Export_EmptyFilename), submitExport(export));
        type(export, R.id.exportFilename, todaysExport());
        ((android.widget.CheckBox) export.findViewById(R.id.exportOverwrite)).setChecked(true);
        submitExport(export);
        assertTrue(export.isFinishing());
    }

    @Test
    public void exportGoesToTheFolderPickedInTheFileManager() {
        ExportActivity export = openExport();
        click(export, string(R.string.select_button));
        FileMgrActivity files = next(export, FileMgrActivity.class);
        // The file manager opens in the folder shown on the export screen.
        assertEquals(appFolder.getPath(), text(files, R.id.filemgrCurrentDirectory));

        files.findViewById(R.id.fileMgrAddButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fileMgr_New_Directory)).setText("backup");
        dialog.findViewById(R.id.fileMgr_Save_Directory_Button).performClick();
        // The new folder appears at once as the only row, since nothing else is in the MPV folder
        // in this test.
        assertEquals(Arrays.asList("backup/"), rows(files));
        // Tapping a folder enters it, so submit hands back backup as the chosen folder.
        tapRow(files, "backup/");
        click(files, string(R.string.submit));
        returnResult(export, files);

        File backup = new File(appFolder, "backup");
        assertEquals(backup.getPath(), text(export, R.id.exportFolder));

        click(export, string(R.string.select_button));
        files = next(export, FileMgrActivity.class);
        // A long press on the folder row finishes the file manager, and the export folder stays
        // backup.
        longPress(files.getListView().getChildAt(rows(files).indexOf("backup/")));
        returnResult(export, files);
        assertEquals(backup.getPath(), text(export, R.id.exportFolder));

        // With storage unmounted, Select only shows the invalid-folder message and starts no file
        // manager.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(export, string(R.string.select_button));
        assertEquals(string(R.string.msg_Export_InvalidFolder), message(export));
        assertNull(shadowOf(export).getNextStartedActivity());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        type(export, R.id.exportKeyPhrase, "open sesame");
        submitExport(export);
        // The export lands in the picked folder and not in the default one.
        assertTrue(new File(backup, todaysExport()).exists());
        assertFalse(new File(appFolder, todaysExport()).exists());
    }

    @Test
    public void fileManagerListsFilteredFilesGoesIntoAndUpFoldersAndCancels() throws Exception {
        // Creates one folder holding an .mpv file, plus a .jpg file and an upper-case .TXT file in
        // the MPV folder.
        new File(appFolder, "old").mkdirs();
        new File(appFolder, "old/vault.mpv").createNewFile();
        new File(appFolder, "photo.jpg").createNewFile();
        new File(appFolder, "notes.TXT").createNewFile();

        shadowOf(vault).clickMenuItem(R.id.menu_home_import);
        ImportActivity importer = next(vault, ImportActivity.class);
        click(importer, string(R.string.select_button));
        FileMgrActivity files = next(importer, FileMgrActivity.class);
        // The import picker shows folders and only the files its extension filter passes.
        // photo.jpg is left out, notes.TXT passes despite its case, and the folder is listed
        // before the file.
        assertEquals(Arrays.asList("old/", "notes.TXT"), rows(files));
        tapRow(files, "old/");
        // Entering old/ lists its .mpv file, so that extension passes too.
        assertEquals(Arrays.asList("vault.mpv"), rows(files));
        // The back button goes up one level, back to the MPV folder.
        click(files, string(R.string.filemgr_back));
        assertEquals(appFolder.getPath(), text(files, R.id.filemgrCurrentDirectory));
        files.findViewById(R.id.fileMgrCancelButton).performClick();
        // Cancel finishes with result code 2, and the import path stays empty once that result is
        // handed back.
        assertEquals(2, shadowOf(files).getResultCode());
        returnResult(importer, files);
        assertEquals("", text(importer, R.id.importFileUrl));

        click(importer, string(R.string.select_button));
        files = next(importer, FileMgrActivity.class);
        // Tapping a file, unlike a folder, picks it and finishes the file manager with its path.
        tapRow(files, "notes.TXT");
        returnResult(importer, files);
        assertEquals(new File(appFolder, "notes.TXT").getPath(), text(importer, R.id.importFileUrl));
    }

    private String submitImport(ImportActivity importer) {
        click(importer, string(R.string.submit));
        // Import runs in the background and shows a processing message meanwhile, so waiting until
        // that message changes or the screen finishes gives the outcome.
        waitFor(() -> !message(importer).equals(string(R.string.msg_Import_Processing)) || importer.isFinishing());
        return message(importer);
    }

    @Test
    public void importReadsAnExportWithItsPhraseAndCanReplaceAllItems() throws Exception {
        // Builds an export of the stored Bank item with its first value changed to "carol",
        // encrypted under "right phrase", so that a successful import shows in the data.
        ExportFile exportFile = new ExportFile();
        exportFile.setVaultItems(new ArrayList<>(Arrays.asList(app.getDAO().readVaultItemEntry("Bank"))));
        exportFile.getVaultItems().get(0).getDataItems().get(0).setValue("carol");
        appFolder.mkdirs();
        File file = new File(appFolder, "vault.mpv");
        try (FileWriter out = new FileWriter(file)) {
            out.write(exportFile.buildExportBody("right phrase"));
        }

        shadowOf(vault).clickMenuItem(R.id.menu_home_import);
        ImportActivity importer = next(vault, ImportActivity.class);
        // Submitting before any file is picked gives the missing-file message.
        assertEquals(string(R.string.msg_Import_File_Missing), submitImport(importer));
        click(importer, string(R.string.select_button));
        FileMgrActivity files = next(importer, FileMgrActivity.class);
        tapRow(files, "vault.mpv");
        returnResult(importer, files);
        // A picked file with no phrase gives the phrase message.
        assertEquals(string(R.string.msg_Import_Phrase_Invalid), submitImport(importer));
        type(importer, R.id.importKeyPhrase, "wrong phrase");
        // A wrong phrase makes the file unreadable, and the vault list is left as it was.
        assertEquals(string(R.string.msg_Import_InvalidFile), submitImport(importer));
        assertEquals(Arrays.asList("Finance: Bank", "Mail: Inbox"), listed(vault));

        type(importer, R.id.importKeyPhrase, "right phrase");
        // With replace-all chosen, the imported items take the place of every stored one.
        click(importer, string(R.string.import_replace_all));
        submitImport(importer);
        assertTrue(importer.isFinishing());
        // The vault list gets the import's result, then shows only the imported Bank, with Inbox
        // gone and the imported value in place.
        returnResult(vault, importer);
        assertEquals(Arrays.asList("Finance: Bank"), listed(vault));
        assertEquals("carol", app.getDAO().readVaultItemEntry("Bank").getDataItems().get(0).getValue());
    }
}
