// Stand-in for PinnedHeaderListView's SectionedBaseAdapter: an adapter of sections, each shown as a
// header row followed by its item rows. Subclasses describe the sections; this class lays them out
// as one flat list of rows for the ListView.
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		// Every count and lookup here walks all the sections anew, while the library caches these
		// positions and clears them in notifyDataSetChanged.
		int count = 0;
		for (int s = 0; s < getSectionCount(); s++) {
			count += 1 + getCountForSection(s);
		}
		return count;
	}

	/** The section a row belongs to. */
	final int getSectionForPosition(int position) {
		int start = 0;
		for (int s = 0; s < getSectionCount(); s++) {
			int end = start + 1 + getCountForSection(s);
			if (position < end) {
				return s;
			}
			start = end;
		}
		return -1;
	}

	/** The index of a row within its section's items; -1 for the header row. */
	final int getPositionInSectionForPosition(int position) {
		int start = 0;
		for (int s = 0; s < getSectionCount(); s++) {
			int end = start + 1 + getCountForSection(s);
			if (position < end) {
				return position - start - 1;
			}
			start = end;
		}
		return -1;
	}

	final boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) == -1;
	}

	/** Item rows stand for getItem(section, position); header rows for nothing. */
	@Override
	public final Object getItem(int position) {
		return isSectionHeader(position) ? null
				: getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final long getItemId(int position) {
		return isSectionHeader(position) ? -1
				: getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final int getViewTypeCount() {
		// This is fixed at one item type and one header type, while the library's adapter sums
		// getItemViewTypeCount and getSectionHeaderViewTypeCount, so its subclasses may add view
		// types.
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/** Header rows cannot be selected. */
	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}
}
