/*
 * Stores saved accounts in the private SQLite database PlanComptableDB, table TableCompte,
 * building SQL strings whose values pass through escapeSql. saveAccount, deleteAccount and isSaved
 * each open the database, run their statement and close it, reassigning the shared database field
 * every time. createTable does no opening of its own, so openDatabase must run first, as
 * MainActivity's onCreate does. Rows are matched by the numero column alone.
 */
package com.zenrelix.plansyscohada;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class AccountDatabase {

    private final Context context;
    private SQLiteDatabase database;

    public AccountDatabase(Context context) {
        this.context = context;
    }

    /**
     * Removes each literal backslash-zero pair and doubles single quotes, so l'actif becomes
     * l''actif inside the quoted SQL literal.
     */
    private String escapeSql(String value) {
        return value.replace("\\0", "").replace("'", "''");
    }

    private void closeDatabase() {
        this.database.close();
    }

    public void openDatabase() {
        this.database = this.context.openOrCreateDatabase("PlanComptableDB", Context.MODE_PRIVATE, null);
    }

    public void saveAccount(Account account) {
        try {
            openDatabase();

            // The fixed-width year-to-second stamp makes string order in temps_ajout match time
            // order, which lets the favorites query sort newest first.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss", Locale.getDefault());

            dateFormat.setTimeZone(TimeZone.getDefault());



            String addedAt = dateFormat.format(new Date());
            // Values follow CREATE TABLE column order: null for code_entreprise, then classe,
            // numero, nom and temps_ajout.
            database.execSQL("INSERT OR REPLACE INTO TableCompte VALUES(null," + "'"
                    + escapeSql(account.getClassName()) +

                    "'," + "'"

                    + escapeSql(account.getNumber()) + "','" + escapeSql(account.getTitle()) + "','" + escapeSql(addedAt) + "');");

        } catch (Exception ex) {

        } finally {
            closeDatabase();
        }
    }

    public void createTable() {
        // Runs on whichever connection openDatabase last opened; IF NOT EXISTS turns repeated
        // launches into a no-op.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS TableCompte(code_entreprise BIGINT(20) PRIMARY KEY UNIQUE,classe VARCHAR(20),numero VARCHAR(200),nom VARCHAR(200),temps_ajout VARCHAR(50));");
    }

    public void deleteAccount(Account account) {
        Cursor cursor = null;
        try {
            openDatabase();
            // Looks for a row with this number before deleting; the DELETE then removes every row
            // that shares the number.
            cursor = database.rawQuery("SELECT * FROM TableCompte WHERE numero ='"
                    + escapeSql(account.getNumber()) + "'", null);

            if (cursor.moveToFirst()) {
                database.execSQL(
                        "DELETE FROM TableCompte WHERE numero='" + escapeSql(account.getNumber())
                                + "'");

            }

        } catch (SQLiteException ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    public boolean isSaved(Account account) {
        boolean result = false;
        try {
            openDatabase();
            // Any row with this number counts as saved; the cursor is closed on both branches
            // before the result is returned.
            Cursor queriedValues = database.rawQuery(
                    "SELECT * FROM TableCompte WHERE numero ='" + escapeSql(account.getNumber()) + "'", null);

            if (queriedValues.moveToFirst()) {
                queriedValues.close();
                result = true;
            } else {
                queriedValues.close();
            }
        } catch (SQLiteException ex) {
        } finally {
            // Null only when this object's first open failed.
            if (database != null) {
                closeDatabase();
            }
        }




        return result;
    }
}
