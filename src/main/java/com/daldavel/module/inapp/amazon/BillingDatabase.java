/*
 * Stores in-app billing records in a local SQLite database with three tables. One has 12 columns
 * and is written by updatePurchase, one has 13 columns and is written by updateSendedData, and one
 * has 2 columns and is written by updateLogData. The constructor chooses the database file by
 * server state and opens it for writing, which makes the inner helper create or migrate the schema
 * first. Each table has a replace-by-key writer, a delete by key and a getter that copies every
 * row into a String matrix. The nine data methods are synchronized on the instance, so they use
 * mDb one call at a time.
 */
package com.daldavel.module.inapp.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldavel.module.inapp.InApp;
import com.daldavel.module.manager.ModuleManager;

// Table and column names are looked up by index through Utility.getString.
public class BillingDatabase {
	/**
	 * The single writable handle opened in the constructor and used by every data method until
	 * close.
	 */
	private SQLiteDatabase	mDb;

	private DatabaseHelper	mDatabaseHelper;

	/**
	 * Owns the schema: SQLiteOpenHelper calls onCreate when the file has no schema yet and
	 * onUpgrade when the stored version is below the 3 passed here.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String database) {
			super(context, database, null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			System.out.println("Upgrading database from version " + oldVersion
					+ " to " + newVersion + ".");

			// Created without the 26 and 31 columns, so the ALTER steps below can add them without
			// a duplicate-column clash.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ Utility.getString(1) + "("
					+ Utility.getString(8) + " TEXT PRIMARY KEY, "
					+ Utility.getString(11) + " TEXT, "
					+ Utility.getString(12) + " TEXT, "
					+ Utility.getString(13) + " TEXT, "
					+ Utility.getString(14) + " TEXT, "
					+ Utility.getString(15) + " TEXT, "
					+ Utility.getString(16) + " TEXT, "
					+ Utility.getString(17) + " TEXT, "
					+ Utility.getString(18) + " TEXT, "
					+ Utility.getString(19) + " TEXT)");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ Utility.getString(2) + "("
					+ Utility.getString(9) + " TEXT PRIMARY KEY, "
					+ Utility.getString(20) + " TEXT, "
					+ Utility.getString(21) + " TEXT, "
					+ Utility.getString(22) + " TEXT, "
					+ Utility.getString(23) + " TEXT, "
					+ Utility.getString(24) + " TEXT, "
					+ Utility.getString(25) + " TEXT, "
					+ Utility.getString(16) + " TEXT, "
					+ Utility.getString(17) + " TEXT, "
					+ Utility.getString(18) + " TEXT, "
					+ Utility.getString(19) + " TEXT)");

			// Example: oldVersion 1 adds column 26 and then column 31 to both tables, while
			// oldVersion 2 adds only column 31.
			switch (oldVersion) {
			case 1:
				// upgrade from .01 to .02, then continue to .03
				db.execSQL("ALTER TABLE " + Utility.getString(1)
						+ " ADD COLUMN " + Utility.getString(26)
						+ " TEXT");
				db.execSQL("ALTER TABLE " + Utility.getString(2)
						+ " ADD COLUMN " + Utility.getString(26)
						+ " TEXT");

			case 2:
				// upgrade from .02 to .03
				db.execSQL("ALTER TABLE " + Utility.getString(1)
						+ " ADD COLUMN " + Utility.getString(31)
						+ " TEXT");
				db.execSQL("ALTER TABLE " + Utility.getString(2)
						+ " ADD COLUMN " + Utility.getString(31)
						+ " TEXT");
				break;

			default:
				break;
			}
		}

		/**
		 * Builds the version-3 schema directly, so fresh installs never run the ALTER steps.
		 * Columns 16 to 19, 26 and 31 use the same names in both of the first two tables.
		 */
		private void createPurchaseTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE "
					+ Utility.getString(1) + "("
					+ Utility.getString(8) + " TEXT PRIMARY KEY, "
					+ Utility.getString(11) + " TEXT, "
					+ Utility.getString(12) + " TEXT, "
					+ Utility.getString(13) + " TEXT, "
					+ Utility.getString(14) + " TEXT, "
					+ Utility.getString(15) + " TEXT, "
					+ Utility.getString(16) + " TEXT, "
					+ Utility.getString(17) + " TEXT, "
					+ Utility.getString(18) + " TEXT, "
					+ Utility.getString(19) + " TEXT, "
					+ Utility.getString(26) + " TEXT, "
					+ Utility.getString(31) + " TEXT)");

			db.execSQL("CREATE TABLE "
					+ Utility.getString(2) + "("
					+ Utility.getString(9) + " TEXT PRIMARY KEY, "
					+ Utility.getString(20) + " TEXT, "
					+ Utility.getString(21) + " TEXT, "
					+ Utility.getString(22) + " TEXT, "
					+ Utility.getString(23) + " TEXT, "
					+ Utility.getString(24) + " TEXT, "
					+ Utility.getString(25) + " TEXT, "
					+ Utility.getString(16) + " TEXT, "
					+ Utility.getString(17) + " TEXT, "
					+ Utility.getString(18) + " TEXT, "
					+ Utility.getString(19) + " TEXT, "
					+ Utility.getString(26) + " TEXT, "
					+ Utility.getString(31) + " TEXT)");

			// Key/value table: one column-27 value per column-10 key.
			db.execSQL("CREATE TABLE "
					+ Utility.getString(3) + "("
					+ Utility.getString(10) + " TEXT PRIMARY KEY, "
					+ Utility.getString(27) + " TEXT )");
		}

	}

	public BillingDatabase(Context context) {
		// The file name is fixed here at construction, so a later change of server state does not
		// move an existing instance to another file.
		String db = Utility.getString(0);
		if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
			db = Utility.getString(28);
		}
		mDatabaseHelper = new DatabaseHelper(context, db);
		// Opening for writing here runs onCreate or onUpgrade before any data method can run, and
		// it throws if the database can't be opened.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		// Closes the handle from the constructor. Nothing in this class reopens it, so data
		// methods must not be called afterwards.
		mDatabaseHelper.close();
	}

	public synchronized void updatePurchase(String orderId, String productId,
			String purchaseToken, String userId, String userIdSign,
			String purchaseTime, String purchaseState, String purchaseAmount,
			String contentState, String receipt, String purchaseLog,
			String logSign) {

		ContentValues values = new ContentValues();
		values.put(Utility.getString(8), orderId);
		values.put(Utility.getString(11), productId);
		values.put(Utility.getString(12), purchaseToken);
		values.put(Utility.getString(13), userId);
		values.put(Utility.getString(14), userIdSign);
		values.put(Utility.getString(15), purchaseTime);
		values.put(Utility.getString(16), purchaseState);
		values.put(Utility.getString(17), purchaseAmount);
		values.put(Utility.getString(18), contentState);
		values.put(Utility.getString(19), receipt);
		values.put(Utility.getString(26), purchaseLog);
		values.put(Utility.getString(31), logSign);

		// Replace inserts the row, or first removes any row with the same primary key orderId.
		// Calling twice with one orderId therefore leaves a single row holding the second call's
		// values.
		mDb.replace(Utility.getString(1), null, values);
	}

	public synchronized void deletePurchase(String orderId) {
		// orderId is passed as a bound argument, not spliced into the SQL. An unknown id deletes
		// nothing.
		mDb.delete(Utility.getString(1),
				Utility.getString(8) + "=?",
				new String[] { orderId });
	}

	public synchronized String[][] getPurchaseData() {
		// Order matters: result column i is entry i of this array, e.g. result[r][10] holds the
		// column-26 value and result[r][11] the column-31 value.
		String[] columns = new String[] {
				Utility.getString(8),
				Utility.getString(11),
				Utility.getString(12),
				Utility.getString(13),
				Utility.getString(14), Utility.getString(15),
				Utility.getString(16),
				Utility.getString(17),
				Utility.getString(18),
				Utility.getString(19),
				Utility.getString(26),
				Utility.getString(31) };
		// No selection, grouping or ordering, so every row comes back in whatever order SQLite
		// returns.
		Cursor cursor = mDb.query(Utility.getString(1), columns,
				null, null, null, null, null, null);
		if (cursor == null) {
			return null;
		}

		int size = cursor.getCount();
		// Sized from getCount up front, so an empty table yields a zero-length array rather than
		// null.
		String[][] result = new String[size][12];
		int index = 0;
		try {
			while (cursor.moveToNext()) {
				// Copies columns 0 to 11, matching the 12 requested. A NULL column value stays
				// null in the array.
				for (int i = 0; i <= 11; i++) {
					result[index][i] = cursor.getString(i);
				}
				index++;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Same replace-by-key write as updatePurchase, but on the second table keyed by orderId with
	 * 13 values. Here the shared columns 16 to 19 receive developerPayload, sandType, purchaseData
	 * and signature.
	 */
	public synchronized void updateSendedData(String orderId,
			String purchaseTime, String purchaseState, String purchaseAmount,
			String contentState, String receipt, String status,
			String developerPayload, String sandType, String purchaseData,
			String signature, String purchaseLog, String logSign) {

		ContentValues values = new ContentValues();
		values.put(Utility.getString(9), orderId);
		values.put(Utility.getString(20), purchaseTime);
		values.put(Utility.getString(21), purchaseState);
		values.put(Utility.getString(22), purchaseAmount);
		values.put(Utility.getString(23), contentState);
		values.put(Utility.getString(24), receipt);
		values.put(Utility.getString(25), status);
		values.put(Utility.getString(16), developerPayload);
		values.put(Utility.getString(17), sandType);
		values.put(Utility.getString(18), purchaseData);
		values.put(Utility.getString(19), signature);
		values.put(Utility.getString(26), purchaseLog);
		values.put(Utility.getString(31), logSign);

		mDb.replace(Utility.getString(2), null, values);
	}

	/**
	 * Removes the row whose key equals orderId, passed as a bound argument. An unknown id deletes
	 * nothing.
	 */
	public synchronized void deleteSendedData(String orderId) {
		mDb.delete(Utility.getString(2),
				Utility.getString(9) + "=?",
				new String[] { orderId });
	}

	public synchronized String[][] getSendedData() {
		String[] columns = new String[] {
				Utility.getString(9),
				Utility.getString(20),
				Utility.getString(21),
				Utility.getString(22),
				Utility.getString(23),
				Utility.getString(24),
				Utility.getString(25),
				Utility.getString(16),
				Utility.getString(17),
				Utility.getString(18),
				Utility.getString(19),
				Utility.getString(26),
				Utility.getString(31) };
		Cursor cursor = mDb.query(Utility.getString(2), columns,
				null, null, null, null, null, null);
		if (cursor == null) {
			return null;
		}

		int size = cursor.getCount();
		// Thirteen slots per row, filled from indexes 0 to 12 in the order of the columns array
		// above. An empty table gives a zero-length array.
		String[][] result = new String[size][13];
		int index = 0;
		try {
			while (cursor.moveToNext()) {
				for (int i = 0; i <= 12; i++) {
					result[index][i] = cursor.getString(i);
				}
				index++;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Keeps one value per logDataType: writing the same type again replaces the earlier value.
	 */
	public synchronized void updateLogData(String logDataType, String logData) {
		ContentValues values = new ContentValues();
		values.put(Utility.getString(10), logDataType);
		values.put(Utility.getString(27), logData);

		mDb.replace(Utility.getString(3), null, values);
	}

	/**
	 * Removes the entry for logDataType if one exists, and otherwise does nothing.
	 */
	public synchronized void deleteLogData(String logDataType) {
		mDb.delete(Utility.getString(3),
				Utility.getString(10) + "=?",
				new String[] { logDataType });
	}

	public synchronized String[][] getLogData() {
		String[] columns = new String[] {
				Utility.getString(10),
				Utility.getString(27) };
		Cursor cursor = mDb.query(Utility.getString(3), columns,
				null, null, null, null, null, null);
		if (cursor == null) {
			return null;
		}

		int size = cursor.getCount();
		// Each row is [type, value] in that order, matching the two requested columns.
		String[][] result = new String[size][2];
		int index = 0;
		try {
			while (cursor.moveToNext()) {
				for (int i = 0; i <= 1; i++) {
					result[index][i] = cursor.getString(i);
				}
				index++;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

}
