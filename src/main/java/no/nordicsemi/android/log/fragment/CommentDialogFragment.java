/*
 * Shows a dialog for editing the description of one session, whose content URI comes in through
 * the fragment arguments. The current description is queried when the dialog is built and placed
 * in the text field. OK writes the trimmed text back through the content resolver and shows a
 * confirmation toast; Cancel leaves the row as it is.
 */
package no.nordicsemi.android.log.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import no.nordicsemi.android.log.R;

public class CommentDialogFragment extends DialogFragment {
		private static final String URI = "uri";
		private static final String[] DESCRIPTION_PROJECTION = { "description" };

		/**
		 * The URI is passed in the arguments so it is kept when the fragment is re-created, and
		 * onCreateDialog reads it from there again.
		 */
		public static DialogFragment getInstance(final Uri sessionUri) {
			final CommentDialogFragment fragment = new CommentDialogFragment();

			final Bundle args = new Bundle();
			args.putParcelable(URI, sessionUri);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		@NonNull
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_comment, null);
			final EditText edit = (EditText) view.findViewById(R.id.edit);
			final ContentResolver cr = getActivity().getContentResolver();
			final Uri sessionUri = getArguments().getParcelable(URI);

			final Cursor c = cr.query(sessionUri, DESCRIPTION_PROJECTION, null, null, null);
			try {
				// Only the first row is used; if the query returns none, the field stays empty.
				if (c.moveToNext()) {
					edit.setText(c.getString(0));
				}
			} finally {
				c.close();
			}

			return new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_comment_title).setView(view)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String comment = edit.getText().toString().trim();
							// Blank or whitespace-only input is stored as null, which clears the
							// description rather than saving an empty string.
							if (comment.isEmpty()) {
								comment = null;
							}

							final ContentValues values = new ContentValues();
							values.put("description", comment);
							cr.update(sessionUri, values, null, null);

							Toast.makeText(getActivity(), R.string.alert_comment_confirmation, Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton(android.R.string.cancel, null).create();
		}
	}
