/*
 * Defines the SQLite schema behind the log provider and hands out one open helper per application
 * context. Three tables chain applications to sessions to log entries through id columns. Two
 * views add a session count per application and join each session with its application's name for
 * listing. Projections names the column sets that are read by position.
 */
package no.nordicsemi.android.log.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the log database: applications, their sessions and the sessions' entries.
 */
public class LogDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "log.db";
	private static final int DATABASE_VERSION = 1;

	private static LogDatabaseHelper sInstance;

	private final Context mContext;

	/** Column sets the provider reads by index. */
	public interface Projections {
		String[] ID = { "_id" };
		String[] APP_AND_DATE = { "application_id", "created_at" };
		/**
		 * Read as a single column; over no rows the SQL MAX aggregate yields NULL.
		 */
		String[] MAX_NUMBER = { "MAX(number)" };
	}

	/**
	 * Returns the helper of the application's database, one per application context.
	 */
	public static synchronized LogDatabaseHelper getInstance(final Context context) {
		final Context appContext = context.getApplicationContext();
		// The application context is compared, so a call from any activity reuses the helper, and
		// only a different application context replaces it.
		if (sInstance == null || sInstance.mContext != appContext)
			sInstance = new LogDatabaseHelper(appContext);
		return sInstance;
	}

	protected LogDatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE applications (_id INTEGER PRIMARY KEY AUTOINCREMENT, application TEXT NOT NULL UNIQUE)");
		// created_at and number have no default, so every session insert must supply them; mark
		// defaults to 0, which is why a new session reads mark 0.
		db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, name TEXT, "
				+ "application_id INTEGER NOT NULL REFERENCES applications(_id), created_at INTEGER NOT NULL, "
				+ "number INTEGER NOT NULL, description TEXT, mark INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER NOT NULL REFERENCES sessions(_id), "
				+ "level INTEGER NOT NULL, time INTEGER NOT NULL, data TEXT)");
		// The count is a correlated subquery, so an application with no sessions still appears,
		// with count 0.
		db.execSQL("CREATE VIEW applications_with_sessions_count AS SELECT _id, application, "
				+ "(SELECT COUNT(*) FROM sessions WHERE application_id = applications._id) AS count FROM applications");
		// An inner join, so a session whose application_id matches no application is left out of
		// this view.
		db.execSQL("CREATE VIEW sessions_with_apps AS SELECT sessions._id AS _id, key, name, created_at, number, application "
				+ "FROM sessions JOIN applications ON application_id = applications._id");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// the first version: nothing to upgrade from
	}
}
