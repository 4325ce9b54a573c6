/*
 * Lets the user filter a list of chat partners by name and open a chat with one. onCreate reads
 * the full list from the "users" intent extra into users. Every keystroke rebuilds friends with
 * the matches and shows them through a fresh MsgListAdapter. A tap on a row looks up that same
 * friends list by position, packs name, address and photo id into a TranChatBean, starts
 * ChatActivity and closes this screen. The back button closes it with result code 1.
 */
package com.cyvivex.yifangdong.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.ui.buyhouse.ChatActivity;
import com.cyvivex.yifangdong.ui.chat.bean.FriendMsg;
import com.cyvivex.yifangdong.ui.chat.bean.LastActivity;
import com.cyvivex.yifangdong.ui.chat.bean.TranChatBean;

import java.util.ArrayList;
import java.util.List;

public class ChatSearchUser extends Activity {
	private SearchView search;
	private ListView listView;
	/**
	 * Full list passed in by the caller; this class only reads it and never changes it.
	 */
	private List<FriendMsg> users;
	private MsgListAdapter mlAdapter;
	private List<FriendMsg> friends;// 用来存放查询结果
	private ImageButton btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_chat_list_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_chat_list_search_title);
		search = (SearchView) findViewById(R.id.search_view);
		listView = (ListView) findViewById(R.id.searchlist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position matches friends because the adapter showing the rows is built on
				// this same list object.
				FriendMsg friend = friends.get(position);
				
				// 进入聊天
				Intent intent = new Intent(ChatSearchUser.this, ChatActivity.class);
				TranChatBean tcb = new TranChatBean();
				tcb.setName(friend.getName());
				tcb.setAddr(friend.getUserAddr());
				tcb.setLast_activity(LastActivity.CHAT_SEARCH);
				tcb.setPhoto(friend.getHead_img());
				intent.putExtra("tran", tcb);
				startActivity(intent);
				// Finishing here means that leaving the chat does not return to this search
				// screen.
				finish();
			}
		});
		
		btn_back = (ImageButton) findViewById(R.id.search_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(1,intent);
				finish();
			}
		});
		friends = new ArrayList<FriendMsg>();
		users = (List<FriendMsg>) getIntent().getSerializableExtra("users");
		mlAdapter = new MsgListAdapter(this,friends);
		listView.setAdapter(mlAdapter);
		listView.setTextFilterEnabled(true);
		search.setOnQueryTextListener(new MyQueryTextListener());
		search.setSubmitButtonEnabled(false);
	}

	class MyQueryTextListener implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextChange(String newText) {
			// Clearing first means an empty query shows no rows rather than the full list.
			// Matching is a case-sensitive substring test: with the names Zhang Wei and Li Na, the
			// query Wei keeps only Zhang Wei.
			friends.clear();
			if(newText!=null&&!newText.equals("")){
				for(int i=0;i<users.size();i++){
					FriendMsg fm = users.get(i);
					if(fm.getName().contains(newText)){
						friends.add(fm);
					}
				}
			}
			// A new adapter over the refilled list replaces the one set in onCreate, so the rows
			// match the current query.
			listView.setAdapter(new MsgListAdapter(ChatSearchUser.this,friends));
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}

	}
}
