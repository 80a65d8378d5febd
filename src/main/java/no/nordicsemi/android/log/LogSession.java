/*
 * Holds the context and ids that Logger needs to write into one session; Logger reads the
 * package-private fields directly, and the private application id only builds the URI listing that
 * application's sessions.
 */
package no.nordicsemi.android.log;

import android.content.Context;
import android.net.Uri;

/**
 * A log session created or opened by {@link Logger}.
 */
public class LogSession {
	final Context context;
	final long sessionId;
	private final long mApplicationId;

	LogSession(final Context context, final long sessionId, final long applicationId) {
		this.context = context;
		this.sessionId = sessionId;
		mApplicationId = applicationId;
	}

	/**
	 * Returns the URI of all sessions of this session's application.
	 */
	public Uri getSessionsUri() {
		return LogContract.Session.createSessionsUri(mApplicationId);
	}
}
