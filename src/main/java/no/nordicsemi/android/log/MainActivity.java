/*
 * Hosts a navigation drawer listing the applications that have logs, and shows the chosen
 * application's sessions in a SessionsListFragment. The selected application id lives in the field
 * mSelectedAppId, which is kept across recreation, and in the shared preference
 * PREFS_SELECTED_APP_ID; an intent data URI only seeds that preference. When the application list
 * loads, onLoadFinished may first create ReadMe sessions, then clicks the remembered row.
 * onItemClick then saves the choice and swaps the fragment. Sessions opened in the fragment are
 * passed to DetailsActivity with their application and session ids.
 */
package no.nordicsemi.android.log;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import no.nordicsemi.android.log.fragment.SessionsListFragment;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		SessionsListFragment.SessionsListFragmentListener, AdapterView.OnItemClickListener {
	private static final String GITHUB_URL = "https://code.example/project";
	private static final String PREFS_README_CREATED = "readme_created";
	private static final String PREFS_README_VERSION = "readme_version";
	private final static int APPLICATIONS_LOADER_ID = 1;
	private static final String PREFS_GITHUB_SHOWN = "github_shown";

	/**
	 * Raising this value makes onLoadFinished add the change-log session for users whose stored
	 * version is lower.
	 */
	private final static int CURRENT_README_VERSION = 2; // on the Readme log session

	private static final String SIS_SELECTED_APP_ID = "selected_app_id";
	private static final String PREFS_SELECTED_APP_ID = "selected_app_id";

	/**
	 * _id must stay column 0, because onLoadFinished matches the selected id with getLong(0). The
	 * application column is shown as each drawer row's text.
	 */
	private static final String[] APPLICATION_PROJECTION = { "_id", "application", };

	private DrawerLayout mDrawerLayout;
	private ListView mApplicationsListView;
	private CursorAdapter mAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	private Handler mHandler;

	private long mSelectedAppId;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mHandler = new Handler();

		// setup the action bar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		final DrawerLayout drawer = mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
				drawer, /* DrawerLayout object */
				R.string.drawer_open, /* "open drawer" description */
				R.string.drawer_close /* "close drawer" description */
		) {

			@Override
			public void onDrawerSlide(final View drawerView, final float slideOffset) {
				// keep the toggle icon static while the drawer slides
				super.onDrawerSlide(drawerView, 0);
			}
		};

		drawer.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.drawer_item, null, new String[] { "application", }, new int[] { android.R.id.text1 }, 0);

		final ListView applicationsList = mApplicationsListView = (ListView) drawer.findViewById(R.id.apps_container);
		applicationsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		applicationsList.setOnItemClickListener(this);

		mAdapter = adapter;
		applicationsList.setAdapter(adapter);

		if (savedInstanceState != null) {
			// Restoring the id lets onItemClick ignore the automatic click on the same
			// application, so the fragment restored by the FragmentManager is not replaced.
			mSelectedAppId = savedInstanceState.getLong(SIS_SELECTED_APP_ID);
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The showcase panel stays until either of its buttons is tapped. Both buttons hide it and
		// set PREFS_GITHUB_SHOWN, so it is not inflated again on later launches.
		if (!preferences.getBoolean(PREFS_GITHUB_SHOWN, false)) {
			final ViewStub stub = (ViewStub) findViewById(R.id.showcase_github);
			final View inflated = stub.inflate();
			inflated.findViewById(R.id.showcase_open).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					stub.setVisibility(View.GONE);
					preferences.edit().putBoolean(PREFS_GITHUB_SHOWN, true).apply();

					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GITHUB_URL));
					startActivity(intent);
				}
			});
			inflated.findViewById(R.id.showcase_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					stub.setVisibility(View.GONE);
					preferences.edit().putBoolean(PREFS_GITHUB_SHOWN, true).apply();
				}
			});
		}

		final Uri uri = getIntent().getData();
		if (uri != null) {
			// The URI's last path segment becomes the preferred application, which onLoadFinished
			// then selects. A URI without a numeric id is ignored.
			try {
				// try /applications/[id]
				final long id = ContentUris.parseId(uri);
				preferences.edit().putLong(PREFS_SELECTED_APP_ID, id).apply();
			} catch (final Exception e) {
				// silent
			}
		}

		getSupportLoaderManager().initLoader(APPLICATIONS_LOADER_ID, null, this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Both syncState calls match the toggle icon to the drawer's open state after the activity
		// is recreated or restarted.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// is the drawer opened? close it on PopBackStack
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(SIS_SELECTED_APP_ID, mSelectedAppId);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.sessions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		boolean handled;
		// The toggle uses the home button to open or close the drawer. Items other than the toggle
		// and action_github return false, the value left in handled.
		if (handled = mDrawerToggle.onOptionsItemSelected(item))
			return true;

		// Handle action buttons
		final int id = item.getItemId();
		switch (id) {
		case R.id.action_github:
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GITHUB_URL));
			startActivity(intent);
			return true;
		}

		return handled;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return new CursorLoader(this, LogContract.Application.CONTENT_URI, APPLICATION_PROJECTION, null, null, "application ASC");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 means there is no preferred application. A newly created ReadMe application can
		// replace it below.
		long selectedAppId = preferences.getLong(PREFS_SELECTED_APP_ID, -1);

		mAdapter.swapCursor(data);

		// Generate a README session if there are no applications and it has not been created yet
		final boolean cursorEmpty = data.getCount() == 0;
		// A first run with no applications creates the welcome session only once. The same edit
		// stores the current ReadMe version, so the update check below does not also run.
		if (cursorEmpty && !preferences.getBoolean(PREFS_README_CREATED, false)) {
			selectedAppId = createReadMe();
			preferences.edit().putBoolean(PREFS_README_CREATED, true).putInt(PREFS_README_VERSION, CURRENT_README_VERSION)
					.putLong(PREFS_SELECTED_APP_ID, selectedAppId).apply();
		}
		// Generate a new README if the version is incremented (e.g. new sessions: Change log)
		if (preferences.getInt(PREFS_README_VERSION, CURRENT_README_VERSION) < CURRENT_README_VERSION) {
			// A missing version key reads as CURRENT_README_VERSION, so only a stored lower value
			// gets here. For example, a stored 1 is below 2, which adds the change-log session,
			// stores 2 and selects that application.
			selectedAppId = createUpdateReadMe();
			preferences.edit().putInt(PREFS_README_VERSION, CURRENT_README_VERSION).putLong(PREFS_SELECTED_APP_ID, selectedAppId)
					.apply();
		}

		if (selectedAppId >= 0) {
			// Scans the rows for the preferred id and clicks only the first match. The click is
			// posted to the handler, so it runs after this callback returns. If no row matches,
			// nothing is selected.
			for (int i = 0; data.moveToPosition(i); ++i) {
				final int position = i;
				final long id = data.getLong(0);
				if (selectedAppId == id) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mApplicationsListView.performItemClick(null, position, id);
						}
					});
					return;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Drops the cursor so the adapter no longer points at one the loader is releasing.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Clicking the application already selected does nothing, so its fragment is not rebuilt.
		// A new choice is saved to preferences for the next launch, and the content fragment is
		// replaced before the drawer closes.
		if (id != mSelectedAppId) {
			mSelectedAppId = id;

			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(PREFS_SELECTED_APP_ID, id);
			editor.apply();

			final Fragment fragment = SessionsListFragment.getInstance(id);
			final FragmentManager fm = getSupportFragmentManager();
			final android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.content, fragment);
			ft.commit();
			mDrawerLayout.closeDrawers();
		}
	}

	@Override
	public void onSessionOpened(final long applicationId, final long sessionId) {
		// Open the session details without an animation
		final Intent intent = new Intent(this, DetailsActivity.class);
		intent.putExtra(DetailsActivity.APPLICATION_ID, applicationId);
		intent.putExtra(DetailsActivity.SESSION_ID, sessionId);
		// This flag removes the opening transition; DetailsActivity removes its own closing
		// transitions.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Creates the welcome session through Logger, with one entry for each log level and mark value
	 * 6. It returns the id parsed from the last segment of the session's sessions URI, which the
	 * caller stores as the application to select.
	 */
	private long createReadMe() {
		final LogSession session = Logger.newSession(this, "Welcome", "ReadMe", "Welcome!");
		Logger.setSessionMark(session, 6);
		Logger.setSessionDescription(session, "Click for more information.");
		Logger.w(session, "Welcome in nRF Logger\n");
		Logger.i(session, "nRF Logger allows developers to browse and view log sessions created in other applications.");
		Logger.i(session, "There are 6 log levels available for use which may be filtered in the menu:\n");
		Logger.d(session, "DEBUG - to log very low level events");
		Logger.v(session, "VERBOSE - by default hidden");
		Logger.i(session, "INFO - standard level, visible by default");
		Logger.a(session, "APP - for application level entries");
		Logger.w(session, "WARNING - to mark something important");
		Logger.e(session, "ERROR - when something goes wrong\n");
		Logger.i(session, "Please, change the Level value in menu to show and hide messages.");
		Logger.v(session, "A session may also be marked with a star or flag or given a description.");

		return ContentUris.parseId(session.getSessionsUri());
	}

	/**
	 * Follows the same pattern as createReadMe with a short change-log session. Its returned id is
	 * selected so the new session is shown after an update.
	 */
	private long createUpdateReadMe() {
		final LogSession session = Logger.newSession(this, "Welcome", "Change log", "nRF Logger update 1.4");
		Logger.setSessionDescription(session, "The new Material Design.");
		Logger.w(session, "Change log:");
		Logger.i(session, "New Look and Feel matching the new Material Design");

		return ContentUris.parseId(session.getSessionsUri());
	}
}
