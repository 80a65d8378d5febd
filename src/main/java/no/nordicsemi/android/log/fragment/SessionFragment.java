/*
 * Lists the log entries of one session, given by the id, key and name in the fragment arguments,
 * and offers menu actions to share, comment on, copy, save or delete it. A level spinner in the
 * options menu drives loading. Its position is stored in default shared preferences and mapped to
 * a minimum level, which is put into the same arguments bundle. The loader is then restarted with
 * that bundle, so onCreateLoader queries only entries at or above the level. Share, copy and save
 * all take the session's full text from getSessionContent.
 */
package no.nordicsemi.android.log.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Locale;

import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.R;
import no.nordicsemi.android.log.adapter.LogAdapter;

public class SessionFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {
	/**
	 * Argument keys written by getInstance and read back whenever the menu actions or the loader
	 * need the session.
	 */
	public static final String SESSION_ID = "session_id";
	public static final String SESSION_KEY = "session_key";
	public static final String SESSION_NAME = "session_name";

	private static final String TAG = "SessionFragment";

	/**
	 * Loader id used for restarts and checked in onLoaderReset.
	 */
	private static final int LOG_LOADER_ID = 2;
	/** Preferences and arguments key for the log level filter. */
	private static final String PREFS_LOG_LEVEL = "min_level";
	/** Format of the log title, used as the file name, share subject and clip label. */
	private static final String TITLE_STRING = "Log %1$tF %1$tT.txt";
	/**
	 * Columns requested for each log entry shown in the list.
	 */
	private static final String[] LOG_PROJECTION = { "_id", "time", "level", "data" };
	private static final String[] CREATED_AT_PROJECTION = { "created_at" };
	/** The folder name where logs are saved (external storage). */
	private static final String FOLDER_NAME = "Example Logs";

	private CursorAdapter mAdapter;

	/**
	 * Packs the session into arguments so it survives re-creation; the same bundle later also
	 * carries the level filter.
	 */
	public static SessionFragment getInstance(final long sessionId, final String key, final String name) {
		final SessionFragment fragment = new SessionFragment();

		final Bundle args = new Bundle();
		args.putLong(SESSION_ID, sessionId);
		args.putString(SESSION_KEY, key);
		args.putString(SESSION_NAME, name);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, and that method sets up the level spinner.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setEmptyText runs first so that the list's default empty view exists and is a TextView
		// when it is cast below.
		setEmptyText(getString(R.string.no_entries));

		final ListView listView = getListView();
		listView.setDivider(null);

		final TextView emptyView = (TextView) listView.getEmptyView();
		emptyView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Holo_Small);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.details, menu);
		final Spinner level = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.action_level));
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.log_levels,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		level.setAdapter(adapter);

		// Restores the last spinner position; 2 is used when none is saved, which matches the
		// default branch in onItemSelected.
		final int position = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(PREFS_LOG_LEVEL, 2);

		level.setSelection(position);
		// Attached after setSelection; the loader is restarted only from this listener's
		// callbacks.
		level.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		final int minLevel;
		// Maps spinner positions to minimum levels: 0→0, 1→1, 2→5, 3→10, 4→15, 5→20, and any other
		// position gives 5. Example: position 3 stores 3 in preferences and loads the entries with
		// level >= 10.
		switch (position) {
			case 0:
				minLevel = 0;
				break;
			case 1:
				minLevel = 1;
				break;
			default:
			case 2:
				minLevel = 5;
				break;
			case 3:
				minLevel = 10;
				break;
			case 4:
				minLevel = 15;
				break;
			case 5:
				minLevel = 20;
				break;
		}
		// Store the selected level in shared preferences
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		final SharedPreferences.Editor editor = preferences.edit();
		// The position, not the level, is saved, so onCreateOptionsMenu can put the spinner back
		// on it.
		editor.putInt(PREFS_LOG_LEVEL, position);
		editor.apply();

		// Reload the session with the new log level filter
		final Bundle args = getArguments();
		// Writes into the fragment's own arguments, which go to onCreateLoader and keep the filter
		// together with the session id.
		args.putInt(PREFS_LOG_LEVEL, minLevel);
		getLoaderManager().restartLoader(LOG_LOADER_ID, args, this);
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		final Bundle args = getArguments();
		// With no selection the filter falls back to level 5, the same as the default spinner
		// position.
		args.putInt(PREFS_LOG_LEVEL, 5);
		getLoaderManager().restartLoader(LOG_LOADER_ID, args, this);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Bundle args = getArguments();
		final long sessionId = args.getLong(SESSION_ID);
		// Share, comment and delete break and return the superclass result; copy and save return
		// true.
		switch (item.getItemId()) {
			case R.id.action_share: {
				final String content = getSessionContent(sessionId);

				// Only content shorter than 130000 characters is shared
				if (content.length() < 130000) {
					final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
					// The subject is the title format filled with the current time, not with the
					// session's creation time.
					intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, TITLE_STRING, Calendar.getInstance()));

					try {
						startActivity(intent);
					} catch (final ActivityNotFoundException e) {
						// Reached when no app handles a plain-text ACTION_SEND.
						Toast.makeText(getActivity(), R.string.no_uri_application, Toast.LENGTH_SHORT).show();
					}
				} else
					Toast.makeText(getActivity(), R.string.too_long, Toast.LENGTH_SHORT).show();
				break;
			}
			case R.id.action_comment: {
				// The dialog edits this session's description through its content URI; the child
				// fragment manager ties the dialog to this fragment.
				final DialogFragment commentDialog = CommentDialogFragment.getInstance(LogContract.Session.createUri(sessionId));
				commentDialog.show(getChildFragmentManager(), null);
				break;
			}
			case R.id.action_copy: {
				final ContentResolver cr = getActivity().getContentResolver();
				final Uri uri = LogContract.Session.createUri(sessionId);
				final Cursor c = cr.query(uri, CREATED_AT_PROJECTION, null, null, null);

				// Get the title from the session. If the session has no row, "now" is taken.
				String createdAt = String.format(Locale.US, TITLE_STRING, Calendar.getInstance());
				try {
					if (c.moveToNext()) {
						final long time = c.getLong(0);
						// Title based on the creation date, used as the clip label
						createdAt = String.format(Locale.US, TITLE_STRING, time);
					}
				} finally {
					c.close();
				}

				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip label is the title, and the text is fetched again through
				// getSessionContent.
				ClipData clip = ClipData.newPlainText(createdAt, getSessionContent(sessionId));
				clipboard.setPrimaryClip(clip);

				Toast.makeText(getActivity(), R.string.export_clipboard_success, Toast.LENGTH_SHORT).show();
				return true;
			}
			case R.id.action_save: {
				final ContentResolver cr = getActivity().getContentResolver();
				final Uri uri = LogContract.Session.createUri(sessionId);
				final Cursor c = cr.query(uri, CREATED_AT_PROJECTION, null, null, null);

				// Get the title from the session. If the session has no row, "now" is taken.
				String createdAt = String.format(Locale.US, TITLE_STRING, Calendar.getInstance());
				try {
					if (c.moveToNext()) {
						final long time = c.getLong(0);
						// Get the session name based on creation date. It is used to generate the file name.
						createdAt = String.format(Locale.US, TITLE_STRING, time);
					}
				} finally {
					c.close();
				}

				// Save the file in the external storage. Create the folder if not exists.
				final File folder = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
				// mkdir creates only this one folder level, directly under the external storage
				// root.
				if (!folder.exists())
					folder.mkdir();

				// The title from TITLE_STRING is the file name, with the colons from %tT, which
				// external storage rejects, replaced by dashes.
				final String fileName = createdAt.replace(':', '-');
				final File file = new File(folder, fileName);
				try {
					final Intent pending = new Intent(Intent.ACTION_VIEW);
					// The writer uses the platform default charset; closing it in finally also
					// closes the file stream, even if append throws.
					final FileOutputStream fos = new FileOutputStream(file);
					final OutputStreamWriter writer = new OutputStreamWriter(fos);
					try {
						writer.append(getSessionContent(sessionId));
					} finally {
						writer.close();
					}

					// Notification request that opens the file on click
					pending.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// With the file URI and the text/plain type, tapping the notification opens
					// the saved log in a viewer for plain text.
					pending.setDataAndType(Uri.fromFile(file), "text/plain");
					final PendingIntent intent = PendingIntent.getActivity(getActivity(), 231, pending, 0);

					// Create notification
					Notification notification = new Notification.Builder(getActivity()).setContentIntent(intent).setContentTitle(fileName)
							.setContentText(getText(R.string.log_saved)).setAutoCancel(true).setTicker(getText(R.string.log_saved_title))
							.setSmallIcon(android.R.drawable.stat_notify_sdcard).build();

					final NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
					// The file name serves as the notification tag, so saves under different file
					// names post separate notifications instead of replacing one.
					nm.notify(fileName, 1277, notification);
				} catch (Exception e) {
					// Any failure while writing the file or posting the notification ends in this
					// single error toast.
					Toast.makeText(getActivity(), R.string.log_save_error, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			case R.id.action_delete: {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_delete_title).setMessage(R.string.dialog_delete_message_one)
						.setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the session row by its id appended to the session
								// content URI, and only after the user confirms.
								final Uri uri = ContentUris.withAppendedId(LogContract.Session.CONTENT_URI, sessionId);
								getActivity().getContentResolver().delete(uri, null, null);
							}
						}).show();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the whole text of a session's log, read from the first column of the first row of
	 * the log URI with a trailing content segment; returns an empty string when the query yields
	 * no row.
	 */
	private String getSessionContent(final long id) {
		final StringBuilder builder = new StringBuilder();

		final ContentResolver cr = getActivity().getContentResolver();
		final Uri uri = LogContract.Log.createUri(id).buildUpon().appendEncodedPath("content").build();
		final Cursor cursor = cr.query(uri, null, null, null, null);

		try {
			if (cursor.moveToNext()) {
				builder.append(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}

		return builder.toString();
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Reads the session id and the level that the spinner callbacks put in the bundle; a
		// bundle without the level gives 0.
		final long sessionId = args.getLong(SESSION_ID);
		final Uri uri = LogContract.Log.createUri(sessionId);
		final String[] selectionArgs = { String.valueOf(args.getInt(PREFS_LOG_LEVEL)) };
		// Entries are filtered to level >= the chosen minimum and sorted oldest first.
		return new CursorLoader(getActivity(), uri, LOG_PROJECTION, "level >= ?", selectionArgs,
				"time ASC");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// The adapter is created on the first load and reused for later restarts.
		if (mAdapter == null)
			setListAdapter(mAdapter = new LogAdapter(getActivity()));
		// swapCursor does not close the old cursor, so the loader keeps ownership of the cursors
		// it delivers.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		switch (loader.getId()) {
			case LOG_LOADER_ID:
				// Drops the cursor before the loader closes it, so the list stops reading from it.
				mAdapter.swapCursor(null);
				break;
		}
	}
}
