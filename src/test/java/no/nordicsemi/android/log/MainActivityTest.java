/*
 * Tests the main screen: the application drawer, the sessions list of the picked application, the
 * hint card, and the ReadMe and change log sessions written on start. Its static helpers start the
 * activity, build VIEW intents resolved through the manifest, wait until an application's sessions
 * are shown and look up an application id by name. DetailsActivityTest reuses these helpers.
 */
package no.nordicsemi.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	static MainActivity start(final Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** VIEW of a provider URI, as another app sends it, resolved through the manifest's filters. */
	static Intent view(final Uri uri, final Class<?> expected) {
		final Context context = RuntimeEnvironment.getApplication();
		// The MIME type comes from the provider's getType, so the intent is matched by the
		// manifest's data filters the same way one from another app would be.
		final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, context.getContentResolver().getType(uri));
		// Fails the test unless the intent resolves to the expected activity.
		assertEquals(expected.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return intent;
	}

	/** Waits until the sessions of the application are shown, and returns the sessions list. */
	static ListView waitForSessionsOf(final MainActivity activity, final long applicationId) {
		// Waits until the content fragment belongs to this application and its list has at least
		// one row.
		Idle.until(() -> {
			final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
			return fragment != null && fragment.getArguments().getLong("application_id") == applicationId
					&& fragment.getView() != null && ((ListView) fragment.getView()).getCount() > 0;
		});
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
	}

	static long applicationId(final Context context, final String application) {
		final Cursor c = context.getContentResolver().query(LogContract.Application.CONTENT_URI, new String[] { "_id" },
				"application=?", new String[] { application }, null);
		try {
			// -1 when no application has that name.
			return c.moveToNext() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	@Test
	public void launcherStartWritesListsAndSelectsTheReadMe() {
		final Intent launcher = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		final MainActivity activity = start(launcher);

		final ListView apps = (ListView) activity.findViewById(R.id.apps_container);
		// On a fresh install the first start writes the Welcome application, so the drawer lists
		// only that one.
		Idle.until(() -> apps.getCount() == 1);
		final Cursor app = (Cursor) apps.getItemAtPosition(0);
		System.out.println("Drawer lists: " + app.getString(1));
		assertEquals("Welcome", app.getString(1));
		// the marker of the day and the ReadMe session
		assertEquals(2, waitForSessionsOf(activity, app.getLong(0)).getCount());

		final ContentResolver cr = mContext.getContentResolver();
		// Finds the session by its key through a key path segment under the sessions URI.
		final Cursor session = cr.query(Uri.withAppendedPath(LogContract.Session.CONTENT_URI, "key/ReadMe"),
				new String[] { "_id", "name", "mark", "description", "application_id" }, null, null, null);
		assertTrue(session.moveToNext());
		assertEquals("Welcome!", session.getString(1));
		// The ReadMe is written with mark 6 and a description.
		assertEquals(6, session.getInt(2));
		assertEquals("Click for more information.", session.getString(3));
		assertEquals(app.getLong(0), session.getLong(4));

		final Cursor entries = cr.query(LogContract.Log.createUri(session.getLong(0)), new String[] { "level", "data" }, null, null,
				"time ASC, _id ASC");
		final List<Integer> levels = new ArrayList<Integer>();
		while (entries.moveToNext())
			levels.add(entries.getInt(0));
		// The ReadMe entries cover every level: 0, 1, 5, 10, 15 and 20.
		assertEquals(Arrays.asList(15, 5, 5, 0, 1, 5, 10, 15, 20, 5, 1), levels);
		entries.moveToFirst();
		assertTrue(entries.getString(1).startsWith("Welcome in "));
		entries.moveToLast();
		assertEquals("A session may also be marked with a star or flag or given a description.", entries.getString(1));
		entries.close();
		session.close();
	}

	@Test
	public void hintCardHidesForGoodOnOkAndOpensTheProjectOnOpen() {
		// The hint card shows on the first start; OK hides it, and later starts leave it out.
		MainActivity activity = start(new Intent());
		final View card = activity.findViewById(R.id.showcase_ok);
		assertTrue(card.isShown());
		card.performClick();
		assertFalse(card.isShown());
		assertNull(start(new Intent()).findViewById(R.id.showcase_ok));

		// Clearing the default shared preferences brings the card back, so its hidden state is
		// kept there.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
		activity = start(new Intent());
		final View open = activity.findViewById(R.id.showcase_open);
		open.performClick();
		assertFalse(open.isShown());
		final Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Open starts a VIEW of the project page and also hides the card for good.
		assertEquals("https://code.example/project", view.getDataString());
		assertNull(start(new Intent()).findViewById(R.id.showcase_open));
	}

	@Test
	public void drawerPickIsKeptAcrossStartsAndTheMenuOpensTheProject() {
		MainActivity activity = start(new Intent());
		waitForSessionsOf(activity, applicationId(mContext, "Welcome"));
		// A second application is added through Logger while the activity runs, and the drawer
		// picks it up.
		final long other = applicationOf(Logger.newSession(mContext, "Another", "key", "name"));
		final ListView apps = (ListView) activity.findViewById(R.id.apps_container);
		Idle.until(() -> apps.getCount() == 2);
		// A-Z
		assertEquals("Another", ((Cursor) apps.getItemAtPosition(0)).getString(1));
		assertEquals("Welcome", ((Cursor) apps.getItemAtPosition(1)).getString(1));

		apps.performItemClick(null, 0, other);
		// Two rows again: the day marker and the one session.
		assertEquals(2, waitForSessionsOf(activity, other).getCount());

		// A new start shows the picked application again, so the pick is kept across starts.
		activity = start(new Intent());
		waitForSessionsOf(activity, other);

		shadowOf(activity).clickMenuItem(R.id.action_github);
		assertEquals("https://code.example/project", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void dataUriSelectsItsApplication() {
		waitForSessionsOf(start(new Intent()), applicationId(mContext, "Welcome"));
		final long welcome = applicationId(mContext, "Welcome");
		final long other = applicationOf(Logger.newSession(mContext, "Another", "key", "name"));

		// Both a single-application URI and a sessions-of-application URI must resolve to
		// MainActivity and select that application.
		final Uri applicationUri = Uri.withAppendedPath(LogContract.Application.CONTENT_URI, String.valueOf(other));
		waitForSessionsOf(start(view(applicationUri, MainActivity.class)), other);
		waitForSessionsOf(start(view(LogContract.Session.createSessionsUri(welcome), MainActivity.class)), welcome);
	}

	@Test
	public void changeLogIsWrittenOnceForAnOlderReadMe() {
		// The first start writes the ReadMe under Welcome.
		waitForSessionsOf(start(new Intent()), applicationId(mContext, "Welcome"));
		// a second start of a new install writes no change log
		assertEquals(2, waitForSessionsOf(start(new Intent()), applicationId(mContext, "Welcome")).getCount());

		final long other = applicationOf(Logger.newSession(mContext, "Another", "key", "name"));
		// Setting an older ReadMe version, with another application selected, makes the next start
		// add a change log session to Welcome and show Welcome.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("readme_version", 1)
				.putLong("selected_app_id", other).commit();
		final ListView sessions = waitForSessionsOf(start(new Intent()), applicationId(mContext, "Welcome"));
		assertEquals(3, sessions.getCount());
		// The change log row is at position 1 and shows Change log as its key.
		final View row = sessions.getAdapter().getView(1, null, sessions);
		assertEquals("Change log", ((TextView) row.findViewById(R.id.key)).getText().toString());
		// Another start writes no second change log, so the count stays 3.
		assertEquals(3, waitForSessionsOf(start(new Intent()), applicationId(mContext, "Welcome")).getCount());
	}

	private static long applicationOf(final LogSession session) {
		// The application id is derived the same way as in DetailsActivityTest.setUp.
		return android.content.ContentUris.parseId(session.getSessionsUri());
	}
}
