/*
 * Single hub that turns incoming XMPP chat messages into ChatMsgEntity objects, stores them
 * through ChatLogService and passes them to every registered MsgObserver. receive() must run after
 * DataCenter holds the user info, the service and the connection. It loads the stored partner list
 * and starts a thread that adds a message listener to each new chat. Text messages are saved and
 * passed on at once. For pictures, the handler first downloads the file named by the message body
 * and passes the message on only when the download ends.
 */
package com.cyvivex.yifangdong.ui.chat;

import com.cyvivex.yifangdong.bean.Urls;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.sqlite.service.ChatLogService;
import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;
import com.cyvivex.yifangdong.ui.chat.bean.FriendMsg;
import com.cyvivex.yifangdong.ui.chat.bean.MsgType;
import com.cyvivex.yifangdong.ui.chat.util.DateConvertUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;

public class ReceiveMsgCenter {
	/**
	 * Handler codes: RECEIVE_MSG starts a picture download and DOWNLOAD_IMG delivers the finished
	 * message. LOCAL_IMG falls to the default case of this handler.
	 */
	public static final int RECEIVE_MSG = 222;
	public static final int DOWNLOAD_IMG = 1111;
	public static final int LOCAL_IMG = 333;
	
	private List<MsgObserver> list = new ArrayList<MsgObserver>();
	private static ReceiveMsgCenter os = new ReceiveMsgCenter();
	/**
	 * The list is static and replaced on every receive() call, so getUserList returns the list
	 * loaded by the latest call.
	 */
	private static List<FriendMsg> friends;
	ChatLogService service;
	private String owner;
	
	private ReceiveMsgCenter(){
		
	}
	
	public void add(MsgObserver ov){
		list.add(ov);
	}

	public void remove(MsgObserver ov){
		list.remove(ov);
	}
		
	public static ReceiveMsgCenter getInstance(){
		return os;
	}
	
	/**
	 * A picture message passes through here twice: once to start the download, and once from the
	 * download handler to reach observers on this handler's thread.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECEIVE_MSG:
				ChatMsgEntity cme1 = (ChatMsgEntity) msg.obj;
				downloadImg(cme1);
				break;
			case DOWNLOAD_IMG:
				ChatMsgEntity cme = (ChatMsgEntity) msg.obj;
				tellEveryone(cme);
				break;
			default:
				break;
			}
		}
	};

	public void receive(){
		owner = DataCenter.getInstance().getUserInfo().mobile;
		service = DataCenter.getInstance().getService();
		friends = service.getAllUserByMoible(DataCenter.getInstance().getUserInfo().mobile);
		if(friends==null){
			friends = new ArrayList<FriendMsg>();
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				XMPPConnection connection = DataCenter.getInstance().getConnection();
				ChatManager chatManager = ChatManager.getInstanceFor(connection);
				chatManager.addChatListener(new ChatManagerListener() {

					@Override
					public void chatCreated(Chat chat, boolean createdLocally) {
						chat.addMessageListener(new MessageListener() {

							@Override
							public void processMessage(Chat chat,org.jivesoftware.smack.packet.Message msg) {
								// Only messages with a body become entries. The file type is taken
								// from the raw text last recorded in DataCenter, not from the
								// parsed message.
								if (msg.getBody() != null) {
									int fileType = getFileType(DataCenter.getInstance().getMessage());
									ChatMsgEntity cme = new ChatMsgEntity();
									cme.setName(DateConvertUtil.getMobile(msg.getFrom()));
									cme.setMessage(msg.getBody());
									cme.setComMsg(true);
									cme.setImg(0);
									cme.setNewMsg(true);
									cme.setOwner(DataCenter.getInstance().getUserInfo().mobile);
									String addr = msg.getFrom();
									cme.setFrom(addr);
									cme.setDate(DateConvertUtil.getSystemtime());
									// A picture body is a server file id, so it is not saved here.
									// MyFileHttpResponse saves it once the download succeeds or
									// fails.
									if(fileType==MsgType.PIC){
										cme.setMsgType(MsgType.PIC);
										Message message = new Message();
										message.what = RECEIVE_MSG;
										message.obj = cme;
										handler.sendMessage(message);
									}else{
										cme.setMsgType(MsgType.TEXT);
										service.save(cme);
										tellEveryone(cme);
									}
									
								}
							}
						});
					}
				});
			}
		}).start();
	}
	
	// 读取 "filetype" 之后第10个字符处的数字，未找到时返回 -1
	private int getFileType(String msg){
		// For raw text containing filetype="1", index points at the f: index+8 is the '=', index+9
		// the quote and index+10 the digit 1. A non-digit at that spot fails to parse and leaves
		// -1.
		int i = -1;
		int index = msg.indexOf("filetype");
		if(index!=-1){
			String c = msg.charAt(index+10)+"";
			try{
				 i = Integer.parseInt(c);
			}catch(RuntimeException e){
			}
		}
		return i;
	}
	
	/**
	 * Observers run in registration order, on whatever thread calls this method.
	 */
	private void tellEveryone(ChatMsgEntity result) {
		for(int i=0;list!=null&&i<list.size();i++){
			MsgObserver o = list.get(i);
			o.update(result);
		}
	}
	
	public List<FriendMsg> getUserList(){
		return friends;
	}
	
	/**
	 * Every stored partner whose address has the same mobile part as the sender gets the new time
	 * and text and is updated in the database. If nothing matches, a new partner is added to the
	 * list and saved. So the first message from a number creates an entry, and later messages from
	 * that number update it.
	 */
	public void refactorList(ChatMsgEntity cme) {
		boolean flag = true;
		for (int i = 0; i < friends.size(); i++) {
			FriendMsg fm = friends.get(i);
			if (DateConvertUtil.getMobile(fm.getUserAddr()).equals(
					DateConvertUtil.getMobile(cme.getFrom()))) {
				fm.setLast_Chat_time(DateConvertUtil.convertToViewTime(cme.getDate()));
				fm.setLast_msg(DateConvertUtil.convertMsg(cme.getMessage()));
				fm.setOwner(owner);
				service.updateUser(fm);
				flag = false;
			}
		}
		if (flag) {
				
			FriendMsg fm = new FriendMsg();
			fm.setHead_img(cme.getImg());
			fm.setLast_Chat_time(DateConvertUtil.convertToViewTime(cme.getDate()));
			fm.setOnline(false);
			fm.setUserAddr(cme.getFrom());
			fm.setName(cme.getName());
			fm.setLast_msg(DateConvertUtil.convertMsg(cme.getMessage()));
			fm.setOwner(owner);
			friends.add(fm);
			service.save(fm);
		}

	}
	

	private void downloadImg(ChatMsgEntity cme) {
		String photoSavedName = "userchat_" + System.currentTimeMillis()
				+ ".jpg";
		// The file goes to the temp image folder under a name such as userchat_<millis>.jpg, and
		// the message body, a file id, forms the download URL.
		File photoFile = new File(com.cyvivex.yifangdong.util.Constants.IMAGE_PHOTO_TMP_PATH
				+ photoSavedName);
		HttpClient
				.getInstance()
				.download(
						Urls.BASE_URL + "/api/fileOperate/download?fileid="
								+ cme.getMessage(),
								new MyFileHttpResponse(photoFile,cme));
		
	}
	
	class MyFileHttpResponse extends FileAsyncHttpResponseHandler{
		private ChatMsgEntity cme;
		
		public MyFileHttpResponse(File photoFile,ChatMsgEntity cme) {
			super(photoFile);
			this.cme = cme;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			// The message is kept with its file id as the body, so it is not lost.
			service.save(cme);
			Message msg = new Message();
			msg.what = DOWNLOAD_IMG;
			msg.obj = cme;
			handler.sendMessage(msg);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			Log.i("IMG", file.getPath());
			// The body is replaced with the local path before saving, so both the stored entry and
			// the one sent to observers point at the downloaded file.
			cme.setMessage(file.getPath());
			service.save(cme);
			Log.i("IMG", "更新图片成功。。。。。。");
			Message msg = new Message();
			msg.what = DOWNLOAD_IMG;
			msg.obj = cme;
			handler.sendMessage(msg);
		}
		
	}
}
