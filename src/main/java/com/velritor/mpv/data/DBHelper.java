/*
 * Opens the "vault" SQLite database under the given app version and supplies the SQL that creates
 * and drops its two tables. DAO calls createDB and dropDB with its open handle; onCreate does
 * nothing, so a new database has no tables until DAO.configureDB finds them missing.
 */
package com.velritor.mpv.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velritor.mpv.utility.logger;

public class DBHelper extends SQLiteOpenHelper {

    private int mAppVersion = 0;

    public DBHelper(Context context, int appVersion) {
        // The version given to SQLiteOpenHelper decides when onUpgrade runs: a stored version
        // lower than appVersion triggers it on open.
        super(context, DAO.DATABASE_NAME, null, appVersion);
        this.mAppVersion = appVersion;
    }

    // Tables are created through createDB, called from DAO.configureDB
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    private static final String CREATE_REGISTRATION_TABLE =
            "CREATE TABLE IF NOT EXISTS RegistrationTable(rowId INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " payload TEXT)";
    private static final String CREATE_VAULT_TABLE = "CREATE TABLE IF NOT EXISTS  VaultTable(" +
            "rowId INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, vaultItemName TEXT, garbage" +
            " BOOLEAN, payload TEXT)";

    /**
     * Runs both statements in order; an exception in the first skips the second and is only
     * logged.
     */
    public void createDB(SQLiteDatabase db) {
        try {
            logger.debug1(this.getClass(), "SQL: " + CREATE_REGISTRATION_TABLE);
            db.execSQL(CREATE_REGISTRATION_TABLE);

            logger.debug1(this.getClass(), "SQL: " + CREATE_VAULT_TABLE);
            db.execSQL(CREATE_VAULT_TABLE);
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /**
     * Unlike createDB, this lets SQL errors propagate to the caller.
     */
    public void dropDB(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + DAO.REGISTRATION_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DAO.VAULT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            logger.debug1(this.getClass(), "Database Upgrade from %d to Version %d", oldVersion, newVersion);
            int currentVersion = oldVersion;
            while (currentVersion < newVersion) {
                currentVersion++;
            }

        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }

    }

}
