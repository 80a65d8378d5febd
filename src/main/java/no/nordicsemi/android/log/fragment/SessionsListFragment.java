/*
 * Lists the log sessions of one application, whose id is in the fragment arguments, and lets the
 * user open one or act on several at once. A CursorLoader queries that application's sessions and
 * the loaded cursor is swapped into the list adapter. A tap passes the application and session ids
 * to the hosting activity's listener. A long press starts an action mode whose items share, copy,
 * save or delete the checked sessions; all but delete build their text through getSessionsContent.
 * While the mode is open the support action bar is hidden and, from Lollipop, the status bar
 * colour is animated to the action-mode colour and back.
 */
package no.nordicsemi.android.log.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import no.nordicsemi.android.log.LogContract.Session;
import no.nordicsemi.android.log.R;
import no.nordicsemi.android.log.adapter.SessionAdapter;

public class SessionsListFragment extends ListFragment implements LoaderCallbacks<Cursor>,
		MultiChoiceModeListener {
	private static final String TAG = "SessionsListFragment";

	public static final String ARG_APPLICATION_ID = "application_id";

	private static final String[] PROJECTION = new String[] { "_id", "key", "name",
			"created_at", "number", "description", "mark" };
	/**
	 * Only created_at is requested, so index 0 is read when a single selected session supplies the
	 * export title.
	 */
	private static final String[] CREATED_AT_PROJECTION = new String[] { "created_at" };
	private static final int SESSION_LOADER_ID = 2;

	private static final String FOLDER_NAME = "Example Labs";
	/**
	 * Both specifiers reuse argument 1, giving an ISO date and then a 24-hour time. The formatter
	 * accepts a Calendar or a long of milliseconds since the epoch, so one string serves both the
	 * current time and a session's created_at.
	 */
	private static final String TITLE_STRING = "Log sessions %1$tF %1$tT.txt";

	private CursorAdapter mAdapter;
	private SessionsListFragmentListener mListener;

	private ActionMode mActionMode;
	/**
	 * Placed between the contents of consecutive sessions in exported text, never before the
	 * first.
	 */
	private static final String SEPARATOR = "\n-----------------------------\n\n";

	public interface SessionsListFragmentListener {
		public void onSessionOpened(long applicationId, long sessionId);
	}

	/**
	 * The application id is stored in the arguments, where onCreateLoader and onListItemClick read
	 * it back, so it survives recreation of the fragment.
	 */
	public static SessionsListFragment getInstance(long applicationId) {
		SessionsListFragment fragment = new SessionsListFragment();

		final Bundle args = new Bundle();
		args.putLong(ARG_APPLICATION_ID, applicationId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (SessionsListFragmentListener) activity;
		} catch (final ClassCastException e) {
			Log.d(TAG, "The parent Activity must implement SessionsListFragmentListener interface");
		}
	}

	@Override
	public void onDestroy() {
		// Finishing the mode here, before the fragment detaches, runs onDestroyActionMode while
		// getActivity still returns the activity, so the action bar and status bar colour are
		// restored.
		if (mActionMode != null)
			mActionMode.finish();

		super.onDestroy();

		mListener = null;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter starts with no cursor. initLoader reuses an existing loader with this id
		// after a configuration change, so data arrives through onLoadFinished either way.
		setListAdapter(mAdapter = new SessionAdapter(getActivity()));

		getLoaderManager().initLoader(SESSION_LOADER_ID, null, this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sessions_list, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final ListView listView = getListView();
		// In modal multiple choice, a long press starts the action mode driven by this fragment's
		// MultiChoiceModeListener methods.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(this);

		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		final long applicationId = getArguments().getLong(ARG_APPLICATION_ID);
		final Uri uri = Session.createSessionsUri(applicationId);
		// date() of created_at divided by 1000 groups rows by UTC calendar day, newest day first;
		// within a day rows sort by key, then newest first. Rows at 1500 ms and 90000000 ms fall
		// on days 0 and 1 (86400 s per day), so the second comes first whatever their keys.
		return new CursorLoader(getActivity(), uri, PROJECTION, null, null,
				"date((created_at / 1000), 'unixepoch') DESC, key ASC, created_at DESC");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// The adapter shows the new cursor; closing the replaced one is left to the loader.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final long applicationId = getArguments().getLong(ARG_APPLICATION_ID);
		// For a CursorAdapter the id is the row's _id column, which here is the session id.
		mListener.onSessionOpened(applicationId, id);
	}

	@Override
	public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
		final ListView listView = getListView();
		final int selectedCount = listView.getCheckedItemCount();
		// The title is the number of checked rows, e.g. 3 after checking three sessions.
		mode.setTitle(String.valueOf(selectedCount));
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		// Read once up front. The delete listener captures this array, so it still holds the ids
		// that were selected when the item was tapped, even while the dialog is open.
		final long[] ids = getListView().getCheckedItemIds();

		switch (item.getItemId()) {
		case R.id.action_share: {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_TEXT, getSessionsContent(ids));
			final String title = String.format(TITLE_STRING, Calendar.getInstance());
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			startActivity(intent);

			mode.finish();
			break;
		}
		case R.id.action_copy: {
			String title = String.format(Locale.US, TITLE_STRING, Calendar.getInstance());

			// if only one session is selected use its creation date instead
			if (ids.length == 1) {
				final ContentResolver cr = getActivity().getContentResolver();
				final Uri uri = Session.createUri(ids[0]);
				final Cursor c = cr.query(uri, CREATED_AT_PROJECTION, null, null, null);
				try {
					if (c.moveToNext()) {
						final long date = c.getLong(0 /* created_at */);
						title = String.format(Locale.US, TITLE_STRING, date);
					}
				} finally {
					c.close();
				}
			}

			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// The title becomes the clip's label, and the text is the joined session contents.
			ClipData clip = ClipData.newPlainText(title, getSessionsContent(ids));
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getActivity(), R.string.export_clipboard_success, Toast.LENGTH_SHORT).show();

			mode.finish();
			break;
		}
		case R.id.action_save: {
			String title = String.format(Locale.US, TITLE_STRING, Calendar.getInstance());

			// if only one session is selected use its creation date instead
			if (ids.length == 1) {
				final ContentResolver cr = getActivity().getContentResolver();
				final Uri uri = Session.createUri(ids[0]);
				final Cursor c = cr.query(uri, CREATED_AT_PROJECTION, null, null, null);
				try {
					if (c.moveToNext()) {
						final long date = c.getLong(0 /* created_at */);
						title = String.format(Locale.US, TITLE_STRING, date);
					}
				} finally {
					c.close();
				}
			}

			// If the folder cannot be created, opening the file below throws and the catch shows
			// the error toast.
			File folder = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
			if (!folder.exists())
				folder.mkdir();

			// A file with the same title is truncated and overwritten. External storage rejects
			// the colons from %tT, so they become dashes.
			title = title.replace(':', '-');
			final File file = new File(folder, title);
			try {
				final FileOutputStream fos = new FileOutputStream(file);
				// Without a charset the writer uses the platform default encoding. Closing it in
				// finally also closes the underlying stream.
				final OutputStreamWriter writer = new OutputStreamWriter(fos);
				try {
					writer.append(getSessionsContent(ids));
				} finally {
					writer.close();
				}

				// Send notification
				final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// Tapping the notification opens the saved file as plain text through a file URI.
				intent.setDataAndType(Uri.fromFile(file), "text/plain");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				final PendingIntent pi = PendingIntent.getActivity(getActivity(), 231, intent, 0);
				final Notification notification = new Notification.Builder(getActivity()).setContentIntent(pi).setContentTitle(title)
						.setContentText(getText(R.string.log_saved)).setAutoCancel(true).setTicker(getText(R.string.log_saved_title))
						.setSmallIcon(android.R.drawable.stat_notify_sdcard).build();
				final NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				// Tagging with the title means a later save with the same title replaces this
				// notification instead of adding a second one.
				nm.notify(title, 1277, notification);
			} catch (Exception e) {
				// Any failure while writing the file or posting the notification lands here, and
				// the mode is still finished below.
				Toast.makeText(getActivity(), R.string.log_save_error, Toast.LENGTH_SHORT).show();
			}

			mode.finish();
			break;
		}
		case R.id.action_delete:
			// Unlike the other actions, the mode finishes only when deletion is confirmed;
			// choosing no leaves the selection and the mode open.
			new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_delete_title).setMessage(R.string.dialog_delete_message)
					.setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// There is one delete per selected session, each addressed by
							// appending its id to the content URI, and all are applied in one
							// batch.
							final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(ids.length);
							for (final long id : ids) {
								final Uri uri = ContentUris.withAppendedId(Session.CONTENT_URI, id);
								ops.add(ContentProviderOperation.newDelete(uri).build());
							}

							try {
								getActivity().getContentResolver().applyBatch("no.nordicsemi.android.log", ops);
							} catch (final Exception e) {
								Log.e(TAG, "An exception occurred while deleting sessions", e);
								Toast.makeText(getActivity(), R.string.error_delete, Toast.LENGTH_SHORT).show();
							}

							mode.finish();
						}
					}).show();
			break;
		}
		return true;
	}

	/**
	 * Ids are visited from last to first. For each, the session's log/content URI is queried, and
	 * the first column of the first row is appended. For ids {4, 7} the result is the text of 7,
	 * then SEPARATOR, then the text of 4. A session whose query returns no row is skipped without
	 * adding a separator.
	 */
	private String getSessionsContent(final long[] ids) {
		final StringBuilder builder = new StringBuilder();
		final ContentResolver cr = getActivity().getContentResolver();
		for (int i = ids.length - 1; i >= 0; i--) {
			final long id = ids[i];
			final Uri uri = Session.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(id)).appendEncodedPath("log").appendEncodedPath("content")
					.build();
			final Cursor c = cr.query(uri, null, null, null, null);
			try {
				if (c.moveToNext()) {
					if (builder.length() > 0)
						builder.append(SEPARATOR);
					builder.append(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return builder.toString();
	}

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		final MenuInflater i = mode.getMenuInflater();
		i.inflate(R.menu.sessions_edit, menu);

		// The status bar colour can only be set from Lollipop, so older versions only hide the
		// action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int colorFrom = getResources().getColor(R.color.actionBarColorDark);
			final int colorTo = getResources().getColor(R.color.actionModeDark);
			ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
			anim.setDuration(200); // duration 0.2 seconds
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				@SuppressLint("NewApi")
				public void onAnimationUpdate(final ValueAnimator animation) {
					getActivity().getWindow().setStatusBarColor((Integer) animation.getAnimatedValue());
				}

			});
			anim.start();
		}

		((AppCompatActivity) getActivity()).getSupportActionBar().hide();

		mActionMode = mode;

		return true;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		mActionMode = null;

		((AppCompatActivity) getActivity()).getSupportActionBar().show();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int colorTo = getResources().getColor(R.color.actionBarColorDark);
			final int colorFrom = getResources().getColor(R.color.actionModeDark);
			// The window is looked up once and captured, so each animation frame reuses it.
			final Window window = getActivity().getWindow();
			ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
			anim.setDuration(200); // duration 0.2 seconds
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@SuppressLint("NewApi")
				@Override
				public void onAnimationUpdate(final ValueAnimator animation) {
					window.setStatusBarColor((Integer) animation.getAnimatedValue());
				}
			});
			anim.start();
		}
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		final ListView listView = getListView();
		final int selectedCount = listView.getCheckedItemCount();
		// Sets the same count title as onItemCheckedStateChanged whenever the mode is shown or
		// invalidated.
		mode.setTitle(String.valueOf(selectedCount));
		return true;
	}
}
