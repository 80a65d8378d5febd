/*
 * Turns each session row of a cursor into a page that holds a SessionFragment for that session's
 * id, key and name.
 */
package no.nordicsemi.android.log.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import no.nordicsemi.android.log.fragment.SessionFragment;
import no.nordicsemi.android.log.widget.CursorFragmentPagerAdapter;

public class SessionPagerAdapter extends CursorFragmentPagerAdapter {

	/**
	 * Column order matters: getItem reads id, key and name at indexes 0 to 2.
	 */
	public static final String[] PROJECTION = { "_id", "key", "name", "created_at", "number", "description", "mark" };

	public SessionPagerAdapter(final Context context, final FragmentManager fm) {
		super(context, fm);
	}

	@Override
	public Fragment getItem(final Context context, final Cursor cursor) {
		final long sessionId = cursor.getLong(0);
		final String key = cursor.getString(1);
		final String name = cursor.getString(2);
		return SessionFragment.getInstance(sessionId, key, name);
	}
}
