/*
 * Shows the signed-in user's name, phone and avatar, and lets the user log out, open the
 * phone-rebind and password screens, or replace the avatar. Replacing the avatar runs in stages. A
 * dialog starts the camera (request 1) or the gallery picker (request 2), and onActivityResult
 * draws a thumbnail. doFileUpload then shows a progress dialog whose show listener calls upload,
 * which sends the file and posts the returned file id as the user's photo. photoSavedFile and
 * photoSavedName carry the chosen path from the picker dialog into onActivityResult and into both
 * network callbacks.
 */
package com.cyvivex.yifangdong.ui.auth;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.bean.FileUploadResponse;
import com.cyvivex.yifangdong.bean.data.FileItemInfo;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.UserLogoutSuccessEvent;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.util.Constants;
import com.cyvivex.yifangdong.util.PreferenceUtil;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;
import com.cyvivex.yifangdong.event.UserLogoImgEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.Header;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends Activity {

	/**
	 * Assigned in init, and every later thumbnail update in onActivityResult draws into it, so
	 * init must have run before any activity result arrives.
	 */
	private ImageView userLogoImage;
	// 头像照片存储位置
	private File photoSavedFile = null;
	/**
	 * Bare file name of the form userlogo_<millis>.jpg. It is rebuilt with a fresh timestamp on
	 * every camera or gallery choice, and it is also the name handed to Util.saveMyBitmap.
	 */
	private String photoSavedName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		// init looks up views with findViewById, so it must run after setContentView has inflated
		// the layout.
		init();
	}

    /**
     * 退出登录
     */
    private void doLogout(){
        // Sends an empty parameter set. All local cleanup happens in the success callback, so if
        // the request fails the user stays signed in locally and the screen stays open.
        RequestParams params = new RequestParams();
        HttpClient.getInstance().post("services/auth/authsvr/logout", params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                Util.showToast("已退出");
                // 先清空本地记录的用户信息
                UserInfo info = new UserInfo();
                // The blank UserInfo is set before syncUserInfo so that the sync stores the empty
                // record instead of the old user. The logout event and the preference clearing
                // follow after that.
                DataCenter.getInstance().setUserInfo(info);

                // 更新本地用户记录
                DataCenter.getInstance().syncUserInfo();

                // 清空用户头像
                DataCenter.getInstance().setUserLogo(null);

                // post登出事件
                EventBus.getDefault().post(new UserLogoutSuccessEvent());

                // 清空首选项里的用户名和密码
                PreferenceUtil.commitString("uname", "");
                PreferenceUtil.commitString("upwd", "");

                // 退出登录，删除用户logo
                PreferenceUtil.commitString("userLogo", "");

                // Closes the screen only after the logout event is posted and the stored
                // credentials are blanked.
                finish();
            }

            // A failed logout is ignored: no toast, no local changes, and the activity stays open.
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
            }

        });
    }

	private void init() {
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}

				});

        // Logout only happens after the user confirms in the warning dialog. The cancel button
        // just closes the dialog.
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new SweetAlertDialog(PersonalCenterActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("提示信息")
                        .setContentText("房东，保持登录并每天刷新，有助于早日售出爱宅，找到满意的房子哦！")
                        .setCancelText("取消")
                        .setConfirmText("确定退出")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // The dialog is closed before the request starts; doLogout's
                                // success callback then finishes the activity.
                                sweetAlertDialog.cancel();
                                // 做退出登录操作
                                doLogout();
                            }
                        })
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })
                        .show();
            }
        });

		TextView uname = (TextView) findViewById(R.id.username);
		TextView uphone = (TextView) findViewById(R.id.phonenum);
		// Name and phone are read once at creation. Nothing in this class refreshes them when the
		// user returns from the rebind or password screens started below.
		uname.setText(DataCenter.getInstance().getUserInfo().name);
		uphone.setText(DataCenter.getInstance().getUserInfo().mobile);
		
		findViewById(R.id.lo1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PersonalCenterActivity.this,ChangePhoneBindActivity.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.lo2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PersonalCenterActivity.this,ChangePwdActivity.class);
						startActivity(intent);
					}
				});
		
		userLogoImage = (ImageView) findViewById(R.id.userlogoimg);
		userLogoImage.setClickable(true);
		
		// The stored logo is shown only if its file still exists on disk; otherwise the image view
		// keeps whatever the layout gives it.
		File userLogo = DataCenter.getInstance().getUserLogo();
		if(userLogo!=null && userLogo.exists()){
			final Bitmap bitmap = Util.createImgThumbnail(userLogo.getPath());
			userLogoImage.setImageBitmap(bitmap);
		}else{
			Log.i("IMG",	"..");
		}

		userLogoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(PersonalCenterActivity.this)
						.setTitle("选择头像")
						.setItems(
								new String[] { "拍照",
										"从相册选取" },
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface arg0, int arg1) {
										// The temporary photo directory is created on every
										// choice, before any path inside it is handed out.
										File rootFile = new File(
												Constants.IMAGE_PHOTO_TMP_PATH);
										if (!rootFile.exists()) {
											rootFile.mkdirs();
										}
										if (arg1 == 0) {// 拍照
											photoSavedName = "userlogo_"
													+ System.currentTimeMillis()
													+ ".jpg";
											// The name is appended straight onto
											// IMAGE_PHOTO_TMP_PATH, so that constant has to end
											// with a path separator.
											photoSavedFile = new File(Constants.IMAGE_PHOTO_TMP_PATH + photoSavedName);
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);//"android.media.action.IMAGE_CAPTURE"
											// EXTRA_OUTPUT asks the camera app to write the
											// full-size photo to photoSavedFile, and
											// onActivityResult looks for that file first.
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													Uri.fromFile(photoSavedFile));
											intent.putExtra(
													MediaStore.EXTRA_VIDEO_QUALITY,
													1);
											startActivityForResult(intent, 1);
										} else {// 从相册选择
											photoSavedName = "userlogo_"
													+ System.currentTimeMillis()
													+ ".jpg";
											// For gallery picks, photoSavedFile is only a target
											// name. The picked image stays at its own path, found
											// later through MediaStore.
											photoSavedFile = new File(Constants.IMAGE_PHOTO_TMP_PATH + photoSavedName);
											Intent i = new Intent(
													Intent.ACTION_PICK,
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											// Request codes 1 (camera) and 2 (gallery) are the
											// only values onActivityResult branches on.
											startActivityForResult(i, 2);
										}
									}
								}).setNegativeButton("取消", null).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is never checked, so a cancelled camera or picker still enters these
		// branches. What happens next depends only on the null and file-existence checks below.
		Log.i("upload", "requestCode=" + requestCode);

		if (requestCode == 1) {
			// 如果拍摄的照片已保存到photoSavedFile
			if (photoSavedFile != null && photoSavedFile.exists()) {
				Log.i("upload", "照片存在" + photoSavedFile.getPath());

				// When the camera has written the file, the thumbnail is shown and saved under
				// photoSavedName. DataCenter's logo is pointed at the full-size file here, before
				// the server has accepted it.
				Bitmap bitmap = Util.createImgThumbnail(photoSavedFile.getPath());
				userLogoImage.setImageBitmap(bitmap);

				Util.saveMyBitmap(bitmap, photoSavedName);

				// 保存到APP
				DataCenter.getInstance().setUserLogo(photoSavedFile);
				
			} else if (data != null) {
				Log.i("upload", "照片不存在");

				// Handles camera apps that return a bitmap in the "data" extra instead of writing
				// the file. It is displayed and saved, but the upload below still needs
				// photoSavedFile to exist.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// 得到intent传回的照片
					Bitmap tmpbitmap = (Bitmap) bundle.get("data");
					
					if (tmpbitmap != null) {
						Log.i("upload", "得到intent传回的照片");
						Bitmap bitmap = Util.createImgThumbnail(tmpbitmap);
						userLogoImage.setImageBitmap(bitmap);
						Util.saveMyBitmap(bitmap, photoSavedName);
					}
				}
			}
			
			// The upload starts only if a file exists at photoSavedFile by this point, whichever
			// branch above ran.
			if (photoSavedFile != null && photoSavedFile.exists()) {
				Log.i("upload", "开始上传图片。。。。");

				// 向服务器上传图片
				doFileUpload();
		     }

		} else if (requestCode == 2) {

			if (data != null) {
				// Get the Uri of the selected file
				Uri selectedImage = data.getData();
				// Turns the gallery content Uri into a filesystem path through the MediaStore DATA
				// column. picturePath stays null if the cursor is null or has no rows.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				String picturePath = null;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
					}
					// The cursor is closed whether or not it had a row.
					cursor.close();
				}

				// Only a thumbnail of the picked file is shown and saved under photoSavedName. The
				// upload that follows reads photoSavedFile, not picturePath.
				if( !TextUtils.isEmpty(picturePath) ){
					File userLogoFile = new File(picturePath);
					if(userLogoFile.exists()){
						Bitmap bitmap = Util.createImgThumbnail(picturePath);
						userLogoImage.setImageBitmap(bitmap);
						Util.saveMyBitmap(bitmap, photoSavedName);
					}
				}
			}
			
			// Same gate as in the camera branch: nothing is uploaded unless a file exists at
			// photoSavedFile.
			if (photoSavedFile != null && photoSavedFile.exists()) {
				Log.i("upload", "开始上传图片。。。。");

				// 向服务器上传图片
				doFileUpload();
		     }
		}

	}

	/**
	 * Progress dialog created in doFileUpload and dismissed by both callbacks of the first upload
	 * request.
	 */
	private SweetAlertDialog pDialog;
	
    private void doFileUpload(){
        // 加载条
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("加载中...");
        pDialog.setCancelable(true);
        // upload is started from onShow, so the request begins only once the spinner is visible
        // and pDialog is already assigned for the callbacks to dismiss.
        pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            	upload();
            }
        });
        pDialog.show();
    }
	
	private void upload(){

		RequestParams params = new RequestParams();
		// If the file is missing, params stay empty and the request is still sent. A
		// FileNotFoundException is only printed.
		if (photoSavedFile != null && photoSavedFile.exists()){
			try {
				params.put("file", photoSavedFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	    

		// First step: send the image to BASE_URL + "/app/fileOperate/upload" through
		// HttpClient.upload. The server's file id is needed for the second step.
		HttpClient.getInstance().upload(Urls.BASE_URL + "/app/fileOperate/upload", params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String result = new String(responseBody);
				Log.i("upload", "result=" + result);

                // The spinner is dismissed before parsing, so every later path clears it,
                // including relogin and parse errors.
                pDialog.dismissWithAnimation();

				if (!TextUtils.isEmpty(result)) {
                    ObjectMapper mapper = new ObjectMapper();
                    // 忽略json中未定义的属性
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    // 允许不带引号的字段名
                    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

                    // The relogin check runs on the raw text before JSON parsing; when it reports
                    // true the activity simply closes.
                    if (Util.checkIfNeedRelogin(result)) {
                        finish();
                    } else {
                        try {
                            FileUploadResponse response = mapper.readValue(result,
                                    FileUploadResponse.class);

                            // Only the first entry of files is used. A null response or an empty
                            // list gives the "文件上传失败" toast.
                            if (response != null && response.files != null
                                    && response.files.size() > 0) {
                                FileItemInfo info = response.files.get(0);

                                // 更新头像到服务器
                                RequestParams params = new RequestParams();
                                // Second step: link the uploaded file id to the user. Both values
                                // are sent as strings, built with "" +.
                                params.put("userId", "" + DataCenter.getInstance().getUserInfo().id);
                                params.put("photo", "" + info.id);

                                HttpClient.getInstance().post("services/usr/usersvr/update2photo", params, new AsyncHttpResponseHandler(){

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers,
                                            byte[] responseBody) {
                                        String result = new String(responseBody);
                                        Trace.e(result);

                                        if (Util.checkIfNeedRelogin(result)) {
                                            finish();
                                        } else {
                                            ObjectMapper mapper = new ObjectMapper();
                                            mapper.configure(
                                                    DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                                                    false);
                                            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

                                            // A parse failure leaves response null, which leads to
                                            // the failure toast.
                                            BaseResponse response = null;
                                            try {
                                                response = mapper.readValue(result, BaseResponse.class);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            // The stored logo and the "userLogo" preference change
                                            // only once the server reports mResult.result true.
                                            // The global Constants.updateImg flag and a
                                            // UserLogoImgEvent then tell other screens about the
                                            // change.
                                            if (response != null && response.mResult != null && response.mResult.result) {
                                                // 服务器保存成功后，保存到APP
                                                DataCenter.getInstance().setUserLogo(photoSavedFile);
                                                // 记录用户logo路径
                                                PreferenceUtil.commitString("userLogo", photoSavedFile.getPath());
                                                // 标记头像已更新
                                                Constants.updateImg = true;
                                                EventBus.getDefault().post(new UserLogoImgEvent());
                                                Util.showToast("修改成功");
                                            } else {
                                                Util.showToast("修改失败，请稍后重试");
                                            }
                                        }
                                    }

                                    // If this second request fails, nothing is shown and the
                                    // preference is not written. The camera branch may already
                                    // have set DataCenter's logo.
                                    @Override
                                    public void onFailure(int statusCode,
                                            Header[] headers, byte[] responseBody,
                                            Throwable error) {
                                    }

                                });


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
                // Only a network failure of the first request produces a toast.
                pDialog.dismissWithAnimation();
                Util.showToast("服务器暂不可用，请稍后重试");
			}
			
		});
	}
	
}
