/*
 * Keeps a billing's pending purchases and unsent log texts in one SQLite file whose purchase table
 * is built from the column names the subclass passes, the first being its text primary key.
 * Subclasses write through putPurchase with values in that same order, and reads return rows as
 * string arrays sorted by rowid. Every data method is synchronized on the instance, so calls on
 * one object do not interleave.
 */
package com.daldavel.module.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of a billing: pending purchases (id plus the store's columns, read back in
 * column order, oldest first) and the logs still to be sent (one JSON text each).
 */
public class InAppDatabase {
    private static final String TABLE_PURCHASE = "purchase";
    private static final String TABLE_LOG = "log";
    private static final String COLUMN_LOG = "log";

    private final String[] columns;
    private final SQLiteOpenHelper helper;
    private final SQLiteDatabase db;

    protected InAppDatabase(Context context, String name, final String... purchaseColumns) {
        columns = purchaseColumns;
        // Schema version 1 with an empty onUpgrade, and onCreate runs only when the file has no
        // tables yet, so changing a subclass's column list does not alter a table that already
        // exists.
        helper = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_PURCHASE + " (" + columns[0] + " TEXT PRIMARY KEY");
                for (int i = 1; i < columns.length; i++) {
                    sql.append(", ").append(columns[i]).append(" TEXT");
                }
                db.execSQL(sql.append(")").toString());
                db.execSQL("CREATE TABLE " + TABLE_LOG + " (" + COLUMN_LOG + " TEXT PRIMARY KEY)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening here creates the tables on first use and means the constructor does disk work.
        db = helper.getWritableDatabase();
    }

    /** Inserts the row, or replaces the row with the same id (values[0]). */
    protected synchronized void putPurchase(String... values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            // values must have at least as many entries as columns: extra entries are ignored, and
            // fewer throw ArrayIndexOutOfBoundsException.
            row.put(columns[i], values[i]);
        }
        // replace resolves a primary-key conflict by deleting the old row and inserting the new
        // one.
        db.replace(TABLE_PURCHASE, null, row);
    }

    public synchronized String[][] getPurchaseData() {
        return read(TABLE_PURCHASE, columns);
    }

    public synchronized void deletePurchase(String id) {
        db.delete(TABLE_PURCHASE, columns[0] + "=?", new String[]{id});
    }

    public synchronized String[][] getLogData() {
        return read(TABLE_LOG, new String[]{COLUMN_LOG});
    }

    public synchronized void updateLogData(String log) {
        ContentValues row = new ContentValues();
        row.put(COLUMN_LOG, log);
        // The log text is its own primary key, so storing the same text twice keeps one row.
        db.replace(TABLE_LOG, null, row);
    }

    public synchronized void deleteLogData(String log) {
        db.delete(TABLE_LOG, COLUMN_LOG + "=?", new String[]{log});
    }

    public void close() {
        helper.close();
    }

    private String[][] read(String table, String[] readColumns) {
        // Sorted by rowid; a row written again through replace is deleted and reinserted with a
        // new rowid, so it is then read last.
        try (Cursor cursor = db.query(table, readColumns, null, null, null, null, "rowid")) {
            // An empty table gives a zero-length array, not null.
            String[][] rows = new String[cursor.getCount()][];
            for (int r = 0; cursor.moveToNext(); r++) {
                rows[r] = new String[readColumns.length];
                for (int c = 0; c < readColumns.length; c++) {
                    // Cell c follows readColumns order, and a SQL NULL comes back as a null
                    // string.
                    rows[r][c] = cursor.getString(c);
                }
            }
            return rows;
        }
    }
}
