/*
 * Shows one house listing that arrives in the launching intent under "houseinfo". It fills the
 * text fields, centres a map on the listing's coordinates, builds an image pager and a one-line
 * comment preview, and offers favouriting, reporting, commenting, calling and editing. Async
 * network callbacks turn their replies into Message codes posted to the handler field, which
 * updates views on the main thread; favourite toggles post to myHandler instead. onCreate must run
 * init before initData, because init reads info from the intent and initData reads its fields. For
 * editing, every image of the listing is downloaded to a temp folder and the completions are
 * counted; once all have arrived, the publish screen opens with the images placed in DataCenter's
 * shared list.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.bean.Comment;
import com.cyvivex.yifangdong.bean.CommentListResponse;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.bean.SellImg;
import com.cyvivex.yifangdong.bean.UserLoginResponse;
import com.cyvivex.yifangdong.bean.data.HouseExtra;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.AddCommentEvent;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.sqlite.service.ChatLogService;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;
import com.cyvivex.yifangdong.ui.chat.ReceiveMsgCenter;
import com.cyvivex.yifangdong.ui.chat.bean.LastActivity;
import com.cyvivex.yifangdong.ui.chat.bean.TranChatBean;
import com.cyvivex.yifangdong.ui.chat.util.ConnectionUtil;
import com.cyvivex.yifangdong.ui.sellhouse.PubHouseStep1Activity;
import com.cyvivex.yifangdong.util.CircularImage;
import com.cyvivex.yifangdong.util.Constants;
import com.cyvivex.yifangdong.util.HAUtils;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseDetailActivity1 extends Activity implements OnClickListener {
	protected final Context CONTEXT = this;
	private ViewPager viewPager;
	private ViewPager viewPager1;
	private ImageButton nav_share_ibtn;
	private ImageButton nav_favorite_ibtn;

	private RelativeLayout layout;
	private TextView house_name_tv;
	private TextView house_district_tv;
	private TextView house_road_tv;
	private TextView host_describe_tv;
	private TextView house_price;
	private TextView house_style;
	private TextView house_area;
	private TextView house_floor;
	private TextView house_decoration;
	private TextView house_property;
	private TextView house_address_tv;
	private TextView house_unit_price;
	private TextView update_data;
	private HouseExtra houseExtra;
	private TextView flagview0;
	private TextView flagview1;
	private TextView flagview2;
	private TextView flagview3;
	private TextView hd_number;
	private TextView hd_number_total;
	private CircularImage host_avatar_iv;
	private TextView commentor_name_tv;
	private CircularImage commentor_avatar_iv;
	private TextView more_comment_tv;
	private TextView comment_count_tv;
	private TextView comment_time_tv;
	private TextView comment_content_tv;
	private LinearLayout comment;
	private LinearLayout hd_repbtn;
	private LinearLayout btn_back;
	private LinearLayout ll_send_msg;
	private LinearLayout ll_call_landlord;
	private LinearLayout ll_consult_service;
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	private boolean isFavorite;
	/**
	 * The listing shown on this screen; read by nearly every method after init and passed whole to
	 * other screens as an intent extra.
	 */
	public HouseInfo info;
	private Bundle bd;
	/**
	 * Raw inner JSON of the last comment reply, kept after requestComments strips the wrapper;
	 * detail screens receive it under "comments".
	 */
	private String commentStr;

	/**
	 * Codes for the handler field: YOURSELF and CONTRACT come from contract(), COMMENT_DOWN and
	 * SERVER_ERROR from requestComments, FILE_DONE and FILE_FAILED from download; loginOpenfire
	 * posts the literals 1 and 2.
	 */
	protected static final int YOURSELF = 1000;
	protected static final int COMMENT_DOWN = 4;
	/**
	 * Number both shown in the consult-service dialog and dialled from it.
	 */
	private static final String HOTLINE = "4000000000";

	private List<SellImg> images;
	protected static final int FILE_DONE = 5;
	protected static final int SERVER_ERROR = 6;
	protected static final int FILE_FAILED = 7;
	public static final int CONTRACT = 111;
	/**
	 * Images expected in the current edit round, summed over all three id lists in downloadImg
	 * before any download starts; imgDownCount is checked against it on each FILE_DONE.
	 */
	private int imgCount;
	private int imgDownCount;

	/**
	 * One progress dialog field shared by comment loading, the edit download round and the chat
	 * flow; each new flow replaces it, and the handler cases dismiss whichever dialog is current.
	 */
	private SweetAlertDialog pDialog;
	/**
	 * Comments parsed from the last reply; they are replaced wholesale only when the server
	 * reports a size above zero.
	 */
	private List<Comment> comments;

	/**
	 * One inflated page per image id, built once in init and shared by both pager adapters.
	 */
	private List<View> mSubViews = new ArrayList<View>();

	/**
	 * Codes read only by myHandler, which repaints the heart icon after a favourite request
	 * succeeds on the network callback.
	 */
	private final int MSG_FAVORITE = 1;
	private final int MSG_UNFAVORITE = 0;

	/**
	 * Sets isFavorite and the heart icon together, so after a successful toggle the flag that
	 * addFavorites reads to choose add or delete matches what the user sees.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FAVORITE: {
				isFavorite = true;
				nav_favorite_ibtn.setImageResource(R.drawable.icon_heart_red);
			}
				break;
			case MSG_UNFAVORITE: {
				isFavorite = false;
				nav_favorite_ibtn.setImageResource(R.drawable.icon_heart_white);
			}

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_detail1);
		// Registered before the views load so that AddCommentEvent refreshes reach
		// onEventMainThread; onDestroy unregisters.
		EventBus.getDefault().register(this);

		// init must come first: it reads info from the intent and sets isFavorite, and initData
		// uses both.
		init();
		initData();
		bindListener();
	}

	private void init() {
		// Binds the views, reads the listing, works out the favourite state, builds the image
		// pages and starts the first comment fetch behind a dialog.
		nav_share_ibtn = (ImageButton) findViewById(R.id.nav_share_ibtn);
		nav_favorite_ibtn = (ImageButton) findViewById(R.id.nav_favorite_ibtn);

		house_name_tv = (TextView) findViewById(R.id.house_name_tv);
		house_district_tv = (TextView) findViewById(R.id.house_district_tv);
		house_road_tv = (TextView) findViewById(R.id.house_road_tv);
		house_price = (TextView) findViewById(R.id.house_price);
		house_style = (TextView) findViewById(R.id.house_style);
		house_area = (TextView) findViewById(R.id.house_area);
		house_unit_price = (TextView) findViewById(R.id.house_unit_price);
		house_floor = (TextView) findViewById(R.id.house_floor);
		update_data = (TextView) findViewById(R.id.update_data);
		house_decoration = (TextView) findViewById(R.id.house_decoration);
		house_property = (TextView) findViewById(R.id.house_property);
		house_address_tv = (TextView) findViewById(R.id.house_address_tv);
		host_describe_tv = (TextView) findViewById(R.id.host_describe_tv);
		host_avatar_iv = (CircularImage) findViewById(R.id.host_avatar_iv);
		comment_time_tv = (TextView) findViewById(R.id.comment_time_tv);
		comment_count_tv = (TextView) findViewById(R.id.comment_count_tv);
		comment_content_tv = (TextView) findViewById(R.id.commentor_content_tv);
		commentor_name_tv = (TextView) findViewById(R.id.commentor_name_tv);
		commentor_avatar_iv = (CircularImage) findViewById(R.id.commentor_avatar_iv);
		more_comment_tv = (TextView) findViewById(R.id.more_comment_tv);
		flagview0 = (TextView) findViewById(R.id.flag_text1);
		flagview1 = (TextView) findViewById(R.id.flag_text2);
		flagview2 = (TextView) findViewById(R.id.flag_text3);
		flagview3 = (TextView) findViewById(R.id.flag_text4);
		hd_number = (TextView) findViewById(R.id.hd_number);
		hd_number_total = (TextView) findViewById(R.id.hd_number_total);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager1 = (ViewPager) findViewById(R.id.viewpager1);

		ll_send_msg = (LinearLayout) findViewById(R.id.ll_send_msg);
		ll_call_landlord = (LinearLayout) findViewById(R.id.ll_call_landlord);
		ll_consult_service = (LinearLayout) findViewById(R.id.ll_consult_service);
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		comment = (LinearLayout) findViewById(R.id.comment);
		hd_repbtn = (LinearLayout) findViewById(R.id.hd_repbtn);
		mMapView = (MapView) findViewById(R.id.house_detail_bmapView);
		mMapView.showScaleControl(false);
		// Removes the map view's child at index 1; the zoom controls are then found by type in
		// hideBaiduMapWidget rather than by position.
		mMapView.removeViewAt(1);
		hideBaiduMapWidget();
		mBaiduMap = mMapView.getMap();

		isFavorite = false;
		images = new ArrayList<SellImg>();
		// Precondition: the launching intent carries a HouseInfo under "houseinfo", because
		// initData and isOwner read info's fields without checking for null.
		bd = getIntent().getExtras();
		if (bd != null) {

			info = (HouseInfo) bd.get("houseinfo");
			Log.i("Info", info.userid + "");
			int id = info.userid;
			int id2 = DataCenter.getInstance().getUserInfo().id;
			Trace.e("房源详情：" + info);
		}

		// 确认当前房源是否被收藏
		if (Util.islogin()) {
			// An owner never sees their own listing as a favourite. For anyone else it counts as
			// one when its id appears in the logged-in user's cached favorites list, which
			// addFavorites updates after each successful toggle.
			if (!isOwner()) {
				UserInfo userInfo = DataCenter.getInstance().getUserInfo();
				List<Integer> favorites = userInfo.favorites;
				if (favorites != null) {
					for (int f : favorites) {
						if (f == info.id) {
							isFavorite = true;
							break;
						}
					}
				}
			}

		}

		// The counter's total is the number of ids from getHouseImgs, with a floor of 1, so a
		// gallery without images reads 1 of 1.
		if (getHouseImgs().length == 0) {
			hd_number.setText("1");
			hd_number_total.setText("1");
		} else {
			hd_number.setText("1");
			hd_number_total.setText("" + getHouseImgs().length);
		}
		// Pages are built only when the listing has an images string; each id from getHouseImgs
		// becomes one page in mSubViews.
		if ((info != null) && (info.images != null)) {
			String[] urls = getHouseImgs();
			for (int i = 0; i < urls.length; i++) {
				initPageViewItem(urls[i], true);
			}
			viewPager.setAdapter(new ViewAdapter());
			viewPager1.setAdapter(new ViewAdapter1());
			viewPager1.setClickable(true);
			viewPager.setCurrentItem(0);

			// Only viewPager1 listens for page changes. It moves viewPager to the same index and
			// writes the 1-based counter, so position 2 shows "3".
			viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					viewPager.setCurrentItem(position);
					hd_number.setText((position + 1) + "");
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
		}

		// 获取评论并显示评论内容
		pDialog = new SweetAlertDialog(this);
		// The fetch starts in the show listener passed to Util.showAlertDialog, so the progress
		// dialog is up before the request leaves; COMMENT_DOWN or SERVER_ERROR later dismiss it.
		Util.showAlertDialog(pDialog, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				requestComments();
			}
		});

	}

	/**
	 * Fills the text views from info and the derived HouseExtra fields, sets the heart icon from
	 * isFavorite, shows up to four tag labels and centres the map.
	 */
	private void initData() {
		comments = new ArrayList<Comment>();
		houseExtra = new HouseExtra(info);
		// Without a business the road line keeps its layout text; with a null business name it
		// shows the district followed by a space.
		if (info.business != null) {
			house_road_tv
					.setText(info.business.getDistrict()
							+ " "
							+ (info.business.getBusiness() == null ? ""
									: info.business.getBusiness()));
		}

		house_name_tv.setText(info.viliagename + "");
		house_district_tv.setText(houseExtra.cell + "");
		house_price.setText(info.price + "万元");
		house_style.setText(houseExtra.room + "室" + houseExtra.office + "厅"
				+ houseExtra.tolite + "卫");
		house_area.setText(info.housesize + "㎡");
		house_floor.setText("第" + info.floor + "层 共" + info.totalfloors + "层");
		house_decoration.setText(houseExtra.face);
		house_property.setText(houseExtra.type + "");
		house_address_tv.setText(info.address + "");
		// Keeps two decimals by scaling: a quotient of 1.6853 becomes 168.53, Math.round gives
		// 169, and dividing by 100.0 shows 1.69万元/㎡. An area of zero or less shows 0.0 and skips
		// the division.
		house_unit_price
				.setText((info.housesize <= 0.0 ? 0.0f : Math.round(info.price
						/ info.housesize * 100) / 100.0) + "万元/㎡");

		if (info.user != null) {
			// The owner's avatar loads only for a positive file id; otherwise the view keeps what
			// the layout gives it.
			if (info.user.photo > 0) {
				String url = Urls.BASE_URL + "/app/fileOperate/download?fileid="
						+ info.user.photo;
				Glide.with(this).load(url)
						.placeholder(R.drawable.userlogo).centerCrop()
						.into(host_avatar_iv);
			}
		}
		host_describe_tv.setText(info.remark);

		// set whether the house is favorites
		if (isFavorite) {
			nav_favorite_ibtn.setImageResource(R.drawable.icon_heart_red);
		} else {
			nav_favorite_ibtn.setImageResource(R.drawable.icon_heart_white);
		}

		// set the update date
		try {
			// uploaddate is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and shown as
			// "yyyy/MM/dd"; a ParseException leaves update_data at its layout text.
			DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(info.uploaddate);
			update_data.setText(fmt.format(date) + "");
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// There are only four flag views, so only the first four tags get a label and later
		// entries fall to default; views without a tag keep their layout visibility.
		List<String> gens = houseExtra.gens;
		for (int i = 0; i < gens.size(); i++) {
			switch (i) {
			case 0: {
				flagview0.setVisibility(View.VISIBLE);
				flagview0.setText(gens.get(0));
				break;
			}
			case 1: {
				flagview1.setVisibility(View.VISIBLE);
				flagview1.setText(gens.get(1));
				break;
			}
			case 2: {
				flagview2.setVisibility(View.VISIBLE);
				flagview2.setText(gens.get(2));
				break;
			}
			case 3: {
				flagview3.setVisibility(View.VISIBLE);
				flagview3.setText(gens.get(3));
				break;
			}
			default:
				break;
			}
		}

		// 百度地图显示
		LatLng cenpt = new LatLng(info.lat, info.lnt);

		// The map is centred on the listing's lat and lnt at zoom level 12; the MapView lifecycle
		// is forwarded in onPause, onResume and onDestroy.
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(12)
				.build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}

	private void bindListener() {
		// Every clickable area routes to this activity's onClick, which switches on the view id.
		btn_back.setOnClickListener(this);
		nav_share_ibtn.setOnClickListener(this);
		nav_favorite_ibtn.setOnClickListener(this);
		comment.setOnClickListener(this);
		more_comment_tv.setOnClickListener(this);
		hd_repbtn.setOnClickListener(this);
		ll_send_msg.setOnClickListener(this);
		ll_call_landlord.setOnClickListener(this);
		ll_consult_service.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back: {
			finish();
			break;
		}
		case R.id.hd_repbtn: {// 点击了我要举报按钮
			Intent intent2 = new Intent();
			// Reporting and commenting both need DataCenter's auth flag; without it the login
			// screen opens instead of the target screen.
			if (DataCenter.getInstance().isAuth()) {
				intent2.setClass(CONTEXT, ReportActivity.class);
				startActivity(intent2);
			} else {
				intent2.setClass(CONTEXT, LoginActivity.class);
				startActivity(intent2);
			}
			break;
		}
		case R.id.comment: {
			Intent intent1 = new Intent();
			if (DataCenter.getInstance().isAuth()) {
				intent1.setClass(CONTEXT, DoCommentActivity.class);
				// DoCommentActivity gets only the house id; the preview here is refreshed when an
				// AddCommentEvent arrives on the bus, in onEventMainThread.
				intent1.putExtra("houseid", info.id);
				startActivity(intent1);
			} else {
				intent1.setClass(CONTEXT, LoginActivity.class);
				startActivity(intent1);
			}
			break;
		}
		case R.id.more_comment_tv: {// 点击了评论列表中的更多评论按钮
			// commentStr is set only once a comment reply has been parsed in requestComments, so
			// until the first reply arrives this shows the no-comments toast.
			if (commentStr != null && info != null) {
				Intent intent_comment = new Intent();
				intent_comment.setClass(CONTEXT, CommentDetailActivity.class);
				intent_comment.putExtra("comments", commentStr);
				intent_comment.putExtra("housedetail", info);
				startActivity(intent_comment);
			} else {
				Toast.makeText(HouseDetailActivity1.this, "暂无评论", Toast.LENGTH_LONG).show();
			}

			break;
		}

		case R.id.ll_send_msg: {// 点击了发消息按钮
			Util.showToast("开发中，敬请期待。");
			break;
		}
		case R.id.ll_call_landlord: {// 点击了联系房东按钮
			Intent intent4 = new Intent();
			// CallLanlordActivity receives the whole listing under "info".
			intent4.putExtra("info", info);
			intent4.setClass(CONTEXT, CallLanlordActivity.class);
			startActivity(intent4);
			break;
		}
		case R.id.ll_consult_service: {// 点击了咨询客服按钮
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			AlertDialog alert = builder.setMessage("客服电话：" + HOTLINE)
					.setPositiveButton("呼叫",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// ACTION_CALL places the call directly, without stopping at
									// the dialer, which needs the CALL_PHONE permission.
									Intent intentCall = new Intent(
											Intent.ACTION_CALL);
									intentCall.setData(Uri.parse("tel:"
											+ HOTLINE));
									startActivity(intentCall);
								}
							}).setNegativeButton("取消", null).show();
			break;
		}
		case R.id.nav_favorite_ibtn: {// 点击了收藏按钮
			// An owner gets no reaction and a guest is prompted to log in; a logged-in user
			// toggles through addFavorites, which checks the login itself as well.
			if (!isOwner()) {
				if (!Util.islogin()) {
					Util.showToast("您还未登录");
					Util.requistLogin(HouseDetailActivity1.this);
				} else {
					addFavorites();
				}
			}
			break;
		}

		default:
			break;
		}
	}

	protected void downloadImg(String image) {

		// HouseExtra.getImage splits the listing's image string into three id lists, and each id
		// becomes a SellImg tagged "houseImg", "idenImg" or "IDimg" before its download starts.
		// imgCount is summed for all lists first, so the earliest FILE_DONE already compares
		// against the full total: lists of 3, 1 and 1 give imgCount 5.
		HouseExtra he = new HouseExtra();
		he.getImage(image);
		String[] imgs1 = he.getImgs1();
		String[] imgs2 = he.getImgs2();
		String[] imgs3 = he.getImgs3();

		if ((imgs1 != null) && !(imgs1.equals(""))) {
			imgCount += imgs1.length;
		}
		if ((imgs2 != null) && !(imgs2.equals(""))) {
			imgCount += imgs2.length;
		}
		if ((imgs3 != null) && !(imgs3.equals(""))) {
			imgCount += imgs3.length;
		}

		for (int i = 0; (imgs1 != null) && !(imgs1.equals("")) && i < imgs1.length; i++) {
			Trace.e("houseImg" + imgs1[i]);
			SellImg sl = new SellImg();
			sl.setId(imgs1[i]);
			sl.setType("houseImg");
			images.add(sl);
			download(imgs1[i]);
		}

		for (int i = 0; (imgs2 != null) && !(imgs2.equals("")) && i < imgs2.length; i++) {

			Trace.e("idenImg" + imgs2[i]);
			SellImg sl = new SellImg();
			sl.setId(imgs2[i]);
			sl.setType("idenImg");
			images.add(sl);
			download(imgs2[i]);
		}
		for (int i = 0; (imgs3 != null) && !(imgs3.equals("")) && i < imgs3.length; i++) {
			Trace.e("IDimg" + imgs3[i]);
			SellImg sl = new SellImg();
			sl.setId(imgs3[i]);
			sl.setType("IDimg");
			images.add(sl);
			download(imgs3[i]);
		}
	}

	private void download(String string) {

		// Files are saved under IMAGE_PHOTO_TMP_PATH with the name "<id>_img_<millis>.jpg"; the
		// timestamp keeps repeat downloads of one id apart, and the FILE_DONE branch recovers the
		// id from the text before the first "_".
		File rootFile = new File(Constants.IMAGE_PHOTO_TMP_PATH);
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		}

		String photoSavedName = string + "_" + "img_"
				+ System.currentTimeMillis() + ".jpg";

		// The directory constant is joined directly to the file name, so it has to end with a path
		// separator.
		final File imageFile = new File(Constants.IMAGE_PHOTO_TMP_PATH
				+ photoSavedName);
		Trace.e("文件路径为" + imageFile.getPath());
		Trace.e("URL:" + Urls.BASE_URL + "/app/fileOperate/download4house"
				+ "?housefileid=" + string);
		HttpClient.getInstance()
				.download(
						Urls.BASE_URL + "/app/fileOperate/download4house"
								+ "?housefileid=" + string,
						new FileAsyncHttpResponseHandler(imageFile) {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, File file) {
								Trace.e("Code" + statusCode);
								// Only a file that exists posts FILE_DONE, with the File in
								// msg.obj; a transport failure posts FILE_FAILED instead.
								if ((file != null) && file.exists()) {
									Trace.e("文件存在" + file.getPath());
									Trace.e("下载成功");
									Message msg = new Message();
									msg.what = FILE_DONE;
									msg.obj = file;
									handler.sendMessage(msg);
								} else {
									Trace.e("null");
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									File file) {
								handler.sendEmptyMessage(FILE_FAILED);
							}
						});
	}

	/**
	 * Runs every network and chat-connection result on the main thread; each case dismisses
	 * pDialog for its own flow.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case COMMENT_DOWN: {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// arg1 carries the server's size field. The preview shows only the first comment
				// plus that count, and switches to the empty state when the size is zero or no
				// comment was parsed.
				Integer size = msg.arg1;

				if ((size > 0) && (comments != null) && (comments.size() > 0)) {
					Comment comment = comments.get(0);
					comment_count_tv.setText("(" + size + ")");
					comment_content_tv.setText(comment.content);
					// HAUtils reformats createtime from "yyyy-MM-dd HH:mm:ss" to "MM-dd HH:mm".
					comment_time_tv.setText(HAUtils.getDateString(
							comment.createtime, "yyyy-MM-dd HH:mm:ss",
							"MM-dd HH:mm"));
					String url = Urls.BASE_URL + "/app/fileOperate/download?fileid="
							+ comment.photoid;
					Glide.with(HouseDetailActivity1.this).load(url)
							.placeholder(R.drawable.userlogo).centerCrop()
							.into(commentor_avatar_iv);
					commentor_name_tv.setText(comment.replyname);
				} else {
					comment_count_tv.setText("(0)");
					comment_content_tv.setText("暂无评论");
					comment_time_tv.setText("");
					commentor_avatar_iv.setImageResource(0);
					commentor_name_tv.setText("");
				}
				break;
			}
			case FILE_DONE: {
				File file = (File) msg.obj;
				Trace.e("name" + "********" + "开始:" + file.getName());
				// The text before the first "_" in the file name is the house file id; each
				// SellImg with that id gets the file and is appended to DataCenter's image list.
				String name = file.getName().split("_")[0];
				Trace.e("name" + "*****:" + name);
				for (int i = 0; (images != null) && (i < images.size()); i++) {
					SellImg si = images.get(i);
					if (si.getId().equals(name)) {
						si.setFile(file);
						DataCenter.getInstance().getImages().add(si);
					}
				}

				// imgDownCount counts the files that finished before this one. The current file is
				// the last when the counter equals imgCount - 1. For example, with imgCount 3, the
				// third completion sees imgDownCount 2. Only successful downloads post FILE_DONE (a
				// failed one posts FILE_FAILED), so the counters reach this branch only if every
				// file arrives.
				if (imgDownCount == imgCount - 1) {

					// On the last file the dialog closes, both counters reset for the next round,
					// and the publish screen opens with the listing; the images reach it through
					// DataCenter, not the intent.
					if (pDialog != null) {
						pDialog.dismissWithAnimation();
						pDialog = null;
					}
					imgDownCount = 0;
					imgCount = 0;

					for (SellImg s : DataCenter.getInstance().getImages()) {
						Trace.e("success" + "#####" + "id:" + s.getId());
						Trace.e("success" + "##########" + "type:"
								+ s.getType());
					}
					Intent intent = new Intent(HouseDetailActivity1.this,
							PubHouseStep1Activity.class);
					intent.putExtra("housedetail", info);
					startActivity(intent);
				} else {
					imgDownCount++;
				}
				break;
			}
			// An image failed: the edit ends here rather than open the editor without it.
			case FILE_FAILED: {
				// pDialog is nulled here, so only the first failure in a round shows the toast;
				// any later FILE_FAILED finds no dialog and does nothing.
				if (pDialog != null) {
					pDialog.dismiss();
					pDialog = null;
					Util.showToast("图片下载失败，请重试");
				}
				break;
			}
			case SERVER_ERROR: {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// msg.obj holds the server's fault code, or a fixed text after a transport
				// failure. Only the not-logged-in code prompts a login and any other string is
				// dropped without a message, while a null or non-String obj lands in the catch and
				// shows a generic server error.
				try {
					String code = (String) msg.obj;
					if (code.equals("NOT_LOGGED_IN_RESTRICTION")) {
						Util.showToast("您还未登录");
						Util.requistLogin(HouseDetailActivity1.this);
					}
				} catch (Exception e) {
					Util.showToast("服务器错误");
				}
				return;
			}
			case YOURSELF: {
				pDialog.dismissWithAnimation();
				Util.showToast("这是您自己发布的房源");
				break;
			}
			// Builds the chat target from the owner's name, photo and mobile; the chat address is
			// the mobile, then "@", then ConnectionUtil's server host.
			case CONTRACT: {
				pDialog.dismissWithAnimation();
				UserInfo u = (UserInfo) msg.obj;
				Intent intent = new Intent(HouseDetailActivity1.this,
						ChatActivity.class);
				if (u != null) {
					TranChatBean tcb = new TranChatBean();
					if (u.photo == 0 && u.photo <= 0) {
						tcb.setPhoto(0);
					} else {
						tcb.setPhoto(u.photo);
					}

					tcb.setName(u.name);
					tcb.setLast_activity(LastActivity.HOUSE_DETAIL);
					tcb.setAddr(u.mobile + "@" + ConnectionUtil.SERVER_IP);
					intent.putExtra("tran", tcb);
					Log.i("Photo", "mobile=" + u.mobile);
					startActivity(intent);
				}
				break;
			}
			// Posted by loginOpenfire when the connection succeeds: a chat log service is stored
			// in DataCenter, message receiving starts, and then the owner lookup in contract()
			// runs.
			case 1: {
				ChatLogService service = new ChatLogService(
						HouseDetailActivity1.this);
				DataCenter.getInstance().setService(service);
				ReceiveMsgCenter.getInstance().receive();
				contract();
				break;
			}
			// Posted by loginOpenfire when the connection fails; the dialog closes and the user is
			// asked to retry.
			case 2: {
				pDialog.dismissWithAnimation();
				Util.showToast("登录失败，请重试");
				break;
			}
			default:
				break;
			}

		};

	};

	/**
	 * 隐藏百度地图缩放控件
	 */
	private void hideBaiduMapWidget() {
		// Scans the remaining children for the first ZoomControls and hides it.
		int childCount = mMapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < childCount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				// 隐藏缩放控件
				break;
			}
		}
		zoom.setVisibility(View.GONE);
	}

	/**
	 * 评论完成时的事件响应方法
	 */
	@Subscribe
	public void onEventMainThread(AddCommentEvent event) {
		// 刷新评论区域
		pDialog = new SweetAlertDialog(this);
		// A new dialog replaces pDialog, and the comment fetch again starts only once it is
		// showing.
		Util.showAlertDialog(pDialog, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				requestComments();
			}
		});
	}

	/**
	 * 是否是我自己的房源
	 */
	private boolean isOwner() {
		// Compares numeric user ids, whereas contract() checks ownership by comparing mobiles; the
		// result hides favouriting and shows the edit button.
		UserInfo user = DataCenter.getInstance().getUserInfo();
		return info.userid == user.id;
	}

	private String[] getHouseImgs() {
		// images holds groups separated by ";" and ids within a group separated by ",", and only
		// the first group is used. "11,12;21" gives pages 11 and 12, and "11,12" without ";" is
		// split whole. If the first group is empty the ";" split is returned as it is, and with no
		// images the result is one empty string.
		String[] urls = { "" };
		if ((info != null) && (info.images != null)) {
			String suburl;
			if (info.images.contains(";")) {
				urls = TextUtils.split(info.images, ";");
				suburl = urls[0]; // 户型图
			} else {
				suburl = info.images; // 地址图
			}
			if ((suburl != null) && !suburl.isEmpty()) {
				urls = TextUtils.split(suburl, ",");
			}
		}
		return urls;
	}

	/**
	 * 添加轮播的房源图片视图
	 */
	private void initPageViewItem(String url, boolean flag) {
		// Inflates one banner page and starts a Glide load of the house file id into it; pages are
		// never removed from mSubViews.
		View v1 = getLayoutInflater().inflate(
				R.layout.include_home_ad_page_item, null);
		ImageView barImage = (ImageView) v1.findViewById(R.id.ad_logo_image);
		if (url != null) {
			Glide.with(getApplicationContext())
					.load(Urls.BASE_URL + "/app/fileOperate/download4house"
							+ "?housefileid=" + url)
					.placeholder(R.drawable.banner_default).centerCrop()
					.into(barImage);
		}
		mSubViews.add(v1);
	}

	/**
	 * 添加到收藏
	 */
	private void addFavorites() {
		// The current isFavorite picks the endpoint: delete when the listing is already a
		// favourite, add otherwise. Both calls send houseid and userId as form parameters.
		if (!Util.islogin()) {
			Util.requistLogin(HouseDetailActivity1.this);
		} else {
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			Map<String, String> param = new HashMap<String, String>();
			try {
				param.put("houseid", String.valueOf(info.id));
				param.put("userId",
						String.valueOf(DataCenter.getInstance().getUserInfo().id));
				Trace.e("收藏请求的数据为" + param);
			} catch (Exception e) {
			}

			String url;
			if (isFavorite) {
				url = "services/usr/usersvr/del2favorites";
			} else {
				url = "services/usr/usersvr/add2favorites";
			}
			HttpClient.getInstance().post(url, new RequestParams(param),
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// State changes only when mResult.result is true: the cached favorites
							// list is edited and myHandler repaints the icon. Any other reply,
							// including one that fails to parse, leaves the icon and the list as
							// they were.
							String result = new String(responseBody);
							Trace.e("请求成功响应结果为" + result);
							if (!TextUtils.isEmpty(result)) {
								ObjectMapper mapper = new ObjectMapper();
								mapper.configure(
										DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
										false);
								mapper.configure(
										JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
										true);
								mapper.configure(
										DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
										true);
								try {

									BaseResponse response = mapper.readValue(
											result, BaseResponse.class);
									runOnUiThread(new Runnable() {
										public void run() {

										}
									});
									Trace.e("favorite" + response);
									if ((response != null)
											&& (response.mResult != null)
											&& response.mResult.result) {
										UserInfo userInfo = DataCenter
												.getInstance().getUserInfo();
										if (isFavorite) {
											Util.showToast("取消收藏成功");
											// Removes by index; each Integer entry is unboxed and
											// compared with the int id.
											for (int i = 0; i < userInfo.favorites
													.size(); i++) {
												if (info.id == userInfo.favorites
														.get(i)) {
													userInfo.favorites.remove(i);
												}
											}
											myHandler
													.sendEmptyMessage(MSG_UNFAVORITE);
										} else {
											// A user without a favorites list gets an empty one
											// before the add.
											if (userInfo.favorites == null) {
												userInfo.favorites = new ArrayList<Integer>();
											}
											userInfo.favorites
													.add(Integer.valueOf(info.id));
											Util.showToast("收藏成功");
											myHandler
													.sendEmptyMessage(MSG_FAVORITE);
										}

										Trace.e("action="
												+ response.mResult.action
												+ ";result="
												+ response.mResult.result);
									}

								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							if (responseBody != null) {
								String result = new String(responseBody);
								Trace.e(result);
							}
							Util.showToast("服务器错误" + statusCode);

						}
					});
		}

	}

	/**
	 * Row 0 is a header that wires the address, favourite and edit controls, and the rows after it
	 * show comments.get(position - 1). getCount is therefore comments.size() + 1: 3 comments give
	 * 4 rows, and an empty list gives only the header.
	 */
	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return comments.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (position == 0) {
				// 用于跳转到地图页面
				RelativeLayout addressLayout = (RelativeLayout) layout
						.findViewById(R.id.addrinfo);
				addressLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Trace.e("地址被点击了");
						Intent intent = new Intent(HouseDetailActivity1.this,
								MapAddressActivity.class);
						intent.putExtra("houseInfo", info);
						startActivity(intent);
					}
				});

				// 显示出房源收藏按钮
				if (!isOwner()) {
					final ImageButton favBtn = (ImageButton) layout
							.findViewById(R.id.hd_iv_favorite);
					favBtn.setVisibility(View.VISIBLE);
					favBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!Util.islogin()) {
								Util.showToast("您还未登录");
								Util.requistLogin(HouseDetailActivity1.this);
							} else {
								addFavorites();
							}
						}
					});
				}

				if (isOwner()) {// 如果是我自己的房源，显示编辑按钮
					TextView editbtn = (TextView) layout
							.findViewById(R.id.edit_btn);
					// The edit button is hidden for status 1 to 3 and shown for any other value.
					if (info.status > 0 && info.status < 4) {
						editbtn.setVisibility(View.GONE);
					} else {
						editbtn.setVisibility(View.VISIBLE);
					}
					editbtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// FILE_DONE appends into this shared list, so it is emptied before a
							// new round of downloads, as are the images and counts of an earlier
							// round, finished or failed.
							DataCenter.getInstance().getImages().clear();
							images.clear();
							imgCount = 0;
							imgDownCount = 0;
							// This progress dialog is cancelable, and the downloads start from its
							// show callback, so it is on screen first.
							pDialog = new SweetAlertDialog(
									HouseDetailActivity1.this,
									SweetAlertDialog.PROGRESS_TYPE);
							pDialog.getProgressHelper().setBarColor(
									Color.parseColor("#A5DC86"));
							pDialog.setTitleText("加载中...");
							pDialog.setCancelable(true);
							pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
								@Override
								public void onShow(
										DialogInterface dialogInterface) {
									Trace.e("开始下载。。。。。" + info.images);
									downloadImg(info.images);
								}
							});
							pDialog.show();
						}
					});
				}

				// A count of 1 means only the header row exists, so the empty-state image is
				// shown.
				if (getCount() == 1) {// 如果列表中没有评论的话，就显示暂无数据的item
					Trace.e("Count" + getCount());
					ImageView imgView = (ImageView) layout
							.findViewById(R.id.empty_item);
					imgView.setVisibility(View.VISIBLE);
				} else {
					Trace.e("Count" + getCount());
					ImageView imgView = (ImageView) layout
							.findViewById(R.id.empty_item);
					imgView.setVisibility(View.GONE);
				}
				return layout;

			} else {
				// The header row is never reused as a comment row.
				if (convertView == null || convertView == layout) {
					convertView = (LinearLayout) getLayoutInflater().inflate(
							R.layout.comment_simple_item, null);
				}
				Comment data = comments.get(position - 1);

				convertView.setClickable(true);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(HouseDetailActivity1.this,
								CommentDetailActivity.class);
						intent.putExtra("housedetail", info);
						intent.putExtra("comments", commentStr);
						startActivity(intent);
					}
				});

				RoundedImageView logoview = (RoundedImageView) convertView
						.findViewById(R.id.userlogoimg);
				try {
					String url = Urls.BASE_URL + "/app/fileOperate/download?fileid="
							+ comments.get(position - 1).photoid;
					Trace.e("加载评论的头像" + url);
					Glide.with(HouseDetailActivity1.this).load(url)
							.placeholder(R.drawable.userlogo).centerCrop()
							.into(logoview);
				} catch (Exception e) {
				}

				ImageView im = (ImageView) convertView.findViewById(R.id.block_img);

				// The last row is found by comparing its id with the final comment's id, and only
				// that row shows the block image.
				if (data.id == comments.get(comments.size() - 1).id) {
					im.setVisibility(View.VISIBLE);
				} else {
					im.setVisibility(View.GONE);
				}

				TextView tv_content = (TextView) convertView
						.findViewById(R.id.cm_content);
				tv_content.setText(data.content);

				TextView tv_date = (TextView) convertView.findViewById(R.id.cm_date);
				// ts stays 0 when createtime fails to parse, and that 0 is still formatted.
				long ts = 0;
				DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					ts = fmt.parse(data.createtime).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				tv_date.setText(Util.getFormatTimeStr(String.valueOf(ts)));

				TextView tv_name = (TextView) convertView.findViewById(R.id.cm_name);

				tv_name.setText(data.replyname);
				return convertView;
			}
		}
	}

	/**
	 * 房源图片滑动
	 */
	private class ViewAdapter1 extends PagerAdapter {

		@Override
		public void destroyItem(View v, int position, Object object) {
		}

		@Override
		public int getCount() {
			return mSubViews == null ? 0 : mSubViews.size();
		}

		@Override
		public Object instantiateItem(View v, int position) {
			// The click listener goes on the container passed in; a tap opens the full-screen
			// gallery with the listing's raw images string.
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (info.images != null) {
						Intent intent = new Intent(HouseDetailActivity1.this,
								FullDrawActivity.class);
						intent.putExtra("imgs", info.images);
						startActivity(intent);
					}
				}
			});
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * 房源大图轮播
	 */
	private class ViewAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View v, int position, Object object) {
			((ViewPager) v).removeView(mSubViews.get(position));
		}

		@Override
		public int getCount() {
			return mSubViews == null ? 0 : mSubViews.size();
		}

		@Override
		public Object instantiateItem(View v, int position) {
			// The page at this position is added to the pager as its first child.
			View view = mSubViews.get(position);
			((ViewPager) v).addView(view, 0);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// FullDrawActivity receives the raw images string under "imgs", with all
					// groups, not only the ids from the first group shown here.
					if (info.images != null) {
						Intent intent = new Intent(CONTEXT,
								FullDrawActivity.class);
						intent.putExtra("imgs", info.images);
						startActivity(intent);
					}
				}
			});
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * 登录openfire
	 */
	private void loginOpenfire() {
		// Connects to the chat server off the main thread; the result comes back to the handler as
		// what 1 for success or 2 for failure.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				if (ConnectionUtil.connectOpenfire(HouseDetailActivity1.this)) {
					msg.what = 1;
				} else {
					msg.what = 2;
				}
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	/**
	 * 联系房东
	 */
	private void contractHouseOwner() {
		// Guests go to login. Otherwise, if either the chat connection or the log service is
		// missing from DataCenter, they are set up first, and case 1 of the handler then runs
		// contract().
		if (!DataCenter.getInstance().isAuth()) {
			if (pDialog != null) {
				pDialog.dismissWithAnimation();
			}
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			if (DataCenter.getInstance().getConnection() == null
					|| DataCenter.getInstance().getService() == null) {
				loginOpenfire();
			} else {
				contract();
			}
		}

	}

	/**
	 * 通过房源信息获取房东信息
	 */
	private void contract() {
		// Looks up the listing's owner by userid. If the returned mobile equals the current user's
		// mobile, YOURSELF is posted; otherwise CONTRACT is posted with a UserInfo holding only
		// mobile, name and photo.
		RequestParams param = new RequestParams();
		param.put("userId", info.userid);
		HttpClient.getInstance().post("services/auth/authsvr/getUser", param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						Trace.e(result);
						if (!TextUtils.isEmpty(result)) {
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(
									DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
									false);
							mapper.configure(
									JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
									true);
							UserLoginResponse response = null;
							try {
								response = mapper.readValue(result,
										UserLoginResponse.class);
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (response != null && response.user != null) {
								UserInfo user = new UserInfo();
								Log.i("Info", response.user.mobile);
								Log.i("Info", response.user.name);
								user.mobile = response.user.mobile;
								user.name = response.user.name;
								user.photo = response.user.photo;
								Message msg = new Message();
								String mobile = user.mobile;
								if (mobile.equals(DataCenter.getInstance()
										.getUserInfo().mobile)) {
									msg.what = YOURSELF;
								} else {
									msg.what = CONTRACT;
									msg.obj = user;
								}

								handler.sendMessage(msg);
							} else {
								Util.showToast("无法连接服务器，请重试");
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Util.showToast("无法连接服务器，请确认网络是否正常");
					}
				});
	}

	/**
	 * 获取评论列表
	 */
	private void requestComments() {
		// Sends the JSON body {"houseCondition":{"houseid":id}} as a UTF-8 string entity.
		JSONObject al = new JSONObject();
		JSONObject d = new JSONObject();
		try {
			d.put("houseid", info.id);
			al.put("houseCondition", d);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity = null;
		try {
			entity = new StringEntity(al.toString(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Trace.e("request:" + al.toString());
		HttpClient.getInstance().post("services/util/utilsvr/getcomments", entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						Trace.e("评论列表为" + result);
						if (!TextUtils.isEmpty(result)) {
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(
									DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
									false);
							mapper.configure(
									JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
									true);
							mapper.configure(
									DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
									true);
							mapper.configure(
									DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT,
									true);

							try {
								// The reply wraps the list as {"comment": …}. The regex strips the
								// leading wrapper key and substring drops the final closing brace,
								// so {"comment":{"size":1,...}} becomes {"size":1,...}, which is
								// then stored in commentStr.
								result = result.replaceFirst(
										"\\s*\\{\\s*\"comment\"\\s*:", "")
										.trim();
								result = result.substring(0,
										result.length() - 1);
								commentStr = result;
								CommentListResponse response = mapper.readValue(
										result, CommentListResponse.class);
								// COMMENT_DOWN is posted even when the size is 0, so the dialog
								// closes and the empty state shows; comments is replaced only when
								// the size is positive.
								if (response != null) {
									if (response.size > 0) {
										Trace.e("2 bingo");
										Trace.e("评论请求成功");
										try {
											comments.clear();
											comments.addAll(response.comments);
										} catch (Exception e) {
										}
									}
									Message message = new Message();
									message.what = COMMENT_DOWN;
									message.arg1 = response.size;
									handler.sendMessage(message);
								}
							} catch (IOException e) {
								e.printStackTrace();
								// When the body does not parse as a comment list, the whole reply
								// is tried again as a fault envelope to pull out the server's
								// error code.
								ErrorResponse errorResponse = null;
								try {
									errorResponse = mapper.readValue(new String(responseBody),
											ErrorResponse.class);
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								if ((errorResponse != null)
										&& (errorResponse.Fault != null)
										&& (errorResponse.Fault.Code != null)) {
									Message message = new Message();
									message.what = SERVER_ERROR;
									message.obj = errorResponse.Fault.Code;
									handler.sendMessage(message);
								}
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
							Trace.e(result);
						}

						// A transport failure sends a fixed text in obj, which never matches the
						// login code, so the handler only dismisses the dialog.
						Message message = new Message();
						message.what = SERVER_ERROR;
						message.obj = "服务器错误";
						handler.sendMessage(message);
					}
				});
	}

	protected void onPause() {
		// MapView needs the activity lifecycle forwarded to it; onDestroy also drops the bus
		// registration made in onCreate.
		mMapView.onPause();
		super.onPause();
	}

	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	protected void onDestroy() {
		mMapView.onDestroy();
		mMapView = null;
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
