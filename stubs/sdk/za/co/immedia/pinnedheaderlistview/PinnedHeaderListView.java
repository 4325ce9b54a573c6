// Stand-in for PinnedHeaderListView: a ListView for a SectionedBaseAdapter that keeps the header of
// the topmost visible section pinned at its top; the next section's header pushes it up.
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {
	/** The pinned header, reused as convertView for every section. */
	private View header;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		if (!(adapter instanceof SectionedBaseAdapter) || getChildCount() == 0) {
			return;
		}
		SectionedBaseAdapter sections = (SectionedBaseAdapter) adapter;
		int first = getFirstVisiblePosition();
		int section = sections.getSectionForPosition(first);
		if (section < 0) {
			return;
		}
		header = sections.getSectionHeaderView(section, header, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		header.layout(0, 0, width, header.getMeasuredHeight());

		// When the next visible row is the following section's header, the pinned one slides up
		// ahead of it.
		float offset = 0;
		if (getChildCount() > 1 && sections.isSectionHeader(first + 1)) {
			int nextTop = getChildAt(1).getTop();
			if (nextTop < header.getMeasuredHeight()) {
				offset = nextTop - header.getMeasuredHeight();
			}
		}
		int saved = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		header.draw(canvas);
		canvas.restoreToCount(saved);
	}
}
