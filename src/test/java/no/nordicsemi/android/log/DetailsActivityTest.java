/*
 * Exercises the session details screen under Robolectric against the real provider. setUp writes
 * two sessions of one application through Logger. Each test opens a session the way a user does,
 * from the sessions list, then checks the title, mark, level filter, menu actions and stored
 * columns. Loader and provider work is awaited with Idle.until, and stored values are read back
 * straight through the ContentResolver by column().
 */
package no.nordicsemi.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Set by setUp: the shared application's id and the two sessions' ids.
	 */
	private long mApplicationId, mFirst, mSecond;

	@Before
	public void setUp() {
		// The first session gets a name, mark 3, a description and entries at levels 0, 5 and 20,
		// so the level filter has entries to hide.
		final LogSession first = Logger.newSession(mContext, "Bench", "alpha", "First");
		Logger.setSessionMark(first, 3);
		Logger.setSessionDescription(first, "described");
		Logger.d(first, "debug entry");
		Logger.i(first, "info entry");
		Logger.e(first, "error entry");
		// The same application name puts both sessions under one application; this one has no
		// name, so the screen shows the no_name string.
		final LogSession second = Logger.newSession(mContext, "Bench", "beta", null);
		// The application id is the last segment of the sessions URI that LogSession builds.
		mApplicationId = ContentUris.parseId(second.getSessionsUri());
		mFirst = first.sessionId;
		mSecond = second.sessionId;
	}

	/** Opens the session from the sessions list, as a user does. */
	private DetailsActivity open(final long sessionId) {
		// Starts the main screen on this application's sessions, waits for the list and clicks the
		// row whose id matches.
		final MainActivity main = MainActivityTest.start(new Intent(Intent.ACTION_VIEW,
				LogContract.Session.createSessionsUri(mApplicationId)));
		final ListView list = MainActivityTest.waitForSessionsOf(main, mApplicationId);
		for (int position = 0; position < list.getCount(); position++)
			if (list.getItemIdAtPosition(position) == sessionId)
				list.performItemClick(null, position, sessionId);
		// Robolectric records the started intent but does not launch it, so show starts
		// DetailsActivity from it.
		return show(shadowOf(main).getNextStartedActivity());
	}

	private static DetailsActivity show(final Intent intent) {
		final DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		// The activity counts as ready only once the pager has pages and the action bar has a
		// title, both set after the sessions load.
		Idle.until(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount() > 0
				&& activity.getSupportActionBar().getTitle() != null);
		return activity;
	}

	private static int markLevel(final DetailsActivity activity) {
		// The mark is shown as the drawable's level, so the stored mark reads back here as an int.
		return ((ImageView) activity.findViewById(R.id.mark)).getDrawable().getLevel();
	}

	/** The shown page's entries, once loaded. */
	private static ListView entries(final DetailsActivity activity, final long sessionId) {
		// A one-element array carries the result out, because the lambda can only capture
		// effectively final locals.
		final Fragment[] shown = new Fragment[1];
		Idle.until(() -> {
			// The pager also keeps fragments of neighbouring pages, so the fragment is matched by
			// its session_id argument and must already have a list adapter.
			for (final Fragment fragment : activity.getSupportFragmentManager().getFragments())
				if (fragment != null && fragment.getArguments().getLong("session_id") == sessionId
						&& ((ListFragment) fragment).getListAdapter() != null)
					shown[0] = fragment;
			return shown[0] != null;
		});
		return ((ListFragment) shown[0]).getListView();
	}

	private static Spinner levels(final DetailsActivity activity) {
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
		// The level filter is the action view of a menu item on the toolbar.
		return (Spinner) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_level));
	}

	/** A column of the session, null when it is null or the session is gone. */
	private String column(final long sessionId, final String column) {
		final Cursor c = mContext.getContentResolver().query(LogContract.Session.createUri(sessionId), new String[] { column },
				null, null, null);
		try {
			// A missing row and a NULL column both give null, so a deleted session and a cleared
			// description read the same.
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private AlertDialog dialog() {
		// The dialog appears only after the menu click is handled, so it is awaited before use.
		Idle.until(() -> ShadowDialog.getLatestDialog() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void openedSessionShowsItsTitleKeyAndMarkAndPagingFollows() {
		final DetailsActivity activity = open(mFirst);
		assertEquals("First", activity.getSupportActionBar().getTitle());
		assertEquals("alpha", activity.getSupportActionBar().getSubtitle());
		// Mark 3 was stored by setUp.
		assertEquals(3, markLevel(activity));

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// Page 1 is the second session: its null name shows as no_name, and its mark reads 0, the
		// column default.
		assertEquals(mContext.getString(R.string.no_name), activity.getSupportActionBar().getTitle());
		assertEquals("beta", activity.getSupportActionBar().getSubtitle());
		assertEquals(0, markLevel(activity));

		// Up goes to the sessions list
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		// Up is checked through the declared parent activity, not through a started intent.
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
	}

	@Test
	public void markPickedOnTheDetailsScreenIsStored() {
		final DetailsActivity activity = open(mSecond);
		activity.findViewById(R.id.mark).performClick();
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Picking the yellow flag closes the popup and stores mark 4 both in the view and in the
		// sessions row, which is read back as text.
		popup.getContentView().findViewById(R.id.mark_flag_yellow).performClick();
		assertFalse(popup.isShowing());
		assertEquals(4, markLevel(activity));
		assertEquals("4", column(mSecond, "mark"));
	}

	@Test
	public void sessionUriOpensItsPage() {
		// A VIEW of a single-session URI, as another app would send it, must resolve to
		// DetailsActivity; the pager then opens on page 1, the second session.
		final DetailsActivity activity = show(MainActivityTest.view(LogContract.Session.createUri(mSecond), DetailsActivity.class));
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("beta", activity.getSupportActionBar().getSubtitle());
	}

	@Test
	public void entriesFollowThePickedLevelWhichIsKept() {
		DetailsActivity activity = open(mFirst);
		// INFO by default
		ListView list = entries(activity, mFirst);
		// The default INFO filter hides the level-0 debug entry, leaving the info and error
		// entries.
		Idle.until(() -> entries(activity, mFirst).getCount() == 2);
		// Column 3 of the entries cursor is the data, as in LogAdapter.
		assertEquals("info entry", ((Cursor) list.getItemAtPosition(0)).getString(3));

		// Position 0 is the lowest filter and shows all three entries, with the debug entry first.
		levels(activity).setSelection(0);
		Idle.until(() -> entries(activity, mFirst).getCount() == 3);
		assertEquals("debug entry", ((Cursor) list.getItemAtPosition(0)).getString(3));

		// Position 5 leaves only the error entry, level 20.
		levels(activity).setSelection(5);
		Idle.until(() -> entries(activity, mFirst).getCount() == 1);

		// Opening the session again makes a new activity, which still selects position 5, so the
		// pick is kept outside the activity.
		final DetailsActivity again = open(mFirst);
		assertEquals(5, levels(again).getSelectedItemPosition());
		Idle.until(() -> entries(again, mFirst).getCount() == 1);
	}

	@Test
	public void menuSharesCopiesAndSavesTheSession() throws Exception {
		final DetailsActivity activity = open(mFirst);
		entries(activity, mFirst);
		// The expected text comes from SessionsListTest's helper for the same session.
		final String content = SessionsListTest.content(mContext, mFirst);

		shadowOf(activity).clickMenuItem(R.id.action_share);
		final Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(content, share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.action_copy);
		final ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(content, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		shadowOf(activity).clickMenuItem(R.id.action_save);
		// Saving writes exactly one file into the Example Logs folder of external storage, with
		// the same text as the share and copy.
		final File[] files = new File(Environment.getExternalStorageDirectory(), "Example Logs").listFiles();
		assertEquals(1, files.length);
		assertEquals(content, new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
		// external storage takes no colons in a file name
		assertEquals(clipboard.getPrimaryClip().getDescription().getLabel().toString().replace(':', '-'), files[0].getName());
		// Saving also posts one notification.
		assertEquals(1, shadowOf(mContext.getSystemService(NotificationManager.class)).getAllNotifications().size());
	}

	@Test
	public void tooLongSessionIsNotShared() {
		// A 130000-character entry makes the session text too long to share, so a toast is shown
		// and no intent is started.
		final char[] data = new char[130000];
		java.util.Arrays.fill(data, 'x');
		// The session is opened through its URI to add the long entry before the screen loads it.
		Logger.i(Logger.openSession(mContext, LogContract.Session.createUri(mFirst)), new String(data));
		final DetailsActivity activity = open(mFirst);
		entries(activity, mFirst);

		shadowOf(activity).clickMenuItem(R.id.action_share);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(mContext.getString(R.string.too_long), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentStoresAndBlankClearsTheDescription() {
		final DetailsActivity activity = open(mFirst);
		entries(activity, mFirst);

		shadowOf(activity).clickMenuItem(R.id.action_comment);
		AlertDialog dialog = dialog();
		final EditText edit = (EditText) dialog.findViewById(R.id.edit);
		assertEquals("described", edit.getText().toString());
		// Surrounding spaces are trimmed before the text is stored; the blank text below stores
		// NULL instead.
		edit.setText(" new description ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle.until(() -> "new description".equals(column(mFirst, "description")));

		// The earlier dialog is forgotten, so dialog() waits for the new one.
		ShadowDialog.reset();
		shadowOf(activity).clickMenuItem(R.id.action_comment);
		dialog = dialog();
		((EditText) dialog.findViewById(R.id.edit)).setText("  ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle.until(() -> column(mFirst, "description") == null);
	}

	@Test
	public void deleteAsksThenRemovesTheSession() {
		final DetailsActivity activity = open(mFirst);
		entries(activity, mFirst);

		shadowOf(activity).clickMenuItem(R.id.action_delete);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, the session row is gone, so its _id reads null, and none of its
		// entries are left.
		Idle.until(() -> column(mFirst, "_id") == null);
		final Cursor entries = mContext.getContentResolver().query(LogContract.Log.createUri(mFirst), null, null, null, null);
		assertEquals(0, entries.getCount());
		entries.close();
	}
}
