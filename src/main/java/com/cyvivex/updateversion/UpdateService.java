/*
 * Downloads an update APK into the app's own external files directory, then opens the package
 * installer. onStartCommand reads the url, apptitle and length extras, chooses the target file,
 * shows a progress dialog and starts UpdateRunnable on a new thread. That thread reports only
 * through updateHandler, which runs on the main thread. UPDATE_DOWN redraws the bar from the
 * shared _progress field. UPDATE_OVER closes the dialog, installs and stops the service.
 * SHOW_TOAST_FILL_NOT_FULL reports a failed or incomplete download. The dialog must exist before
 * the thread starts, because the handler writes to its views.
 */
package com.cyvivex.updateversion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvivex.yifangdong.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 更新服务Service 通过接受开启指令，下载更新包并提示安装
 * 
 */
public class UpdateService extends Service {

	/**
	 * 更新进度条
	 */
	private ProgressBar _mProgressBar;

	/**
	 * Shows the same percentage as the bar, for example "42%".
	 */
	private TextView _progressBarTv;

	private Dialog _downProBarDialog;

	/**
	 * Used as the APK file name, so the title "app" gives app.apk.
	 */
	private String _title = null;
	private long _length = 0;
	/* 下载包安装路径 */
	private String _appUrl;
	private File _updateDri = null;
	/**
	 * Deleted and rewritten by each download; installApk reads the same path afterwards.
	 */
	private File _updateFile = null;

	/* 进度条与通知ui刷新的handler和msg常量 */
	private int _progress = 0;

	private static final int UPDATE_DOWN = 1;

	private static final int UPDATE_OVER = 2;

	private static final int SHOW_TOAST_FILL_NOT_FULL = 3;

	/**
	 * The download loop keeps reading while this is false.
	 */
	private boolean interceptFlag = false;

	/**
	 * Created while the service is built on the main thread, so its messages run there and may
	 * touch views.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DOWN:
				_mProgressBar.setProgress(_progress);
				_progressBarTv.setText(_progress + "%");
				break;
			case UPDATE_OVER:
				_downProBarDialog.cancel();
				installApk();
				stopSelf();
				break;
			case SHOW_TOAST_FILL_NOT_FULL:
				Toast.makeText(getApplicationContext(), "文件不完整，请退出后再次更新", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		_appUrl = intent.getExtras().getString("url");
		_title = intent.getExtras().getString("apptitle");
		_length = intent.getExtras().getLong("length");
		// Storage is checked first; without it the service stops before any dialog or thread is
		// created.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			/* 本应用自己的目录，其他应用不能替换下载的安装包 */
			_updateDri = getExternalFilesDir(Config.downloadDir);
			_updateFile = new File(_updateDri.getPath(), _title + ".apk");
		} else {
			Toast.makeText(getApplicationContext(), "存储卡不可用，无法下载更新", Toast.LENGTH_LONG).show();
			stopSelf();
			// If the process is killed, the service is not restarted with an empty intent.
			return START_NOT_STICKY;
		}
		showDownloadDialog();
		/* 开启一个新线程下载，如果使用Service同步下载，会导致ANR问题，Service本身也会阻塞 */
		UpdateRunnable ur = new UpdateRunnable();
		new Thread(ur).start();
		/* 进程被杀后不以空的intent重启：下次启动时的版本检查会再提示更新 */
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 下载文件线程
	 */
	class UpdateRunnable implements Runnable {
		/* 获取handler发送的消息 */
		Message message = updateHandler.obtainMessage();

		/**
		 * Runs off the main thread and must not touch views; every outcome ends in exactly one
		 * handler message.
		 */
		public void run() {
			long length = 0;
			InputStream is = null;
			FileOutputStream fos = null;
			// Removes any old file so that the final size check measures only this download.
			if (_updateFile.exists()) {
				_updateFile.delete();
			}
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet requestGet = new HttpGet(_appUrl);
				HttpResponse response = httpClient.execute(requestGet);
				// Any status other than 200 throws, falls into the IOException catch and leaves
				// fos null.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new IOException("下载失败：" + response.getStatusLine());
				}
				HttpEntity httpEntity = response.getEntity();
				// HttpEntity gives a negative length when the size is unknown; the final size
				// check then fails and the toast is shown.
				length = httpEntity.getContentLength();
				is = httpEntity.getContent();
				Boolean fileFlag;
				// mkdir creates only the last directory level.
				if (!_updateDri.exists()) {
					fileFlag = _updateDri.mkdir();
				}
				if (!_updateFile.exists()) {
					fileFlag = _updateFile.createNewFile();
				}
				fos = new FileOutputStream(_updateFile);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null fos means the request, the directory or the file failed before writing began.
			if (fos == null) {
				/* 请求或建文件失败 */
				updateHandler.sendEmptyMessage(SHOW_TOAST_FILL_NOT_FULL);
				return;
			}
			// count is a float so that count / length is not integer division.
			float count = 0;
			byte buf[] = new byte[1024];
			int before_count = 0;
			do {
				int numread = 0;
				try {
					numread = is.read(buf);
				} catch (IOException e) {
					e.printStackTrace();
				}
				count += numread;
				/* 计算进度条位置 */
				_progress = (int) ((count / length) * 100);
				int item = _progress - before_count;
				// Posts only when progress has gone up by at least 2 points since the last post,
				// which limits main-thread traffic.
				if (item > 1) {
					before_count = _progress;
					updateHandler.sendEmptyMessage(UPDATE_DOWN);
				}

				// End of stream gives -1, and a failed read leaves 0; both stop the loop after
				// progress is updated.
				if (numread <= 0) {
					break;
				}
				try {
					fos.write(buf, 0, numread);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}// 写入文件
			} while (!interceptFlag);
			try {
				fos.flush();
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Installs only when the file size equals the content length exactly; otherwise it
			// shows the toast.
			if (_updateFile.length() != length) {
				updateHandler.sendEmptyMessage(SHOW_TOAST_FILL_NOT_FULL);

			} else {
				// 下载完整才通知安装
				updateHandler.sendEmptyMessage(UPDATE_OVER);
			}
		}
	};

	/**
	 * Uses the application context and a system alert window type so that a service can show a
	 * dialog; Android requires the system alert window permission for this.
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getApplicationContext());
		builder.setTitle("更新进度");
		LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
		View v = inflater.inflate(R.layout.update_progressbar, null);
		_mProgressBar = (ProgressBar) v.findViewById(R.id.noti_progressbar);
		_mProgressBar.setMax(100);
		_mProgressBar.setProgress(0);
		_progressBarTv = (TextView) v.findViewById(R.id.progressbar_text);
		builder.setView(v);
		_downProBarDialog = builder.create();
		_downProBarDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		_downProBarDialog.show();
	}

	/**
	 * 安装
	 */
	private void installApk() {
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that is
		// not an activity.
		if (_updateFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + _updateFile.toString()),
					"application/vnd.android.package-archive");
			this.getApplicationContext().startActivity(intent);
		}
	}

}
