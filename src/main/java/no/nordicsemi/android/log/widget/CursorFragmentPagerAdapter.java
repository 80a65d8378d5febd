/*
 * Turns a cursor into ViewPager pages. Subclasses build a fragment from the cursor moved to a row,
 * getItemId gives each page its row's _id, and swapCursor replaces the data and makes the pager
 * re-check every page. getCursor moves the one shared cursor, so its position is only meaningful
 * right after that call.
 */
package no.nordicsemi.android.log.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

/**
 * A fragment pager adapter with one page for each row of a cursor. Pages are kept by the rows'
 * ids, so a new cursor with rows removed or added shows the right fragments.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentPagerAdapter {
	private final Context mContext;
	private Cursor mCursor;

	public CursorFragmentPagerAdapter(final Context context, final FragmentManager fm) {
		super(fm);
		mContext = context;
	}

	/**
	 * Returns the fragment of the page of the cursor's current row.
	 */
	public abstract Fragment getItem(Context context, Cursor cursor);

	@Override
	public Fragment getItem(final int position) {
		return getItem(mContext, getCursor(position));
	}

	@Override
	public long getItemId(final int position) {
		// FragmentPagerAdapter tags fragments by this id, so a row keeps its fragment when its
		// position changes; the cursor must have an _id column, or getColumnIndexOrThrow throws.
		return getCursor(position).getLong(mCursor.getColumnIndexOrThrow("_id"));
	}

	@Override
	public int getItemPosition(final Object object) {
		// pages are looked up again by id after each swap
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public int getCount() {
		// Before the first swap, or after a swap to null, there are no pages.
		return mCursor == null ? 0 : mCursor.getCount();
	}

	public void swapCursor(final Cursor cursor) {
		// The previous cursor is not closed here.
		mCursor = cursor;
		notifyDataSetChanged();
	}

	/**
	 * Returns the cursor moved to the row of the given page.
	 */
	public Cursor getCursor(final int position) {
		// The result of moveToPosition is ignored, so callers must pass a position below getCount.
		mCursor.moveToPosition(position);
		return mCursor;
	}
}
