/*
 * Exposes an SQLite log store of applications, sessions and log entries as an Android content
 * provider, dispatching each URI through the static UriMatcher. Queries build an
 * SQLiteQueryBuilder for the matched table and put URI-derived arguments ahead of the caller's
 * selection arguments. The "log/content" URIs instead render a session header plus all its entries
 * as one text row. Every write runs inside a per-thread LogTransaction: a single insert, update or
 * delete joins a batch transaction already open on that thread, and only the batch caller may end
 * it. Creating a session also keeps a per-day "!date" marker session numbered 0 for its
 * application, and deleting the last real session of that day removes the marker.
 */
package no.nordicsemi.android.log.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import no.nordicsemi.android.log.LogContract;

/**
 * Content provider interface for the log library.
 */
public class LogContentProvider extends ContentProvider {

	/**
	 * Tag under which initialize registers this provider's database for serialization; yield looks
	 * the database up again by this same tag.
	 */
	private static final String DB_TAG = "nordic_log";

	/** The maximum number of operations per yield point */
	private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;
	/** The maximum number of inserts between yield points */
	private static final int BULK_INSERTS_PER_YIELD_POINT = 50;

	/**
	 * Passed to yieldIfContendedSafely as the sleep, in milliseconds, after a yield.
	 */
	protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

	private static final String TAG = "LogContentProvider";

	/**
	 * Codes returned by sUriMatcher.match; they only need to be distinct, and an unmatched URI
	 * yields UriMatcher.NO_MATCH, which no case handles.
	 */
	private static final int APPLICATION = 1010;
	private static final int APPLICATION_ID = 1011;
	private static final int SESSION = 1020;
	private static final int SESSION_ID = 1021;
	private static final int SESSION_ID_LOG = 1022;
	private static final int SESSION_ID_LOG_CONTENT = 1024;
	private static final int SESSION_KEY = 1025;
	private static final int SESSION_KEY_NUMBER = 1026;
	private static final int SESSION_KEY_NUMBER_LOG = 1027;
	private static final int SESSION_KEY_NUMBER_LOG_CONTENT = 1028;
	private static final int SESSION_APPLICATION_ID = 1029;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	// CHECKSTYLE:OFF
	static {
		sUriMatcher.addURI("no.nordicsemi.android.log", "application", APPLICATION);
		sUriMatcher.addURI("no.nordicsemi.android.log", "application/#", APPLICATION_ID);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session", SESSION);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session/#", SESSION_ID);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session/#/log", SESSION_ID_LOG);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session/#/log/content",
				SESSION_ID_LOG_CONTENT);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session/key/*", SESSION_KEY);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session/key/*/#", SESSION_KEY_NUMBER);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session/key/*/#/log",
				SESSION_KEY_NUMBER_LOG);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session/key/*/#/log/content",
				SESSION_KEY_NUMBER_LOG_CONTENT);
		sUriMatcher.addURI("no.nordicsemi.android.log", "session/application/*",
				SESSION_APPLICATION_ID);
	}

	// CHECKSTYLE:ON

	public final static String KEY_DATE = "!date";

	/**
	 * Projection map used to select columns from the application table
	 */
	private static final ProjectionMap sApplicationColumns = ProjectionMap.builder() //
			.add("_id") //
			.add("application") //
			.build();

	/**
	 * Projection map used to select columns from the session table
	 */
	private static final ProjectionMap sSessionColumns = ProjectionMap.builder() //
			.add("_id") //
			.add("key") //
			.add("name") //
			.add("application_id") //
			.add("created_at") //
			.add("number") //
			.add("description") //
			.add("mark") //
			.build();

	/**
	 * Projection map used to select columns from the log table
	 */
	private static final ProjectionMap sLogColumns = ProjectionMap.builder() //
			.add("_id") //
			.add("session_id") //
			.add("level") //
			.add("time") //
			.add("data") //
			.build();

	/**
	 * Projection map used to find number of rows in cursor
	 */
	private static final ProjectionMap sCountProjectionMap = ProjectionMap.builder() //
			.add("_count", "COUNT(*)") //
			.build();

	/**
	 * Creates and updates the database tables.
	 */
	private LogDatabaseHelper mDatabaseHelper;

	/**
	 * Used to handle contention for the database
	 */
	private final ThreadLocal<LogTransaction> mTransactionHolder = new ThreadLocal<LogTransaction>();
	/** The database helper */
	private final ThreadLocal<LogDatabaseHelper> mLocalDatabaseHelper = new ThreadLocal<LogDatabaseHelper>();

	/**
	 * Reusable values holder for inserts
	 */
	private final ContentValues mValues = new ContentValues();
	/** Cache of selection argument array for a single element */
	private final String[] mSelectionArgs1 = new String[1];

	/**
	 * Both fields are read by startTransaction only when it creates a new transaction for the
	 * thread.
	 */
	private String mSerializeDbTag;
	private SQLiteOpenHelper mSerializeOnDbHelper;

	/**
	 * Derived classes should override this if they need to create a subclass of
	 * LogDatabaseHelper
	 */
	protected LogDatabaseHelper getDatabaseHelper(final Context context) {
		// Returns the helper's shared instance; subclasses override this to supply their own
		// helper.
		return LogDatabaseHelper.getInstance(context);
	}

	/**
	 * Sets the database to be serialized on. All transactions will be nested in
	 * this database.
	 */
	public void setDbHelperToSerializeOn(final SQLiteOpenHelper serializeOnDbHelper,
			final String dbTag) {
		// Takes effect for transactions started afterwards; a transaction already open on a thread
		// keeps the database it began with.
		this.mSerializeOnDbHelper = serializeOnDbHelper;
		this.mSerializeDbTag = dbTag;
	}

	@Override
	public boolean onCreate() {
		// A RuntimeException during setup is logged and reported as false instead of propagating
		// out of onCreate.
		boolean result;
		try {
			result = initialize();
		} catch (final RuntimeException ex) {
			Log.e(TAG, "Cannot start provider", ex);
			result = false;
		}
		return result;
	}

	/**
	 * Initializes the content provider when it is created.
	 */
	private boolean initialize() {
		this.mDatabaseHelper = this.getDatabaseHelper(this.getContext());
		// ThreadLocal values are per thread, so this only covers the thread running onCreate; each
		// entry point sets it again for its own binder thread.
		this.mLocalDatabaseHelper.set(this.mDatabaseHelper);
		this.setDbHelperToSerializeOn(this.mDatabaseHelper, DB_TAG);
		return true;
	}

	@Override
	public String getType(final Uri uri) {
		// SESSION, SESSION_KEY and both content URIs have no case here and return null, the same
		// as unmatched URIs.
		switch (sUriMatcher.match(uri)) {
		case APPLICATION:
			return "vnd.android.cursor.dir/no.nordicsemi.android.log.applications";
		case APPLICATION_ID:
			return "vnd.android.cursor.item/no.nordicsemi.android.log.application";
		case SESSION_ID:
		case SESSION_KEY_NUMBER:
			return "vnd.android.cursor.item/no.nordicsemi.android.log.session";
		case SESSION_ID_LOG:
		case SESSION_KEY_NUMBER_LOG:
			return "vnd.android.cursor.dir/no.nordicsemi.android.log.enties";
		case SESSION_APPLICATION_ID:
			return "vnd.android.cursor.dir/no.nordicsemi.android.log.sessions";
		}

		return null;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			String[] selectionArgs, final String sortOrder) {
		// Refreshed on every call because the ThreadLocal may be empty on this binder thread.
		this.mLocalDatabaseHelper.set(this.mDatabaseHelper);
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getReadableDatabase();
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		// Invalid URI
		default:
			break;

		case APPLICATION:
			qb.setTables("applications_with_sessions_count");
			qb.setProjectionMap(sApplicationColumns);
			// Hides applications whose session count in the view is zero.
			qb.appendWhere("count > 0");
			break;

		case APPLICATION_ID: {
			final String applicationId = uri.getLastPathSegment();
			qb.setTables("applications");
			qb.setProjectionMap(sApplicationColumns);
			qb.appendWhere("_id=?");
			// URI arguments go first because the builder places the appendWhere clause before the
			// caller's selection. For example, caller args {"3"} and id "7" become {"7", "3"}.
			selectionArgs = this.appendSelectionArgs(selectionArgs, applicationId);
		}
			break;

		case SESSION:
			qb.setTables("sessions");
			qb.setProjectionMap(sSessionColumns);
			break;

		case SESSION_APPLICATION_ID: {
			final String applicationId = uri.getLastPathSegment();
			qb.setTables("sessions");
			qb.setProjectionMap(sSessionColumns);
			qb.appendWhere("application_id=?");
			selectionArgs = this.appendSelectionArgs(selectionArgs, applicationId);
		}
			break;

		case SESSION_ID: {
			final String sessionID = uri.getLastPathSegment();
			qb.setTables("sessions");
			qb.setProjectionMap(sSessionColumns);
			qb.appendWhere("_id=?");
			selectionArgs = this.appendSelectionArgs(selectionArgs, sessionID);
		}
			break;

		case SESSION_ID_LOG:
		case SESSION_ID_LOG_CONTENT: {
			// For "session/12/log/content", segment 1 is "12".
			final String sessionId = uri.getPathSegments().get(1);
			qb.setTables("log");
			qb.setProjectionMap(sLogColumns);
			qb.appendWhere("session_id=?");
			selectionArgs = this.appendSelectionArgs(selectionArgs, sessionId);

			// Both cases share the log query setup; matching again separates the plain log listing
			// from the text rendering.
			if (sUriMatcher.match(uri) == SESSION_ID_LOG_CONTENT) {
				final StringBuilder sb = new StringBuilder();

				final String[] projectionApp = { "application", "key", "name", "created_at", };
				// Header columns by index: 0 application, 1 key, 2 name, 3 created_at. The output
				// is "<application>, <yyyy-MM-dd>" then "<name or No name> (<key>)"; the header
				// stays empty if the session row is missing.
				Cursor c = db.query("sessions_with_apps", projectionApp, "_id=?",
						new String[] { sessionId }, null, null, null);
				try {
					if (c.moveToNext()) {
						final Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(c.getLong(3));
						sb.append(String.format("%s, %tF\n", c.getString(0), calendar));
						sb.append(String.format("%s (%s)\n",
								c.getString(2) != null ? c.getString(2) : "No name",
								c.getString(1)));
					}
				} finally {
					c.close();
				}

				final String[] projectionEntry = { "time", "level", "data" };
				// Entries use the caller's selection with the session id already bound first,
				// sorted oldest first. A level 15 entry at 09:05:03.120 with data "x" becomes
				// "W\t09:05:03.120\tx\n".
				c = this.query(uri, db, qb, projectionEntry, selection, selectionArgs,
						"time ASC");
				try {
					final Calendar calendar = Calendar.getInstance();
					while (c.moveToNext()) {
						sb.append(this.getLevelAsChar(c.getInt(1)));
						calendar.setTimeInMillis(c.getLong(0));
						sb.append(String.format("\t%1$tR:%1$tS.%1$tL\t%2$s\n", calendar,
								c.getString(2)));
					}
				} finally {
					c.close();
				}

				// The whole transcript is one row in a single "content" column; the caller's
				// projection and sortOrder are not applied here.
				c = new MatrixCursor(new String[] { "content" });
				((MatrixCursor) c).addRow(new String[] { sb.toString() });
				return c;
			}
		}
			break;

		case SESSION_KEY: {
			final String key = uri.getLastPathSegment();
			qb.setTables("sessions");
			qb.setProjectionMap(sSessionColumns);
			qb.appendWhere("key=?");
			selectionArgs = this.appendSelectionArgs(selectionArgs, key);
		}
			break;

		case SESSION_KEY_NUMBER: {
			// The key comes from segment 2 and the number from the last segment, matching the
			// "key=? AND number=?" order.
			final String key = uri.getPathSegments().get(2);
			final String number = uri.getLastPathSegment();
			qb.setTables("sessions");
			qb.setProjectionMap(sSessionColumns);
			qb.appendWhere("key=? AND number=?");
			selectionArgs = this.appendSelectionArgs(selectionArgs, key, number);
		}
			break;

		case SESSION_KEY_NUMBER_LOG:
		case SESSION_KEY_NUMBER_LOG_CONTENT:
			final String key = uri.getPathSegments().get(2);
			final String number = uri.getPathSegments().get(3);
			qb.setTables("log");
			qb.setProjectionMap(sLogColumns);
			// The subquery resolves key and number to a session id; LIMIT 1 keeps a single id if
			// several sessions share the pair.
			qb.appendWhere("session_id IN (SELECT _id FROM sessions WHERE key=? AND number=? LIMIT 1)");
			selectionArgs = this.appendSelectionArgs(selectionArgs, key, number);

			if (sUriMatcher.match(uri) == SESSION_KEY_NUMBER_LOG_CONTENT) {
				final StringBuilder sb = new StringBuilder();
				Cursor c;

				final String[] projectionApp = { "application", "key", "name", "created_at", };
				// Same header as the id-based case, except the session is located by key and
				// number instead of _id.
				c = db.query("sessions_with_apps", projectionApp, "key=? AND number=?",
						new String[] { key, number }, null, null, null);
				try {
					if (c.moveToNext()) {
						final Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(c.getLong(3));
						sb.append(String.format("%s, %tF\n", c.getString(0), calendar));
						sb.append(String.format("%s (%s)\n",
								c.getString(2) != null ? c.getString(2) : "No name",
								c.getString(1)));
					}
				} finally {
					c.close();
				}

				final String[] projectionEntry = { "time", "level", "data" };
				c = this.query(uri, db, qb, projectionEntry, selection, selectionArgs,
						"time ASC");
				try {
					final Calendar calendar = Calendar.getInstance();
					while (c.moveToNext()) {
						sb.append(this.getLevelAsChar(c.getInt(1)));
						calendar.setTimeInMillis(c.getLong(0));
						sb.append(String.format("\t%1$tR:%1$tS.%1$tL\t%2$s\n", calendar,
								c.getString(2)));
					}
				} finally {
					c.close();
				}

				c = new MatrixCursor(new String[] { "content" });
				((MatrixCursor) c).addRow(new String[] { sb.toString() });
				return c;
			}
			break;
		}

		// All non-content cases end here with the caller's projection and sort order.
		return this.query(uri, db, qb, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Maps the log level stored in the database to a single character.
	 */
	private char getLevelAsChar(final int level) {
		char logLevelChar;
		switch (level) {
		case 1:
			logLevelChar = 'V';
			break;
		case 5:
			logLevelChar = 'I';
			break;
		case 10:
			logLevelChar = 'A';
			break;
		case 15:
			logLevelChar = 'W';
			break;
		case 20:
			logLevelChar = 'E';
			break;
		default:
			logLevelChar = 'D';
			break;
		}
		return logLevelChar;
	}

	@Override
	public int bulkInsert(final Uri uri, @NonNull final ContentValues[] values) {
		// The returned count is the input length, counted whether or not each insert actually
		// produced a row.
		int numValues = 0;
		// The batch flag makes the nested insert calls reuse this transaction; their
		// endTransaction passes false, so they leave it open.
		final LogTransaction transaction = this.startTransaction(true);
		try {
			numValues = values.length;
			int opCount = 0;
			for (final ContentValues contentValue : values) {
				this.insert(uri, contentValue);
				opCount++;
				// Yields after every 50 inserts; with 120 values it yields after the 50th and the
				// 100th.
				if (opCount >= BULK_INSERTS_PER_YIELD_POINT) {
					opCount = 0;
					try {
						this.yield(transaction);
					} catch (final RuntimeException re) {
						// Flags the failed yield before rethrowing, and the finally block still
						// ends the transaction.
						transaction.markYieldFailed();
						throw re;
					}
				}
			}
			// Reached only when every insert completed; after an exception the finally ends the
			// transaction without this mark.
			transaction.markSuccessful(true);
		} finally {
			this.endTransaction(uri, true);
		}
		return numValues;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			@NonNull final ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Counts yields that actually happened; it is reported in the exception as the number of
		// completed yield points.
		int ypCount = 0;
		int opCount = 0;
		final LogTransaction transaction = this.startTransaction(true);
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// The counter rises before the yield check, so a batch with no yield-allowed
				// operations throws at index 499, its 500th operation.
				if (++opCount >= MAX_OPERATIONS_PER_YIELD_POINT) {
					throw new OperationApplicationException(
							"Too many content provider operations between yield points. "
									+ "The maximum number of operations per yield point is "
									+ MAX_OPERATIONS_PER_YIELD_POINT, ypCount);
				}
				final ContentProviderOperation operation = operations.get(i);
				// The first operation never yields, because nothing has been applied yet.
				if (i > 0 && operation.isYieldAllowed()) {
					opCount = 0;
					try {
						if (this.yield(transaction)) {
							ypCount += 1;
						}
					} catch (final RuntimeException re) {
						transaction.markYieldFailed();
						throw re;
					}
				}
				// Passing the results so far lets an operation use back references to earlier
				// results.
				results[i] = operation.apply(this, results, i);
			}
			transaction.markSuccessful(true);
			return results;
		} finally {
			this.endTransaction(LogContract.Session.CONTENT_URI, true);
		}
	}

	/**
	 * Inserts an application, a session or a log entry. When a session is
	 * created, a date session for its application is created as well if there
	 * is none for that day yet.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// Joins the thread's open transaction if there is one. Only a non-null row URI marks it
		// dirty, which is what triggers change notifications at the end.
		final LogTransaction transaction = this.startTransaction(false);
		try {
			final Uri result = this.insertInTransaction(uri, values);
			if (result != null) {
				transaction.markDirty();
			}
			transaction.markSuccessful(false);
			return result;
		} finally {
			this.endTransaction(uri, false);
		}
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		final LogTransaction transaction = this.startTransaction(false);
		try {
			// Only SESSION_ID and SESSION_KEY_NUMBER URIs delete anything; every other URI returns
			// 0.
			final int count = this.deleteInTransaction(uri, selection, selectionArgs);
			if (count > 0) {
				transaction.markDirty();
			}
			transaction.markSuccessful(false);
			return count;
		} finally {
			this.endTransaction(uri, false);
		}
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
			final String[] selectionArgs) {
		final LogTransaction transaction = this.startTransaction(false);
		try {
			// URIs other than SESSION_ID and SESSION_KEY_NUMBER throw
			// UnsupportedOperationException from updateInTransaction.
			final int count = this.updateInTransaction(uri, values, selection, selectionArgs);
			if (count > 0) {
				transaction.markDirty();
			}
			transaction.markSuccessful(false);
			return count;
		} finally {
			this.endTransaction(uri, false);
		}
	}

	private Cursor query(final Uri uri, final SQLiteDatabase db, final SQLiteQueryBuilder qb,
			final String[] projection, final String selection, final String[] selectionArgs,
			final String sortOrder) {
		// A projection of exactly {"_count"} swaps in the map that turns _count into COUNT(*), so
		// the cursor returns the row count.
		if (projection != null && projection.length == 1 && "_count".equals(projection[0])) {
			qb.setProjectionMap(sCountProjectionMap);
		}
		final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		if (c != null) {
			// Lets cursor observers refresh when notifyChange fires for this URI.
			c.setNotificationUri(this.getContext().getContentResolver(), uri);
		}
		return c;
	}

	protected Uri insertInTransaction(final Uri uri, final ContentValues values) {
		this.mLocalDatabaseHelper.set(this.mDatabaseHelper);
		long rowId = 0;
		switch (sUriMatcher.match(uri)) {
		case APPLICATION: {
			final String applicationName = values.getAsString("application");
			// An existing application with the same name is reused, so inserting "Foo" twice
			// returns the same application/<id> both times.
			rowId = this.getApplicationsId(applicationName);
			if (rowId == -1) {
				rowId = this.insertApplication(uri, values);
			}
			// db.insert returns -1 on failure, which becomes a null result.
			return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
		}
		case SESSION: {
			final Long applicationId = values.getAsLong("application_id");
			final String sessionkey = values.getAsString("key");
			// Both fields are required, and the "!date" key is reserved for the daily marker
			// sessions, so such inserts are rejected.
			if (applicationId == null || sessionkey == null || KEY_DATE.equals(sessionkey)) {
				return null;
			}
			final long creationTime = System.currentTimeMillis();
			// The marker is created before the session, while the day's count still excludes the
			// new session.
			this.insertDateSession(applicationId, creationTime);
			// Numbers run per key; with existing numbers 1 and 2 for a key, the new session gets
			// 3.
			final int number = this.getNewNumberForSession(sessionkey);

			values.put("created_at", creationTime);
			values.put("number", number);
			rowId = this.insertSession(uri, values);
			// The row URI is built on LogContract.Session.CONTENT_URI rather than on the request
			// URI.
			return rowId < 0 ? null : ContentUris.withAppendedId(LogContract.Session.CONTENT_URI, rowId);
		}
		case SESSION_ID_LOG: {
			final long sessionId = Long.parseLong(uri.getPathSegments().get(1));
			// These put calls override any time or session_id the caller supplied.
			values.put("time", System.currentTimeMillis());
			values.put("session_id", sessionId);
			rowId = this.insertLog(uri, values);
			return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
		}
		case SESSION_KEY: {
			final Long applicationId = values.getAsLong("application_id");
			final String sessionkey = uri.getLastPathSegment();
			if (applicationId == null || KEY_DATE.equals(sessionkey)) {
				return null;
			}
			final long creationTime = System.currentTimeMillis();
			this.insertDateSession(applicationId, creationTime);
			final int number = this.getNewNumberForSession(sessionkey);

			values.put("key", sessionkey);
			values.put("created_at", creationTime);
			values.put("number", number);
			rowId = this.insertSession(uri, values);
			return rowId < 0 ? null : ContentUris.withAppendedId(LogContract.Session.CONTENT_URI, rowId);
		}
		case SESSION_KEY_NUMBER_LOG: {
			final String sessionKey = uri.getPathSegments().get(2);
			final String number = uri.getPathSegments().get(3);

			final long sessionId = this.getSessionId(sessionKey, number);
			// No session exists with this key and number, so nothing is inserted.
			if (sessionId == -1) {
				return null;
			}

			values.put("time", System.currentTimeMillis());
			values.put("session_id", sessionId);
			rowId = this.insertLog(uri, values);
			return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
		}
		}
		return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	private long insertApplication(final Uri uri, final ContentValues values) {
		// mValues is shared by all inserts; clearing it keeps columns from an earlier insert out
		// of this row.
		this.mValues.clear();
		this.mValues.putAll(values);
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getWritableDatabase();
		return db.insert("applications", null, this.mValues);
	}

	private long insertSession(final Uri uri, final ContentValues values) {
		this.mValues.clear();
		this.mValues.putAll(values);
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getWritableDatabase();
		return db.insert("sessions", null, this.mValues);
	}

	private long insertLog(final Uri uri, final ContentValues values) {
		this.mValues.clear();
		this.mValues.putAll(values);
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getWritableDatabase();
		return db.insert("log", null, this.mValues);
	}

	private int deleteInTransaction(final Uri uri, final String selection,
			final String[] selectionArgs) {
		// Set again because this thread may not have set the helper yet.
		this.mLocalDatabaseHelper.set(this.mDatabaseHelper);
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case SESSION_ID:
			final long id = ContentUris.parseId(uri);
			count += this.deleteSession(id);
			break;

		case SESSION_KEY_NUMBER:
			final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getReadableDatabase();
			final String key = uri.getPathSegments().get(2);
			final String number = uri.getPathSegments().get(3);
			// Yields "key =? AND number =?" plus the caller's selection in parentheses; whereArgs
			// follows the same order: key, number, then the caller's args.
			final String where = this.appendToSelection(selection, "key", "number");
			final String[] whereArgs = this
					.appendSelectionArgs(selectionArgs, key, number);
			final Cursor c = db.query("sessions", LogDatabaseHelper.Projections.ID, where,
					whereArgs, null, null, null);
			try {
				while (c.moveToNext()) {
					// Each match goes through deleteSession, which also removes its log rows; the
					// count sums deleted session rows only.
					count += this.deleteSession(c.getLong(0));
				}
			} finally {
				c.close();
			}
			break;
		}
		return count;
	}

	private int deleteSession(final long sessionId) {
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getWritableDatabase();
		String where;
		this.mSelectionArgs1[0] = String.valueOf(sessionId);
		final Cursor c = db.query("sessions", LogDatabaseHelper.Projections.APP_AND_DATE,
				"_id=?", this.mSelectionArgs1, null, null, null);
		try {
			// An unknown id deletes nothing and returns 0.
			if (!c.moveToNext()) {
				return 0;
			}
			final long applicationId = c.getLong(0);
			final long createdAt = c.getLong(1);

			// delete the date session if this is the last session of the day
			final int numberOfSessions = this.getSessionsCountForDate(applicationId, createdAt);

			// The day's count includes the "!date" marker, so 2 means this is the last real
			// session that day. Marker plus session A gives 2 and the marker is removed; adding
			// session B gives 3 and it stays.
			if (numberOfSessions == 2) {
				this.mSelectionArgs1[0] = String.valueOf(applicationId);
				where = "date(created_at / 1000, 'unixepoch') = date("
						+ createdAt + " / 1000, 'unixepoch') AND application_id=? AND number=0";
				db.delete("sessions", where, this.mSelectionArgs1);
			}
		} finally {
			c.close();
		}
		// mSelectionArgs1 was overwritten with the application id here and by
		// getSessionsCountForDate, so it must be reset before the log and session deletes.
		this.mSelectionArgs1[0] = String.valueOf(sessionId);

		// delete all log entries from this session
		db.delete("log", "session_id=?", this.mSelectionArgs1);

		// delete the session
		where = "_id=?";
		return db.delete("sessions", where, this.mSelectionArgs1);
	}

	private int updateInTransaction(final Uri uri, final ContentValues contentValues,
			final String selection, final String[] selectionArgs) {
		this.mLocalDatabaseHelper.set(this.mDatabaseHelper);
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case SESSION_ID:
			final long id = ContentUris.parseId(uri);
			count += this.updateSession(id, contentValues);
			break;

		case SESSION_KEY_NUMBER:
			final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getReadableDatabase();
			final String key = uri.getPathSegments().get(2);
			final String number = uri.getPathSegments().get(3);
			final String where = this.appendToSelection(selection, "key", "number");
			final String[] whereArgs = this
					.appendSelectionArgs(selectionArgs, key, number);
			final Cursor c = db.query("sessions", LogDatabaseHelper.Projections.ID, where,
					whereArgs, null, null, null);
			try {
				while (c.moveToNext()) {
					count += this.updateSession(c.getLong(0), contentValues);
				}
			} finally {
				c.close();
			}
			break;

		// Any URI other than a single session is refused, so log entries cannot be changed.
		default:
			throw new UnsupportedOperationException(
					"Updating log is not supported. You can not change the history.");

		}
		return count;
	}

	/**
	 * Modifies the properties of the Session table. Only the description and
	 * the mark are allowed to change.
	 */
	private int updateSession(final long sessionId, final ContentValues contentValues) {
		// Only "description" and "mark" are copied, and other keys are dropped. If neither key is
		// present the database is not touched and 0 is returned.
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getWritableDatabase();
		this.mSelectionArgs1[0] = String.valueOf(sessionId);
		boolean dataChanged = false;
		final ContentValues newContentValues = new ContentValues();
		if (contentValues.containsKey("description")) {
			newContentValues
					.put("description", contentValues.getAsString("description"));
			dataChanged = true;
		}
		if (contentValues.containsKey("mark")) {
			newContentValues.put("mark", contentValues.getAsString("mark"));
			dataChanged = true;
		}
		return !dataChanged ? 0 : db.update("sessions", newContentValues, "_id=?",
				this.mSelectionArgs1);
	}

	private LogTransaction startTransaction(final boolean callerIsBatch) {
		// The batch flag is fixed when the transaction is created, so a single operation inside a
		// batch does not change it.
		LogTransaction transaction = this.mTransactionHolder.get();
		if (transaction == null) {
			transaction = new LogTransaction(callerIsBatch);
			if (this.mSerializeOnDbHelper != null) {
				transaction.startTransactionForDb(this.mSerializeOnDbHelper.getWritableDatabase(),
						this.mSerializeDbTag);
			}
			this.mTransactionHolder.set(transaction);
		}
		return transaction;
	}

	private void endTransaction(final Uri uri, final boolean callerIsBatch) {
		final LogTransaction transaction = this.mTransactionHolder.get();
		// a batch transaction may only be ended by the batch caller
		if (transaction != null && (!transaction.isBatch() || callerIsBatch)) {
			try {
				// Notifies the application and session URIs only when some write in this
				// transaction marked it dirty.
				if (transaction.isDirty()) {
					this.notifyChange(LogContract.Application.CONTENT_URI);
					this.notifyChange(LogContract.Session.CONTENT_URI);
				}

				transaction.finish(callerIsBatch);

			} finally {
				// Cleared in finally so the thread's next call starts a fresh transaction even if
				// finish throws.
				this.mTransactionHolder.set(null);
			}
		}
	}

	protected boolean yield(final LogTransaction transaction) {
		// With no database under DB_TAG in the transaction, nothing is yielded and false is
		// returned.
		final SQLiteDatabase db = transaction.getDbForTag(DB_TAG);
		if (db == null) {
			return false;
		}

		// Returns true only when the lock was actually yielded to another thread.
		return db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
	}

	protected void notifyChange(final Uri uri) {
		// Passes no observer to skip and does not request a network sync.
		this.getContext().getContentResolver().notifyChange(uri, null, false);
	}

	private long getSessionId(final String sessionKey, final String number) {
		// Returns the id of the first session with this key and number, or -1 if none exists.
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getReadableDatabase();
		final Cursor c = db.query("sessions", LogDatabaseHelper.Projections.ID,
				"key=? AND number=?", new String[] { sessionKey, number }, null, null, null);
		try {
			if (!c.moveToNext()) {
				return -1;
			}
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private long getApplicationsId(final String applicationName) {
		// Returns the first matching application's id, or -1 if the name is unknown.
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getReadableDatabase();
		final Cursor c = db.query("applications", LogDatabaseHelper.Projections.ID,
				"application=?", new String[] { applicationName }, null, null, null);
		try {
			if (!c.moveToNext()) {
				return -1;
			}
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private int getNewNumberForSession(final String sessionKey) {
		// The result is one more than the first row's value, and stays 1 when no row comes back; a
		// stored value of 4 gives 5.
		int result = 1;
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getReadableDatabase();
		final Cursor c = db.query("sessions", LogDatabaseHelper.Projections.MAX_NUMBER,
				"key=?", new String[] { sessionKey }, null, null, null);
		try {
			if (c.moveToNext()) {
				result = c.getInt(0) + 1;
			}
		} finally {
			c.close();
		}
		return result;
	}

	private int getSessionsCountForDate(final long applicationId, final long date) {
		final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getReadableDatabase();
		this.mSelectionArgs1[0] = String.valueOf(applicationId);
		// SQLite date() with 'unixepoch' compares UTC calendar days. For example, 90000000 ms
		// becomes 90000 s, the same day as any created_at between 86400 and 172799 seconds. The
		// count includes the "!date" marker, and the shared mSelectionArgs1 is overwritten here.
		final String where = "date(created_at / 1000, 'unixepoch') = date("
				+ date + " / 1000, 'unixepoch') AND application_id=?";
		final Cursor cc = db.query("sessions", LogDatabaseHelper.Projections.ID, where,
				this.mSelectionArgs1, null, null, null, null);
		try {
			return cc.getCount();
		} finally {
			cc.close();
		}
	}

	private void insertDateSession(final long applicationId, final long creationTime) {
		final int count = this.getSessionsCountForDate(applicationId, creationTime);
		// No session yet for this application on that day, so a "!date" marker with number 0 is
		// inserted.
		if (count <= 0) {
			final SQLiteDatabase db = this.mLocalDatabaseHelper.get().getReadableDatabase();
			// There is no session for today yet. Let create one and that will
			// allow us to hide logs when we remove last session from a day.
			final ContentValues cv = new ContentValues();
			cv.put("key", KEY_DATE);
			cv.put("name", KEY_DATE);
			cv.put("application_id", applicationId);
			cv.put("number", 0);
			cv.put("created_at", creationTime);
			db.insert("sessions", null, cv);
		}
	}

	private String appendToSelection(final String selection, final String... args) {
		// With selection "a>1" and args key, number, the result is "key =? AND number =? AND
		// (a>1)". With an empty selection, the trailing " AND " is cut off, leaving "key =? AND
		// number =?".
		final StringBuilder selectionSb = new StringBuilder();
		for (final String element : args) {
			selectionSb.append(element).append(" =? AND ");
		}
		if (!TextUtils.isEmpty(selection)) {
			selectionSb.append("(").append(selection).append(")");
		} else {
			selectionSb.setLength(selectionSb.length() - " AND ".length());
		}
		return selectionSb.toString();
	}

	private String[] appendSelectionArgs(final String[] selectionArgs, String... arg) {
		// URI arguments come first and the caller's follow; with null caller args, the URI array
		// itself is returned.
		if (selectionArgs != null) {
			final String[] newSelectionArgs = new String[arg.length + selectionArgs.length];
			System.arraycopy(arg, 0, newSelectionArgs, 0, arg.length);
			System.arraycopy(selectionArgs, 0, newSelectionArgs, arg.length, selectionArgs.length);
			arg = newSelectionArgs;
		}
		return arg;
	}
}
