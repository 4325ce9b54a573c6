/*
 * SwipeRefreshLayout that also detects an upward drag at the end of its ListView child.
 * dispatchTouchEvent records the down and current raw Y positions and, on move or up, checks
 * canLoad; loadData then marks loading, adds the footer and calls the listener. The screen must
 * call setLoading(false) when its data arrives, or no further load is triggered.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.cyvivex.yifangdong.R;

/**
 * 下拉刷新，上拉加载更多. Pulling down is SwipeRefreshLayout's refresh; dragging the list up once
 * it shows its last row calls OnLoadListener.onLoad, with the footer listview_footer shown until
 * setLoading(false). The list's own OnScrollListener is left to the screen.
 */
public class MyRefreshLayout extends SwipeRefreshLayout {
	/**
	 * The platform's minimum drag distance, used as the threshold for an upward pull.
	 */
	private int mTouchSlop;
	private ListView mListView;
	private OnLoadListener mOnLoadListener;
	private View mListViewFooter;
	// 按下和移动时的y坐标
	private int mYDown;
	private int mLastY;
	private boolean isLoading = false;

	public MyRefreshLayout(Context context) {
		this(context, null);
	}

	public MyRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen Y is used so the distance is not affected by the list scrolling under the
			// finger.
			mYDown = (int) event.getRawY();
			mLastY = mYDown;
			break;
		case MotionEvent.ACTION_MOVE:
			mLastY = (int) event.getRawY();
			if (canLoad()) {
				loadData();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Checked again on release, so a drag that reaches the last row only at the end still
			// loads.
			if (canLoad()) {
				loadData();
			}
			break;
		default:
			break;
		}
		// Always passed to super, so pull-to-refresh and list scrolling keep working.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * 到了底部，是上拉操作，且不在加载中
	 */
	private boolean canLoad() {
		// Example: down at 800 and now at 760 gives a 40-pixel upward drag, which loads when the
		// slop is 16 or less.
		return mOnLoadListener != null && !isLoading && isBottom() && (mYDown - mLastY) >= mTouchSlop;
	}

	private boolean isBottom() {
		ListView listView = getListView();
		// An empty list or a missing adapter never counts as the bottom.
		if (listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
			return listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
		}
		return false;
	}

	private void loadData() {
		// The flag is set before the callback, so the repeated ACTION_MOVE events of the same drag
		// do not load again.
		setLoading(true);
		mOnLoadListener.onLoad();
	}

	/**
	 * true shows the footer under the list; false removes it and allows the next load.
	 */
	public void setLoading(boolean loading) {
		isLoading = loading;
		ListView listView = getListView();
		// With no ListView child, only the flag changes.
		if (listView == null) {
			return;
		}
		if (isLoading) {
			if (mListViewFooter == null) {
				// Inflated once and reused for every later load.
				mListViewFooter = LayoutInflater.from(getContext()).inflate(R.layout.listview_footer, listView, false);
			}
			listView.addFooterView(mListViewFooter, null, false);
		} else {
			if (mListViewFooter != null) {
				listView.removeFooterView(mListViewFooter);
			}
			// Resetting the positions means the next load needs a fresh touch down.
			mYDown = 0;
			mLastY = 0;
		}
	}

	public void SetOnLoadListener(OnLoadListener loadListener) {
		mOnLoadListener = loadListener;
	}

	/**
	 * Finds the first ListView child lazily, because children are not yet attached when the
	 * constructor runs, and caches it.
	 */
	private ListView getListView() {
		if (mListView == null) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof ListView) {
					mListView = (ListView) getChildAt(i);
					break;
				}
			}
		}
		return mListView;
	}
}
