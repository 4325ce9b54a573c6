/*
 * Drives the account screens from the Mine tab: registering, logging in, resetting and changing a
 * password, rebinding the phone, changing the avatar, feedback, logging out and the policy page.
 * Each test gets a fresh mobile number, launches the app and opens the Mine tab. The helpers open
 * the login and personal-centre screens through their real buttons and return the activity that
 * was started. Results are checked in the backend's records and in the app's preferences, and
 * verification keys are read from the backend's keys map.
 */
package com.cyvivex.yifangdong.ui.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvivex.yifangdong.AppTestCase;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.Urls;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.common.WebViewActivity;
import com.cyvivex.yifangdong.ui.feedback.FeedbackActivity;
import com.cyvivex.yifangdong.ui.fragment.MineFragmentActivity;
import com.cyvivex.yifangdong.util.PreferenceUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestCase {

	/**
	 * Static because JUnit makes a new instance for each test; the shared backend keeps records
	 * between tests, so each test needs a number no earlier one used.
	 */
	private static int count;
	private String mobile;
	private ActivityController<Activity> app;

	@Before
	public void openTheMineTab() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// For example the third test gets 13900000003; the number stays unique up to 9999 tests.
		mobile = "1390000" + String.format("%04d", ++count);
		app = launch();
		click(app.get(), R.id.tab_mine_rl);
	}

	private MineFragmentActivity mine() {
		return (MineFragmentActivity) ((TabActivity) app.get()).getCurrentActivity();
	}

	/** Another screen comes over the tabs, then closes, as on a phone. */
	private void backToTheTabs() {
		// After a screen opened over the tabs has finished, takes the main activity through the
		// lifecycle calls it would get on returning, so whatever the tabs do on restart and resume
		// runs.
		app.pause().stop().restart().start().resume();
	}

	private LoginActivity openLogin() throws Exception {
		click(mine(), R.id.mf_btn_login);
		return next(LoginActivity.class);
	}

	/**
	 * Unlike AppTestCase.logIn, goes through the Mine tab's login button and then returns to the
	 * tabs.
	 */
	private void logIn(String password) throws Exception {
		LoginActivity login = openLogin();
		type(login, R.id.phone_edit, mobile);
		type(login, R.id.pwdedit, password);
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		backToTheTabs();
	}

	private PersonalCenterActivity openPersonalCenter() throws Exception {
		click(mine(), R.id.mf_ll_login_personal_msg);
		return next(PersonalCenterActivity.class);
	}

	private Map<String, Object> user() {
		// The backend record for this test's mobile; null until that number is registered.
		return backend.accounts.byMobile(mobile);
	}

	@Test
	public void registers() throws Exception {
		RegActivity reg = next(RegActivity.class, openLogin(), R.id.reg_btn);
		type(reg, R.id.phone_edit, mobile);
		click(reg, R.id.getverkey);
		waitToast("消息发送成功");
		// The key is read from the backend once the sent toast has shown.
		type(reg, R.id.pwdedit, backend.accounts.keys.get(mobile));
		click(reg, R.id.next_btn);

		Reg2Activity reg2 = next(Reg2Activity.class);
		type(reg2, R.id.nameedit, "张三");
		type(reg2, R.id.pwdedit, "secret1");
		type(reg2, R.id.pwd2edit, "secret1");
		click(reg2, R.id.next_btn);
		waitToast("注册成功");
		// Registration returns to the login screen; consuming that intent also keeps it from being
		// taken as a later start.
		next(LoginActivity.class);
		assertEquals("张三", user().get("name"));
		assertEquals("secret1", user().get("password"));
	}

	/**
	 * Clicks a button and returns the activity it started, which must be of the given type.
	 */
	private static <T extends Activity> T next(Class<T> type, Activity from, int button) throws Exception {
		click(from, button);
		return next(type);
	}

	@Test
	public void logsInAndTheMineTabShowsTheUser() throws Exception {
		backend.accounts.register("李四", mobile, "secret1");
		LoginActivity login = openLogin();
		type(login, R.id.phone_edit, mobile);
		// A wrong password first: the error toast must show and the session must stay logged out
		// before the right password is tried on the same screen.
		type(login, R.id.pwdedit, "wrong1");
		click(login, R.id.login_btn);
		waitToast("手机号或密码错误");
		assertFalse(DataCenter.getInstance().isAuth());

		type(login, R.id.pwdedit, "secret1");
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		backToTheTabs();
		assertEquals(View.VISIBLE, mine().findViewById(R.id.mf_ll_login_detail).getVisibility());
		assertEquals(View.GONE, mine().findViewById(R.id.mf_ll_login).getVisibility());
		assertEquals("李四", ((TextView) mine().findViewById(R.id.mf_tv_name)).getText().toString());
		assertEquals(mobile, ((TextView) mine().findViewById(R.id.mf_tv_phone)).getText().toString());
		// A successful login leaves the mobile and password in the app's preferences.
		assertEquals(mobile, PreferenceUtil.getString("uname", ""));
		assertEquals("secret1", PreferenceUtil.getString("upwd", ""));
	}

	@Test
	public void setsANewPasswordWithAKey() throws Exception {
		backend.accounts.register("王五", mobile, "secret1");
		ForgetPwdStep1Activity step1 = next(ForgetPwdStep1Activity.class, openLogin(), R.id.lostpwd);
		type(step1, R.id.phone_edit, mobile);
		click(step1, R.id.getverkey);
		waitToast("消息发送成功");
		type(step1, R.id.pwdedit, backend.accounts.keys.get(mobile));
		click(step1, R.id.next_btn);

		ForgetPwdStep2Activity step2 = next(ForgetPwdStep2Activity.class);
		type(step2, R.id.pwdedit, "newpass1");
		type(step2, R.id.pwd2edit, "newpass1");
		click(step2, R.id.next_btn);
		waitToast("密码设置成功");
		assertEquals("newpass1", user().get("password"));
	}

	@Test
	public void changesThePassword() throws Exception {
		backend.accounts.register("赵六", mobile, "secret1");
		logIn("secret1");
		ChangePwdActivity change = next(ChangePwdActivity.class, openPersonalCenter(), R.id.lo2);
		type(change, R.id.nameedit, "secret1");
		// A three-character password is refused with the format toast; the accepted change follows
		// on the same screen.
		type(change, R.id.pwdedit, "abc");
		type(change, R.id.pwd2edit, "abc");
		click(change, R.id.next_btn);
		waitToast("密码格式不对哦！ 请看提示内容");

		type(change, R.id.pwdedit, "secret2");
		type(change, R.id.pwd2edit, "secret2");
		click(change, R.id.next_btn);
		waitToast("密码修改成功");
		assertEquals("secret2", user().get("password"));
	}

	@Test
	public void bindsANewPhone() throws Exception {
		backend.accounts.register("钱七", mobile, "secret1");
		// A second user already owns this number, so binding to it must be refused.
		backend.accounts.register("孙八", "13911112222", "secret1");
		logIn("secret1");
		ChangePhoneBindActivity bind = next(ChangePhoneBindActivity.class, openPersonalCenter(), R.id.lo1);
		type(bind, R.id.phone_edit, "13911112222");
		click(bind, R.id.get_auth_code);
		waitToast("此号码已经被绑定，请换个号码试试！");

		// Keeps the last four digits of the test's number, so the new number is unique too, e.g.
		// 13900000006 becomes 13700000006.
		String newMobile = "1370000" + mobile.substring(7);
		type(bind, R.id.phone_edit, newMobile);
		click(bind, R.id.get_auth_code);
		waitToast("消息发送成功");
		type(bind, R.id.auth_code, backend.accounts.keys.get(newMobile));
		click(bind, R.id.next_btn);
		waitToast("修改绑定手机号码成功");
		assertEquals("钱七", backend.accounts.byMobile(newMobile).get("name"));
	}

	@Test
	public void uploadsANewAvatar() throws Exception {
		backend.accounts.register("周九", mobile, "secret1");
		logIn("secret1");
		PersonalCenterActivity center = openPersonalCenter();
		click(center, R.id.userlogoimg);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The first chooser item starts the camera.
		shadowOf(chooser).clickOnItem(0);

		Intent camera = shadowOf(center).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names the output file through EXTRA_OUTPUT; the test writes a 64×48
		// JPEG there in the camera's place.
		File photo = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// Delivers RESULT_OK to the personal centre as if the camera had returned.
		shadowOf(center).receiveResult(camera, Activity.RESULT_OK, null);
		waitToast("修改成功");
		int photoId = (Integer) user().get("photo");
		// The bytes the backend stored under the user's new photo id must equal the file that was
		// written.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), backend.files.get(photoId));
	}

	@Test
	public void keepsTheAvatarWhenTheGalleryGivesNoFile() throws Exception {
		backend.accounts.register("冯一", mobile, "secret1");
		logIn("secret1");
		PersonalCenterActivity center = openPersonalCenter();
		click(center, R.id.userlogoimg);
		// The second chooser item starts the gallery picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(center).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(center).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		// No toast is expected, so a fixed wait gives any upload time to happen before the checks.
		settle();
		assertFalse(center.isFinishing());
		// The record's photo is still 0.
		assertEquals(0, user().get("photo"));
	}

	/** The feedback screen is left before the server's reply comes. */
	@Test
	public void sendsFeedbackAndLeaves() throws Exception {
		backend.accounts.register("陈二", mobile, "secret1");
		logIn("secret1");
		click(mine(), R.id.mf_ll_advice_feedback);
		// The feedback screen is built from the intent the Mine tab started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup();
		type(feedback.get(), R.id.detail_reason, "希望增加学区房");
		click(feedback.get(), R.id.submit);
		// Destroys the screen right after submitting; the thank-you toast must still show once the
		// reply arrives.
		feedback.pause().stop().destroy();
		waitToast("感谢您的反馈!");
		// The newest feedback entry is this test's.
		assertEquals("希望增加学区房", backend.houses.feedback.get(backend.houses.feedback.size() - 1).get("content"));
	}

	@Test
	public void logsOut() throws Exception {
		backend.accounts.register("吴十", mobile, "secret1");
		logIn("secret1");
		PersonalCenterActivity center = openPersonalCenter();
		click(center, R.id.logout);
		// Confirms in the custom dialog that the logout button opens.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		waitToast("已退出");
		assertTrue(center.isFinishing());
		assertFalse(DataCenter.getInstance().isAuth());
		// The "x" default shows that an empty string was written, rather than the key being
		// absent.
		assertEquals("", PreferenceUtil.getString("uname", "x"));
		assertEquals("", PreferenceUtil.getString("upwd", "x"));
		backToTheTabs();
		assertEquals(View.VISIBLE, mine().findViewById(R.id.mf_ll_login).getVisibility());
	}

	@Test
	public void showsThePolicyPage() throws Exception {
		click(mine(), R.id.mf_ll_policy);
		WebViewActivity page = next(WebViewActivity.class);
		String url = shadowOf((WebView) page.findViewById(R.id.common_webview)).getLastLoadedUrl();
		assertEquals(Urls.BASE_URL + "/app/policy.html", url);
		// Fetches the same URL from the backend to check the page it serves is the policy text.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("服务条款"));
		}
	}

	@Test
	public void checksWhatIsTyped() throws Exception {
		RegActivity reg = next(RegActivity.class, openLogin(), R.id.reg_btn);
		click(reg, R.id.next_btn);
		waitToast("请输入手机号码");
		type(reg, R.id.phone_edit, mobile);
		click(reg, R.id.getverkey);
		waitToast("消息发送成功");
		// Chooses a six-digit key that is certain to differ from the one the backend issued.
		type(reg, R.id.pwdedit, "000000".equals(backend.accounts.keys.get(mobile)) ? "111111" : "000000");
		click(reg, R.id.next_btn);
		waitToast("验证码输入错误");

		ForgetPwdStep1Activity lost = next(ForgetPwdStep1Activity.class, openLogin(), R.id.lostpwd);
		type(lost, R.id.phone_edit, "13800009999");
		click(lost, R.id.getverkey);
		waitToast("该手机号还未注册");
		// After the looper has run again, the same toast must still be the latest, so nothing
		// replaced it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("该手机号还未注册", ShadowToast.getTextOfLatestToast());

		// Opens the second registration step directly with the mobile extra, skipping the key
		// check.
		reg.startActivity(new Intent(reg, Reg2Activity.class).putExtra("mobile", mobile));
		Reg2Activity reg2 = next(Reg2Activity.class);
		type(reg2, R.id.nameedit, "郑二");
		type(reg2, R.id.pwdedit, "secret1");
		type(reg2, R.id.pwd2edit, "secret2");
		click(reg2, R.id.next_btn);
		waitToast("两次密码输入不一致");
	}
}
