/*
 * Tests the log provider as another application sees it: only through ContentResolver, with raw
 * URIs and column names. Small helpers insert applications, sessions and entries and read back one
 * column or a row count. The tests cover application de-duplication, per-key session numbers and
 * the per-day "!date" marker row. They also cover entries addressed by id or by key and number,
 * bulk insert, filtered reads, the plain-text export format, which columns an update may change,
 * deletes that take entries and markers with them, batch limits and MIME types.
 */
package no.nordicsemi.android.log.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Another application's view: the provider reached through the ContentResolver alone. */
@RunWith(RobolectricTestRunner.class)
public class LogContentProviderTest {
	private static final Uri BASE = Uri.parse("content://no.nordicsemi.android.log");
	private static final Uri APPLICATIONS = Uri.withAppendedPath(BASE, "application");
	private static final Uri SESSIONS = Uri.withAppendedPath(BASE, "session");

	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	private long application(final String name) {
		final ContentValues values = new ContentValues();
		values.put("application", name);
		// The insert returns the new row's URI, so parseId gives its id; inserting the same name
		// again gives back the same id.
		return ContentUris.parseId(mResolver.insert(APPLICATIONS, values));
	}

	/**
	 * The uri may be the plain sessions URI or a key/<k> path, in which case the key can be null
	 * and comes from the path; a rejected insert returns null.
	 */
	private Uri session(final Uri uri, final Long applicationId, final String key, final String name) {
		final ContentValues values = new ContentValues();
		values.put("application_id", applicationId);
		values.put("key", key);
		values.put("name", name);
		return mResolver.insert(uri, values);
	}

	private Uri entry(final Uri logUri, final int level, final String data) {
		final ContentValues values = new ContentValues();
		values.put("level", level);
		values.put("data", data);
		return mResolver.insert(logUri, values);
	}

	private String string(final Uri uri, final String column) {
		final Cursor c = mResolver.query(uri, new String[] { column }, null, null, null);
		try {
			// Returns null when there is no row; numeric columns read as strings, so numbers are
			// compared as text.
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private int count(final Uri uri, final String selection, final String... args) {
		final Cursor c = mResolver.query(uri, null, selection, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void insertsApplicationsOnceAndNumbersSessionsPerKeyUnderOneDayMarker() {
		final long app = application("Tracker");
		assertEquals(app, application("Tracker"));

		final Uri first = session(SESSIONS, app, "k", "one");
		final Uri second = session(Uri.withAppendedPath(SESSIONS, "key/k"), app, null, "two");
		final Uri other = session(SESSIONS, app, "other", null);
		// Numbers count per key: "k" gets 1 and then 2, while "other" starts again at 1.
		assertEquals("1", string(first, "number"));
		assertEquals("2", string(second, "number"));
		assertEquals("k", string(second, "key"));
		assertEquals("1", string(other, "number"));
		// key/k/2 addresses the same row as the second session's id URI.
		assertEquals(ContentUris.parseId(second), Long.parseLong(string(Uri.withAppendedPath(SESSIONS, "key/k/2"), "_id")));
		assertEquals(2, count(Uri.withAppendedPath(SESSIONS, "key/k"), null));
		// one marker for the application and the day
		assertEquals(1, count(SESSIONS, "key='!date' AND number=0 AND application_id=?", String.valueOf(app)));
		// Four rows for the application: the day marker plus three sessions.
		assertEquals(4, count(Uri.withAppendedPath(SESSIONS, "application/" + app), null));

		// The reserved key "!date", given either in the values or in the path, is refused, and so
		// is a missing application_id.
		assertNull(session(SESSIONS, app, "!date", "x"));
		assertNull(session(Uri.withAppendedPath(SESSIONS, "key/!date"), app, null, "x"));
		assertNull(session(SESSIONS, null, "k", "x"));
		assertNull(session(Uri.withAppendedPath(SESSIONS, "key/k"), null, null, "x"));

		// only applications with sessions are listed
		application("Silent");
		// "Silent" has no sessions, so only "Tracker" is returned.
		final Cursor apps = mResolver.query(APPLICATIONS, new String[] { "_id", "application" }, null, null, null);
		assertEquals(1, apps.getCount());
		apps.moveToNext();
		assertEquals("Tracker", apps.getString(1));
		apps.close();
	}

	@Test
	public void entriesAreWrittenByIdOrKeyAndReadFilteredAndAsText() {
		final long app = application("Tracker");
		final Uri session = session(SESSIONS, app, "k", null);
		final Uri log = Uri.withAppendedPath(session, "log");
		final int[] levels = { 0, 1, 5, 10, 15, 20 };
		for (final int level : levels)
			assertTrue(entry(log, level, "at " + level) != null);
		// key/k/1/log writes into session 1 of key "k", the same session; key/k/7 does not exist,
		// so the insert returns null.
		assertTrue(entry(Uri.withAppendedPath(SESSIONS, "key/k/1/log"), 5, "by key") != null);
		assertNull(entry(Uri.withAppendedPath(SESSIONS, "key/k/7/log"), 5, "lost"));

		final ContentValues[] bulk = new ContentValues[60];
		for (int i = 0; i < bulk.length; i++) {
			bulk[i] = new ContentValues();
			bulk[i].put("level", 0);
			bulk[i].put("data", "bulk " + i);
		}
		assertEquals(60, mResolver.bulkInsert(log, bulk));
		// 6 level entries plus 1 by key plus 60 bulk entries gives 67.
		assertEquals(67, count(log, null));

		final Cursor warnings = mResolver.query(log, new String[] { "data" }, "level >= ?", new String[] { "15" }, "time ASC");
		// Only levels 15 and 20 pass "level >= 15"; with time ascending, "at 15" comes first.
		assertEquals(2, warnings.getCount());
		warnings.moveToNext();
		assertEquals("at 15", warnings.getString(0));
		warnings.close();
		// Levels above 0 are 1, 5, 10, 15, 20 and the "by key" entry at 5, which makes 6.
		assertEquals(6, count(Uri.withAppendedPath(SESSIONS, "key/k/1/log"), "level > ?", "0"));

		// the header is dated by the session's creation, 1970-01-02 at noon UTC
		LogDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("UPDATE sessions SET created_at = ? WHERE _id = ?", new Object[] { 129600000L, ContentUris.parseId(session) });
		final String text = string(Uri.withAppendedPath(log, "content"), "content");
		final String[] lines = text.split("\n");
		// The header's first line is the application name and the creation date; the second is "No
		// name" plus the key, because the session has no name.
		assertEquals("Tracker, 1970-01-02", lines[0]);
		assertEquals("No name (k)", lines[1]);
		// Levels 0, 1, 5, 10, 15 and 20 are written as D, V, I, A, W and E in turn; each line is
		// the letter, a tab, HH:mm:ss.SSS, a tab, then the data.
		final String chars = "DVIAWE";
		for (int i = 0; i < levels.length; i++)
			assertTrue(lines[2 + i], lines[2 + i].matches(chars.charAt(i) + "\t\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\tat " + levels[i]));
		// Two header lines plus one line per entry: 2 + 67.
		assertEquals(2 + 67, lines.length);
		assertEquals(text, string(Uri.withAppendedPath(SESSIONS, "key/k/1/log/content"), "content"));
	}

	@Test
	public void updatesOnlyTheDescriptionAndMark() {
		final Uri session = session(SESSIONS, application("Tracker"), "k", "name");
		final ContentValues values = new ContentValues();
		values.put("description", "text");
		values.put("mark", 4);
		values.put("name", "renamed");
		// One row counts as updated, but the name stays unchanged: only description and mark are
		// written.
		assertEquals(1, mResolver.update(session, values, null, null));
		assertEquals("text", string(session, "description"));
		assertEquals("4", string(session, "mark"));
		assertEquals("name", string(session, "name"));

		values.clear();
		values.put("name", "renamed");
		// Values holding only a name change nothing, so 0 rows are reported.
		assertEquals(0, mResolver.update(Uri.withAppendedPath(SESSIONS, "key/k/1"), values, null, null));
		values.clear();
		values.putNull("description");
		// A null description clears it, and the key/number path works like the id path.
		assertEquals(1, mResolver.update(Uri.withAppendedPath(SESSIONS, "key/k/1"), values, null, null));
		assertNull(string(session, "description"));

		try {
			// The entries URI does not accept updates and throws instead.
			mResolver.update(Uri.withAppendedPath(session, "log"), values, null, null);
			fail();
		} catch (final UnsupportedOperationException e) {
			// the history is not changed
		}
	}

	@Test
	public void deletesSessionsWithTheirEntriesAndTheDayMarkerWithTheLast() {
		final long app = application("Tracker");
		final Uri first = session(SESSIONS, app, "k", "one");
		session(SESSIONS, app, "k", "two");
		entry(Uri.withAppendedPath(first, "log"), 5, "gone");
		final String appArg = String.valueOf(app);

		// Deleting a session removes its entries, but the day marker stays while another session
		// of the application remains.
		assertEquals(1, mResolver.delete(first, null, null));
		assertEquals(0, count(Uri.withAppendedPath(first, "log"), null));
		assertEquals(1, count(SESSIONS, "key='!date' AND application_id=?", appArg));

		assertEquals(1, mResolver.delete(Uri.withAppendedPath(SESSIONS, "key/k/2"), null, null));
		assertEquals(0, count(SESSIONS, "application_id=?", appArg));
		// Deleting the last session also removes the marker, leaving no rows; deleting an already
		// gone session returns 0.
		assertEquals(0, mResolver.delete(first, null, null));
	}

	@Test
	public void batchDeletesInOneTransactionAndRefusesTooManyOperationsWithoutYield() throws Exception {
		final long app = application("Tracker");
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (int i = 0; i < 3; i++)
			ops.add(ContentProviderOperation.newDelete(session(SESSIONS, app, "k", null)).build());
		final Uri kept = session(SESSIONS, app, "k", null);
		// Pads the batch to 500 operations, all in one list.
		while (ops.size() < 500)
			ops.add(ContentProviderOperation.newDelete(kept).build());

		try {
			mResolver.applyBatch("no.nordicsemi.android.log", ops);
			fail();
		} catch (final OperationApplicationException e) {
			// nothing is deleted
		}
		// The failed batch is rolled back as a whole: the marker and four sessions are all still
		// there.
		assertEquals(5, count(SESSIONS, "application_id=?", String.valueOf(app)));

		final ArrayList<ContentProviderOperation> three = new ArrayList<ContentProviderOperation>(ops.subList(0, 3));
		// The three deletes alone succeed, leaving the marker and the kept session.
		assertEquals(3, mResolver.applyBatch("no.nordicsemi.android.log", three).length);
		assertEquals(2, count(SESSIONS, "application_id=?", String.valueOf(app)));
	}

	@Test
	public void typesOfTheUris() {
		// Lists get the cursor.dir type and single rows get cursor.item, whether a row is
		// addressed by id or by key and number.
		assertEquals("vnd.android.cursor.dir/no.nordicsemi.android.log.applications", mResolver.getType(APPLICATIONS));
		assertEquals("vnd.android.cursor.item/no.nordicsemi.android.log.application",
				mResolver.getType(Uri.withAppendedPath(APPLICATIONS, "1")));
		assertEquals("vnd.android.cursor.item/no.nordicsemi.android.log.session", mResolver.getType(Uri.withAppendedPath(SESSIONS, "1")));
		assertEquals("vnd.android.cursor.item/no.nordicsemi.android.log.session",
				mResolver.getType(Uri.withAppendedPath(SESSIONS, "key/k/1")));
		assertEquals("vnd.android.cursor.dir/no.nordicsemi.android.log.enties", mResolver.getType(Uri.withAppendedPath(SESSIONS, "1/log")));
		assertEquals("vnd.android.cursor.dir/no.nordicsemi.android.log.enties",
				mResolver.getType(Uri.withAppendedPath(SESSIONS, "key/k/1/log")));
		assertEquals("vnd.android.cursor.dir/no.nordicsemi.android.log.sessions",
				mResolver.getType(Uri.withAppendedPath(SESSIONS, "application/1")));
		// The bare sessions URI has no type, so null comes back.
		assertNull(mResolver.getType(SESSIONS));
	}
}
