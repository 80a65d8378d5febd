/*
 * Builds the content URIs through which the log provider is reached: one fixed authority, the
 * application and session collections, single sessions by id, the sessions of one application and
 * the entries of one session. Each URI is made from AUTHORITY_URI by appending path segments or
 * ids. For example, Session.createUri(7) gives .../session/7 and Log.createUri(7) gives
 * .../session/7/log.
 */
package no.nordicsemi.android.log;

import android.content.ContentUris;
import android.net.Uri;

/**
 * The URIs of the log content provider. They follow the provider's UriMatcher.
 */
public final class LogContract {
	private static final Uri AUTHORITY_URI = Uri.parse("content://no.nordicsemi.android.log");

	/** The applications that write logs. */
	public final static class Application {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "application");
	}

	/** Log sessions, each of one application. */
	public final static class Session {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "session");

		/** The URI of the session with the given id. */
		public static Uri createUri(final long sessionId) {
			return ContentUris.withAppendedId(CONTENT_URI, sessionId);
		}

		/** The URI of all sessions of the application with the given id. */
		public static Uri createSessionsUri(final long applicationId) {
			// The id goes after an extra "application" segment, so application 2 gives
			// .../session/application/2 rather than the URI of a single session.
			return ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, "application"), applicationId);
		}
	}

	/** The entries of a session. */
	public final static class Log {
		/** The URI of the entries of the session with the given id. */
		public static Uri createUri(final long sessionId) {
			return Uri.withAppendedPath(Session.createUri(sessionId), "log");
		}
	}
}
