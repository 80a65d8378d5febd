/*
 * Shows one application's log sessions as swipeable pages, with a header showing the current
 * page's name, key, creation day and mark. The application and the first session to show come from
 * the intent extras, or from a content URI in the intent data, which onCreate turns into the same
 * extras before starting the loader. The loader's cursor goes to the pager adapter, and
 * onLoadFinished then jumps to the requested session. onPageSelected refills the header from the
 * adapter's cursor. The mark icon opens a popup whose choices save a new mark through Logger and
 * update the icon.
 */
package no.nordicsemi.android.log;

import android.app.LoaderManager;
import android.app.TaskStackBuilder;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import no.nordicsemi.android.log.adapter.SessionPagerAdapter;

public class DetailsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ViewPager.OnPageChangeListener {
	private final static int SESSION_LOADER_ID = 1;
	public final static String APPLICATION_ID = "application_id";
	public final static String SESSION_ID = "session_id";

	private SessionPagerAdapter mAdapter;
	private ViewPager mPager;
	private TextView mWeekDateView, mDateView;
	private ImageView mMarkView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details_list);

		mWeekDateView = (TextView) findViewById(R.id.week_day);
		mDateView = (TextView) findViewById(R.id.date);
		mMarkView = (ImageView) findViewById(R.id.mark);
		// The listener reads the session id from this view's tag, which onPageSelected sets to the
		// shown session's id.
		mMarkView.setOnClickListener(mMarkPressedListener);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set up the ViewPager, attaching the adapter and setting up a listener
		// for when the
		// user swipes between sections.
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		mPager = pager;
		pager.setOnPageChangeListener(this);
		pager.setAdapter(mAdapter = new SessionPagerAdapter(this, getSupportFragmentManager()));

		final Uri uri = getIntent().getData();
		// A data URI overrides the extras: its last path segment is the session id, and that row's
		// application_id column gives the application. This must run before initLoader, because
		// onCreateLoader reads APPLICATION_ID from the extras. Any failure, such as a non-numeric
		// last segment, is swallowed and leaves the extras as they were.
		if (uri != null) {
			try {
				final long selectedSessionId = ContentUris.parseId(uri);
				final Cursor cursor = getContentResolver().query(uri, new String[] { "application_id" }, null, null, null);
				try {
					final Intent intent = getIntent();
					if (cursor.moveToNext()) {
						intent.putExtra(APPLICATION_ID, cursor.getLong(0));
						intent.putExtra(SESSION_ID, selectedSessionId);
					} else {
						intent.putExtra(APPLICATION_ID, 0L);
						intent.putExtra(SESSION_ID, 0L);
					}
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				// silent
			}
		}

		getLoaderManager().initLoader(SESSION_LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// The query leaves out rows whose key is '!date'.
		final long applicationId = getIntent().getExtras().getLong(APPLICATION_ID);
		final Uri applicationSessionsUri = LogContract.Session.createSessionsUri(applicationId);
		// Order is creation day newest first, then key A to Z within a day, then newest first
		// within a key. created_at is in milliseconds, so it is divided by 1000 for SQLite's
		// unixepoch. A pager page index equals its cursor row index.
		return new CursorLoader(this, applicationSessionsUri, SessionPagerAdapter.PROJECTION, "key<>'!date'", null,
				"date((created_at / 1000), 'unixepoch') DESC, key ASC, created_at DESC");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// The list should now be shown.
		//
		// A CursorAdapter contains a Cursor: the one loaded by the loader. In case
		// of CursorLoader this cursor is automatically closed by the Loader.
		if (data.getCount() == 0) {
			// nothing to show anymore
			NavUtils.navigateUpFromSameTask(this);
			overridePendingTransition(0, 0);
		} else {
			mAdapter.swapCursor(data);

			final Bundle bundle = getIntent().getExtras();
			int position = mPager.getCurrentItem();
			// SESSION_ID is used once. The rows are scanned for its id and the pager jumps there
			// without scrolling. The extra is then removed, so later reloads keep the page the
			// user is on.
			if (bundle.containsKey(SESSION_ID)) {
				final long selectedSessionId = bundle.getLong(SESSION_ID);

				for (position = 0; data.moveToPosition(position); ++position) {
					final long id = data.getLong(0);
					if (selectedSessionId == id) {
						mPager.setCurrentItem(position, false);
						break;
					}
				}
				getIntent().removeExtra(SESSION_ID);
			}

			// ViewPager does not call onPageSelected when the item does not change, and a new
			// pager starts at item 0. So when the result is page 0, the header is filled by hand.
			if (position == 0)
				onPageSelected(0);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// do nothing
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// do nothing
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		// do nothing
	}

	@Override
	public void onPageSelected(final int position) {
		// Columns are read by index from the adapter's cursor for this page: 0 id, 1 key, 2 name,
		// 3 creation time in milliseconds, 6 mark.
		final Cursor cursor = mAdapter.getCursor(position);
		final long id = cursor.getLong(0);
		final String key = cursor.getString(1);
		final String name = cursor.getString(2);
		final long createdAt = cursor.getLong(3);
		final int mark = cursor.getInt(6);

		final boolean noName = TextUtils.isEmpty(name);
		final ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setTitle(noName ? getString(R.string.no_name) : name);
		supportActionBar.setSubtitle(key);

		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(createdAt);
		// The weekday is the full day name upper-cased with US rules. The date line is the
		// unpadded day of the month, the full month name and the four-digit year.
		mWeekDateView.setText(String.format("%tA", calendar).toUpperCase(Locale.US));
		mDateView.setText(String.format("%1$te %1$tB %tY", calendar));
		// The mark value becomes the drawable's level. The session id stored as the tag is the one
		// the mark popup will update.
		mMarkView.getDrawable().setLevel(mark);
		mMarkView.setTag(id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		final int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			final Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new task
				// when navigating up, with a synthesized back stack.
				final long applicationId = getIntent().getExtras().getLong(APPLICATION_ID);
				// The rebuilt parent gets the application's sessions URI as its data.
				upIntent.setData(LogContract.Session.createSessionsUri(applicationId));
				TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
				finish();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				NavUtils.navigateUpFromSameTask(this);
			}
			overridePendingTransition(0, 0);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}

	private View.OnClickListener mMarkPressedListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// A new popup is built on every click. Its root holds two tags: the session id copied
			// from the mark icon, and the PopupWindow itself. mAssignMarkListener finds both by
			// walking up from the clicked choice.
			final ViewGroup layout = (ViewGroup) LayoutInflater.from(DetailsActivity.this).inflate(R.layout.popup_marks, null);
			layout.findViewById(R.id.mark_star_yellow).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_star_blue).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_star_red).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_flag_yellow).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_flag_blue).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_flag_red).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_none).setOnClickListener(mAssignMarkListener);
			layout.setTag(R.id.session_id, v.getTag());

			final PopupWindow menu = new PopupWindow(layout);
			menu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			menu.setHeight(getResources().getDimensionPixelSize(R.dimen.popup_mark_height));
			menu.setOutsideTouchable(true);
			menu.setFocusable(true);
			menu.setBackgroundDrawable(new BitmapDrawable()); // to dismiss on click outside
			layout.setTag(R.id.popup_window, menu);
			menu.showAsDropDown(v);
		}
	};

	private View.OnClickListener mAssignMarkListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Each choice's tag is a decimal string that becomes the mark value.
			final String markString = (String) v.getTag();
			final int mark = Integer.parseInt(markString);

			// obtain the parent's parent containing the mark menu
			View parent = v;
			Object sessionId;
			Object menuObject;
			do {
				parent = (View) parent.getParent();
				sessionId = parent.getTag(R.id.session_id);
				menuObject = parent.getTag(R.id.popup_window);
			} while (sessionId == null);

			final long id = (Long) sessionId;
			final PopupWindow menu = (PopupWindow) menuObject;

			// The mark is written through Logger to the session's content URI. The icon is updated
			// at once instead of waiting for a reload.
			final LogSession session = Logger.openSession(DetailsActivity.this, LogContract.Session.createUri(id));
			Logger.setSessionMark(session, mark);
			mMarkView.getDrawable().setLevel(mark);
			menu.dismiss();
		}
	};
}
