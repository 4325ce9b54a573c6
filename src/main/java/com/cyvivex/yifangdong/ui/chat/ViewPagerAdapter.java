/*
 * Hands a fixed list of prebuilt views to a ViewPager, one page per view. Each view is its own
 * page key. It is added to the container when the pager asks for its position and removed when the
 * pager lets it go.
 */
package com.cyvivex.yifangdong.ui.chat;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 表情页适配器: shows the given views as pages.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<View> pageViews;

	public ViewPagerAdapter(List<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pageViews.get(position);
		// A view can have only one parent, so destroyItem must have removed this view before the
		// pager asks for the same position again.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(pageViews.get(position));
	}
}
