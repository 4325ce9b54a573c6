/*
 * Binds house listings to rows of cellitem_houselist, filling in the first image, community name,
 * business area, price, room layout, up to four tag labels, floor and floor area. A HouseExtra
 * built from each HouseInfo supplies the room counts and tags. Rows are recycled, so every view is
 * reset on each bind. refreshData swaps in a new list and triggers a redraw.
 */
package com.cyvivex.yifangdong.common.view;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.HouseExtra;
import com.cyvivex.yifangdong.bean.data.HouseInfo;

import java.util.List;

/**
 * 房源信息列表的Adapter
 */
public class HouseListAdapter extends BaseAdapter {
	/**
	 * getCount calls size() on it, so it must be non-null from the constructor and from
	 * refreshData.
	 */
	private List<HouseInfo> results;
	private Activity activity;

	public HouseListAdapter(Activity activity, List<HouseInfo> results) {
		this.results = results;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses convertView when the list offers one and inflates the layout only for a new row.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.cellitem_houselist, null);
		}
		HouseInfo data = results.get(position);

		// 设置图片
		if (data.images != null && data.images.contains(",")) {
			String[] images = TextUtils.split(data.images, ",");
			if (images.length > 0) {
				String imgurl = Urls.BASE_URL + "/app/fileOperate/download4house?housefileid="
						+ images[0];
				ImageView imgView = (ImageView) convertView
						.findViewById(R.id.img_view);
				Glide.with(activity.
						getApplicationContext()).load(imgurl).
						centerCrop().placeholder(R.drawable.smallad_default).
						into(imgView);
			}
		} else if (data.images != null && data.images.length() > 0) {
			String imgurl = Urls.BASE_URL + "/app/fileOperate/download4house?housefileid="
					+ data.images;
			ImageView imgView = (ImageView) convertView
					.findViewById(R.id.img_view);
			Glide.with(activity).load(imgurl).
					placeholder(R.drawable.smallad_default).
					centerCrop().into(imgView);
		} else {
			// No photo: the row's earlier photo, or its load still running, gives way to the default.
			ImageView imgView = (ImageView) convertView
					.findViewById(R.id.img_view);
			Glide.clear(imgView);
			imgView.setImageResource(R.drawable.smallad_default);
		}

		// 设置楼盘简称
		TextView house_name = (TextView) convertView
				.findViewById(R.id.house_name);
		house_name.setText(data.viliagename);

		// 设置地址
		TextView descview = (TextView) convertView
				.findViewById(R.id.text_remark);

		// district is used only as a null test. When business is set, the row shows getBusiness()
		// alone, e.g. "B" rather than "A B"; when it is null, the row shows an empty string.
		String district = data.business == null ? null : data.business
				.getDistrict() + " " + data.business.getBusiness();

		descview.setText(district == null ? "" : data.business.getBusiness());

		// 设置房屋售价
		TextView house_price = (TextView) convertView
				.findViewById(R.id.house_price);
		house_price.setText(data.price + "万");
		// 设置标签
		TextView flagview0 = (TextView) convertView.findViewById(R.id.flag_text1);
		TextView flagview1 = (TextView) convertView
				.findViewById(R.id.flag_text2);
		TextView flagview2 = (TextView) convertView
				.findViewById(R.id.flag_text3);
		TextView flagview3 = (TextView) convertView
				.findViewById(R.id.flag_text4);
		// All four tags are hidden first, so a recycled row drops tags left from an earlier house.
		// The loop then shows one view per tag, and tags past the fourth hit the default case and
		// are not shown.
		flagview0.setVisibility(View.GONE);
		flagview1.setVisibility(View.GONE);
		flagview2.setVisibility(View.GONE);
		flagview3.setVisibility(View.GONE);

		HouseExtra he = new HouseExtra(data);
		// 设置户型
		TextView house_style = (TextView) convertView
				.findViewById(R.id.house_style);
		// For example, room 3, office 2 and tolite 1 display as "3室2厅1卫".
		house_style.setText(he.room+"室"+he.office+"厅"+he.tolite+"卫");

		List<String> gens = he.gens;
		for (int i = 0; i < gens.size(); i++) {
			switch (i) {
			case 0:
				flagview0.setVisibility(View.VISIBLE);
				flagview0.setText(gens.get(0));
				break;
			case 1:
				flagview1.setVisibility(View.VISIBLE);
				flagview1.setText(gens.get(1));

				break;
			case 2:
				flagview2.setVisibility(View.VISIBLE);
				flagview2.setText(gens.get(2));
				break;
			case 3:
				flagview3.setVisibility(View.VISIBLE);
				flagview3.setText(gens.get(3));
				break;
			default:

				break;
			}
		}

		// 设置楼层
		TextView house_floor = (TextView) convertView
				.findViewById(R.id.house_floor);
		// For example, floor 5 of 18 displays as "5层/共18层".
		house_floor.setText(data.floor + "层" + "/" + "共"
				+ data.totalfloors + "层");

		// 设置面积
		TextView house_area = (TextView) convertView
				.findViewById(R.id.house_area);
		house_area.setText(data.housesize + "㎡");

		return convertView;
	}

	/**
	 * 刷新数据
	 */
	public void refreshData(List<HouseInfo> results) {
		this.results = results;
		this.notifyDataSetChanged();
	}

}
