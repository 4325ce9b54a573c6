/*
 * Tests chat between the logged-in user and a second account that the test drives over its own
 * XMPP connection. Setup starts the chat server on the backend and registers both users. It then
 * connects Phone as the peer, launches the app and logs in as the first user; teardown disconnects
 * both connections. Messages sent from Phone are checked in the conversation list, the chat screen
 * and the saved log. For messages going the other way, Phone keeps the raw text it reads, so the
 * sent stanza can be inspected. Other tests cover pictures, a lost connection, a destroyed chat,
 * search, and contact on one's own listing.
 */
package com.cyvivex.yifangdong.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyvivex.yifangdong.AppTestCase;
import com.cyvivex.yifangdong.ChatServer;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.buyhouse.ChatActivity;
import com.cyvivex.yifangdong.ui.buyhouse.HouseDetailActivity;
import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;
import com.cyvivex.yifangdong.ui.chat.bean.XMPPMessage;
import com.cyvivex.yifangdong.ui.sellhouse.PubHouseStep0Activity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.ObservableReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestCase {

	/** Another user's phone: a second connection, keeping what it reads. */
	static class Phone extends XMPPTCPConnection {
		/**
		 * The reader listener appends to this while the test thread reads it, so the synchronized
		 * StringBuffer is used.
		 */
		final StringBuffer read = new StringBuffer();

		Phone() {
			super(config());
		}

		private static ConnectionConfiguration config() {
			ConnectionConfiguration c = new ConnectionConfiguration(ChatServer.DOMAIN);
			// Required mode makes the connection fail rather than continue without TLS.
			c.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			return c;
		}

		@Override
		protected void initDebugger() {
			super.initDebugger();
			ObservableReader observed = new ObservableReader(reader);
			observed.addReaderListener(read::append);
			reader = observed;
		}

		/**
		 * Addresses the user at the chat domain as a chat message, wrapped in XMPPMessage to carry
		 * the file type. The tests use 2 for text, and 1 for a picture whose body is a stored file
		 * id.
		 */
		void send(String to, String body, int fileType) throws Exception {
			Message m = new Message(to + "@" + ChatServer.DOMAIN, Message.Type.chat);
			m.setBody(body);
			XMPPMessage x = new XMPPMessage(m);
			x.setFileType(fileType);
			sendPacket(x);
		}
	}

	private static int count;
	private Map<String, Object> me;
	private Map<String, Object> peer;
	private Phone phone;
	private TabActivity main;

	@Before
	public void twoUsers() throws Exception {
		ChatServer.start(backend);
		// Incremented once for both users, so the two mobiles share a suffix and differ only by
		// prefix.
		count++;
		me = backend.accounts.register("我" + count, "1330000" + String.format("%04d", count), "secret1");
		peer = backend.accounts.register("张房东" + count, "1320000" + String.format("%04d", count), "secret1");
		phone = new Phone();
		phone.connect();
		// The peer logs in with its chatpass field rather than the app password used for the first
		// user.
		phone.login((String) peer.get("mobile"), (String) peer.get("chatpass"));
		main = (TabActivity) launch().get();
		logIn((String) me.get("mobile"), "secret1");
	}

	@After
	public void hangUp() throws Exception {
		phone.disconnect();
		// The app's connection exists only once a test has opened conversations, hence the null
		// check.
		if (DataCenter.getInstance().getConnection() != null)
			DataCenter.getInstance().getConnection().disconnect();
	}

	/** The Mine tab's 消息, connected to the chat server. */
	private ChatListActivity openConversations() throws Exception {
		click(main, R.id.tab_mine_rl);
		click(main.getCurrentActivity(), R.id.mf_ll_msg);
		ChatListActivity list = next(ChatListActivity.class);
		// Waits for both the connection and the service, then sleeps as the existing note
		// explains, so a message sent right after is not missed.
		waitFor(() -> DataCenter.getInstance().getConnection() != null && DataCenter.getInstance().getService() != null);
		Thread.sleep(500); // the receiver joins the connection on a thread of its own
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void receivesATextAndListsTheConversation() throws Exception {
		ChatListActivity conversations = openConversations();
		phone.send((String) me.get("mobile"), "房子还在吗？", 2);
		ListView list = (ListView) conversations.findViewById(R.id.msg_listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(peer.get("mobile"), text(row, R.id.friend_name));
		assertEquals("房子还在吗？", text(row, R.id.last_msg));
		// The service's log for the pair must end with the received text, so the message is stored
		// as well as shown.
		List<ChatMsgEntity> saved = DataCenter.getInstance().getService().getAllLog((String) peer.get("mobile"), (String) me.get("mobile"));
		assertEquals("房子还在吗？", saved.get(saved.size() - 1).getMessage());
	}

	@Test
	public void answersInTheChat() throws Exception {
		ChatListActivity conversations = openConversations();
		phone.send((String) me.get("mobile"), "房子还在吗？", 2);
		ListView list = (ListView) conversations.findViewById(R.id.msg_listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// An item click at position 0 with no view opens the chat for that single conversation.
		list.performItemClick(null, 0, 0);
		ChatActivity chat = next(ChatActivity.class);
		ListView messages = (ListView) chat.findViewById(R.id.listview);
		assertEquals("房子还在吗？", text(messages.getAdapter().getView(0, null, messages), R.id.tv_chatcontent_left));

		type(chat, R.id.chat_editmessage, "还在，欢迎看房");
		click(chat, R.id.chat_send);
		waitFor(() -> phone.read.toString().contains("还在，欢迎看房"));
		// Cutting from the last "<message" isolates the newest stanza the peer read; its filetype
		// attribute must be 2, the text type.
		String stanza = phone.read.substring(phone.read.lastIndexOf("<message"));
		assertTrue(stanza, stanza.contains("filetype='2'"));
	}

	@Test
	public void receivesAPicture() throws Exception {
		ChatListActivity conversations = openConversations();
		phone.send((String) me.get("mobile"), "你好", 2);
		ListView list = (ListView) conversations.findViewById(R.id.msg_listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		ChatActivity chat = next(ChatActivity.class);
		ListView messages = (ListView) chat.findViewById(R.id.listview);

		// An in-memory 40x30 JPEG is stored in the backend's files, and the peer sends its id as
		// the body with file type 1.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] picture = jpeg.toByteArray();
		phone.send((String) me.get("mobile"), String.valueOf(backend.files.store(picture)), 1);
		waitFor(() -> messages.getAdapter().getCount() == 2);
		View row = messages.getAdapter().getView(1, null, messages);
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_left).getVisibility());
		ChatMsgEntity received = (ChatMsgEntity) messages.getAdapter().getItem(1);
		assertEquals(1, received.getMsgType());
		// The received entry's message is a local file path, and its bytes must equal the stored
		// picture.
		assertArrayEquals(picture, Files.readAllBytes(new File(received.getMessage()).toPath()));

		phone.send((String) me.get("mobile"), "999999", 1); // a file the server no longer has
		waitFor(() -> messages.getAdapter().getCount() == 3);
		// An unknown id still produces a third row of type 1.
		assertEquals(1, ((ChatMsgEntity) messages.getAdapter().getItem(2)).getMsgType());
	}

	/** The chat with the peer, opened from the conversation list after the peer's first message. */
	private ActivityController<ChatActivity> openChat() throws Exception {
		ChatListActivity conversations = openConversations();
		phone.send((String) me.get("mobile"), "房子还在吗？", 2);
		ListView list = (ListView) conversations.findViewById(R.id.msg_listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// The started intent is built with a controller instead of next, so tests can pause, stop
		// and destroy the chat themselves.
		return Robolectric.buildActivity(ChatActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	@Test
	public void aClosedPickerAStrayBracketAndALostConnection() throws Exception {
		ChatActivity chat = openChat().get();
		click(chat, R.id.addphoto);
		click(chat, R.id.choosephoto);
		Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
		// A cancelled picker result must add no row; the count stays at the one received message.
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(1, chat.listView.getAdapter().getCount());

		EditText edit = (EditText) chat.findViewById(R.id.chat_editmessage);
		edit.setText("好的]");
		// The cursor sits after the bracket, and the face grid's last item is the delete icon. One
		// delete must remove only the bracket, leaving "好的".
		edit.setSelection(3);
		click(chat, R.id.face);
		ViewGroup pager = (ViewGroup) chat.findViewById(R.id.vp_contains);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof GridView) {
				GridView faces = (GridView) pager.getChildAt(i);
				faces.performItemClick(null, faces.getAdapter().getCount() - 1, 0); // the delete icon
				break;
			}
		assertEquals("好的", edit.getText().toString());

		DataCenter.getInstance().getConnection().disconnect(); // the connection is lost
		// With the connection closed, sending must show the failure toast.
		click(chat, R.id.chat_send);
		waitToast("消息发送失败，请确认网络是否正常");
	}

	@Test
	public void aClosedChatGetsNoMoreMessages() throws Exception {
		ActivityController<ChatActivity> chat = openChat();
		ListView list = (ListView) chat.get().findViewById(R.id.listview);
		click(chat.get(), R.id.btn_back);
		chat.pause().stop().destroy();
		phone.send((String) me.get("mobile"), "看房吗？", 2);
		// After the chat is destroyed, the new message still reaches ReceiveMsgCenter's first
		// conversation, but the destroyed screen's list keeps its one row.
		waitFor(() -> "看房吗？".equals(ReceiveMsgCenter.getInstance().getUserList().get(0).getLast_msg()));
		settle();
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void findsAConversationByName() throws Exception {
		ChatListActivity conversations = openConversations();
		phone.send((String) me.get("mobile"), "你好", 2);
		ListView list = (ListView) conversations.findViewById(R.id.msg_listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		click(conversations, R.id.chat_list_search);
		ChatSearchUser search = next(ChatSearchUser.class);
		((SearchView) search.findViewById(R.id.search_view)).setQuery(((String) peer.get("mobile")).substring(0, 5), false);
		ListView found = (ListView) search.findViewById(R.id.searchlist);
		waitFor(() -> found.getAdapter().getCount() == 1);
		((SearchView) search.findViewById(R.id.search_view)).setQuery("139", false);
		waitFor(() -> found.getAdapter().getCount() == 0);
	}

	@Test
	public void contactOnOnesOwnListing() throws Exception {
		// A copy of house 1 owned by the logged-in user is added, so the sell tab lists one house
		// of the user's own; contacting from its detail screen is refused with a toast.
		Map<String, Object> house = new HashMap<>(backend.houses.houses.get(1));
		house.put("userid", me.get("id"));
		house.put("business", "五道口");
		backend.houses.add(house);
		click(main, R.id.tab_sell_rl);
		PubHouseStep0Activity mine = (PubHouseStep0Activity) main.getCurrentActivity();
		ListView list = (ListView) mine.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		click(list.getAdapter().getView(0, null, list));
		HouseDetailActivity detail = next(HouseDetailActivity.class);
		click(detail, R.id.contract_btn);
		waitToast("这是您自己发布的房源");
	}
}
