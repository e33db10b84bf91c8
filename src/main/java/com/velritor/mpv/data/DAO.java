/*
 * Stores vault items and a single registration record in a local SQLite database through a
 * DBHelper, turning rows to and from VaultItem and RegistrationInfo objects. Each item's
 * prompt/value pairs and the registration object are serialized to JSON with Gson. When the build
 * flag is set, they are also encrypted with a phrase built from the device id and registration
 * email before being written to a payload column. Callers must run open() or configureDB() before
 * any read or write, since every query goes through mDatabase. Most methods catch and log
 * exceptions and return an empty or default result instead of throwing.
 */
package com.velritor.mpv.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.velritor.mpv.BuildConfig;
import com.velritor.mpv.tasks.registration.RegistrationInfo;
import com.velritor.mpv.tasks.vault.VaultCategory;
import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.tasks.vault.VaultItemData;
import com.velritor.mpv.utility.MCrypt;
import com.velritor.mpv.utility.Utilities;
import com.velritor.mpv.utility.logger;

import java.util.ArrayList;

public class DAO {

    /**
     * Fixed at build time and read by both encryptPayload and decryptPayload, so payloads written
     * under one setting go through the other path when read after the flag changes.
     */
    public static final boolean DATABASE_ENCRYPTED = BuildConfig.DatabaseEncryption;
    public static final String DATABASE_NAME = "vault";
    /**
     * Static, yet set by each constructor, so the last DAO created decides its value.
     */
    public static int mAppVersion = 0;
    // registration table
    public static final String REGISTRATION_TABLE = "RegistrationTable";
    public static final String REGISTRATION_DB_ROW_ID_COL = "rowId";
    public static final String REGISTRATION_PAYLOAD_COL = "payload";
    /**
     * The *_POS indexes are cursor column positions and must match the order of the matching
     * *_COLUMNS array used as the query projection.
     */
    public static final int REGISTRATION_DB_ROW_ID_POS = 0;
    public static final int REGISTRATION_PAYLOAD_POS = 1;
    public static final String[] REGISTRATION_COLUMNS = {REGISTRATION_DB_ROW_ID_COL, REGISTRATION_PAYLOAD_COL,};
    // vault table
    public static final String VAULT_TABLE = "VaultTable";
    public static final String VAULT_DB_ROW_ID_COL = "rowId";
    public static final String VAULT_CATEGORY_COL = "category";
    public static final String VAULT_NAME_COL = "vaultItemName";
    /**
     * Not part of VAULT_COLUMNS, so reads never load it; it is only written and used in delete
     * filters.
     */
    public static final String VAULT_GARBAGE_COL = "garbage";
    public static final String VAULT_PAYLOAD_COL = "payload";
    public static final int VAULT_DB_ROW_ID_POS = 0;
    public static final int VAULT_CATEGORY_POS = 1;
    public static final int VAULT_NAME_POS = 2;
    public static final int VAULT_PAYLOAD_POS = 3;
    public static final String[] VAULT_COLUMNS = {VAULT_DB_ROW_ID_COL, VAULT_CATEGORY_COL, VAULT_NAME_COL, VAULT_PAYLOAD_COL,};
    /**
     * Member Variables
     */
    private SQLiteDatabase mDatabase;
    private DBHelper mDBHelper;
    /**
     * Cached key phrase; empty means getCryptographyPhrase has not built it yet.
     */
    private String mCryptographyPhrase = "";
    private Context mContext;

    /**
     * Builds the helper only; no database is opened until open() or configureDB() runs.
     */
    public DAO(Context context, int appVersion) {
        this.mContext = context;
        this.mAppVersion = appVersion;
        this.mDBHelper = new DBHelper(this.mContext, mAppVersion);
    }

    /**
     * Does nothing until open() has set mDatabase.
     */
    public void createDB() {
        if (mDatabase != null) {
            mDBHelper.createDB(mDatabase);
        }
    }

    public void dropDB() {
        if (mDatabase != null) {
            mDBHelper.dropDB(mDatabase);
        }
    }

    /**
     * Reuses a handle that is still open; getWritableDatabase may create the file and trigger
     * DBHelper's onCreate or onUpgrade.
     */
    public void open() throws SQLException {
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDBHelper.getWritableDatabase();
        }
    }

    /**
     * Closes through the helper; mDatabase keeps its reference, and the isOpen check in open()
     * lets a later call reopen it.
     */
    public void close() {
        mDBHelper.close();
    }

    /**
     * Groups the filtered items into categories in one pass, relying on the query's sort by
     * category so each category's rows are contiguous. Example: rows (Bank,a), (Bank,b), (Email,c)
     * give Bank [a,b], closed when c arrives with a different category, then Email [c] after the
     * loop. Items failing hasFilter are skipped before grouping, so a category with no matching
     * items never appears.
     */
    public ArrayList<VaultCategory> readCategoriesList(String filter) {
        Cursor cursor = null;
        ArrayList<VaultCategory> categories = new ArrayList<VaultCategory>();

        try {
            logger.debugFlow(this.getClass(), "starting");
            String cols = TextUtils.join(", ", VAULT_COLUMNS);
            String sql = "Select " + cols + " from " + VAULT_TABLE + " order by " + VAULT_CATEGORY_COL + " , " + VAULT_NAME_COL;
            cursor = mDatabase.rawQuery(sql, null);
            cursor.moveToFirst();
            String prevCategory = "";
            boolean first = true;
            VaultCategory category = null;
            while (!cursor.isAfterLast()) {
                VaultItem vaultItem = MapVaultItemCursorToEntry(cursor);
                if (!vaultItem.hasFilter(filter)) {
                    cursor.moveToNext();
                    continue;
                }
                if (first) {
                    prevCategory = vaultItem.getCategory();
                    first = false;
                }
                // A category change closes the current group; the comparison ignores case, so
                // adjacent names differing only in case fall into one group.
                if (!prevCategory.equalsIgnoreCase(vaultItem.getCategory())) {
                    categories.add(category);
                    category = null;
                    prevCategory = vaultItem.getCategory();
                }
                if (category == null) {
                    category = new VaultCategory();
                    category.setCategoryName(vaultItem.getCategory());
                }
                category.getVaultItems().add(vaultItem);
                cursor.moveToNext();
            }
            // Adds the last open group, which no later category change closes; category is null
            // when nothing matched the filter.
            if (category != null && !category.getVaultItems().isEmpty()) {
                categories.add(category);
            }
            cursor.close();
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return categories;
    }

    /**
     * Returns each distinct category name once, sorted; the list is empty when the table has no
     * rows.
     */
    public ArrayList<String> readCategoriesNames() {
        Cursor cursor = null;
        ArrayList<String> categories = new ArrayList<String>();

        try {
            logger.debugFlow(this.getClass(), "starting");
            String sql = "Select distinct " + VAULT_CATEGORY_COL + " from " + VAULT_TABLE + " order by " + VAULT_CATEGORY_COL;
            cursor = mDatabase.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    String categoryName = cursor.getString(0);
                    categories.add(categoryName);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return categories;
    }

    /**
     * Loads every vault row, decrypted and parsed, in category then name order.
     */
    public ArrayList<VaultItem> readVaultItems() {
        Cursor cursor = null;
        ArrayList<VaultItem> result = new ArrayList<VaultItem>();
        try {
            logger.debugFlow(this.getClass(), "starting");
            String cols = TextUtils.join(", ", VAULT_COLUMNS);
            String sql = "Select " + cols + " from " + VAULT_TABLE + " order by " + VAULT_CATEGORY_COL + " , " + VAULT_NAME_COL;
            cursor = mDatabase.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VaultItem vaultItem = MapVaultItemCursorToEntry(cursor);
                result.add(vaultItem);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

    /**
     * Returns an empty VaultItem rather than null when no row has this id.
     */
    public VaultItem readVaultEntry(long rowId) {
        Cursor cursor = null;
        VaultItem entry = new VaultItem();
        try {
            logger.debugFlow(this.getClass(), "starting");
            cursor = mDatabase.query(VAULT_TABLE, VAULT_COLUMNS, VAULT_DB_ROW_ID_COL + " = " + rowId, null,
                    null, null, null);
            if (cursor.moveToFirst()) {
                entry = MapVaultItemCursorToEntry(cursor);
            }
            cursor.close();
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return entry;
    }

    /**
     * Looks up by name with a bound argument; if several rows share the name, the first one the
     * cursor returns is used.
     */
    public VaultItem readVaultItemEntry(String vaultItemName) {
        Cursor cursor = null;
        VaultItem entry = new VaultItem();
        try {
            String[] args = {vaultItemName};
            logger.debugFlow(this.getClass(), "starting");
            cursor = mDatabase.query(VAULT_TABLE, VAULT_COLUMNS, "vaultItemName = ?", args, null, null, null);
            if (cursor.moveToFirst()) {
                entry = MapVaultItemCursorToEntry(cursor);
            }
            cursor.close();
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return entry;
    }

    /**
     * Collects each prompt string across all items once, in the order first seen; contains() scans
     * the list, so the cost grows with the square of the prompt count.
     */
    public ArrayList<String> readPrompts() {
        Cursor cursor = null;
        ArrayList<String> result = new ArrayList<String>();
        try {
            logger.debugFlow(this.getClass(), "starting");
            String cols = TextUtils.join(", ", VAULT_COLUMNS);
            String sql = "Select " + cols + " from " + VAULT_TABLE;
            cursor = mDatabase.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VaultItem vaultItem = MapVaultItemCursorToEntry(cursor);
                for (VaultItemData data : vaultItem.getDataItems()) {
                    if (!result.contains(data.getPrompt())) {
                        result.add(data.getPrompt());
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

    /**
     * Reads one row at the cursor's current position. The payload is decrypted, then parsed as a
     * JSON array of maps whose "prompt" and "value" keys become data items. A payload that
     * decrypts to an empty string parses to null with Gson, leaving the item with no data; a parse
     * error is logged and the partly filled item is returned.
     */
    private VaultItem MapVaultItemCursorToEntry(Cursor cursor) {
        VaultItem vaultItem = new VaultItem();
        try {
            long rowId = cursor.getLong(VAULT_DB_ROW_ID_POS);
            String categoryName = cursor.getString(VAULT_CATEGORY_POS);
            String vaultItemName = cursor.getString(VAULT_NAME_POS);
            String payload = cursor.getString(VAULT_PAYLOAD_POS);
            payload = decryptPayload(payload);
            vaultItem.setDbRowId(rowId);
            vaultItem.setCategory(categoryName);
            vaultItem.setVaultItemName(vaultItemName);
            Gson gson = new Gson();
            @SuppressWarnings("unchecked")
            ArrayList<LinkedTreeMap<String, String>> itemsJson = gson.fromJson(payload, ArrayList.class);
            if (itemsJson != null) {
                for (LinkedTreeMap<String, String> dataMap : itemsJson) {
                    String prompt = dataMap.get("prompt");
                    String value = dataMap.get("value");
                    vaultItem.dataItemAdd(prompt, value);
                }
            }
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return vaultItem;
    }

    /**
     * Writes an item: a negative row id means insert, otherwise update by id. The data items are
     * serialized as a JSON array and encrypted before being stored. Saving always clears the
     * garbage flag, so an item saved between markVaultGarbageEntries and deleteVaultGarbageEntries
     * survives the delete. Invalid items are returned unchanged without touching the database.
     */
    public VaultItem saveVaultEntry(VaultItem entry) {
        try {
            logger.debugFlow(this.getClass(), "starting");
            long rowId;
            if (!entry.isValid()) {
                logger.debug1(this.getClass(), "Invalid vault Item Passed, Save Skipped.");
            } else {
                Gson gson = new Gson();
                String rawPayload = gson.toJson(entry.getDataItems(), ArrayList.class);
                String payload = encryptPayload(rawPayload);
                ContentValues values = new ContentValues();
                values.put(VAULT_CATEGORY_COL, entry.getCategory());
                values.put(VAULT_NAME_COL, entry.getVaultItemName());
                values.put(VAULT_GARBAGE_COL, false);
                values.put(VAULT_PAYLOAD_COL, payload);
                if (entry.getDbRowId() < 0) {
                    logger.debugFlow(this.getClass(), "insert");
                    // insert returns -1 on failure, and that value is stored on the entry, so a
                    // failed insert leaves it marked as unsaved.
                    rowId = mDatabase.insert(VAULT_TABLE, null, values);
                    if (rowId == -1) {
                        logger.error(this.getClass(), "Vault Item UpdateInsert failed.");
                    }
                    entry.setDbRowId(rowId);
                } else {
                    logger.debugFlow(this.getClass(), "update");
                    // Here rowId holds the count of changed rows, not an id; 0 means no row had
                    // this id.
                    rowId = mDatabase.update(VAULT_TABLE, values, VAULT_DB_ROW_ID_COL + "=" +
                            entry.getDbRowId(), null);
                    if (rowId == 0) {
                        logger.error(this.getClass(), "Vault Item Update failed.");
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
            // Any exception marks the entry unsaved, so the next save attempts an insert.
            entry.setDbRowId(-1);
        }
        return entry;
    }

    /**
     * Sets the garbage flag on every row at once, with no filter.
     */
    public boolean markVaultGarbageEntries(boolean markAsGarbage) {
        boolean result = false;
        try {
            logger.debugFlow(this.getClass(), "starting");
            ContentValues cv = new ContentValues();
            cv.put(VAULT_GARBAGE_COL, markAsGarbage);
            mDatabase.update(VAULT_TABLE, cv, null, null);
            result = true;
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

    public boolean deleteVaultAllEntries() {
        boolean result = false;
        try {
            logger.debugFlow(this.getClass(), "starting");
            mDatabase.delete(VAULT_TABLE, null, null);
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

    /**
     * Deletes each item by row id in list order and stops at the first failure, returning false;
     * rows deleted before it stay deleted. An empty list returns true.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean deleteVaultEntries(ArrayList<VaultItem> vaultItems) {
        boolean result = true;
        logger.debugFlow(this.getClass(), "Starting");
        for (VaultItem vaultItem : vaultItems) {
            result = deleteVaultEntry(vaultItem.getDbRowId());
            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns true even when no row matched, since only an exception counts as failure.
     */
    public boolean deleteVaultEntry(long dbRowId) {
        boolean result;
        try {
            logger.debug2(this.getClass(), "Deleting Vault Item %d", dbRowId);
            mDatabase.delete(VAULT_TABLE, VAULT_DB_ROW_ID_COL + " = " + dbRowId, null);
            result = true;
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
            result = false;
        }
        return result;
    }

    public boolean deleteVaultGarbageEntries() {
        boolean result = false;
        try {
            logger.debugFlow(this.getClass(), "starting");
            String where = VAULT_GARBAGE_COL + "= ?";
            // A true flag is stored as 1 in SQLite, so this matches the rows flagged by
            // markVaultGarbageEntries(true).
            String[] args = {"1"};
            mDatabase.delete(VAULT_TABLE, where, args);
            result = true;
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

    // This returns empty entry if none exists
    public RegistrationInfo readRegistrationEntry() {
        Cursor cursor = null;
        RegistrationInfo entry = new RegistrationInfo();

        try {
            logger.debugFlow(this.getClass(), "starting");
            cursor = mDatabase.query(REGISTRATION_TABLE, REGISTRATION_COLUMNS, null, null, null, null, null);
            cursor.moveToFirst();
            // Only a table holding exactly one row is read; with zero or several rows the default
            // entry is returned.
            if (cursor.getCount() == 1) {
                entry = MapRegistrationToEntry(cursor);
            }
            cursor.close();
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return entry;
    }

    /**
     * The whole RegistrationInfo is stored as one JSON payload; a payload that parses to null
     * yields a fresh default entry without a row id.
     */
    private RegistrationInfo MapRegistrationToEntry(Cursor registrationCursor) {
        RegistrationInfo entry = new RegistrationInfo();
        try {
            logger.debugFlow(this.getClass(), "starting");
            long rowId = registrationCursor.getLong(REGISTRATION_DB_ROW_ID_POS);
            String payload = registrationCursor.getString(REGISTRATION_PAYLOAD_POS);
            payload = decryptPayload(payload);
            Gson gson = new Gson();
            entry = gson.fromJson(payload, RegistrationInfo.class);
            if (entry == null) {
                entry = new RegistrationInfo();
            } else {
                entry.setDbRowId(rowId);
            }
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return entry;
    }

    /**
     * Keeps at most one registration row by deleting all rows before inserting, which matches
     * readRegistrationEntry's one-row check. The row id set on the entry is -1 if the insert
     * fails.
     */
    public RegistrationInfo saveRegistrationEntry(RegistrationInfo entry) {
        try {
            logger.debugFlow(this.getClass(), "starting");
            mDatabase.delete(REGISTRATION_TABLE, null, null);
            Gson gson = new Gson();
            String payload = gson.toJson(entry);
            ContentValues values = new ContentValues();
            values.put(REGISTRATION_PAYLOAD_COL, encryptPayload(payload));
            logger.debugFlow(this.getClass(), "insert");
            long rowId = mDatabase.insert(REGISTRATION_TABLE, null, values);
            entry.setDbRowId(rowId);
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return entry;
    }

    public boolean deleteRegistrationEntry() {
        boolean result = false;
        try {
            logger.debugFlow(this.getClass(), "starting");
            mDatabase.delete(REGISTRATION_TABLE, null, null);
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

    /**
     * Opens the database and creates the tables when the handle isn't open or either table is
     * missing. The CREATE statements use IF NOT EXISTS, so an existing table is left as it is when
     * only the other one is created.
     */
    public void configureDB() {
        boolean createDatabase;
        try {
            open();
            createDatabase = (mDatabase == null || !mDatabase.isOpen());
            if (!createDatabase) {
                createDatabase = !tableExist(REGISTRATION_TABLE);
            }
            if (!createDatabase) {
                createDatabase = !tableExist(VAULT_TABLE);
            }
            if (createDatabase) {
                createDB();
            }

        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /**
     * Queries sqlite_master by exact name with a bound argument; any matching row means the table
     * exists, and an exception reports false.
     */
    public boolean tableExist(String tableName) {
        boolean exist = false;
        try {
            Cursor cursor = mDatabase.rawQuery(
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
            if (cursor != null) {
                if (cursor.getCount() < 1) {
                    exist = false;
                    cursor.close();
                } else {
                    exist = true;
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return exist;
    }

    /**
     * Joins integers with commas, e.g. [3, 7, 12] gives "3,7,12"; an empty list gives an empty
     * string.
     */
    @SuppressWarnings("unused")
    private String getCommaSepString(ArrayList<Integer> list) {
        StringBuilder inArgs = new StringBuilder();
        for (Integer item : list) {
            if (inArgs.length() > 0) {
                inArgs.append(",");
            }
            inArgs.append(String.valueOf(item));
        }
        return inArgs.toString();
    }

    /**
     * Passes the text through unchanged when DATABASE_ENCRYPTED is false; encryptData catches its
     * own errors and returns "", so a failed encryption stores an empty payload.
     */
    private String encryptPayload(String rawPayload) {
        String payload = rawPayload;
        try {
            if (DAO.DATABASE_ENCRYPTED) {
                payload = encryptData(rawPayload);
            }
        } catch (Exception ex) {
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return payload;
    }

    /**
     * Mirrors encryptPayload; a failed decryption yields "", which the row mappers treat as no
     * data.
     */
    private String decryptPayload(String rawPayload) {
        String payload = rawPayload;
        try {
            if (DAO.DATABASE_ENCRYPTED) {
                payload = decryptData(rawPayload);
            }
        } catch (Exception ex) {
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return payload;
    }


    /**
     * Builds the phrase on first use from the device id followed by the registration email, or
     * "unregistered" when no email is found, and caches it for this instance. Since it is never
     * rebuilt, a registration made after the first use doesn't change the phrase this DAO uses.
     */
    public String getCryptographyPhrase() {
        if (mCryptographyPhrase.isEmpty()) {
            String user = Utilities.getDeviceRegistrationEmail(mContext);
            if (user.isEmpty()) {
                user = "unregistered";
            }
            mCryptographyPhrase = Utilities.getDeviceId(mContext) + user;
        }
        return mCryptographyPhrase;
    }

    public String encryptData(String decryptedData) {
        String result = "";
        try {
            String secret = getCryptographyPhrase();
            MCrypt mcrypt = new MCrypt(secret);
            // The cipher output is stored as a hex string, and decryptData passes that stored
            // string straight to MCrypt.decrypt.
            result = MCrypt.bytesToHex(mcrypt.encrypt(decryptedData));
        } catch (Exception ex) {
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

    public String decryptData(String encryptedData) {
        String result = "";
        try {
            String secret = getCryptographyPhrase();
            MCrypt mcrypt = new MCrypt(secret);
            // new String decodes the decrypted bytes with the platform default charset.
            result = new String(mcrypt.decrypt(encryptedData));
        } catch (Exception ex) {
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }
}
