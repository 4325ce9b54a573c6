package com.cyvivex.yifangdong;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.cyvivex.yifangdong.bean.UserInfo;
import com.cyvivex.yifangdong.util.FileOperator;

import java.io.IOException;

public class YiFangdongApp extends Application {
	
	public static Activity mainActivity;
	public static UserInfo mainUser;
	public Context context;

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
			FileOperator.write2SDFromInput("/yifangdong/", "icon.png", getResources().getAssets().open("ic_launcher.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
