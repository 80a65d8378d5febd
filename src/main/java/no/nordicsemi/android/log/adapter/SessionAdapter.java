/*
 * Feeds a list of log sessions in which header rows, whose key column holds "!date", sit between
 * ordinary session rows and are pinned by PinnedSectionListView. A row's type is read from column
 * 1 of the cursor, either by position or from a cursor already moved to the row. newView builds a
 * holder that matches that type, and bindView fills it. Session rows carry their id as the tag of
 * the time view. Tapping that view opens a popup of marks, and picking one writes the mark through
 * Logger and closes the popup.
 */
package no.nordicsemi.android.log.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.Calendar;
import java.util.Locale;

import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;
import no.nordicsemi.android.log.R;

public class SessionAdapter extends CursorAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	private static final int VIEW_TYPE_NORMAL = 0;
	private static final int VIEW_TYPE_SECTION = 1;

	/**
	 * Pixel offset from the ribbon_margin dimension, put above or below a row's ribbon where the
	 * key changes.
	 */
	private final int MARGIN;
	/**
	 * Kept for the click listeners, which get no context of their own but need one to inflate the
	 * popup and open sessions.
	 */
	private Context mContext;

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == VIEW_TYPE_SECTION;
	}

	@Override
	public int getItemViewType(int position) {
		// Moves the adapter's cursor to the row; a position that can't be reached is treated as a
		// normal session row.
		final Cursor cursor = getCursor();
		if (cursor.moveToPosition(position)) {
			final boolean section = "!date".equals(cursor.getString(1));
			if (section)
				return VIEW_TYPE_SECTION;
		}
		return VIEW_TYPE_NORMAL;
	}

	/**
	 * Same test as the positional overload, but on the cursor's current row, which CursorAdapter
	 * has already set before calling newView and bindView.
	 */
	public int getItemViewType(final Cursor cursor) {
		final boolean section = "!date".equals(cursor.getString(1));
		return !section ? VIEW_TYPE_NORMAL : VIEW_TYPE_SECTION;
	}

	@Override
	public boolean isEnabled(final int position) {
		// Header rows can't be clicked or selected; only session rows are enabled.
		return getItemViewType(position) == VIEW_TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values getItemViewType returns, so recycled views are reused only for
		// rows of the same layout.
		return 2;
	}

	public SessionAdapter(final Context context) {
		// Starts with no cursor and flags 0, so rows appear only once a cursor is handed to the
		// adapter later.
		super(context, null, 0);
		MARGIN = context.getResources().getDimensionPixelOffset(R.dimen.ribbon_margin);
		mContext = context;
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final int viewType = getItemViewType(cursor);
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view;
		switch (viewType) {
			case VIEW_TYPE_SECTION:
				view = inflater.inflate(R.layout.session_date_item, parent, false);

				DateViewHolder dateHolder = new DateViewHolder();
				dateHolder.weekDay = (TextView) view.findViewById(R.id.week_day);
				dateHolder.date = (TextView) view.findViewById(R.id.date);
				view.setTag(dateHolder);

				break;
			case VIEW_TYPE_NORMAL:
			default:
				view = LayoutInflater.from(context).inflate(R.layout.session_item, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.ribbon = view.findViewById(R.id.ribbon);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.key = (TextView) view.findViewById(R.id.key);
				holder.description = (TextView) view.findViewById(R.id.description);
				holder.time = (TextView) view.findViewById(R.id.time);
				// One listener serves every row; it learns the session from the tag that bindView
				// sets on this view.
				holder.time.setOnClickListener(mMarkPressedListener);
				view.setTag(holder);

				break;
		}
		return view;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {

		final int viewType = getItemViewType(cursor);
		switch (viewType) {
			case VIEW_TYPE_SECTION:
				final Calendar dateCalendar = Calendar.getInstance();
				// Column 3 holds a time in milliseconds; for a header row it gives the day that is
				// shown.
				dateCalendar.setTimeInMillis(cursor.getLong(3));
				final DateViewHolder dateHolder = (DateViewHolder) view.getTag();
				// %tA gives the full weekday name, upper-cased with US rules; the next line prints
				// the unpadded day of month, the full month name and the four-digit year from the
				// same calendar.
				dateHolder.weekDay.setText(String.format("%tA", dateCalendar).toUpperCase(Locale.US));
				dateHolder.date.setText(String.format("%1$te %1$tB %tY", dateCalendar));
				break;
			case VIEW_TYPE_NORMAL:
			default:
				// Columns are read by index: 0 id, 1 key, 2 name, 3 creation time, 5 description,
				// 6 mark; column 4 is not used here.
				final long sessionId = cursor.getLong(0);
				final String key = cursor.getString(1);
				final String name = cursor.getString(2);
				final long createdAt = cursor.getLong(3);
				final String description = cursor.getString(5);
				final int mark = cursor.getInt(6);

				final boolean emptyName = TextUtils.isEmpty(name);

				final ViewHolder holder = (ViewHolder) view.getTag();

				holder.name.setText(emptyName ? context.getString(R.string.no_name) : name);
				holder.name.setEnabled(!emptyName);
				holder.key.setText(key);
				holder.description.setText(description);
				// Only a null description hides the line; an empty string leaves it visible.
				holder.description.setVisibility(description != null ? View.VISIBLE : View.GONE);

				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(createdAt);
				// %tR prints the creation time as 24-hour hours and minutes.
				holder.time.setText(String.format("%tR", calendar));
				// Index 1 is the top compound drawable; its level is set to the mark value.
				holder.time.getCompoundDrawables()[1].setLevel(mark);
				// Boxed to a Long; the mark listener later casts the tag back to Long to build the
				// session URI.
				holder.time.setTag(sessionId);

				// The ribbon gets a margin where the neighbouring session has a different key
				boolean first = true;
				boolean last = true;
				// Looks one row back, then steps forward again so that the look-ahead below starts
				// from this row.
				if (cursor.moveToPrevious()) {
					final String previousKey = cursor.getString(1);
					first = !key.equals(previousKey);
					cursor.moveToNext();
				}
				if (cursor.moveToNext()) {
					final String nextKey = cursor.getString(1);
					last = !key.equals(nextKey);
				}
				final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.ribbon.getLayoutParams();
				// Example: for keys A, A, B in order, the second A row gets no top margin because
				// its previous key matches, and it gets a bottom margin because the next key is B.
				lp.topMargin = first ? MARGIN : 0;
				lp.bottomMargin = last ? MARGIN : 0;
				break;
		}
	}

	private View.OnClickListener mMarkPressedListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Inflated without a parent because it becomes the content of a PopupWindow; all seven
			// mark views share one listener.
			final ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.popup_marks, null);
			layout.findViewById(R.id.mark_star_yellow).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_star_blue).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_star_red).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_flag_yellow).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_flag_blue).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_flag_red).setOnClickListener(mAssignMarkListener);
			layout.findViewById(R.id.mark_none).setOnClickListener(mAssignMarkListener);
			// The session id from the tapped time view and, below, the window itself are stored on
			// the popup root, so the mark listener can find both by walking up from the tapped
			// mark.
			layout.setTag(R.id.session_id, v.getTag());
			final int size = mContext.getResources().getDimensionPixelSize(R.dimen.popup_mark_height);

			final PopupWindow menu = new PopupWindow(layout);
			menu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Width follows the content, while height is fixed to popup_mark_height.
			menu.setHeight(size);
			menu.setOutsideTouchable(true);
			// Focusable and outside-touchable, with a background set below, so a touch outside the
			// popup or Back dismisses it.
			menu.setFocusable(true);
			menu.setBackgroundDrawable(new BitmapDrawable());
			layout.setTag(R.id.popup_window, menu);

			menu.showAsDropDown(v);
		}
	};

	private View.OnClickListener mAssignMarkListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Each mark view's tag must be a string holding an integer; any other tag makes
			// parseInt throw NumberFormatException.
			final String markString = (String) v.getTag();
			final int mark = Integer.parseInt(markString);

			// Walk up to the popup layout that holds the session id and the popup window
			Object session;
			Object popup;
			View parent = v;
			// Stops at the first ancestor that carries a session id, the popup root, and reads its
			// popup_window tag in the same step.
			do {
				parent = (View) parent.getParent();
				session = parent.getTag(R.id.session_id);
				popup = parent.getTag(R.id.popup_window);

			} while (session == null);

			final long sessionId = (Long) session;
			final PopupWindow menu = (PopupWindow) popup;

			LogSession logSession = Logger.openSession(mContext, LogContract.Session.createUri(sessionId));
			Logger.setSessionMark(logSession, mark);

			menu.dismiss();
		}
	};

	/**
	 * Holds the two text views of a date header row so that bindView avoids repeated lookups.
	 */
	private class DateViewHolder {
		private TextView weekDay;
		private TextView date;
	}

	/**
	 * Holds the views of a session row; time also carries the session id as its tag.
	 */
	private class ViewHolder {
		private View ribbon;
		private TextView name;
		private TextView description;
		private TextView key;
		private TextView time;
	}
}
