/*
 * Tracks which databases a provider operation has opened a transaction on, and decides which call
 * may commit and end them. A caller starts a transaction per tag, then calls markSuccessful and
 * finish with its own batch flag. In a batch transaction only calls that pass true act, so the
 * calls of an inner single operation do nothing and the outer batch caller ends everything.
 */
package no.nordicsemi.android.log.provider;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transaction of the log provider over one or more databases, each kept under a tag. A batch
 * transaction (bulkInsert, applyBatch) can only be marked successful and finished by the batch
 * caller, so single operations made inside it join it.
 */
public class LogTransaction {
	private final boolean mBatch;
	/**
	 * A LinkedHashMap keeps start order, so transactions are marked and ended in the order they
	 * began.
	 */
	private final Map<String, SQLiteDatabase> mDatabases = new LinkedHashMap<String, SQLiteDatabase>();
	private boolean mDirty;
	/**
	 * Set when a yield ended a transaction, so finish checks each database before ending it.
	 */
	private boolean mYieldFailed;

	public LogTransaction(final boolean batch) {
		mBatch = batch;
	}

	public boolean isBatch() {
		return mBatch;
	}

	public boolean isDirty() {
		return mDirty;
	}

	public void markDirty() {
		mDirty = true;
	}

	public void markYieldFailed() {
		mYieldFailed = true;
	}

	/**
	 * Begins a transaction on the database and keeps it under the tag, unless one is kept there.
	 */
	public void startTransactionForDb(final SQLiteDatabase db, final String tag) {
		if (!mDatabases.containsKey(tag)) {
			db.beginTransaction();
			mDatabases.put(tag, db);
		}
	}

	public SQLiteDatabase getDbForTag(final String tag) {
		return mDatabases.get(tag);
	}

	public void markSuccessful(final boolean callerIsBatch) {
		// A non-batch transaction acts on any call; a batch one acts only when the batch caller
		// passes true.
		if (!mBatch || callerIsBatch) {
			for (final SQLiteDatabase db : mDatabases.values())
				db.setTransactionSuccessful();
		}
	}

	/**
	 * Ends the transactions: what was marked successful is committed, the rest rolled back.
	 */
	public void finish(final boolean callerIsBatch) {
		if (!mBatch || callerIsBatch) {
			// Databases not marked successful are rolled back by endTransaction.
			for (final SQLiteDatabase db : mDatabases.values()) {
				// A failed yield may have ended the transaction already.
				if (!mYieldFailed || db.inTransaction())
					db.endTransaction();
			}
			// Clearing lets this object start new transactions on the next operation, and mDirty
			// resets with it.
			mDatabases.clear();
			mDirty = false;
		}
	}
}
