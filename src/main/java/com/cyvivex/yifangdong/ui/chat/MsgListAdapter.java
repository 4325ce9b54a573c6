/*
 * Binds chat partner rows, each showing a name, the last message, the last time, a new-message
 * marker and an avatar. The avatar comes from a local file whose path PreferenceUtil stores under
 * the photo id. If there is no such file, getView starts a download through HttpClient and
 * meanwhile shows the server image with Glide. When the download succeeds, the handler records the
 * file path for that id, so later bindings of the row use the local thumbnail. The adapter keeps a
 * reference to the list it is given, so changes to that list show after the view refreshes.
 */
package com.cyvivex.yifangdong.ui.chat;

import com.cyvivex.yifangdong.bean.Urls;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.chat.bean.FriendMsg;
import com.cyvivex.yifangdong.ui.chat.bean.LocalImg;
import com.cyvivex.yifangdong.util.PreferenceUtil;
import com.cyvivex.yifangdong.util.Util;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

public class MsgListAdapter extends BaseAdapter {

	private List<FriendMsg> friends;
	private LayoutInflater mInflater;
	private Context context;

	public MsgListAdapter(Context context, List<FriendMsg> friends) {
		this.friends = friends;
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int postion) {
		return friends.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		// Ids are plain positions, so they are not stable when the list changes.
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		FriendMsg msg = friends.get(position);
		// Only a new row is inflated and has its child views looked up, and only once. Recycled
		// rows take their ViewHolder from the view tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_chat_list_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.friendName = (TextView) convertView
					.findViewById(R.id.friend_name);
			viewHolder.newImg = (ImageView) convertView
					.findViewById(R.id.chat_new);
			viewHolder.headImg = (ImageView) convertView
					.findViewById(R.id.friend_img);
			viewHolder.lastMsg = (TextView) convertView
					.findViewById(R.id.last_msg);
			viewHolder.lastTime = (TextView) convertView
					.findViewById(R.id.last_time);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.friendName.setText(msg.getName());
		viewHolder.lastMsg.setText(msg.getLast_msg());
		viewHolder.lastTime.setText(msg.getLast_Chat_time());
		// Both branches set the visibility because a recycled row keeps the marker state of the
		// friend it showed before.
		if(msg.isNewMsg()){
			Log.i("new", "是新消息");
			viewHolder.newImg.setVisibility(View.VISIBLE);
		}else{
			Log.i("new", "不是新消息");
			viewHolder.newImg.setVisibility(View.GONE);
		}
		String s = Urls.BASE_URL + "/api/fileOperate/download4house?housefileid="
				+ friends.get(position).getHead_img();
		// 优先使用本地缓存的头像，否则下载并先用Glide显示
		if (msg.getHead_img() > 0) {
			File file = new File(PreferenceUtil.getString(msg.getHead_img()
					+ "", ""));
			if (file != null && file.exists()) {
				Bitmap bitmap = Util.createImgThumbnail(file.getPath());
				viewHolder.headImg.setImageBitmap(bitmap);
			} else {
				// Every binding without a stored file starts a new download, so a row bound again
				// before the first download finishes downloads again.
				downloadImg(msg.getHead_img());
				Glide.with(context).load(Urls.BASE_URL + "/api/fileOperate/download?fileid="+msg.getHead_img()).placeholder(R.drawable.default_user_img).centerCrop().into(viewHolder.headImg);
			}
		} else {
			viewHolder.headImg.setImageResource(R.drawable.default_user_img);
		}
		return convertView;
	}

	private void downloadImg(int photo) {
		if (photo > 0) {

			Log.i("IMG", "photo Id" + photo);
			// The time-stamped name, such as userLogo_<millis>.jpg, gives downloads made at
			// different moments distinct files in the temp image folder.
			String photoSavedName = "userLogo_" + System.currentTimeMillis()
					+ ".jpg";
			File photoFile = new File(com.cyvivex.yifangdong.util.Constants.IMAGE_PHOTO_TMP_PATH
					+ photoSavedName);
			HttpClient
					.getInstance()
					.download(
							Urls.BASE_URL + "/api/fileOperate/download?fileid="
									+ photo,
							new MyFileAsyncHttpResponseHandler(photo, photoFile));
		}
	}

	
	class MyFileAsyncHttpResponseHandler extends FileAsyncHttpResponseHandler{
		private int photo;
		public MyFileAsyncHttpResponseHandler(int photo,File myfile) {
			super(myfile);
			this.photo=photo;
		}

		/**
		 * A failed download records nothing, so the next binding of the row tries again.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			if (file != null && file.exists()) {
				LocalImg li = new LocalImg();
				li.setImgId(photo);
				li.setPath(file.getPath());
				PreferenceUtil.commitImg(li);
			}
		}
	}
	static class ViewHolder {
		public TextView friendName;
		public ImageView headImg;
		public TextView lastTime;
		public TextView lastMsg;
		public ImageView newImg;
		
	}
}
