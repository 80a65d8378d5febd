/*
 * Writes to the log provider through the ContentResolver. newSession inserts the application and
 * then a session under it, openSession rebuilds a LogSession from a session URI, and the level
 * methods and setters insert entries or update the session row. Every write goes to a LogContract
 * URI built from the LogSession's id, so a LogSession must come from newSession or openSession.
 * Levels are plain integers from 0 (d) to 20 (e), which LogAdapter maps back to colours.
 */
package no.nordicsemi.android.log;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Writes log sessions and their entries through the log content provider.
 */
public class Logger {
	private static final String[] APPLICATION_ID_PROJECTION = { "application_id" };

	/**
	 * Creates a new session of the given application, adding the application when it is new.
	 * Returns null when the provider refuses the session.
	 */
	public static LogSession newSession(final Context context, final String application, final String key, final String name) {
		final ContentResolver cr = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("application", application);
		// The application is inserted on every call, also for a name used before; its id is taken
		// from the last segment of the returned URI, and a null URI ends the call with null.
		final Uri applicationUri = cr.insert(LogContract.Application.CONTENT_URI, values);
		if (applicationUri == null)
			return null;

		final long applicationId = ContentUris.parseId(applicationUri);
		// The same ContentValues is reused for the session row, so it is cleared first; otherwise
		// the "application" value would be sent with the session too.
		values.clear();
		values.put("application_id", applicationId);
		values.put("key", key);
		values.put("name", name);
		final Uri sessionUri = cr.insert(LogContract.Session.CONTENT_URI, values);
		if (sessionUri == null)
			return null;
		return new LogSession(context, ContentUris.parseId(sessionUri), applicationId);
	}

	/**
	 * Opens an existing session. Returns null when there is no session under the URI.
	 */
	public static LogSession openSession(final Context context, final Uri sessionUri) {
		// Only application_id is requested, so column 0 is that id; the session id itself is
		// parsed from the URI's last segment, so the URI must end with the id, as
		// Session.createUri gives.
		final Cursor c = context.getContentResolver().query(sessionUri, APPLICATION_ID_PROJECTION, null, null, null);
		try {
			// No row means no such session and gives null; the finally block closes the cursor on
			// both return paths.
			if (!c.moveToNext())
				return null;
			return new LogSession(context, ContentUris.parseId(sessionUri), c.getLong(0));
		} finally {
			c.close();
		}
	}

	public static void setSessionMark(final LogSession session, final int mark) {
		final ContentValues values = new ContentValues();
		values.put("mark", mark);
		update(session, values);
	}

	public static void setSessionDescription(final LogSession session, final String description) {
		final ContentValues values = new ContentValues();
		values.put("description", description);
		update(session, values);
	}

	/**
	 * Each level method inserts one entry at a fixed level: d 0, v 1, i 5, a 10, w 15, e 20. These
	 * numbers must match the cases in LogAdapter.getColor and the level filter that reads them
	 * back.
	 */
	public static void d(final LogSession session, final String message) {
		log(session, 0, message);
	}

	public static void v(final LogSession session, final String message) {
		log(session, 1, message);
	}

	public static void i(final LogSession session, final String message) {
		log(session, 5, message);
	}

	public static void a(final LogSession session, final String message) {
		log(session, 10, message);
	}

	public static void w(final LogSession session, final String message) {
		log(session, 15, message);
	}

	public static void e(final LogSession session, final String message) {
		log(session, 20, message);
	}

	private static void update(final LogSession session, final ContentValues values) {
		// No selection is passed, so the session id URI alone picks the one row that is updated.
		session.context.getContentResolver().update(LogContract.Session.createUri(session.sessionId), values, null, null);
	}

	private static void log(final LogSession session, final int level, final String message) {
		final ContentValues values = new ContentValues();
		values.put("level", level);
		values.put("data", message);
		// Only level and data are sent; the log table's session_id and time are NOT NULL, so the
		// provider must fill them for the insert to succeed.
		session.context.getContentResolver().insert(LogContract.Log.createUri(session.sessionId), values);
	}
}
