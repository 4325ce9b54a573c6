/*
 * Chat message list adapter with two row layouts chosen by getComMsg. Each row caches its views in
 * a ViewHolder stored in the view's tag. Binding sets the time line, loads the head image from the
 * server by file id with Glide, and shows either a thumbnail for picture messages or the text run
 * through FaceConversionUtil.
 */
package com.cyvivex.yifangdong.ui.chat;

import com.cyvivex.yifangdong.bean.Urls;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;
import com.cyvivex.yifangdong.ui.chat.bean.MsgType;
import com.cyvivex.yifangdong.ui.chat.util.FaceConversionUtil;
import com.cyvivex.yifangdong.util.Util;

import java.util.List;

/**
 * 聊天消息列表适配器: received messages on the left with the peer's head image, sent ones on the
 * right with the image stored in the message. A picture row shows the local file and opens
 * ImageShowerActivity when tapped.
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	/**
	 * The type values must lie in 0 to getViewTypeCount()-1 so that ListView can recycle rows by
	 * type.
	 */
	private static final int TYPE_COM = 0;
	private static final int TYPE_TO = 1;

	private Context context;
	private List<ChatMsgEntity> msgs;
	private LayoutInflater mInflater;
	/**
	 * A server file id. A value of 0 or less shows the default image.
	 */
	private int headImg;//对方头像

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> msgs, int headImg) {
		this.context = context;
		this.msgs = msgs;
		this.headImg = headImg;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Keeping types in line with the layouts means a recycled view always carries a holder for
		// the matching side.
		return msgs.get(position).getComMsg() ? TYPE_COM : TYPE_TO;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatMsgEntity msg = msgs.get(position);
		boolean comMsg = msg.getComMsg();
		ViewHolder holder;
		// Views are looked up once per inflated row and reused through the tag afterwards.
		if (convertView == null) {
			holder = new ViewHolder();
			if (comMsg) {
				convertView = mInflater.inflate(R.layout.activity_chat_item_left, null);
				holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent_left);
				holder.picture = (ImageView) convertView.findViewById(R.id.img_left);
			} else {
				convertView = mInflater.inflate(R.layout.activity_chat_item_right, null);
				holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent_right);
				holder.picture = (ImageView) convertView.findViewById(R.id.img_right);
			}
			holder.sendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			holder.userHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Visibility is set in both branches because a recycled row may still hold the previous
		// row's state.
		if (msg.isShowtime()) {
			holder.sendTime.setVisibility(View.VISIBLE);
			holder.sendTime.setText(msg.getDate());
		} else {
			holder.sendTime.setVisibility(View.GONE);
		}

		// Received rows all use the peer's headImg, while sent rows use the file id stored in each
		// message.
		int photo = comMsg ? headImg : msg.getImg();
		if (photo > 0) {
			// The image is downloaded by file id, with the default picture shown while it loads.
			Glide.with(context).load(Urls.BASE_URL + "/api/fileOperate/download?fileid=" + photo)
					.placeholder(R.drawable.default_user_img).centerCrop().into(holder.userHead);
		} else {
			holder.userHead.setImageResource(R.drawable.default_user_img);
		}

		if (msg.getMsgType() == MsgType.PIC) {
			// 图片消息: message holds the local file path (the file id when the download failed)
			holder.content.setVisibility(View.GONE);
			holder.picture.setVisibility(View.VISIBLE);
			// The thumbnail is built from the message path on every bind.
			holder.picture.setImageBitmap(Util.createImgThumbnail(msg.getMessage()));
			// The listener is replaced on each bind, so a recycled row opens its own message's
			// path.
			holder.picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ImageShowerActivity.class);
					intent.putExtra("imgPath", msg.getMessage());
					context.startActivity(intent);
				}
			});
		} else {
			holder.picture.setVisibility(View.GONE);
			holder.content.setVisibility(View.VISIBLE);
			// The text is converted by FaceConversionUtil.getExpressionString with this adapter's
			// context before display.
			holder.content.setText(FaceConversionUtil.getExpressionString(context, msg.getMessage()));
		}
		return convertView;
	}

	/**
	 * Caches the row's views so getView does not repeat the findViewById calls.
	 */
	static class ViewHolder {
		public TextView sendTime;
		public ImageView userHead;
		public TextView content;
		public ImageView picture;
	}
}
