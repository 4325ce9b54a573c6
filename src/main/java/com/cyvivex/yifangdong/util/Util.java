/*
 * Static helpers shared across screens: toasts and the loading dialog, login checks that read
 * DataCenter and open the login screen, and relative-time labels. Others parse error replies,
 * shrink bitmaps, save or copy pictures into the shared temporary photo folder, and match regexes.
 * The rest look up a city in the loaded city tree and draw map markers. The picture helpers do
 * their disk work on the calling thread.
 */
package com.cyvivex.yifangdong.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvivex.yifangdong.YiFangdongApp;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.bean.data.HotCity;
import com.cyvivex.yifangdong.bean.data.MapHouseInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * 常用工具
 */
public class Util {

	/**
	 * Longest side, in pixels, of the pictures createImgThumbnail makes.
	 */
	private static final int THUMBNAIL_SIZE = 800;

	/**
	 * Region used when a city is not found in raw/citys (the default the screens start with).
	 */
	private static final int DEFAULT_REGION = 402;

	public static void showToast(String msg) {
		// Uses the application context, so a toast can be shown from code with no activity at
		// hand; it must still be called on a thread with a Looper.
		Toast.makeText(YiFangdongApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Turns the dialog into the loading dialog ("加载中...") and shows it; listener runs once it
	 * is showing (the callers start their request there).
	 */
	public static void showAlertDialog(SweetAlertDialog dialog, DialogInterface.OnShowListener listener) {
		// The caller's dialog object is reused, so a dialog left in another alert type is switched
		// back to the progress look here.
		dialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
		dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		dialog.setTitleText("加载中...");
		// Cancelable, so the back key closes the dialog; nothing here stops the caller's request
		// when that happens.
		dialog.setCancelable(true);
		// Set before show, so the caller's request starts only once the dialog is up.
		dialog.setOnShowListener(listener);
		dialog.show();
	}

	public static boolean islogin() {
		return DataCenter.getInstance().isAuth();
	}

	public static void requistLogin(Activity activity) {
		// A plain start with no flags, so the current screen stays below the login screen.
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	/**
	 * How long ago a time was, for "…更新" labels: time is epoch milliseconds as text. Under a
	 * minute "刚刚", then "N分钟前", "N小时前", "N天前" (under 30 days), then the date "yyyy-MM-dd".
	 */
	public static String getFormatTimeStr(String time) {
		// Throws NumberFormatException for text that is not a whole number, e.g. "" or "1.5e12".
		long ts = Long.parseLong(time);
		// Division truncates: 119999 ms counts as 1 minute. A time in the future gives 0 or a
		// negative count, which is under 1 and reads 刚刚.
		long minutes = (System.currentTimeMillis() - ts) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 60 * 24) {
			// For example, 150 minutes gives 2小时前, and 1500 minutes falls to the next branch as
			// 1天前.
			return minutes / 60 + "小时前";
		} else if (minutes < 60 * 24 * 30) {
			return minutes / (60 * 24) + "天前";
		}
		// From 30 days on, the absolute date is shown in the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ts));
	}

	/**
	 * Reads a {"Fault":{"Code","ErrorMsg"}} reply; null when the text is not JSON. A reply without
	 * a Fault gives an ErrorResponse whose Fault is null.
	 */
	public static ErrorResponse getErrorResponse(String result) {
		// Same lenient settings as JsonTools.fromJson.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		try {
			return mapper.readValue(result, ErrorResponse.class);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True when the reply is the NOT_LOGGED_IN_RESTRICTION fault (the session is gone): then the
	 * user is told and the login screen is opened. The caller skips or closes its own screen.
	 */
	public static boolean checkIfNeedRelogin(String result) {
		ErrorResponse error = getErrorResponse(result);
		// Text that is not JSON, a reply with no Fault, or another code all return false with no
		// side effects, so callers can run this on every reply.
		if (error == null || error.Fault == null
				|| !ErrorResponse.NOT_LOGGED_IN_RESTRICTION.equals(error.Fault.Code)) {
			return false;
		}
		showToast("您还未登录");
		Intent intent = new Intent(YiFangdongApp.getInstance(), LoginActivity.class);
		// NEW_TASK is required because the start goes through the application context rather than
		// an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		YiFangdongApp.getInstance().startActivity(intent);
		return true;
	}

	/**
	 * Decodes the picture at path, reduced (by powers of two) until its longest side is at most
	 * THUMBNAIL_SIZE.
	 */
	public static Bitmap createImgThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass only fills outWidth and outHeight; no pixels are decoded.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Example: 3000×2000 gives 3000, then 1500, then 750 (at most 800), so inSampleSize is 4
		// and the result is about 750×500. An unreadable file leaves the sizes at -1, so the loop
		// ends at once and the second decode returns null.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > THUMBNAIL_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The bitmap scaled down so that its longest side is at most THUMBNAIL_SIZE; a smaller one is
	 * returned as it is.
	 */
	public static Bitmap createImgThumbnail(Bitmap bitmap) {
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest <= THUMBNAIL_SIZE) {
			return bitmap;
		}
		// Keeps the aspect ratio and rounds rather than truncates: 1000×333 gives scale 0.8 and
		// 800×266 (from 266.4).
		float scale = (float) THUMBNAIL_SIZE / longest;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	/**
	 * Writes the bitmap as a JPEG. name is a file name inside Constants.IMAGE_PHOTO_TMP_PATH, or an
	 * absolute path (PickImageView passes one); an existing file is replaced.
	 */
	public static void saveMyBitmap(Bitmap bitmap, String name) {
		// isAbsolute decides what name means: "a.jpg" goes into the temporary folder, while
		// "/x/a.jpg" is used as given.
		File file = new File(name);
		if (!file.isAbsolute()) {
			file = new File(Constants.IMAGE_PHOTO_TMP_PATH + name);
		}
		// Creates the folder tree on first use; folders that already exist are left alone.
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The picture picked in the gallery or document picker (the result intent's data Uri), copied
	 * into Constants.IMAGE_PHOTO_TMP_PATH as img_&lt;millis&gt;.jpg. Null when nothing was picked
	 * or the copy fails.
	 */
	public static File getDataFile(Intent data, Activity activity) {
		if (data == null || data.getData() == null) {
			return null;
		}
		// The millisecond stamp gives each pick its own name, so earlier copies are kept rather
		// than replaced.
		File file = new File(Constants.IMAGE_PHOTO_TMP_PATH + "img_" + System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		try {
			// openInputStream reads content and file Uris alike, so gallery, document and file
			// results all take this one path.
			InputStream in = activity.getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	/**
	 * Every match of regex in text, in order (an empty list when none).
	 */
	public static List<String> getMatch(String regex, String text) {
		List<String> matches = new ArrayList<String>();
		// The pattern is compiled on each call; e.g. getMatch("\\d+", "a1b22") gives ["1", "22"].
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			matches.add(m.group());
		}
		return matches;
	}

	/**
	 * The divId of a city (second level of raw/citys) whose name contains, or is contained in,
	 * the given name, e.g. "北京" or "北京市" give 北京市's id. DEFAULT_REGION when none matches.
	 */
	public static int getCityRegion(String city) {
		// Provinces and cities are walked in file order and the first match wins; an empty name is
		// contained in every city name, so it returns the first city listed.
		for (HotCity province : DataCenter.getInstance().citys.mAdminDivision) {
			for (HotCity c : province.subDivisions) {
				if (c.name.contains(city) || city.contains(c.name)) {
					return c.divId;
				}
			}
		}
		return DEFAULT_REGION;
	}

	/**
	 * A map marker for a point: its name and house count ("name N套") in white on a rounded
	 * orange label.
	 */
	public static Bitmap getBitmapByInfo(Context context, MapHouseInfo info) {
		float density = context.getResources().getDisplayMetrics().density;
		String text = info.name + " " + info.size + "套";

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(13 * density);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float padding = 6 * density;
		// Width is the text width plus padding on both sides. Height is the font's
		// ascent-to-descent span plus padding. Both are rounded up so no edge is cut.
		int width = (int) Math.ceil(textPaint.measureText(text) + 2 * padding);
		int height = (int) Math.ceil(fm.descent - fm.ascent + 2 * padding);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(Color.parseColor("#FF6600"));
		// A corner radius of half the height turns both ends into full semicircles.
		canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, bgPaint);
		// Ascent is negative, so the baseline at padding − ascent puts the top of the text exactly
		// padding below the top edge.
		canvas.drawText(text, padding, padding - fm.ascent, textPaint);
		return bitmap;
	}

	/**
	 * Chinese mobile number: 11 digits starting with 1.
	 */
	public static boolean isMobileNO(String number) {
		// matches needs the whole string, so "12345678901" passes while the same digits with a
		// "+86" prefix, or a 12-digit number, fail.
		return number.matches("1\\d{10}");
	}

	public static void hideSoftInput(Activity activity, IBinder token) {
		// A null token, as a view not attached to a window returns, is skipped instead of being
		// passed on.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
