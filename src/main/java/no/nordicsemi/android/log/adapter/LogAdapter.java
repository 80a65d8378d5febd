/*
 * Binds each row of a session's entries cursor to a log_item view. Column 1 becomes a time of day
 * with milliseconds, column 3 the text, and column 2, the level, picks the text colour. The
 * adapter starts without a cursor, which is supplied later through CursorAdapter's cursor-changing
 * methods.
 */
package no.nordicsemi.android.log.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

import no.nordicsemi.android.log.R;

/**
 * Lists the entries of a session: the time and the data, coloured by level. Columns: 0 id, 1 time,
 * 2 level, 3 data.
 */
public class LogAdapter extends CursorAdapter {

	public LogAdapter(final Context context) {
		// Flags 0 registers no automatic requery or content observer; the cursor is null until one
		// is swapped in.
		super(context, null, 0);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.log_item, parent, false);
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(cursor.getLong(1));
		final TextView time = (TextView) view.findViewById(R.id.time);
		// Formats the millisecond time in the default time zone as hours:minutes:seconds.millis,
		// for example 14:05:09.042.
		time.setText(String.format("%1$tR:%1$tS.%1$tL", calendar));

		final TextView data = (TextView) view.findViewById(R.id.data);
		data.setText(cursor.getString(3));
		// The level yields a colour resource id, which is resolved to a colour value before it is
		// set.
		data.setTextColor(context.getResources().getColor(getColor(cursor.getInt(2))));
	}

	private static int getColor(final int level) {
		switch (level) {
			case 1:
				return R.color.log_verbose;
			case 5:
				return R.color.log_info;
			case 10:
				return R.color.log_app;
			case 15:
				return R.color.log_warning;
			case 20:
				return R.color.log_error;
			default:
				// Level 0 and any value not listed fall back to the debug colour.
				return R.color.log_debug;
		}
	}
}
