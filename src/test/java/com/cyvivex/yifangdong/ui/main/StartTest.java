/*
 * Robolectric tests of the app's start: the tab screen it opens on, the option groups and city
 * data it loads, and the version check. That check offers a newer version in a dialog, downloads
 * it through UpdateService and starts its install. Tests change the backend's versionCode,
 * versionText and apk only for the launch that needs them and restore them in finally blocks, so
 * other tests see version 1 and the real file. update() carries a launch up to a started
 * UpdateService; the test that calls it then waits for the outcome, an install intent or a toast.
 */
package com.cyvivex.yifangdong.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.cyvivex.updateversion.Config;
import com.cyvivex.updateversion.UpdateService;
import com.cyvivex.yifangdong.AppTestCase;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.OptionDetal;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.fragment.BuyHouseFragmentActivity;
import com.cyvivex.yifangdong.ui.fragment.MineFragmentActivity;
import com.cyvivex.yifangdong.ui.sellhouse.PubHouseStep0Activity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestCase {

	@Test
	public void opensOnTheBuyTabAndSwitchesTabs() throws Exception {
		MainTabActivity main = (MainTabActivity) launch().get();
		assertTrue(main.getCurrentActivity() instanceof BuyHouseFragmentActivity);

		click(main, R.id.tab_sell_rl);
		assertTrue(main.getCurrentActivity() instanceof PubHouseStep0Activity);
		click(main, R.id.tab_mine_rl);
		assertTrue(main.getCurrentActivity() instanceof MineFragmentActivity);
		// The chosen tab's label takes tab_on_color and the other labels fall back to tab_color.
		assertEquals(main.getResources().getColor(R.color.tab_on_color),
				((TextView) main.findViewById(R.id.tab_mine_tv)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.tab_color),
				((TextView) main.findViewById(R.id.tab_buy_tv)).getCurrentTextColor());
	}

	@Test
	public void loadsTheOptionGroupsFromTheServerAndTheCitiesFromRaw() throws Exception {
		launch();
		OptionDetal groups = groups();
		assertEquals(7, groups.getOptionGroup().size());
		// 18 is also the id SellTest expects in a published house's options after 南 is picked.
		assertEquals(18, groups.getGroupByName("房屋朝向").geOptionItemByName("南").getId());

		DataCenter data = DataCenter.getInstance();
		// Fixed indexes tie these checks to the order of entries in the loaded city data.
		assertEquals("广东省", data.citys.mAdminDivision.get(2).name);
		assertEquals("深圳市", data.citycenters.get(3).name);
		assertEquals(22.543, data.citycenters.get(3).lat, 1e-9);
	}

	/** The update dialog's 更新 tapped: the service started as the system starts it. */
	private static void update() throws Exception {
		// Cleared first, so the dialog found below belongs to this launch, not to an earlier test
		// or an earlier update() in the same test.
		ShadowAlertDialog.reset();
		// Version 2 is newer than the local version 1, so the check offers an update.
		backend.versionCode = 2;
		backend.versionText = "修复问题";
		try {
			launch();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			backend.versionCode = 1;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so the service start is recorded before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the service is built from the
		// same intent and given one start command.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		update();

		// in the app's own folder, where no other app can swap it
		File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Config.downloadDir), "易房东.apk");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk, install.getDataString());
		// Equal lengths show that the whole file was written.
		assertEquals(backend.apk.length(), apk.length());
	}

	@Test
	public void aDownloadThatCannotBeMadeIsNotInstalled() throws Exception {
		update(); // no storage card
		waitToast("存储卡不可用，无法下载更新");

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk = backend.apk;
		backend.apk = new File("target/no-such.apk"); // the server fails to send it
		try {
			update();
			waitToast("文件不完整，请退出后再次更新");
		} finally {
			backend.apk = apk;
		}
		settle();
		// Null: after either failure no install activity was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theSameVersionOffersNothing() throws Exception {
		// Reset to 0 so the wait below passes only once the check has stored the server's version
		// 1.
		Config.serverVersion = 0;
		launch();
		waitFor(() -> Config.serverVersion == 1);
		// Idled so that any dialog the check might post would already exist before the null check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Config.localVersion);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
