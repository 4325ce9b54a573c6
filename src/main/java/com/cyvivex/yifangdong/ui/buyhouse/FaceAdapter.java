/*
 * Adapter for one page of emoji cells. Each row inflates activity_chat_face_item and sets the
 * emoji's id on its ImageView as a drawable resource id.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.ui.chat.bean.ChatEmoji;

import java.util.List;

/**
 * 一页表情的适配器. Blank cells (id 0) show no image.
 */
public class FaceAdapter extends BaseAdapter {
	private List<ChatEmoji> data;
	private LayoutInflater inflater;

	public FaceAdapter(Context context, List<ChatEmoji> list) {
		this.inflater = LayoutInflater.from(context);
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, since the emoji list carries no stable ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated without a parent, and recycled views are reused as they are.
			convertView = inflater.inflate(R.layout.activity_chat_face_item, null);
		}
		ImageView face = (ImageView) convertView.findViewById(R.id.item_iv_face);
		ChatEmoji emoji = data.get(position);
		if (emoji.getId() == 0) {
			// The image is cleared explicitly because a recycled cell may still show an earlier
			// emoji.
			face.setImageDrawable(null);
		} else {
			// The emoji id must be a valid drawable resource id, or setImageResource fails to
			// resolve it.
			face.setImageResource(emoji.getId());
		}
		return convertView;
	}
}
