/*
 * Shows one house listing taken from the launching intent: an image carousel, the house's fields,
 * and a comment list whose first row is a header view holding all of the details. Network
 * callbacks and a background thread post their results to one Handler, which updates the screen.
 * That Handler also drives two chains. Contacting the owner goes chat-server login, then a profile
 * lookup, then ChatActivity. Editing, offered to the owner only, downloads every image, collects
 * them in DataCenter's image list and opens PubHouseStep1Activity after the last one arrives. The
 * fields pDialog, images, imgCount and imgDownCount are shared by click handlers, network
 * callbacks and the Handler, and an AddCommentEvent from EventBus reloads the comments.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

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
import com.cyvivex.yifangdong.util.Constants;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"CutPasteId", "WrongViewCast", "NewApi"})
public class HouseDetailActivity extends Activity {
	private static final int LOGO_DOWN = 6;
	// Handler codes posted by the image download callbacks; a FILE_DONE message carries the
	// downloaded File in obj.
	protected static final int FILE_DONE = 5;
	protected static final int FILE_FAILED = 7;
	private ViewPager mViewPager;
    // Carousel pages in order: a copy of the last image, every real image, then a copy of the
    // first, so that swiping past either end can jump back into the real range.
    private List<View> mSubViews = new ArrayList<View>();
    private LinearLayout mLayout;
    // One dot per real image; dot i belongs to carousel page i+1, because page 0 is the edge copy.
    private List<ImageView> statusBarList = new ArrayList<>();
    // Header row view returned by CommentAdapter as row 0; it holds the pager, the detail fields
    // and the favorite and edit buttons, so the views are looked up inside it rather than in the
    // activity.
    private RelativeLayout layout;
    // Backing list of CommentAdapter, refilled in place by requestComments so the adapter keeps
    // the same reference.
    private List<Comment> comments;
    // One SellImg per image id being downloaded for an edit; FILE_DONE matches each finished file
    // to these entries by id.
    private List<SellImg> images;
    private CommentAdapter commentAdapter;
    // Unwrapped JSON text of the last comment reply, handed whole to CommentDetailActivity.
    private String commentStr;
    private ListView commentListView;
    // Chooses between the add and delete favorite endpoints, and is flipped only after the server
    // confirms the change.
    private boolean isFavorite = false;
    // Total images expected by the current edit, summed in downloadImg before any download starts.
    private int imgCount=0;
    // Finished downloads counted so far; FILE_DONE compares it with imgCount to detect the last
    // one.
    private int imgDownCount=0;
    
    
    protected static final int YOURSELF = 1000;
	protected static final int SERVER_ERROR = 6;
	protected static final int COMMENT_DOWN = 4;
	public static final int CONTRACT = 111;
    // House shown here, read from the "houseinfo" extra; init and most handlers read its fields
    // directly, so the intent is expected to carry it.
    public HouseInfo info;
    // The one progress dialog slot; every action that shows a dialog replaces it, and the Handler
    // cases dismiss whichever one is current.
    private SweetAlertDialog pDialog;
    // Created as a field while the activity is constructed on the main thread, so handleMessage
    // runs there; the worker thread in loginOpenfire and the network callbacks post to it.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			
			// obj is either a fault code from the server or a plain text. Only
			// "NOT_LOGGED_IN_RESTRICTION" leads to a login prompt. If obj is not a String, the
			// cast throws and the catch shows the generic toast.
			case SERVER_ERROR:

				if (pDialog != null) {
					pDialog.dismiss();
				}
			try {
				if(((String) msg.obj).equals("NOT_LOGGED_IN_RESTRICTION")){
					Util.showToast("您还未登录");
					Util.requistLogin(HouseDetailActivity.this);
				}	
			} catch (Exception e) {
				Util.showToast("服务器错误");
			}
				break;
			case COMMENT_DOWN:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// Comment count posted by requestComments; it is 0 when the reply held none, and
				// the header text is then left as it was.
				Integer size = (Integer) msg.obj;
				commentAdapter
						.notifyDataSetChanged();
				TextView coutntView= (TextView) layout.findViewById(R.id.comment_count);
				if(size>0){
					coutntView.setText("路过的评论("+size+")");
				}
				break;
				// The owner lookup in contract found that the owner's mobile equals the current
				// user's.
				case YOURSELF:
					pDialog.dismissWithAnimation();
					Util.showToast("这是您自己发布的房源");
					break;
			// chat server login succeeded
			case 1:
				ChatLogService service =new ChatLogService(
						HouseDetailActivity.this);
				DataCenter.getInstance().setService(service);
				ReceiveMsgCenter.getInstance().receive();
				contract();
				break;
			// chat server login failed
			case 2:
				pDialog.dismissWithAnimation();
				Util.showToast("登录失败，请重试");
				break;
			// A null user only dismisses the dialog and opens nothing.
			case CONTRACT:
				pDialog.dismissWithAnimation();
				UserInfo user = (UserInfo) msg.obj;
				Intent intent1 = new Intent(HouseDetailActivity.this,
						ChatActivity.class);
				
				if (user != null) {
					TranChatBean tcb = new TranChatBean();
					if(user.photo==0){
						tcb.setPhoto(0);
					}else{
						tcb.setPhoto(user.photo);
					}
					
					tcb.setName(user.name);
					tcb.setLast_activity(LastActivity.HOUSE_DETAIL);
					// Chat address of the form "mobile@server", built from the owner's mobile and
					// the chat server address.
					tcb.setAddr(user.mobile+"@" + ConnectionUtil.SERVER_IP);
					intent1.putExtra("tran", tcb);
					Log.i("Photo", "mobile="+user.mobile);

					startActivity(intent1);
				}
				
				break;
			// Download file names have the form "<id>_img_<millis>.jpg", so the text before the
			// first underscore is the image id; for example "abc_img_123.jpg" gives "abc".
			case FILE_DONE:
				File file=(File) msg.obj;
				Trace.e("name********开始:"+file.getName());
				String name=file.getName().split("_")[0];
				Trace.e("name*****:"+name);
					
				// Every SellImg whose id matches gets the file and is added to DataCenter's list,
				// so two entries with the same id are both added.
				for (int i = 0; images!=null&&i < images.size(); i++) {
					SellImg si = images.get(i);
					if (si.getId().equals(name) ) {
						si.setFile(file);
										
						DataCenter.getInstance().getImages().add(si);
					}
				}
				
				// imgDownCount counts finished downloads, and the message that finds it at
				// imgCount-1 is the last one. With imgCount 3, the first two messages raise it to
				// 1 and 2, and the third opens the editor and resets both counters. A failed
				// download posts FILE_FAILED instead, so the editor opens only when every image has
				// arrived.
				if (imgDownCount != imgCount-1) {
					imgDownCount++;
				}else {
					if (pDialog != null) {
						pDialog.dismissWithAnimation();
						pDialog=null;
					}
					imgDownCount=0;
					imgCount=0;
					for (SellImg s : DataCenter.getInstance().getImages()) {
						Trace.e("success#####id:"+ s.getId());
						Trace.e("success##########type:"+s.getType());
					}
					Intent intent3 = new Intent(HouseDetailActivity.this, PubHouseStep1Activity.class);
					intent3.putExtra("housedetail", info);
					startActivity(intent3);
				}
				break;
			// An image failed: the edit ends here rather than open the editor without it.
			case FILE_FAILED:
				// The first failure clears the dialog and shows the toast; later failures in the
				// same edit find pDialog null and show nothing. The counters are reset by the next
				// edit click.
				if (pDialog != null) {
					pDialog.dismiss();
					pDialog = null;
					Util.showToast("图片下载失败，请重试");
				}
				break;
			default:
				break;
			}
        }
    };
	// Registers with EventBus before init; onDestroy unregisters, so comment events reach this
	// activity only while it exists.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_detail);
		EventBus.getDefault().register(this);
		init();
	}
	
	// Reads the house first, because the ownership and favorite checks depend on it. It builds the
	// carousel pages before setting the pager adapter, fills the header views, and finally starts
	// the comment fetch behind a dialog.
	private void init() {
		isFavorite = false;
		images = new ArrayList<SellImg>();
		layout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.view_house_detail_sub, null);
		Bundle bd = getIntent().getExtras();
		// The bottom action bar with the contact button is shown only when the current user did
		// not post this house.
		if (bd != null) {
			info = (HouseInfo) bd.get("houseinfo");
			Log.i("Info", info.userid+"");
			if(info.userid!=DataCenter.getInstance().getUserInfo().id){
				LinearLayout  l=(LinearLayout)findViewById(R.id.hd_bottom);
				l.setVisibility(View.VISIBLE);
			}
			
			Trace.e("房源详情："+ info);
			
		}
		

		// Only a logged-in user who is not the owner is checked against the saved favorites, which
		// sets the initial star.
		if (Util.islogin() && !isOwner()) {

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
			// 如果是房东
			if (isOwner()) {
				LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.hd_bottom);
				bottomLayout.setVisibility(View.INVISIBLE);
			}
		}

		layout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.view_house_detail_sub, null);
		comments = new ArrayList<Comment>();
		commentAdapter = new CommentAdapter();

		// The list shows the header layout as row 0 and the comments below it.
		commentListView = (ListView) findViewById(R.id.comment_simply_list2);
		commentListView.setAdapter(commentAdapter);

		mViewPager = (ViewPager) layout.findViewById(R.id.viewpager);
		mLayout = (LinearLayout) layout
				.findViewById(R.id.viewpager_status_bar_layout);
		
		// This starts with the un-favorited look; it is switched here only for a saved favorite,
		// and addFavorites switches it after each confirmed change.
		ImageButton imgButton = (ImageButton) layout.findViewById(R.id.hd_iv_favorite);
		if (isFavorite && !isOwner()) {
			imgButton.setBackgroundResource(R.drawable.favorited);
		}
		TextView numberView = (TextView) layout.findViewById(R.id.hd_number);
		// The counter starts at "1/n", where n is the number of ids returned by getHouseImgs.
		if(getHouseImgs().length==0){
			numberView.setText("1/1");
		}else{
			numberView.setText("1/"+getHouseImgs().length);
		}
		findViewById(R.id.hd_repbtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(DataCenter.getInstance().isAuth()){
					Intent intent = new Intent(HouseDetailActivity.this,
							ReportActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(HouseDetailActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
				
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		findViewById(R.id.comment).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(DataCenter.getInstance().isAuth()){
					Intent intent = new Intent(HouseDetailActivity.this,
							DoCommentActivity.class);
					intent.putExtra("houseid", info.id);
					startActivity(intent);
				}else{
					Intent intent = new Intent(HouseDetailActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
				
			}
		});
		findViewById(R.id.contract_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pDialog = new SweetAlertDialog(HouseDetailActivity.this,
						SweetAlertDialog.PROGRESS_TYPE);
				pDialog.getProgressHelper().setBarColor(
						Color.parseColor("#A5DC86"));
				pDialog.setTitleText("加载中...");
				pDialog.setCancelable(true);
				pDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialogInterface) {
						contractHouseOwner();
					}
				});
				pDialog.show();
			}
		});
		layout.findViewById(R.id.hd_iv_favorite).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// 请求登录
						if (!Util.islogin()) {
							Util.showToast("您还未登录");
							Util.requistLogin(HouseDetailActivity.this);
						} else {
							addFavorites();
						}
					}
				});

		// For the ids [a, b, c] the pages are [c, a, b, c, a] and three dots are made; the pager
		// then opens on page 1, which shows a.
		try {
			String[] urls = null;
			if (info != null && info.images != null) {
				urls = getHouseImgs();

				initPageViewItem(urls[urls.length - 1], false);

				for (int i = 0; i < urls.length; i++) {

					initPageViewItem(urls[i], true);
				}
				initPageViewItem(urls[0], false);
				// Lights the first dot to match the first real page shown.
				statusBarList.get(0).setImageResource(R.drawable.bg_pagepoint01);

				mViewPager.setAdapter(new ViewAdapter());
				mViewPager.setClickable(true);

				// Moves without animation, so the duplicate edge page at index 0 is never seen on
				// open.
				mViewPager.setCurrentItem(1, false);

				mViewPager
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageScrollStateChanged(int state) {
							}

							@Override
							public void onPageScrolled(int position, float positionOffset,
									int positionOffsetPixels) {
							}

							@Override
							public void onPageSelected(int position) {

								// Recomputes the ids on each page change so that the counter and
								// the dots use the same length as the pages.
								String[] urls = getHouseImgs();

                                TextView countView = (TextView) findViewById(R.id.hd_number);

                                // wrap around at the duplicated edge pages
                                if(mSubViews.size() > 1) {
                                    // With three images, selecting page 0 jumps to page 3, the
                                    // real last image, and selecting page 4 jumps to page 1; both
                                    // jumps skip the animation, so the swipe looks continuous.
                                    if(position == 0) {
                                        position = urls.length;
                                        mViewPager.setCurrentItem(position, false);
                                    } else if(position > urls.length) {
                                        position = 1;
                                        mViewPager.setCurrentItem(1, false);
                                    }
                                }

                                // After any jump, the position equals the 1-based image number;
                                // for example page 3 of 3 reads "3/3".
                                countView.setText(position+"/"+urls.length);

								// Lights dot position-1 and dims the others; for position 2 only
								// dot 1 is lit.
								for (int i = 0; i < urls.length; i++) {
									if (i == position - 1) {
										statusBarList.get(i).setImageResource(
												R.drawable.bg_pagepoint01);
									} else {
										statusBarList.get(i).setImageResource(
												R.drawable.bg_pagepoint02);
									}
								}
							}
						});

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// HouseExtra supplies the derived fields used below: area, room counts, facing, decoration
		// type, tags and extras.
		HouseExtra extra = new HouseExtra(info);

		// 小区名
		TextView name = (TextView) layout.findViewById(R.id.name);
		name.getPaint().setFakeBoldText(true);
		name.setText(info.viliagename);

		TextView detail = (TextView) layout.findViewById(R.id.detail_desc);
		detail.setText(info.title);

		// 地址
		TextView addr = (TextView) layout.findViewById(R.id.addrtext);
		addr.getPaint().setFakeBoldText(true);
		addr.setText(info.address);

		// 时间
		TextView time = (TextView) layout.findViewById(R.id.timetext);
		// The upload date is parsed with a fixed pattern; if parsing fails, ts stays 0 and that
		// value is still formatted.
		long ts = 0;
		DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			ts = fmt.parse(info.uploaddate).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		time.setText(Util.getFormatTimeStr(String.valueOf(ts)) +  "更新");

		// 面积
		TextView t1 = (TextView) layout.findViewById(R.id.text_1);
		t1.setText(extra.area);

		// 位置
		TextView t2 = (TextView) layout.findViewById(R.id.text_2);
		t2.setText("第" + info.floor + "层，共" + info.totalfloors + "层");

		// 房型
		TextView t3 = (TextView) layout.findViewById(R.id.text_3);
		t3.setText(extra.room + "室" + extra.office + "厅" + extra.tolite + "卫");

		// 朝向
		TextView t4 = (TextView) layout.findViewById(R.id.text_4);
		t4.setText(extra.face);

		// 面积
		TextView t5 = (TextView) layout.findViewById(R.id.text_5);
		t5.setText(info.housesize + "平");

		// 装修
		TextView t6 = (TextView) layout.findViewById(R.id.text_6);
		t6.setText(extra.type);

		// One tag view per entry, each added with a 5-pixel left margin.
		if (extra.gens.size() > 0) {
			LinearLayout gensContainer = (LinearLayout) layout
					.findViewById(R.id.hd_gens);
			for (String s : extra.gens) {
				TextView v = (TextView) getLayoutInflater().inflate(
						R.layout.view_gen, null);
				v.setText(s);
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(
						ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 5;
				gensContainer.addView(v, params);
			}
		}

		// 其它
		TextView t7 = (TextView) layout.findViewById(R.id.text_7);
		// Extras are joined with a space after each one, so ["a", "b"] becomes "a b ".
		String others = "";
		for (String s : extra.others) {
			others += (s + " ");
		}

		t7.setText(others);

		// 备注
		TextView t8 = (TextView) layout.findViewById(R.id.text_8);
		t8.setText(info.remark);

		// 价格
		TextView price = (TextView) layout.findViewById(R.id.hd_price);
		price.setText(info.price + "万元");
		// The comment fetch starts only when this dialog is shown, and the COMMENT_DOWN or
		// SERVER_ERROR case dismisses it again.
		pDialog = new SweetAlertDialog(this);
		Util.showAlertDialog(pDialog, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				requestComments();
			}
		});

	
	}
//文件下载图片库
	
	protected void downloadImg(String image) {
		HouseExtra he = new HouseExtra();
		he.getImage(image);
		String[] ids1 = he.getImgs1();
		String[] ids2 = he.getImgs2();
		String[] ids3 = he.getImgs3();
		if (ids1 != null && !ids1.equals("")) {
			imgCount+=ids1.length;
		}
		if (ids2 != null && !ids2.equals("")) {
			imgCount+=ids2.length;
		}
		if (ids3 != null && !ids3.equals("")) {
			imgCount+=ids3.length;
		}
	

		
		for (int i = 0; ids1 !=null&&!ids1.equals("")&& i < ids1.length; i++) {
			Trace.e("houseImg"+ids1[i]);
  			SellImg sl = new SellImg();
			sl.setId(ids1[i]);
			sl.setType("houseImg");
			images.add(sl);
			
			download(ids1[i]);

		}
		
		for (int i = 0; ids2 != null&&!ids2.equals("") &&  i < ids2.length; i++) {
			Trace.e("idenImg"+ids2[i]);
			
			SellImg sl=new SellImg();
			sl.setId(ids2[i]);
			sl.setType("idenImg");
			images.add(sl);
			download(ids2[i]);
		}
		
		for (int i = 0; ids3 != null&&!ids3.equals("") && i < ids3.length; i++) {
			Trace.e("IDimg"+ids3[i]);
			SellImg sl=new SellImg();
			sl.setId(ids3[i]);
			sl.setType("IDimg");
			images.add(sl);
			download(ids3[i]);
		}
		

	}
	
	// Downloads one image into the temp photo folder and posts FILE_DONE with the file. A failed
	// download posts FILE_FAILED.
	private void download(final String fileId) {
		// Creates the temp photo folder if it is missing, so the download has somewhere to write.
		File rootFile = new File(Constants.IMAGE_PHOTO_TMP_PATH);
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		}
 
		
		// The id prefix lets FILE_DONE map the file back to its SellImg, and the timestamp keeps
		// repeated downloads of the same id from sharing a name.
		String photoSavedName = fileId + "_" + "img_" + System.currentTimeMillis() + ".jpg";
		
		final File imageFile = new File(Constants.IMAGE_PHOTO_TMP_PATH + photoSavedName);
		
		Trace.e("文件路径为" + imageFile.getPath());
		String url = Urls.BASE_URL + "/app/fileOperate/download4house?housefileid=";
		Trace.e("URL:" + url  + fileId);
		HttpClient.getInstance().download(url  + fileId,
				new FileAsyncHttpResponseHandler(imageFile) {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						handler.sendEmptyMessage(FILE_FAILED);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, File response) {
						Trace.e("Code" + statusCode);
						// A success without an existing file posts nothing, so that image is never
						// counted toward imgCount.
						if (response != null && response.exists()) {
							Trace.e("文件存在" + response.getPath());
							Trace.e("下载成功");
							Message msg = new Message();
							msg.what = FILE_DONE;
							msg.obj = response;
							handler.sendMessage(msg);
						}else {
							Trace.e("null");
						}

					}
				});

	}
	
	// Only the first ";"-separated segment of the image string is used, split on ",". For example
	// "a,b;c" gives ["a", "b"], and "a,b" gives the same. Without info or images, the result is
	// {""}.
	private String[] getHouseImgs() {
		String[] urls = { "" };
		
		if (info != null && info.images != null) {
			String suburl= null;
			if(info.images.contains(";")){
				urls = TextUtils.split(info.images, ";");
				suburl=urls[0];
			}else{
				
				suburl= info.images;
			}
			
			if (suburl != null && !suburl.isEmpty()) {
				urls = TextUtils.split(suburl, ",");
			}
		}

		return urls;
	}

	// Serves the prebuilt pages in mSubViews by index instead of creating views, and removes the
	// same view when the pager drops it.
	private class ViewAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mSubViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Each page opens FullDrawActivity with the whole raw image string, whichever page was
		 * tapped.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			View view = mSubViews.get(position);
			((ViewPager) container).addView(view, 0);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(info.images!=null){
						Intent intent = new Intent(HouseDetailActivity.this,
								FullDrawActivity.class);
						
						intent.putExtra("imgs", info.images);
						startActivity(intent);
					}
					
				}
			});
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mSubViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returns null, so no pager state is kept across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	// Row 0 is the header layout and rows 1..n show comments[position-1]; the count is one more
	// than the comments, so the header shows even when there are none.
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
		public View getView(int position, View view, ViewGroup parent) {
			// The header row wires the address to the map screen, the favorite button for
			// non-owners and the edit button for the owner, and toggles the empty placeholder.
			if (position == 0) {
				RelativeLayout addressLayout = (RelativeLayout) layout
						.findViewById(R.id.addrinfo);
				addressLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Trace.e("地址被点击了");

						Intent intent = new Intent(HouseDetailActivity.this,
								MapAddressActivity.class);
						intent.putExtra("houseInfo", info);
						startActivity(intent);

					}
				});
				
				if(!isOwner()){
					ImageButton favBtn = (ImageButton)layout.findViewById(R.id.hd_iv_favorite);
					favBtn.setVisibility(View.VISIBLE);
					favBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 请求登录
							if (!Util.islogin()) {
								Util.showToast("您还未登录");
								Util.requistLogin(HouseDetailActivity.this);
							} else {
								addFavorites();
							}
						}
					});
				}
				if(isOwner()){
					TextView editbtn = (TextView) layout.findViewById(R.id.edit_btn);
				
					// The edit button is hidden for status 1 to 3; for example status 2 hides it,
					// while status 0 or 4 shows it.
					if (info.status>0&&info.status < 4) {
						editbtn.setVisibility(View.GONE);
					}else{
						editbtn.setVisibility(View.VISIBLE);
					}
					editbtn.setOnClickListener(new View.OnClickListener() {
	
						
						@Override
						public void onClick(View v) {
							// Clears the images and counts left from an earlier edit, finished or
							// failed, so the editor gets only this house's images.
							DataCenter.getInstance().getImages().clear();
							images.clear();
							imgCount = 0;
							imgDownCount = 0;
							pDialog = new SweetAlertDialog(HouseDetailActivity.this,
									SweetAlertDialog.PROGRESS_TYPE);
							pDialog.getProgressHelper().setBarColor(
									Color.parseColor("#A5DC86"));
							pDialog.setTitleText("加载中...");
							pDialog.setCancelable(true);
							pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
								
								@Override
								public void onShow(DialogInterface dialogInterface) {
									Trace.e("开始下载。。。。。。"+info.images);
									downloadImg(info.images);
								}
							});
							pDialog.show();
						}
					});
				}
				// 空栏
				if (getCount() == 1) {
					Trace.e("Count" + getCount());
					ImageView imgView = (ImageView) layout
							.findViewById(R.id.empty_item);
					imgView.setVisibility(View.VISIBLE);
				} else if (getCount() != 1) {

					Trace.e("Count" + getCount());
					ImageView imgView = (ImageView) layout
							.findViewById(R.id.empty_item);
					imgView.setVisibility(View.GONE);
				}

				return layout;

			}
			// The header row is never reused as a comment row.
			if (view == null || view == layout) {

				view = (LinearLayout) getLayoutInflater().inflate(
						R.layout.comment_simple_item, null);
			}
			
			// Position 1 maps to the first comment, because row 0 is the header.
			final Comment data = comments.get(position - 1);
			
			view.setClickable(true);
			// Every comment row opens the detail screen with the whole reply text, not only the
			// tapped comment.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(HouseDetailActivity.this,
							CommentDetailActivity.class);
					intent.putExtra("housedetail", info);
					intent.putExtra("comments", commentStr);
					startActivity(intent);
				}
			});


			RoundedImageView logoview = (RoundedImageView) view
					.findViewById(R.id.userlogoimg);
			try {
				
				// The avatar is loaded by the commenter's photo id, with a placeholder; any
				// exception from building the request is ignored.
				String url = Urls.BASE_URL + "/app/fileOperate/download?fileid="+comments.get(position - 1).photoid;
				Trace.e("加载评论的头像"+url);
				Glide.with(HouseDetailActivity.this).load(url)
						.placeholder(R.drawable.userlogo).centerCrop()
						.into(logoview);
			} catch (Exception e) {
			}
			
			ImageView im=(ImageView)view.findViewById(R.id.block_img);
			// The marker image shows on the row whose id equals the last comment's id, which is
			// normally the final row.
			if(data.id==comments.get(comments.size()-1).id){
				im.setVisibility(View.VISIBLE);
			}else{
				im.setVisibility(View.GONE);
			}
			
			TextView tv_content = (TextView) view.findViewById(R.id.cm_content);
			tv_content.setText(data.content);

			TextView tv_date = (TextView) view.findViewById(R.id.cm_date);
			long ts = 0;
			DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				ts = fmt.parse(data.createtime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			tv_date.setText(Util.getFormatTimeStr(String.valueOf(ts)));

			TextView tv_name = (TextView) view.findViewById(R.id.cm_name);
			tv_name.setText(data.replyname);
			return view;
		}
	}

	// Adds one carousel page whose image Glide loads by house file id; a null id leaves the
	// placeholder. A dot is added only when hasStatusBar is true, so the two edge copies get none
	// and the dots stay aligned with the real images.
	private void initPageViewItem(String imageId, boolean hasStatusBar) {
		View mView = getLayoutInflater().inflate(
				R.layout.include_home_ad_page_item, null);
		ImageView imageView = (ImageView) mView
				.findViewById(R.id.ad_logo_image);
		if (imageId != null) {
			
			String url = Urls.BASE_URL + "/app/fileOperate/download4house?housefileid=";
			Glide.with(getApplicationContext())
					.load(url + imageId)
					.placeholder(R.drawable.banner_default).centerCrop()
					.into(imageView);
		}
		mSubViews.add(mView);
		if (hasStatusBar) {
			View statusBarView = getLayoutInflater().inflate(
					R.layout.include_home_ad_status_page_item, null);
			ImageView imageView2 = (ImageView) statusBarView
					.findViewById(R.id.status_image);
			statusBarList.add(imageView2);
			mLayout.addView(statusBarView);
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	// After a comment is added elsewhere, reloads the list behind a fresh dialog in the same way
	// init does.
	@Subscribe
    public void onEventMainThread(AddCommentEvent event) {
        pDialog = new SweetAlertDialog(HouseDetailActivity.this);
        Util.showAlertDialog(pDialog, new DialogInterface.OnShowListener() {
	
	
	        @Override
	        public void onShow(DialogInterface dialog) {
	            requestComments();
	        }
        });
    }
	// Compares the house's poster id with the current user's id, so it needs both info and the
	// user info to be set.
	private boolean isOwner() {
		UserInfo user = DataCenter.getInstance().getUserInfo();
		return info.userid == user.id;
	}
	
	// Sends houseid and userId as form parameters to the add or delete endpoint chosen by
	// isFavorite. On a confirmed result it updates the cached favorites of the user, flips
	// isFavorite and swaps the star.
	private void addFavorites() {
		if (!Util.islogin()) {
			Util.requistLogin(HouseDetailActivity.this);
		} else {
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

			Map<String, String> param = new HashMap<String, String>();
			try {

				param.put("houseid", String.valueOf(info.id));
				param.put("userId", String.valueOf(DataCenter.getInstance()
						.getUserInfo().id));
				Trace.e("收藏请求的数据为" + param);
			} catch (Exception e) {

			}

			String url = null;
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
								mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
								try {
									BaseResponse response = mapper
											.readValue(
													result,
													BaseResponse.class);

									HouseDetailActivity.this
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {

												}
											});
									Trace.e("favorite" + response);
									// An unconfirmed or unparsable reply changes nothing and shows
									// no message.
									if (response != null
											&& response.mResult != null
											&& response.mResult.result) {
										UserInfo userInfo = DataCenter
												.getInstance().getUserInfo();
										if (isFavorite == true) {
											Util.showToast("取消收藏成功");
											for (int i = 0; i < userInfo.favorites
													.size(); i++) {
												if (info.id == userInfo.favorites
														.get(i)) {
													userInfo.favorites
															.remove(i);
												}
											}
										} else {
											if (userInfo.favorites == null) {
												userInfo.favorites = new ArrayList<Integer>();
											}
											userInfo.favorites.add(info.id);
											Util.showToast("收藏成功");
										}
										// The flip happens only after the server confirms, so the
										// next tap sends the opposite request.
										isFavorite = !isFavorite;
										ImageButton imgBtn = (ImageButton) layout
												.findViewById(R.id.hd_iv_favorite);
										if (isFavorite == true) {
											imgBtn.setBackgroundResource(R.drawable.favorited);
										} else {
											imgBtn.setBackgroundResource(R.drawable.un_favorite);

										}

										Trace.e("action="
												+ response.mResult.action
												+ ";result="
												+ response.mResult.result);
									}

								} catch (IOException e1) {

									e1.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// On a network or HTTP failure, the toast shows the status code and
							// the favorite state is left unchanged.
							if (responseBody != null) {
								String result = new String(responseBody);
								Trace.e(result);
							}
							Util.showToast("服务器错误" + statusCode);
						}
					});
		}
	}
	 // Connects to the chat server on a worker thread and posts 1 on success or 2 on failure to
	 // the Handler.
	 private void loginOpenfire() {
        
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				if (ConnectionUtil.connectOpenfire(HouseDetailActivity.this)){
					msg.what=1;
				}else{
					msg.what=2;
				}
				handler.sendMessage(msg);
		}
		});
		t.start();
			
	
    }
	 // Runs from the contact dialog's onShow. Without auth it dismisses the dialog and opens
	 // login. Without a chat connection or log service, it logs in first, and the Handler's
	 // success case then calls contract; otherwise it calls contract directly.
	 private void contractHouseOwner() {
			if (!DataCenter.getInstance().isAuth()) {
				if(pDialog!=null){
					pDialog.dismissWithAnimation();
				}
				Intent intent = new Intent(HouseDetailActivity.this,
						LoginActivity.class);
				startActivity(intent);
			} else {
                if((DataCenter.getInstance().getConnection() == null
                        || DataCenter.getInstance().getService() == null)) {
                   loginOpenfire();
                }else {
                	 contract();
                }
			}
	 }

	// Looks up the house poster's profile by userId and copies the mobile, name and photo into a
	// new UserInfo. A match with the current user's mobile posts YOURSELF; any other user posts
	// CONTRACT with the profile, which opens the chat.
	private void  contract (){
		RequestParams param = new RequestParams();
		param.put("userId", info.userid);
		HttpClient.getInstance().post("services/auth/authsvr/getUser", param,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				Trace.e(result);
				if(!TextUtils.isEmpty(result)){
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(
							DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
							false);
					mapper.configure(
							JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
							true);
					UserLoginResponse response=null;
					try {
						 response =mapper.readValue(result,
								UserLoginResponse.class);
							
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					
					// A reply without a user only shows a toast, and the progress dialog stays
					// open for the user to cancel.
					if (response != null &&response.user!=null) {
						UserInfo user=new UserInfo();
						Log.i("Info", response.user.mobile);
						Log.i("Info", response.user.name);
						user.mobile=response.user.mobile;
						user.name=response.user.name;
						user.photo=response.user.photo;
						Message msg=new Message();
						
						if(user.mobile.equals(DataCenter.getInstance().getUserInfo().mobile)){
							msg.what = YOURSELF;
						}else{
							msg.what = CONTRACT;
							msg.obj = user;
						}
						
						handler.sendMessage(msg);

					}else{
						Util.showToast("无法连接服务器，请重试");
					}
				}	
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Util.showToast("无法连接服务器，请确认网络是否正常");
				
			}
		});
		
	}
	

	// Posts {"houseCondition":{"houseid":id}} as a JSON body; the reply is unwrapped, parsed into
	// a comment list and reported to the Handler as COMMENT_DOWN, or as SERVER_ERROR on a fault.
	private void requestComments() {
		JSONObject al=new JSONObject();
		JSONObject d=new JSONObject();
		try {
			d.put("houseid", info.id);
			
			al.put("houseCondition",d );
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		StringEntity entity=null;
		try {
			entity = new StringEntity(al.toString(),"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Trace.e("request:" + al.toString());
		HttpClient.getInstance().post("services/util/utilsvr/getcomments",entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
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
								// strip the outer {"comment": ... } wrapper
								result = result.replaceFirst(
										"\\s*\\{\\s*\"comment\"\\s*:", "")
										.trim();
								// Together with the line above, this turns
								// {"comment":{"size":2,...}} into {"size":2,...}: the replace
								// removes the leading wrapper key, and this cut drops the final
								// closing brace.
								result = result.substring(0,
										result.length() - 1);
								Trace.e("转换后的结果" + result);
								// Kept before parsing, so the detail screen gets the latest reply
								// text even if parsing fails.
								commentStr = result;
								CommentListResponse response = mapper.readValue(
										result, CommentListResponse.class);
								HouseDetailActivity.this
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {

											}
										});
								if (response != null) {
								    Trace.e("1 bingo");
								    int size = 0;
									// The list is replaced only when the reply reports at least
									// one comment; with size 0 the old rows stay and 0 is posted.
									if (response.size > 0) {
										Trace.e("2 bingo");
										Trace.e("评论请求成功");
										try {
											// If the comments list is null, addAll throws after
											// clear has emptied the rows, and size stays 0.
											comments.clear();
											comments.addAll(response.comments);
											size = response.comments.size();
										}catch (Exception e) {
										}
									}
									Message message = new Message();
									message.what = COMMENT_DOWN;
									message.obj = size;
									handler.sendMessage(message);
								}

							} catch (IOException e1) {

								e1.printStackTrace();
								// If the unwrapped text is not a comment list, the whole reply is
								// read again as a fault reply.
								ErrorResponse errorResponse=null;
								try {
									errorResponse = mapper.readValue(
											new String(responseBody), ErrorResponse.class);
								} catch (IOException e) {
									e.printStackTrace();
								}
								// A SERVER_ERROR is posted only when a fault code is present; any
								// other unreadable reply posts nothing and leaves the dialog
								// shown.
								if (errorResponse != null
										&& errorResponse.Fault != null
										&& errorResponse.Fault.Code != null) {
									Message message = new Message();
									message.what = SERVER_ERROR;
									message.obj = errorResponse.Fault.Code;
									handler.sendMessage(message);
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
							Trace.e(result);
						}
						// On a network failure the Handler dismisses the dialog; this text is not
						// the login-restriction code, so no prompt follows.
						Message message = new Message();
						message.what = SERVER_ERROR;
						message.obj = "服务器错误";
						handler.sendMessage(message);
					}
				});

	}
}
