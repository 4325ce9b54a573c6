/*
 * Abstract scroll listener that turns list growth into page numbers; a subclass only implements
 * onLoadMore. The page counter and the last seen row count live in instance fields, so each list
 * needs its own listener.
 */
package com.cyvivex.yifangdong.common;

import android.widget.AbsListView;

/**
 * Calls onLoadMore once when the list scrolls within visibleThreshold rows of its end, and again
 * only after the list has grown. A list that shrinks starts again from page 0.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	// 距离底部还剩几行时加载更多
	private int visibleThreshold = 5;
	// 已加载的页数
	private int currentPage = 0;
	// 上次加载后的总行数
	private int previousTotalItemCount = 0;
	// 正在等待数据
	private boolean loading = true;

	public EndlessScrollListener() {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A smaller count means the data was replaced, so paging starts over from the new size.
		if (totalItemCount < previousTotalItemCount) {
			currentPage = 0;
			previousTotalItemCount = totalItemCount;
			if (totalItemCount == 0) {
				// Setting loading when the list is empty makes the next growth count as an arrived
				// page, not as a new trigger.
				loading = true;
			}
		}
		// The list grew, so the last load has arrived.
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}
		// Example: with 20 rows, 8 visible and a threshold of 5, the condition 12 <= first + 5
		// first holds when the first visible row is 7.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			onLoadMore(currentPage + 1, totalItemCount);
			// Setting loading blocks further calls until totalItemCount grows past
			// previousTotalItemCount.
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public abstract void onLoadMore(int page, int totalItemsCount);
}
