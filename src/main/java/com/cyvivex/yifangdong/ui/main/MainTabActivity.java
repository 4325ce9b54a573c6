/*
 * Hosts the app's three main screens in a TabHost, each tab running its own activity, while a
 * custom bar of icon-and-label views drives tab changes and highlights the active one. On creation
 * it builds the bar and the tabs, opens the buy tab, and asks the server for the newest app
 * version. The reply is parsed and stored in the static Config fields, then passed through
 * myHandler to checkVersion. checkVersion may show an update dialog that starts UpdateService. A
 * second back press within two seconds closes the screen.
 */
package com.cyvivex.yifangdong.ui.main;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvivex.updateversion.AppVersion;
import com.cyvivex.updateversion.Config;
import com.cyvivex.updateversion.UpdateService;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.network.HAResponseHandler;
import com.cyvivex.yifangdong.network.HttpUtils;
import com.cyvivex.yifangdong.ui.fragment.BuyHouseFragmentActivity;
import com.cyvivex.yifangdong.ui.fragment.MineFragmentActivity;
import com.cyvivex.yifangdong.ui.sellhouse.PubHouseStep0Activity;
import com.cyvivex.yifangdong.util.JsonTools;
import com.cyvivex.yifangdong.util.Util;

import org.apache.http.ParseException;

/**
* @describe 主界面，采用TabHost切换Fragment
*/ 
public class MainTabActivity extends TabActivity{
	
	private Context context=this;
	private TabHost mTabHost;
	/**
	 * These tags are used both to register the tabs and to select them in changeFragment, and each
	 * also serves as its tab's indicator text.
	 */
	public static final String TAB_BUY = "tabBuy";
	public static final String TAB_SELL = "tabSell";
	public static final String TAB_MINE = "tabMine";
	
	private RelativeLayout tab_buy_rl,tab_sell_rl,tab_mine_rl;
	private ImageView tab_buy_iv,tab_sell_iv,tab_mine_iv;
	private TextView tab_buy_tv,tab_sell_tv,tab_mine_tv;
	
	private boolean buyTabIsClicked=false;
	private boolean sellTabIsClicked=false;
	private boolean mineTabIsClicked=false;
	
	/**
	 * Time in milliseconds of the last back press that showed the exit prompt; 0 means there has
	 * been none yet.
	 */
	private long lastTime = 0;
	/**
	 * The Message.what value that routes a parsed version reply to checkVersion.
	 */
	private static final int CHECKVERSION = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_maintab_layout);
		// Must run before changeFragment, which uses the views and the mTabHost that are set here.
		initWidget();
		buyTabIsClicked=true;
		changeFragment(TAB_BUY);

		// ParseException here is Apache's unchecked type, and only it is caught, so any other
		// runtime error from the request still propagates.
		try {
			requestVersion();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	
	private void initWidget(){
		tab_buy_rl=(RelativeLayout) findViewById(R.id.tab_buy_rl);
		tab_sell_rl=(RelativeLayout) findViewById(R.id.tab_sell_rl);
		tab_mine_rl=(RelativeLayout) findViewById(R.id.tab_mine_rl);
		
		tab_buy_iv=(ImageView) findViewById(R.id.tab_buy_iv);
		tab_sell_iv=(ImageView) findViewById(R.id.tab_sell_iv);
		tab_mine_iv=(ImageView) findViewById(R.id.tab_mine_iv);
		
		tab_buy_tv=(TextView) findViewById(R.id.tab_buy_tv);
		tab_sell_tv=(TextView) findViewById(R.id.tab_sell_tv);
		tab_mine_tv=(TextView) findViewById(R.id.tab_mine_tv);
		
		// Tab switching is driven by these custom views, not by the TabHost's own indicators.
		tab_buy_rl.setOnClickListener(myOnClickListener);
		tab_sell_rl.setOnClickListener(myOnClickListener);
		tab_mine_rl.setOnClickListener(myOnClickListener);
		
		mTabHost = getTabHost();
		// Tabs are added in the order buy, sell, mine, and each content Intent starts its activity
		// inside that tab.
		mTabHost.addTab(mTabHost.newTabSpec(TAB_BUY)
				.setContent(new Intent(this, BuyHouseFragmentActivity.class))
				.setIndicator(TAB_BUY));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_SELL)
				.setContent(new Intent(this, PubHouseStep0Activity.class))
				.setIndicator(TAB_SELL));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MINE)
				.setContent(new Intent(this, MineFragmentActivity.class))
				.setIndicator(TAB_MINE));	
	}
	
	private View.OnClickListener myOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			buyTabIsClicked=false;
			sellTabIsClicked=false;
			mineTabIsClicked=false;
			
			// Each bar view maps to one tag; a click with any other view id does nothing.
			switch (v.getId()) {
			case R.id.tab_buy_rl:
				if(!buyTabIsClicked){
					buyTabIsClicked=true;
					changeFragment(TAB_BUY);
				}
				break;
			case R.id.tab_sell_rl:				
				if(!sellTabIsClicked){
					sellTabIsClicked=true;
					changeFragment(TAB_SELL);
				}
				break;
			case R.id.tab_mine_rl:
				if(!mineTabIsClicked){
					mineTabIsClicked=true;
					changeFragment(TAB_MINE);
				}
				break;

			default:
				break;
			}
		}
	};
	
	
	private void changeFragment(String fragment){
		// All three labels and icons are reset to their normal look first, so exactly one tab
		// stays highlighted after each call.
		tab_buy_tv.setTextColor(getResources().getColor(R.color.tab_color));
		tab_sell_tv.setTextColor(getResources().getColor(R.color.tab_color));
		tab_mine_tv.setTextColor(getResources().getColor(R.color.tab_color));
		
		tab_buy_iv.setImageResource(R.drawable.tab_buyhouse);
		tab_sell_iv.setImageResource(R.drawable.tab_sellhouse);
		tab_mine_iv.setImageResource(R.drawable.tab_mine);
		
		if(fragment.equals(TAB_BUY)){
			tab_buy_tv.setTextColor(getResources().getColor(R.color.tab_on_color));
			tab_buy_iv.setImageResource(R.drawable.tab_buyhouse_on);
		}else if(fragment.equals(TAB_SELL)){
			tab_sell_tv.setTextColor(getResources().getColor(R.color.tab_on_color));
			tab_sell_iv.setImageResource(R.drawable.tab_sellhouse_on);
		}else{
			tab_mine_tv.setTextColor(getResources().getColor(R.color.tab_on_color));
			tab_mine_iv.setImageResource(R.drawable.tab_mine_on);
		}
		
		// The shown content is switched last, after the bar already matches the chosen tag.
		mTabHost.setCurrentTabByTag(fragment);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		// Acts only on the back key's non-up events; up events and all other keys go to the
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK	&& event.getAction() != KeyEvent.ACTION_UP) {
			long nowTime = System.currentTimeMillis();
			// Example: a press at 10 000 ms stores that time and shows the prompt. A press at 11
			// 500 ms (1 500 ≤ 2 000) finishes the screen, while one at 12 500 ms resets the window
			// and prompts again.
			if (lastTime == 0 || nowTime - lastTime > 2000) {
				lastTime = nowTime;
				Util.showToast("再按一次 退出程序");
			} else {
				finish();
			}
		} else
			flag = super.dispatchKeyEvent(event);
		// Back key down events always report as handled, so the default back action never sees
		// them.
		return flag;
	}

	/**
	 * Created with the activity on the main thread, so the messages it gets are handled there and
	 * checkVersion can show dialogs whatever thread the HTTP callback used.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CHECKVERSION:
					AppVersion appVersion = (AppVersion) msg.obj;
					checkVersion(appVersion);
					break;
			}
		}
	};

	public void requestVersion() {
		try {
			// Stored in the static Config so checkVersion can compare it with the server value; if
			// the package lookup fails, the field keeps whatever value it already had.
			Config.localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils(context);
		String url = Urls.BASE_URL + "/app/services/auth/authsvr/update";
		httpUtils.get(url, null, new HAResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content, String msg) {
				AppVersion appVersion = JsonTools.fromJson(content, AppVersion.class);

				// The server code and the force flag go into Config before the message is sent, so
				// checkVersion reads values from this same reply.
				Config.serverVersion = appVersion.getVersion().code;
				// Only an isforce of exactly 1 counts as forced.
				Config.isForce = appVersion.getVersion().isforce == 1 ? true : false;

				Message messsage = myHandler.obtainMessage();
				messsage.what = CHECKVERSION;
				messsage.obj = appVersion;
				myHandler.sendMessage(messsage);

			}

			// A failed request is ignored: no dialog appears and the screen works as usual.
			@Override
			public void onFailure(int statusCode, String error_msg, Throwable t) {
			}

		});
	}

	private void checkVersion(final AppVersion appVersion) {
		// Example: a local code of 5 and a server code of 6 shows a dialog, while an equal or
		// lower server code shows nothing.
		if (Config.localVersion < Config.serverVersion) {
			// A forced update offers only the update button and cannot be cancelled, so the dialog
			// can be left only through that button.
			if (Config.isForce) {
				new AlertDialog.Builder(MainTabActivity.this)
						.setTitle("软件升级")
						.setMessage(appVersion.getVersion().text)
						.setPositiveButton(
								"更新",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent updateIntent = new Intent(context, UpdateService.class);
										updateIntent.putExtra("apptitle",getResources().getString(R.string.app_name));
										// UpdateService receives the app name, the download url
										// (empty when the reply has no file) and the expected
										// length.
										updateIntent.putExtra("url", appVersion.file==null?"":appVersion.file.url);
										updateIntent.putExtra("length", appVersion.getVersion().length);
										startService(updateIntent);

									}
								})
						.setCancelable(false).create().show();
			} else {
				// An optional update adds a cancel button that just closes the dialog.
				new AlertDialog.Builder(MainTabActivity.this)
						.setTitle("软件升级")
						.setMessage(appVersion.getVersion().text)
						.setPositiveButton(
								"更新",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent updateIntent = new Intent(
												context, UpdateService.class);
										updateIntent.putExtra("apptitle",getResources()
														.getString(R.string.app_name));
										updateIntent.putExtra("url", appVersion.file==null?"":appVersion.file.url);
										updateIntent.putExtra("length", appVersion.getVersion().length);
										startService(updateIntent);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).setCancelable(false).create().show();
			}
		}
	}

}
