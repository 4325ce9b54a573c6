/*
 * Runs once at application start. It records the instance for getInstance, copies the launcher
 * icon from assets into the /yifangdong/ folder through FileOperator, and starts a Baidu
 * LocationClient. Each fix that client reports is passed to DataCenter.
 */
package com.cyvivex.yifangdong;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyvivex.yifangdong.bean.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.util.FileOperator;

import java.io.IOException;

public class YiFangdongApp extends Application {
	
	public static Activity mainActivity;
	public static UserInfo mainUser;
	public Context context;

	/**
	 * Set only in onCreate, so getInstance returns null before the application has been created.
	 */
	private static YiFangdongApp appInstance;

	public static YiFangdongApp getInstance() {
		return appInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appInstance = this;
		context = getBaseContext();
		
		try {
			// The asset stream is handed to FileOperator to write as icon.png. A failure is only
			// logged and startup goes on.
			FileOperator.write2SDFromInput("/yifangdong/", "icon.png", getResources().getAssets().open("ic_launcher.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 定位，供联系房东时上传所在地址
		LocationClient locationClient = new LocationClient(this);
		// Every fix, including repeated ones, replaces the location that DataCenter holds.
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				DataCenter.getInstance().setGPSLocation(location);
			}
		});
		LocationClientOption option = new LocationClientOption();
		// Asks the SDK to include address details in each fix, since the stored location is later
		// used as an address.
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		// Requests begin only after start(). The client is a local variable, and nothing shown
		// here ever stops it.
		locationClient.start();
	}

}
