/*
 * Shows a full-screen, swipeable gallery of house photos whose file ids arrive as one "imgs"
 * string extra. init splits that string with getHouseImgs and builds one page per id. Each page
 * loads its image through Glide and closes the screen on tap, and each gets a matching indicator
 * dot in the status bar layout. FullViewAdapter serves the prebuilt page views from mSubViews, and
 * the page listener keeps the dot for the current page highlighted.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.util.Trace;

import java.util.ArrayList;
import java.util.List;

public class FullDrawActivity extends Activity {
	private LinearLayout statusBarLayout;
	private List<ImageView> statusBarList;
	private ViewPager viewPager;
	private List<View> mSubViews;
	private String images;

	/**
	 * Only the part before the first ";" is used, split on ",". For example, "a,b;c" gives
	 * ["a","b"] and "a" gives ["a"]. If that first part is empty, the ";" split is returned as it
	 * is. A null input gives one empty string.
	 */
	private String[] getHouseImgs(String images) {
		String[] urls = { "" };
		if (images != null) {

			String suburl = "";
			if (images.contains(";")) {
				urls = TextUtils.split(images, ";");
				suburl = urls[0];
			} else {
				suburl = images;
			}
			if (suburl == null || suburl.isEmpty()) {
				return urls;
			}

			urls = TextUtils.split(suburl, ",");// 分割字符串
		}
		return urls;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_draw);

		init();
	}

	private void init() {
		Bundle bd = this.getIntent().getExtras();

		if (bd != null) {

			images = bd.getString("imgs");

		}

		mSubViews = new ArrayList<View>();
		statusBarList = new ArrayList<ImageView>();
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		statusBarLayout = (LinearLayout) findViewById(R.id.viewpager_status_bar_layout);

		// Without the extra, no pages are built and no adapter is set.
		if (images != null) {

			String[] urls = getHouseImgs(images);

			try {
				for (int i = 0; i < urls.length; i++) {
					String url = urls[i];

					View adPage = getLayoutInflater().inflate(
							R.layout.full_home_ad_page, null);
					ImageView barImage = (ImageView) adPage
							.findViewById(R.id.ad_logo_image);
					// A tap anywhere on the photo closes the gallery.
					barImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							finish();
						}
					});

					// Each entry is passed as the housefileid query value, and the placeholder
					// shows until the download finishes.
					Glide.with(getApplicationContext())
							.load(Urls.BASE_URL + "/yifangdong/fileOperate/download4house?housefileid="
									+ url).placeholder(R.drawable.banner_default)
							.centerCrop().into(barImage);

					mSubViews.add(adPage);

					View includeView = getLayoutInflater().inflate(
							R.layout.include_home_ad_status_page_item, null);
					ImageView statusBarImage = (ImageView) includeView
							.findViewById(R.id.status_image);

					// statusBarList and mSubViews are filled in the same loop, so dot i belongs to
					// page i.
					statusBarList.add(statusBarImage);
					statusBarLayout.addView(includeView);

				}

				// The pager opens on page 0, so the first dot starts highlighted.
				statusBarList.get(0).setImageResource(R.drawable.bg_pagepoint01);
				viewPager.setAdapter(new FullViewAdapter());
				viewPager.setClickable(true);
				viewPager
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageScrollStateChanged(int arg0) {

							}

							@Override
							public void onPageScrolled(int arg0, float arg1,
									int arg2) {

							}

							@Override
							public void onPageSelected(int position) {
								TextUtils.split(images, ",");// 分割字符串
								Trace.e("statusBarList.size()"
										+ statusBarList.size());
								// Only the dot at the selected position gets the active drawable;
								// every other dot is reset.
								for (int i = 0; i < statusBarList.size(); i++) {

									if (i == position) {
										statusBarList.get(i).setImageResource(
												R.drawable.bg_pagepoint01);
									} else {
										statusBarList.get(i).setImageResource(
												R.drawable.bg_pagepoint02);
									}
								}

							}
						});

			} catch (Exception e) {
				// An exception while building pages is logged, and the screen keeps whatever was
				// built before it.
				e.printStackTrace();
			}
		}
	}

	private class FullViewAdapter extends PagerAdapter {

		/**
		 * Pages are created once in init and only attached and detached here, so the same view
		 * objects are reused.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mSubViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mSubViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mSubViews.get(position),
					0);
			return mSubViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so an identity check is enough.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
}
