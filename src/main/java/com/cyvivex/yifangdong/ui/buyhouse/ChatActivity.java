/*
 * Runs a one-to-one chat screen. It loads the stored log between the logged-in user and one
 * contact into a list, and lets the user send text, emoji codes, or a photo taken with the camera
 * or picked from the gallery. Outgoing messages are saved through ChatLogService, appended to
 * msgs, and sent by SendMsg on a new thread. A photo is first uploaded over HTTP, and the returned
 * file id reaches the handler as UPLOAD_IMG, which sends it as a picture message. Incoming
 * messages arrive through update() after initData registers with ReceiveMsgCenter, go through the
 * same handler, and stop after onDestroy unregisters.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.FileUploadResponse;
import com.cyvivex.yifangdong.bean.data.FileItemInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.sqlite.service.ChatLogService;
import com.cyvivex.yifangdong.ui.chat.ChatListActivity;
import com.cyvivex.yifangdong.ui.chat.ChatMsgViewAdapter;
import com.cyvivex.yifangdong.ui.chat.MsgObserver;
import com.cyvivex.yifangdong.ui.chat.ReceiveMsgCenter;
import com.cyvivex.yifangdong.ui.chat.SendMsg;
import com.cyvivex.yifangdong.ui.chat.ViewPagerAdapter;
import com.cyvivex.yifangdong.ui.chat.bean.ChatEmoji;
import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;
import com.cyvivex.yifangdong.ui.chat.bean.LastActivity;
import com.cyvivex.yifangdong.ui.chat.bean.MsgType;
import com.cyvivex.yifangdong.ui.chat.bean.TranChatBean;
import com.cyvivex.yifangdong.ui.chat.util.DateConvertUtil;
import com.cyvivex.yifangdong.ui.chat.util.FaceConversionUtil;
import com.cyvivex.yifangdong.util.Constants;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Implements MsgObserver so ReceiveMsgCenter can push messages into update(), which only posts
 * them to the handler and never touches views itself.
 */
public class ChatActivity extends Activity implements MsgObserver {
    public ListView listView;// 消息视图
    private EditText edit_msg;//消息内容
    private Button btn_send;//发送按钮
    /**
     * Backing list of mAdapter: initData replaces it with the stored log, and every send or
     * receive appends to it and then calls notifyDataSetChanged.
     */
    public List<ChatMsgEntity> msgs;//消息对象数组
    public ChatMsgViewAdapter mAdapter;//消息视图的Adapter
    private String name;//人物名称
    /**
     * Index into faceAdapters of the visible emoji page; it equals the pager position minus one
     * because position 0 is a blank padding page.
     */
    private int current = 0;//当前表情页数
    private List<FaceAdapter> faceAdapters;//表情适配器
    /**
     * Holds a blank view, one GridView per emoji list, then another blank view, so its size is
     * emojis.size() + 2 and positions line up with the pager.
     */
    private ArrayList<View> pageViews;// 表情页容器


    private ViewPager vp_face;// 表情控件
    private List<List<ChatEmoji>> emojis;// 表情列表
    private FrameLayout bottom;// 表情布局
    private ImageButton btn_back; //返回主界面按钮
    private TextView friendName; //好友昵称
    private LinearLayout layout_point; // 游标显示布局
    /**
     * One dot per entry of pageViews, including the two hidden padding dots, so a dot index equals
     * a pager position.
     */
    private ArrayList<ImageView> pointViews; // 游标
    private ImageView addphoto;
    private ImageView face;
    private LinearLayout sendphoto;
    private ImageView takephoto;
    private ImageView choosePhoto;
    private String addr;//好友mobile
    /**
     * Camera target or picked image; set before the camera starts, checked in onActivityResult and
     * read by upload(), so it must still point at the file being sent.
     */
    private File imageFile;
    private RelativeLayout ll_facechoose;//表情布局
    /**
     * Compared against the LastActivity constants in returnLastMsg to decide how the last message
     * is handed back.
     */
    private int lastActivity;//存储启动chatActivity的Activity的mark

    public static final int LOG_MAX_LENGHT = 100;
    /**
     * This must differ from RECEIVE_NEW_MSG, used for incoming messages, since both share handler.
     */
    public static final int UPLOAD_IMG = 1000;
    /**
     * Taken from DataCenter when it has one, otherwise built here for this activity.
     */
    private ChatLogService logService;
    /**
     * Contact photo value from the intent; when greater than 0 it is stamped onto incoming
     * messages, and returnLastMsg copies it onto the last message.
     */
    private int headImg;

    /**
     * A null token, as from a view not attached to a window, is ignored rather than passed to the
     * input manager.
     */
    public void hideSoftInput(IBinder token) {
        if (token != null) {//隐藏软键盘
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 拍照见证那片成功的跳转码
     */
    private final int TAKE_PHOTO_CODE = 100;
    /**
     * Request code for the image chooser; it must differ from TAKE_PHOTO_CODE because
     * onActivityResult branches on the two values.
     */
    private final int CHOOSE_IMAGE_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, and the custom title layout can
        // only be set after it, so these three calls keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_chat);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_chat_titlebar);
        imageFile = null;

        // The launching intent must carry a serializable "tran" extra; without it tcb is null and
        // the getters below throw.
        TranChatBean tcb = (TranChatBean) getIntent().getSerializableExtra("tran");
        name = tcb.getName();
        addr = tcb.getAddr();
        headImg = tcb.getPhoto();
        lastActivity = tcb.getLast_activity();

        // Order matters: initView loads emojis, init_viewPager builds pages from them, init_Point
        // sizes dots from pageViews, and viewPagerInit_Data needs pointViews for its listener.
        initView();//初始化视图
        init_viewPager();//初始化表情框的布局
        initData();//初始化数据
        init_Point();
        viewPagerInit_Data();
    }

    /**
     * 初始化视图组件
     */
    private void initView() {
        listView = (ListView) findViewById(R.id.listview);//消息列表

        // Tapping any message closes the emoji/photo panel and the soft keyboard.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int arg2, long arg3) {
                hideBottom();
                IBinder token = v.getWindowToken();
                //隐藏软键盘
                hideSoftInput(token);

            }

        });

        btn_send = (Button) findViewById(R.id.chat_send);//发送消息
        btn_send.setOnClickListener(new SendMsgListener());

        btn_back = (ImageButton) findViewById(R.id.btn_back);//返回主界面
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the latest message back according to lastActivity before the screen
                // closes.
                returnLastMsg();
                finish();
            }
        });

        takephoto = (ImageView) findViewById(R.id.takephoto);
        choosePhoto = (ImageView) findViewById(R.id.choosephoto);
        takephoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Creates the temporary photo folder on first use so the camera has somewhere to
                // write.
                File rootFile = new File(Constants.IMAGE_PHOTO_TMP_PATH);
                if (!rootFile.exists()) {
                    rootFile.mkdirs();
                }

                // Timestamped name such as img_<millis>.jpg keeps each capture in its own file.
                String photoSavedName = "img_" + System.currentTimeMillis() + ".jpg";
                imageFile = new File(Constants.IMAGE_PHOTO_TMP_PATH + photoSavedName);
                Trace.e("照片路径为" + imageFile.getPath());
                Trace.e("照片路径为" + imageFile.getName());
                Uri uri = Uri.fromFile(imageFile);
                Trace.e("照片路径为" + uri);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full image into imageFile;
                // onActivityResult checks that file first and falls back to the returned thumbnail
                // extra only if it is missing.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
                startActivityForResult(intent, TAKE_PHOTO_CODE);

            }
        });
        choosePhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                File rootFile = new File(Constants.IMAGE_PHOTO_TMP_PATH);
                if (!rootFile.exists()) {
                    rootFile.mkdirs();
                }

                Intent innerIntent = new Intent();
                // Below API 19 the generic ACTION_GET_CONTENT picker is used, from 19 on
                // ACTION_OPEN_DOCUMENT; either result is resolved to a file by Util.getDataFile in
                // onActivityResult.
                if (Build.VERSION.SDK_INT < 19) {
                    innerIntent.setAction(Intent.ACTION_GET_CONTENT);
                } else {
                    innerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                }
                innerIntent.setType("image/*");
                Intent wrapperIntent=Intent.createChooser(innerIntent,"选择图片");
                startActivityForResult(wrapperIntent, CHOOSE_IMAGE_CODE);
            }
        });
        face = (ImageView) findViewById(R.id.face);
        face.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                IBinder token = v.getWindowToken();
                //隐藏软键盘
                hideSoftInput(token);

                // The bottom frame hosts two panels, emoji and photo. If emoji is showing,
                // everything closes; if photo is showing, it switches to emoji; if the frame is
                // closed, it opens on emoji; otherwise hideBottom resets it.
                if (bottom.getVisibility() == View.VISIBLE && ll_facechoose.getVisibility() == View.VISIBLE) {
                    //隐藏表情选择框
                    bottom.setVisibility(View.GONE);
                    ll_facechoose.setVisibility(View.GONE);
                } else
                    //显示相关界面
                    if (bottom.getVisibility() == View.VISIBLE && sendphoto.getVisibility() == View.VISIBLE) {
                        sendphoto.setVisibility(View.GONE);
                        ll_facechoose.setVisibility(View.VISIBLE);
                    } else
                        if (bottom.getVisibility() == View.GONE) {
                            bottom.setVisibility(View.VISIBLE);
                            ll_facechoose.setVisibility(View.VISIBLE);

                        } else {
                            hideBottom();
                        }
            }
        });

        addphoto = (ImageView) findViewById(R.id.addphoto);
        addphoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                IBinder token = v.getWindowToken();
                //隐藏软键盘
                hideSoftInput(token);

                // Mirror of the emoji button for the photo panel: closes it when shown, switches
                // from emoji to photo, opens it when the frame is closed, else resets through
                // hideBottom.
                if (bottom.getVisibility() == View.VISIBLE && sendphoto.getVisibility() == View.VISIBLE) {
                    bottom.setVisibility(View.GONE);
                    sendphoto.setVisibility(View.GONE);
                } else
                    //显示相关界面
                    if (bottom.getVisibility() == View.VISIBLE && ll_facechoose.getVisibility() == View.VISIBLE) {
                        ll_facechoose.setVisibility(View.GONE);
                        sendphoto.setVisibility(View.VISIBLE);
                    } else
                        if (bottom.getVisibility() == View.GONE) {
                            bottom.setVisibility(View.VISIBLE);
                            sendphoto.setVisibility(View.VISIBLE);

                        } else {
                            hideBottom();
                        }
            }
        });

        edit_msg = (EditText) findViewById(R.id.chat_editmessage);//输入消息
        // Caps the message at 140 characters, including emoji codes inserted as text.
        edit_msg.setFilters(new InputFilter[]{
                new LengthFilter(140)
        });
        edit_msg.addTextChangedListener(new EditChangedListener());
        edit_msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideBottom();
            }
        });
        // Returning false lets the EditText still handle the touch, placing the cursor and raising
        // the keyboard, after the panel is hidden.
        edit_msg.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                hideBottom();
                return false;
            }
        });
        sendphoto = (LinearLayout) findViewById(R.id.sendphoto);
        vp_contains = (ViewPager) findViewById(R.id.vp_contains);
        bottom = (FrameLayout) findViewById(R.id.bottom);
        friendName = (TextView) findViewById(R.id.title_bar_text);
        friendName.setText(name);
        layout_point = (LinearLayout) findViewById(R.id.iv_image);
        vp_face = (ViewPager) findViewById(R.id.vp_contains);
        ll_facechoose = (RelativeLayout) findViewById(R.id.ll_facechoose);
        // getFileText fills FaceConversionUtil.emojiLists, which is read on the next line and then
        // by init_viewPager, so it must run first.
        FaceConversionUtil.getFileText(this);
        emojis = FaceConversionUtil.emojiLists;
    }

    /**
     * 初始化表情布局
     */
    private void init_viewPager() {
        Context context = ChatActivity.this.getApplicationContext();
        pageViews = new ArrayList<View>();
        // 左侧添加空页
        View nullView1 = new View(context);
        // 设置透明背景
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        // 中间添加表情页
        faceAdapters = new ArrayList<FaceAdapter>();
        // Builds one seven-column grid page per emoji list, each with its own FaceAdapter kept in
        // faceAdapters at index i.
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(context);
            FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            view.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    // The item is looked up through current rather than the loop index, so this
                    // relies on current always matching the page being tapped.
                    ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(arg2);
                    if (emoji.getId() == R.drawable.face_del_icon) {
                        int selection = edit_msg.getSelectionStart();
                        String text = edit_msg.getText().toString();
                        // A delete at cursor 0 does nothing. The bracket branch runs only when the
                        // text from one before the cursor to the end is exactly "]" and the text
                        // holds a "[" (else one character is deleted). It then
                        // deletes back to the last "[" in the whole text, removing one emoji code
                        // as a unit.
                        if (selection > 0) {
                            // For "ab[x]" with the cursor at 5, text2 is "]" and lastIndexOf("[")
                            // is 2, so delete(2, 5) leaves "ab". With the cursor at 3, text2 is
                            // "[x]", so only the "[" is removed.
                            String text2 = text.substring(selection - 1);
                            if ("]".equals(text2) && text.contains("[")) {
                                int start = text.lastIndexOf("[");
                                int end = selection;
                                edit_msg.getText().delete(start, end);
                                return;
                            }
                            edit_msg.getText().delete(selection - 1, selection);
                        }
                    }
                    // Emoji with a character code are appended as a span built by
                    // FaceConversionUtil.addFace at the end of the text, not at the cursor.
                    if (!TextUtils.isEmpty(emoji.getCharacter())) {
                        SpannableString spannableString = FaceConversionUtil
                                .addFace(getApplicationContext(),
                                        emoji.getId(), emoji.getCharacter());
                        edit_msg.append(spannableString);
                    }
                }
            });
            // 给GrivView添加属性
            view.setNumColumns(7);
            // The transparent background and selector keep the grid from drawing its own highlight
            // over the emoji panel.
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        // 右侧添加空页面
        View nullView2 = new View(context);
        // 设置透明背景
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
    }

    /**
     * 初始化游标
     */
    private void init_Point() {
        // Drops any earlier dot list so pointViews always matches the current pageViews size.
        if (pointViews != null) {
            pointViews.clear();
            pointViews = null;
        }
        pointViews = new ArrayList<ImageView>();
        ImageView pointView;
        for (int i = 0; i < pageViews.size(); i++) {
            pointView = new ImageView(getApplicationContext());
            pointView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            layout_point.addView(pointView, layoutParams);
            // The first and last dots belong to the blank padding pages and are hidden. Dot 1 is
            // highlighted because the pager opens on position 1.
            if (i == 0 || i == pageViews.size() - 1) {
                pointView.setVisibility(View.GONE);
            }
            if (i == 1) {
                pointView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(pointView);

        }
    }

    /**
     * 填充数据
     */
    private void viewPagerInit_Data() {
        // The pager starts on position 1, the first real emoji page, which is why current starts
        // at 0.
        vp_face.setAdapter(new ViewPagerAdapter(pageViews));

        vp_face.setCurrentItem(1);
        current = 0;
        vp_face.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // With three emoji pages there are five positions, 0 to 4. Selecting 0 jumps to 1
                // and selecting 4 jumps to 3. Each setCurrentItem fires this callback again, so
                // current ends up as 0 or 2 for a real page.
                current = arg0 - 1;
                // 描绘分页点
                draw_Point(arg0);
                // 如果是第一屏或者是最后一屏禁止滑动，其实这里实现的是如果滑动的是第一屏则跳转至第二屏，如果是最后一屏则跳转到倒数第二屏.
                if (arg0 == pointViews.size() - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        vp_face.setCurrentItem(arg0 + 1);// 第二屏 会再次实现该回调方法实现跳转.
                        pointViews.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        vp_face.setCurrentItem(arg0 - 1);// 倒数第二屏
                        pointViews.get(arg0 - 1).setBackgroundResource(R.drawable.d2);
                    }
                }
            }

        });
    }

    /**
     * 绘制游标背景
     */
    public void draw_Point(int index) {
        // Starts at 1 so the hidden first dot is never restyled; only the dot at index gets d2,
        // and every other dot from 1 up gets d1.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    private ViewPager vp_contains;

    /**
     * 初始化数据
     */
    private void initData() {
        // Reuses the shared log service when DataCenter has one, otherwise creates one bound to
        // this activity.
        logService = DataCenter.getInstance().getService();
        if (logService == null) {
            logService = new ChatLogService(this);
        }
        // Registration lets update() receive messages; onDestroy removes it again.
        ReceiveMsgCenter.getInstance().add(this);
        msgs = new ArrayList<ChatMsgEntity>();

        // addr goes through DateConvertUtil.getMobile here, in update() and in setBean, so
        // loading, matching and saving all use the same key.
        String mobile = DateConvertUtil.getMobile(addr);
        // Replaces the empty list from the line above with the stored log for the contact and the
        // logged-in user's mobile.
        msgs = logService.getAllLog(mobile, DataCenter.getInstance().getUserInfo().mobile);
        DateConvertUtil.showTime(msgs);
        mAdapter = new ChatMsgViewAdapter(this, msgs, headImg);
        listView.setAdapter(mAdapter);
        // Scrolls to the newest message, the last item of the list.
        listView.setSelection(mAdapter.getCount() - 1);
    }

    //隐藏下面布局
    private void hideBottom() {
        if (bottom.getVisibility() == View.VISIBLE) {

            bottom.setVisibility(View.GONE);
            ll_facechoose.setVisibility(View.GONE);
            sendphoto.setVisibility(View.GONE);
        }
    }

    /**
     * Created as a field during construction on the main thread, so handleMessage runs on the UI
     * thread. RECEIVE_NEW_MSG carries an incoming entity; UPLOAD_IMG carries an uploaded file id.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECEIVE_NEW_MSG:
                    ChatMsgEntity c = (ChatMsgEntity) msg.obj;
                    // When the contact's photo is known, incoming messages are stamped with it and
                    // the contact name, and the stored row is updated to match.
                    if (headImg > 0) {
                        c.setImg(headImg);
                        c.setName(name);
                        Log.i("IMG", "更新新头像 headimg=" + headImg);
                        logService.updateImg(c);
                        Log.i("IMG", "更新成功.....");
                    }
                    msgs.add(c);
                    mAdapter.notifyDataSetChanged();
                    listView.setSelection(listView.getCount() - 1);
                    break;
                case UPLOAD_IMG:
                    // The picture message sent to the contact carries the server file id as text.
                    // The locally saved one from onActivityResult holds the local path, and this
                    // entity is only sent, not saved.
                    int fileId = (Integer) msg.obj;
                    ChatMsgEntity cme = setBean(fileId + "", MsgType.PIC);
                    new Thread(new SendMsg(cme, addr)).start();
                    break;
            }
        }

    };

    @Override
    public void update(ChatMsgEntity result) {
        Message msg = new Message();
        msg.what = RECEIVE_NEW_MSG;
        msg.obj = result;
        String r = DateConvertUtil.getMobile(result.getFrom());
        String s = DateConvertUtil.getMobile(addr);
        if (r.equals(s)) {
            handler.sendMessage(msg);
        }
    }

    /**
     * 返回上级activity
     */
    private void returnLastMsg() {
        // Stays null when the conversation is empty. Otherwise the last message is stamped with
        // the contact's photo, name and address before being passed back.
        ChatMsgEntity cme = null;
        if (msgs.size() > 0) {
            cme = msgs.get(msgs.size() - 1);
            cme.setImg(headImg);
            cme.setName(name);
            cme.setFrom(addr);
        }
        // CHAT_LIST_ACTIVITY returns the message as result code 2. CHAT_SEARCH opens
        // ChatListActivity with it. HOUSE_DETAIL passes a non-null message to
        // ReceiveMsgCenter.refactorList. Any other value does nothing here.
        switch (lastActivity) {
            case LastActivity.CHAT_LIST_ACTIVITY:
                Intent itt = new Intent();
                itt.putExtra("lastmsg", cme);
                setResult(2, itt);
                finish();
                break;
            case LastActivity.CHAT_SEARCH:
                Intent intent = new Intent(ChatActivity.this, ChatListActivity.class);
                intent.putExtra("lastmsg", cme);
                startActivity(intent);
                break;
            case LastActivity.HOUSE_DETAIL:
                if (cme != null) {
                    ReceiveMsgCenter.getInstance().refactorList(cme);
                }
                finish();
                break;

        }
    }

    /**
     * 返回按钮时间侦听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, not key auto-repeat; returning true keeps the
        // default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            returnLastMsg();
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 插入到数据库
     */
    private ChatMsgEntity addMSG(String content) {
        // Saves the entry, clears the input, appends it and scrolls to it, in that order; clearing
        // the input also runs EditChangedListener, which shows addphoto again.
        ChatMsgEntity cme = setBean(content);
        logService.save(cme);
        edit_msg.setText("");
        msgs.add(cme);
        mAdapter.notifyDataSetChanged();
        listView.setSelection(listView.getCount() - 1);

        return cme;
    }

    /**
     * 添加到数据库中
     * @param msgType 1:内容是图片 2：文本
     */
    private ChatMsgEntity addMSG(String content, int msgType) {
        // Same steps as the text version, but with the caller's type, which is MsgType.PIC for
        // photo paths.
        ChatMsgEntity cme = setBean(content, msgType);
        logService.save(cme);
        edit_msg.setText("");
        msgs.add(cme);
        mAdapter.notifyDataSetChanged();
        listView.setSelection(listView.getCount() - 1);

        return cme;
    }

    /**
     * Builds an outgoing entry: from holds the contact's number, owner the logged-in user's
     * mobile, img the user's own photo, with the current system time and showtime false.
     */
    private ChatMsgEntity setBean(String content, int msgType) {
        ChatMsgEntity cme = new ChatMsgEntity();
        cme.setMessage(content);
        cme.setName(name);
        cme.setFrom(DateConvertUtil.getMobile(addr));
        cme.setOwner(DataCenter.getInstance().getUserInfo().mobile);
        cme.setDate(DateConvertUtil.getSystemtime());
        cme.setImg(DataCenter.getInstance().getUserInfo().photo);
        cme.setComMsg(false);
        cme.setMsgType(msgType);
        cme.setShowtime(false);
        return cme;
    }

    /**
     * Equivalent to setBean(content, MsgType.TEXT); only the order of the setters differs.
     */
    private ChatMsgEntity setBean(String content) {
        ChatMsgEntity cme = new ChatMsgEntity();
        cme.setOwner(DataCenter.getInstance().getUserInfo().mobile);
        cme.setMessage(content);
        cme.setName(name);
        cme.setFrom(DateConvertUtil.getMobile(addr));
        cme.setDate(DateConvertUtil.getSystemtime());
        cme.setImg(DataCenter.getInstance().getUserInfo().photo);
        cme.setMsgType(MsgType.TEXT);
        cme.setComMsg(false);
        cme.setShowtime(false);
        return cme;
    }

    private class SendMsgListener implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            // addMSG saves, displays and clears the text before the network send starts on its own
            // thread, so the UI does not wait for delivery.
            String content = edit_msg.getText().toString();
            ChatMsgEntity cme = addMSG(content);//插入到数据库中
            //发送消息到好友
            new Thread(new SendMsg(cme, addr)).start();
        }

    }

    /**
     * 编辑框内容变化监听
     */
    class EditChangedListener implements TextWatcher {
        /**
         * Cursor position recorded before the first edit; afterTextChanged compares later cursor
         * positions against it.
         */
        private int editStart;
        private int editEnd;
        private boolean flag = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // The flag makes this run once, so for an empty box editStart stays 0. Typing "ab"
            // moves the cursor end to 2, which shows send; clearing it moves it back to 0, which
            // shows addphoto.
            if (flag) {
                editStart = edit_msg.getSelectionEnd();
                flag = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            editEnd = edit_msg.getSelectionEnd();
            if (editEnd - editStart > 0) {
                addphoto.setVisibility(View.GONE);
                btn_send.setVisibility(View.VISIBLE);
            } else {
                addphoto.setVisibility(View.VISIBLE);
                btn_send.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//判断是哪个Activity返回过来的Intent
        // The camera result is handled even when it is cancelled; nothing is sent unless imageFile
        // exists afterwards.
        if (requestCode == TAKE_PHOTO_CODE) {
            String fname = imageFile != null ? imageFile.getName() : null;
            // When the camera wrote the full image, a thumbnail of it is saved under the same name
            // through Util.saveMyBitmap.
            if (imageFile != null && imageFile.exists()) {
                Bitmap bitmap = null;//存放缩略图

                bitmap = Util.createImgThumbnail(imageFile.getPath());
                Util.saveMyBitmap(bitmap, imageFile.getName());
            } else {
                // Otherwise falls back to the small bitmap in the "data" extra, saved under the
                // planned file name.
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        Bitmap bitmap = null;
                        Bitmap tmpbitmap = (Bitmap) bundle.get("data"); //get bitmap
                        if (tmpbitmap != null) {
                            bitmap = Util.createImgThumbnail(tmpbitmap);
                            Util.saveMyBitmap(bitmap, fname);
                        }
                    }
                }
            }

            // The message is only added and uploaded when the file exists on disk, so a cancelled
            // capture adds nothing.
            if (imageFile != null && imageFile.exists()) {
                addMSG(imageFile.getPath(), MsgType.PIC);
                upload();
            }
        }
        if (requestCode == CHOOSE_IMAGE_CODE) {
            // Replaces imageFile with the file resolved from the picker's result.
            imageFile = Util.getDataFile(data, this);
            // null when no image was chosen (back pressed) or it could not be copied
            if (imageFile != null) {
                Log.i("upload", imageFile.getPath());
                addMSG(imageFile.getPath(), MsgType.PIC);
                upload();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from ReceiveMsgCenter before teardown so update() stops reaching this
        // activity.
        ReceiveMsgCenter.getInstance().remove(this);
        super.onDestroy();
    }

    /**
     * Posts imageFile as the multipart field "file". On success, the first returned file id goes
     * to the handler as UPLOAD_IMG; a relogin response closes the screen; an empty file list or a
     * network failure shows a toast.
     */
    private void upload() {
        RequestParams params = new RequestParams();
        try {
            params.put("file", imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        HttpClient.getInstance().upload(Urls.BASE_URL + "/app/fileOperate/upload", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String result = new String(responseBody);
                        Log.i("upload", "result=" + result);
                        if (!TextUtils.isEmpty(result)) {
                            ObjectMapper mapper = new ObjectMapper();
                            // Ignores unknown fields and accepts unquoted field names, so extra or
                            // loosely formatted keys in the reply do not fail parsing.
                            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                            if (Util.checkIfNeedRelogin(result)) {
                                finish();
                            } else {
                                try {
                                    FileUploadResponse response = mapper.readValue(result,
                                            FileUploadResponse.class);

                                    // Only the first returned file is used, since each upload
                                    // sends a single image.
                                    if (response != null && response.files != null && response.files.size() > 0) {
                                        FileItemInfo info = response.files.get(0);
                                        Message msg = new Message();
                                        msg.what = UPLOAD_IMG;
                                        msg.obj = info.id;

                                        handler.sendMessage(msg);
                                    } else {
                                        Util.showToast("文件上传失败");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        Util.showToast("服务器暂不可用，请稍后重试");
                    }
                });
    }

}
