/*
 * Conversation list. Without a chat connection or a stored service it shows the UserList rows for
 * the user's mobile from a new ChatLogService and connects on a background thread; the Handler
 * then starts receiving and switches to ReceiveMsgCenter's list. Otherwise ReceiveMsgCenter's list
 * is shown at once. As an observer it folds incoming messages into the list, and the last message
 * coming back from a chat updates and saves the matching row.
 */
package com.cyvivex.yifangdong.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.sqlite.service.ChatLogService;
import com.cyvivex.yifangdong.ui.buyhouse.ChatActivity;
import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;
import com.cyvivex.yifangdong.ui.chat.bean.FriendMsg;
import com.cyvivex.yifangdong.ui.chat.bean.LastActivity;
import com.cyvivex.yifangdong.ui.chat.bean.TranChatBean;
import com.cyvivex.yifangdong.ui.chat.util.ConnectionUtil;
import com.cyvivex.yifangdong.ui.chat.util.DateConvertUtil;
import com.cyvivex.yifangdong.util.Util;

import java.io.Serializable;
import java.util.List;

/**
 * 会话列表. Lists the current user's conversations from the UserList table. A row opens the chat;
 * the chat's last message comes back (result code 2, or the "lastmsg" extra when the chat was
 * opened from ChatSearchUser) and updates that row.
 */
public class ChatListActivity extends Activity implements MsgObserver {
	/**
	 * Marks chat launches so onActivityResult handles only their results.
	 */
	private static final int REQUEST_CHAT = 1;

	private ListView listView;
	/**
	 * Replaced as a whole by showFriends, which also builds a new adapter for the new list.
	 */
	private List<FriendMsg> friends;
	private MsgListAdapter mlAdapter;
	private ChatLogService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_chat_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_chat_list_titlebar);

		service = DataCenter.getInstance().getService();
		listView = (ListView) findViewById(R.id.msg_listview);
		if (DataCenter.getInstance().getConnection() == null || service == null) {
			// Not yet connected to the chat server: show what is stored, connect, then receive.
			service = new ChatLogService(this);
			// Requires a logged-in user in DataCenter, since its mobile selects the stored rows.
			showFriends(service.getAllUserByMoible(DataCenter.getInstance().getUserInfo().mobile));
			loginOpenfire();
		} else {
			showFriends(ReceiveMsgCenter.getInstance().getUserList());
		}
		// Registers for incoming messages, which arrive through update.
		ReceiveMsgCenter.getInstance().add(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list has no header, so the position indexes friends directly.
				FriendMsg friend = friends.get(position);

				// 进入聊天
				Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
				TranChatBean tcb = new TranChatBean();
				tcb.setName(friend.getName());
				tcb.setAddr(friend.getUserAddr());
				tcb.setLast_activity(LastActivity.CHAT_LIST_ACTIVITY);
				tcb.setPhoto(friend.getHead_img());
				intent.putExtra("tran", tcb);
				startActivityForResult(intent, REQUEST_CHAT);
			}
		});

		findViewById(R.id.list_btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 搜索会话
		findViewById(R.id.chat_list_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatListActivity.this, ChatSearchUser.class);
				// The cast needs the list's runtime class to be Serializable, such as an
				// ArrayList; any other class throws ClassCastException.
				intent.putExtra("users", (Serializable) friends);
				startActivity(intent);
			}
		});

		// ChatActivity opened from ChatSearchUser comes back here with its last message.
		ChatMsgEntity lastmsg = (ChatMsgEntity) getIntent().getSerializableExtra("lastmsg");
		if (lastmsg != null) {
			updateLastMsg(lastmsg);
		}
	}

	private void showFriends(List<FriendMsg> list) {
		friends = list;
		mlAdapter = new MsgListAdapter(this, friends);
		listView.setAdapter(mlAdapter);
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgObserver.LOGIN_SUCCESS:
				// The service is published only after a successful connection, so later visits
				// take the already-connected branch.
				DataCenter.getInstance().setService(service);
				ReceiveMsgCenter.getInstance().receive();
				showFriends(ReceiveMsgCenter.getInstance().getUserList());
				break;
			case MsgObserver.LOGIN_UNSUCCESS:
				Util.showToast("登录失败，请重试");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Connects to the chat server off the main thread, as HouseDetailActivity does.
	 */
	private void loginOpenfire() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// connectOpenfire blocks on this thread, and its boolean result becomes the
				// message sent back to the main thread.
				handler.sendEmptyMessage(ConnectionUtil.connectOpenfire(ChatListActivity.this)
						? MsgObserver.LOGIN_SUCCESS : MsgObserver.LOGIN_UNSUCCESS);
			}
		}).start();
	}

	/**
	 * A message received: its conversation moves to the list with the message as the last one.
	 */
	@Override
	public void update(final ChatMsgEntity result) {
		// Observers may be called from a receiving thread, so the list change and the refresh are
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReceiveMsgCenter.getInstance().refactorList(result);
				mlAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ChatActivity answers with result code 2; lastmsg is null when the chat has no message.
		if (requestCode == REQUEST_CHAT && resultCode == 2 && data != null) {
			ChatMsgEntity lastmsg = (ChatMsgEntity) data.getSerializableExtra("lastmsg");
			if (lastmsg != null) {
				updateLastMsg(lastmsg);
			}
		}
	}

	/**
	 * Shows the message as the last one of the conversation whose address has the same mobile
	 * part, and saves it in UserList.
	 */
	private void updateLastMsg(ChatMsgEntity cme) {
		String mobile = DateConvertUtil.getMobile(cme.getFrom());
		for (FriendMsg fm : friends) {
			// Both sides are reduced with getMobile before comparing, and every matching row is
			// updated, not only the first.
			if (DateConvertUtil.getMobile(fm.getUserAddr()).equals(mobile)) {
				// The date and the message are converted for display before being stored on the
				// row.
				fm.setLast_Chat_time(DateConvertUtil.convertToViewTime(cme.getDate()));
				fm.setLast_msg(DateConvertUtil.convertMsg(cme.getMessage()));
				// Each matching row is saved through service, so the change lasts beyond this
				// screen.
				service.updateUser(fm);
			}
		}
		mlAdapter.notifyDataSetChanged();
	}
}
