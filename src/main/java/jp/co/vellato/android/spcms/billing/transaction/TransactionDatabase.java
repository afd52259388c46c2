/*
 * Persists billing records in a local SQLite table with one row per product id. The constructor
 * opens a writable database through the inner helper, which creates the table on first use.
 * Callers then read rows back as PaymentTransaction objects and write them through
 * updateTransaction. close must come last, since every query goes through the database handle
 * opened in the constructor.
 */
package jp.co.vellato.android.spcms.billing.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.vellato.android.spcms.SpCmsConfig;
import jp.co.vellato.android.spcms.billing.Consts;

/**
 * All reads and writes go through mDb, which is opened in the constructor and stays open until
 * close.
 */
public class TransactionDatabase {

	private static final String DATABASE_NAME = "transaction.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TRANSACTION_TABLE = "transaction_table";

	private static final String PRODUCT_ID_COL = "product_id";
	private static final String UPDATE_TIME_COL = "update_time";
	private static final String QUANTITY_COL = "quantity";
	private static final String DEVELOPER_PAYLOAD = "payload";

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	/**
	 * The writable database is opened at once, so the table exists, through
	 * DatabaseHelper.onCreate, before any query runs.
	 */
	public TransactionDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();

		if (SpCmsConfig.DEBUG) {
			Log.d("SPCMSSDK", "Transaction DB is opnened");
		}
	}

	/**
	 * Closing the helper also closes mDb, so any later call on this object works on a closed
	 * database.
	 */
	public void close() {
		mDatabaseHelper.close();
		if (SpCmsConfig.DEBUG) {
			Log.d("SPCMSSDK", "Transaction DB is closed");
		}
	}

	/**
	 * Returns -1 when the query yields no cursor. When no row exists and the state is PURCHASED or
	 * REFUNDED, it stores a new row with quantity 1 and returns 1. Otherwise it returns 0. For
	 * example, an existing row with quantity 3 and state PURCHASED is rewritten with quantity 3
	 * and the caller's time and payload, and 0 is returned. With any other state nothing is
	 * written.
	 */
	public int updateTransaction(PaymentTransaction transaction, Consts.PurchaseState state) {
		String selection = PRODUCT_ID_COL + "=?";
		String[] selectionArgs = { transaction.productId };

		Cursor cursor = mDb.query(TRANSACTION_TABLE, null, selection, selectionArgs, null,
				null, null, null);

		int quantity = 0;
		if (cursor == null) {
			quantity = -1;
		} else {
			// Only PURCHASED and REFUNDED create a row; other states on an unknown product fall
			// through to the loop, which finds no rows.
			if (cursor.getCount() == 0 && (state == Consts.PurchaseState.PURCHASED || state == Consts.PurchaseState.REFUNDED )) {
				transaction.quantity = 1;
				quantity = transaction.quantity;
				insertOrder(transaction);
			} else {
				while (cursor.moveToNext()) {
					// column 1 is the stored quantity
					int storedQuantity = cursor.getInt(1);
					// Rewriting uses insertOrder, whose replace overwrites the row holding the
					// same product_id rather than adding a second one.
					if (state == Consts.PurchaseState.PURCHASED || state == Consts.PurchaseState.REFUNDED ) {
						transaction.quantity = storedQuantity;
						insertOrder(transaction);
					} else {
						continue;
					}

				}
				if (SpCmsConfig.DEBUG) {
					Log.d("SPCMSSDK",
							"Transaction database is updated by product_id" + transaction.productId
									+ ", quantity is " + transaction.quantity);
				}
			}
		}

		return quantity;
	}

	/**
	 * Returns the number of rows deleted, 0 when the product id is not stored.
	 */
	public int deleteTransaction(String productId) {
	    return mDb.delete(TRANSACTION_TABLE, PRODUCT_ID_COL + "=?", new String[]{productId});
	}
	
	/**
	 * replace inserts the row or, on a conflict with the product_id key, replaces the existing
	 * row. It returns the new row id, or -1 on failure.
	 */
	private long insertOrder(PaymentTransaction transaction) {

		ContentValues values = new ContentValues();
		values.put(PRODUCT_ID_COL, transaction.productId);
		values.put(UPDATE_TIME_COL, transaction.updateTime);
		values.put(QUANTITY_COL, transaction.quantity);
		values.put(DEVELOPER_PAYLOAD, transaction.payload);
		
		return mDb.replace(TRANSACTION_TABLE, null /* nullColumnHack */, values);
	}

	public int removeTransaction(String productId) {
		return 0;
	}

	/**
	 * Returns null only when the query gives no cursor; an empty table gives an empty map. Keys
	 * are product ids.
	 */
	public Map<String, PaymentTransaction> getAllTransaction() {
		Map<String, PaymentTransaction> map = null;
		String[] columns = null;
		String selection = null;
		String[] selectionArgs = null;
		String group = null;
		String having = null;
		String orderby = null;

		Cursor cursor = mDb.query(TRANSACTION_TABLE, columns, selection, selectionArgs, group,
				having, orderby);

		if (cursor != null) {
			try {
				map = paymentResultSet(cursor);
			} finally {
				cursor.close();
			}
		}
		return map;
	}

	/**
	 * Reads every row into a map keyed by product id; the capacity is twice the row count plus
	 * one.
	 */
	private Map<String, PaymentTransaction> paymentResultSet(Cursor cursor) {
		final Map<String, PaymentTransaction> transactions = new HashMap<String, PaymentTransaction>(
				cursor.getCount() * 2 + 1);
		final int poductIdColumns = cursor.getColumnIndex(PRODUCT_ID_COL);
		final int updateTimeColumns = cursor.getColumnIndex(UPDATE_TIME_COL);
		final int quantityColumns = cursor.getColumnIndex(QUANTITY_COL);
		final int payloadColumns = cursor.getColumnIndex(DEVELOPER_PAYLOAD);

		PaymentTransaction transaction;
		while (cursor.moveToNext()) {
			transaction = new PaymentTransaction();
			transaction.productId = cursor.getString(poductIdColumns);
			transaction.updateTime = cursor.getLong(updateTimeColumns);
			transaction.quantity = cursor.getInt(quantityColumns);
			transaction.payload = cursor.getString(payloadColumns);
			// containsValue uses PaymentTransaction.equals, which compares product ids only. A
			// later row with an already-seen id is therefore skipped, and the first one is kept.
			if (!transactions.containsValue(transaction)) {
				transactions.put(transaction.productId, transaction);
			}
		}
		return transactions;
	}

	/**
	 * Builds a record from each row in turn and returns the last one; getTransactionByProductId
	 * limits the query to one row.
	 */
	private PaymentTransaction paymentResultSet2(Cursor cursor) {
		PaymentTransaction transaction = null;
		final int poductIdColumns = cursor.getColumnIndex(PRODUCT_ID_COL);
		final int updateTimeColumns = cursor.getColumnIndex(UPDATE_TIME_COL);
		final int quantityColumns = cursor.getColumnIndex(QUANTITY_COL);
		final int payloadColumns = cursor.getColumnIndex(DEVELOPER_PAYLOAD);
		
		while (cursor.moveToNext()) {
			transaction = new PaymentTransaction();
			transaction.productId = cursor.getString(poductIdColumns);
			transaction.updateTime = cursor.getLong(updateTimeColumns);
			transaction.quantity = cursor.getInt(quantityColumns);
			transaction.payload = cursor.getString(payloadColumns);
		}
		return transaction;
	}
	
	/**
	 * Returns null when the product id has no stored row or when the query gives no cursor.
	 */
	public PaymentTransaction getTransactionByProductId(String productId) {
		PaymentTransaction result = null;
		String[] columns = null;
		String selection = PRODUCT_ID_COL + " =?";
		String[] selectionArgs =  {productId};
		String group = null;
		String having = null;
		String orderby = null;
		String limit = "1";
		Cursor cursor = mDb.query(TRANSACTION_TABLE, columns, selection, selectionArgs,
				group, having, orderby, limit);
		if (cursor != null && cursor.getCount() != 0) {
			try {
				result = paymentResultSet2(cursor);
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	

	private class DatabaseHelper extends SQLiteOpenHelper {

		private DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// When the version differs from DATABASE_VERSION, the table is dropped and rebuilt, so
			// all stored rows are lost.
			if (newVersion != DATABASE_VERSION) {
				Log.w("SPCMSSDK",
						"Database upgrade from old: " + oldVersion + " to: "
								+ newVersion);
				db.execSQL("drop table if exists " + TRANSACTION_TABLE);
				createPurchaseTable(db);
			}
		}

		/**
		 * The column order is product_id, quantity, update_time, payload; updateTransaction relies
		 * on quantity being at index 1.
		 */
		private void createPurchaseTable(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE " + TRANSACTION_TABLE + "("
					+ PRODUCT_ID_COL + " TEX PRIMARY KEY,  "
					+ QUANTITY_COL + " INTEGER, " 
					+ UPDATE_TIME_COL + " INTEGER, " 
					+ DEVELOPER_PAYLOAD + " TEXT"
					+ ")");
		}
	}
}
