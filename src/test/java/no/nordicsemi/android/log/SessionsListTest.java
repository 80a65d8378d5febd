/*
 * Robolectric tests for the sessions list of MainActivity. setUp logs three sessions for one
 * application through Logger, two under key "alpha" and one under "beta", then opens the activity
 * on that application's sessions URI. It waits until four rows are laid out: a day header plus the
 * three sessions. The helpers turn adapter positions into visible row views, read a session's
 * exported text from the provider, and check rows to reach the list's action mode. The tests then
 * use those rows to check ordering, ribbon margins, the mark popup, and the share, copy, save and
 * delete actions.
 */
package no.nordicsemi.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SessionsListTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Ids captured in setUp so the tests can compare them with list item ids and provider rows.
	 */
	private long mApplicationId, mAlpha1, mAlpha2, mBeta;
	private MainActivity mActivity;
	private ListView mList;

	@Before
	public void setUp() {
		final LogSession alpha1 = Logger.newSession(mContext, "Bench", "alpha", "First");
		Logger.setSessionDescription(alpha1, "described");
		Logger.i(alpha1, "one");
		final LogSession alpha2 = Logger.newSession(mContext, "Bench", "alpha", "Second");
		final LogSession beta = Logger.newSession(mContext, "Bench", "beta", null);
		// parseId takes the last segment of beta's sessions URI; all three sessions were created
		// for "Bench", so this is the list the activity shows.
		mApplicationId = ContentUris.parseId(beta.getSessionsUri());
		mAlpha1 = alpha1.sessionId;
		mAlpha2 = alpha2.sessionId;
		mBeta = beta.sessionId;

		mActivity = MainActivityTest.start(new Intent(Intent.ACTION_VIEW, LogContract.Session.createSessionsUri(mApplicationId)));
		mList = MainActivityTest.waitForSessionsOf(mActivity, mApplicationId);
		// Four children are one day header plus three sessions; without this wait the row helpers
		// could index a list that is still empty.
		Idle.until(() -> mList.getChildCount() == 4);
	}

	private View row(final int position) {
		// getChildAt counts only visible children, so the first visible position is subtracted;
		// the row must be on screen or this returns null.
		return mList.getChildAt(position - mList.getFirstVisiblePosition());
	}

	private String text(final int position, final int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	/**
	 * Reads the "content" path under the session's log URI, which yields one row whose first
	 * column is the whole log as text; the cursor is assumed to have that row.
	 */
	static String content(final Context context, final long sessionId) {
		final Cursor c = context.getContentResolver().query(
				LogContract.Log.createUri(sessionId).buildUpon().appendPath("content").build(), null, null, null, null);
		try {
			c.moveToNext();
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void daysHeaderAndRowsShowTheSessions() {
		final Calendar today = Calendar.getInstance();
		// The header shows today's weekday: formatted with %tA in the default locale, then
		// upper-cased with US rules.
		assertEquals(String.format("%tA", today).toUpperCase(Locale.US), text(0, R.id.week_day));
		// The header row is disabled, so it cannot be checked or selected like a session.
		assertFalse(mList.getAdapter().isEnabled(0));
		// one day, then the keys A-Z, newest first within a key
		assertEquals(mAlpha2, mList.getItemIdAtPosition(1));
		assertEquals(mAlpha1, mList.getItemIdAtPosition(2));
		assertEquals("Second", text(1, R.id.name));
		assertEquals("alpha", text(1, R.id.key));
		// alpha2 has no description, so the view is hidden; alpha1's "described" is shown in row
		// 2.
		assertEquals(View.GONE, row(1).findViewById(R.id.description).getVisibility());
		assertEquals("described", text(2, R.id.description));
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.description).getVisibility());
		// beta was created with a null name, so its row falls back to the no_name string.
		assertEquals(mContext.getString(R.string.no_name), text(3, R.id.name));
		assertEquals("beta", text(3, R.id.key));

		// the ribbon is apart where the key changes
		final int margin = mContext.getResources().getDimensionPixelOffset(R.dimen.ribbon_margin);
		final LinearLayout.LayoutParams first = (LinearLayout.LayoutParams) row(1).findViewById(R.id.ribbon).getLayoutParams();
		final LinearLayout.LayoutParams second = (LinearLayout.LayoutParams) row(2).findViewById(R.id.ribbon).getLayoutParams();
		// Row 1 opens the alpha group, so it gets a top margin; row 2 closes it, so it gets a
		// bottom margin; the inner edges stay at zero.
		assertEquals(margin, first.topMargin);
		assertEquals(0, first.bottomMargin);
		assertEquals(0, second.topMargin);
		assertEquals(margin, second.bottomMargin);
	}

	@Test
	public void markPickedInThePopupIsStored() {
		row(3).findViewById(R.id.time).performClick();
		// Clicking the time view opens a popup, which Robolectric records as the latest popup
		// window.
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.mark_flag_blue).performClick();
		assertFalse(popup.isShowing());

		final Cursor c = mContext.getContentResolver().query(LogContract.Session.createUri(mBeta), new String[] { "mark" }, null,
				null, null);
		assertTrue(c.moveToNext());
		// Picking the blue flag stores 5 in the session's mark column.
		assertEquals(5, c.getInt(0));
		c.close();
	}

	private ActionMode select(final int... positions) {
		for (final int position : positions)
			mList.setItemChecked(position, true);
		// Checking items starts the list's choice action mode, which ListView keeps in a private
		// field that is read here by reflection.
		return ReflectionHelpers.getField(mList, "mChoiceActionMode");
	}

	@Test
	public void actionModeSharesCopiesAndSavesTheCheckedSessions() throws Exception {
		// Expected shared text: the checked sessions in list order, alpha2 before alpha1, joined
		// by a dashed line and a blank line.
		final String both = content(mContext, mAlpha2) + "\n-----------------------------\n\n" + content(mContext, mAlpha1);

		ActionMode mode = select(1, 2);
		// The action mode's title is the number of checked rows.
		assertEquals("2", mode.getTitle());
		mode.getMenu().performIdentifierAction(R.id.action_share, 0);
		final Intent share = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(both, share.getStringExtra(Intent.EXTRA_TEXT));

		mode = select(1, 2);
		mode.getMenu().performIdentifierAction(R.id.action_copy, 0);
		final ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(both, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		mode = select(3);
		mode.getMenu().performIdentifierAction(R.id.action_save, 0);
		// The save action must leave exactly one file in the "Example Labs" folder, with no colon
		// in its name, holding the session's text. It must also post a notification titled with
		// that file name.
		final File[] files = new File(Environment.getExternalStorageDirectory(), "Example Labs").listFiles();
		assertEquals(1, files.length);
		assertFalse(files[0].getName().contains(":"));
		assertEquals(content(mContext, mBeta), new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
		assertEquals(files[0].getName(), shadowOf(mActivity.getSystemService(android.app.NotificationManager.class))
				.getAllNotifications().get(0).extras.getString("android.title"));
	}

	@Test
	public void deleteAsksFirstAndRemovesTheCheckedSessions() {
		final ActionMode mode = select(1, 3);
		mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Idle.until(() -> true);
		assertEquals(4, sessionsLeft());

		// The same mode is reused, so rows 1 and 3 are still checked after the cancel.
		mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle.until(() -> true);
		// the day's marker and the session left
		assertEquals(2, sessionsLeft());
	}

	private int sessionsLeft() {
		// The application's sessions URI also returns the day marker row, so the count includes
		// it.
		final Cursor c = mContext.getContentResolver().query(LogContract.Session.createSessionsUri(mApplicationId), null, null,
				null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
