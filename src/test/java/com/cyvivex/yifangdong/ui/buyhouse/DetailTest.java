/*
 * Exercises the house detail screen and the screens reached from it against the in-process
 * backend: favourites, comments and replies, reporting, feedback, full-screen pictures, and a call
 * about a listing whose landlord account is gone. Setup registers a new buyer, stores the selected
 * city, launches the tabbed main screen and keeps its current tab. Tests log in only when they
 * need an account, open house 1 through the helpers, and then check both the screens' text and
 * what the backend stored. The last test runs logged out to check the refusals each form makes
 * before sending.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivex.yifangdong.AppTestCase;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;
import com.cyvivex.yifangdong.ui.favorite.FavoriteActivity;
import com.cyvivex.yifangdong.ui.feedback.FeedbackActivity;
import com.cyvivex.yifangdong.util.PreferenceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DetailTest extends AppTestCase {

	/**
	 * Static counter shared by all test instances, so each buyer gets its own name and mobile
	 * suffix; the second run registers 买家2 with the suffix "0002".
	 */
	private static int count;
	private Map<String, Object> user;
	private TabActivity main;
	private Activity tab;

	@Before
	public void aBuyer() throws Exception {
		user = backend.accounts.register("买家" + ++count, "1360000" + String.format("%04d", count), "secret1");
		PreferenceUtil.commitString("selected_city", "北京市");
		PreferenceUtil.commitInt("selected_city_region", 110100);
		main = (TabActivity) launch().get();
		// The tab shown right after launch is kept; openDetail and the favourites button are both
		// used from it.
		tab = main.getCurrentActivity();
		groups();
	}

	private HouseDetailActivity1 openDetail() throws Exception {
		return openHouse(tab, 1);
	}

	private void logIn() throws Exception {
		logIn((String) user.get("mobile"), "secret1");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheHouseAndItsNewestComment() throws Exception {
		Map<String, Object> form = new HashMap<>();
		form.put("houseid", 1);
		form.put("content", "采光不错");
		backend.houses.addComment(form, user);
		HouseDetailActivity1 detail = openDetail();
		Map<String, Object> house = backend.houses.houses.get(1);
		assertEquals(house.get("viliagename"), text(detail, R.id.house_name_tv));
		assertEquals(house.get("price") + "万元", text(detail, R.id.house_price));
		// The comment block fills in after the screen is shown, so the count text is waited on
		// before the content and author are read.
		waitFor(() -> text(detail, R.id.comment_count_tv).equals("(1)"));
		assertEquals("采光不错", text(detail, R.id.commentor_content_tv));
		assertEquals(user.get("name"), text(detail, R.id.commentor_name_tv));
	}

	@Test
	public void favoursAndUnfavours() throws Exception {
		logIn();
		HouseDetailActivity1 detail = openDetail();
		click(detail, R.id.nav_favorite_ibtn);
		waitToast("收藏成功");
		// Favourites are kept on the backend's user map, so the toggle is checked by list
		// equality: [1] after the first click and empty after the second.
		assertEquals(List.of(1), user.get("favorites"));
		click(detail, R.id.nav_favorite_ibtn);
		waitToast("取消收藏成功");
		assertEquals(List.of(), user.get("favorites"));
	}

	@Test
	public void listsMyFavouritesAndRemovesOne() throws Exception {
		logIn();
		((List<Integer>) user.get("favorites")).add(1);
		click(tab, R.id.buyhouse_collect_ibtn);
		FavoriteActivity favorites = next(FavoriteActivity.class);
		// Pausing and then resuming makes the screen run its resume path again before the list is
		// checked.
		new Instrumentation().callActivityOnPause(favorites);
		new Instrumentation().callActivityOnResume(favorites);
		ViewGroup body = (ViewGroup) favorites.findViewById(R.id.body_layout);
		assertEquals(1, body.getChildCount());
		ListView list = (ListView) favorites.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Passing no recycled view builds a fresh row, so the test reads and clicks a row that is
		// not attached to the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(backend.houses.houses.get(1).get("viliagename"), ((TextView) row.findViewById(R.id.shl_name)).getText().toString());
		click(row.findViewById(R.id.favorite_ibtn));
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(List.of(), user.get("favorites"));
	}

	@Test
	public void commentsAndReplies() throws Exception {
		List<Map<String, Object>> comments = backend.houses.comments;
		backend.houses.addComment(Map.of("houseid", 1, "content", "小区安静吗？"), user);
		// Taken after the seeded comment, so the comment posted below lands at index before and
		// its reply at before + 1.
		int before = comments.size();
		// Counts the top-level comments on house 1, those whose commentid is 0, and adds one for
		// the comment this test posts. The thread list must show exactly that many rows.
		long threads = comments.stream().filter(c -> c.get("houseid").equals(1) && c.get("commentid").equals(0)).count() + 1;
		logIn();
		HouseDetailActivity1 detail = openDetail();
		click(detail, R.id.comment);
		DoCommentActivity write = next(DoCommentActivity.class);
		type(write, R.id.detail_reason, "离地铁近吗？");
		click(write, R.id.right_nav_ll);
		waitToast("评论成功");
		settle();
		waitFor(() -> text(detail, R.id.commentor_content_tv).equals("离地铁近吗？"));

		click(detail, R.id.more_comment_tv);
		CommentDetailActivity thread = next(CommentDetailActivity.class);
		ListView list = (ListView) thread.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == threads);
		// Clicking the first row makes it the thread the reply goes to; pressing Enter in the
		// reply box sends it.
		click(list.getAdapter().getView(0, null, list));
		EditText reply = (EditText) thread.findViewById(R.id.et_reply);
		reply.setText("很近，步行五分钟");
		reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> comments.size() == before + 2);
		// The reply's commentid must be the id of the comment posted just before it. Its
		// repliedname is the same user, who answers their own comment.
		assertEquals(comments.get(before).get("id"), comments.get(before + 1).get("commentid"));
		assertEquals(user.get("name"), comments.get(before + 1).get("repliedname"));
		waitFor(() -> list.getAdapter().getCount() == threads
				&& ((ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.reply_layout)).getChildCount() == 1);

		// a reply to the reply: the delete key takes back what was typed
		View replied = list.getAdapter().getView(0, null, list);
		click(((ViewGroup) replied.findViewById(R.id.reply_layout)).getChildAt(0).findViewById(R.id.reply_txt));
		reply.setText("好的");
		// Places the cursor after both characters, so one delete key removes only the last one.
		reply.setSelection(2);
		reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("好", reply.getText().toString());
		// the list reuses the row with a reply for the next thread, which has none
		assertEquals(0, ((ViewGroup) list.getAdapter().getView(1, replied, list).findViewById(R.id.reply_layout)).getChildCount());
	}

	@Test
	public void savesACommentAfterTheScreenIsLeft() throws Exception {
		logIn();
		click(openDetail(), R.id.comment);
		DoCommentActivity write = next(DoCommentActivity.class);
		type(write, R.id.detail_reason, "还能再便宜吗？");
		click(write, R.id.right_nav_ll);
		// Cancelling the latest dialog and destroying the screen before the response arrives
		// checks that the request still completes and its toast still shows.
		ShadowDialog.getLatestDialog().cancel();
		new Instrumentation().callActivityOnDestroy(write); // left before the reply came
		waitToast("评论成功");
	}

	@Test
	public void callsAboutAListingWithoutItsLandlordRecord() throws Exception {
		Map<String, Object> house = backend.houses.houses.get(2);
		// put returns the old owner, kept so the finally block can restore it. The house map
		// belongs to the shared backend, so leaving -1 would change later tests.
		Object landlord = house.put("userid", -1); // the landlord's account is gone
		try {
			click(openHouse(tab, 2), R.id.ll_call_landlord);
			CallLanlordActivity call = next(CallLanlordActivity.class);
			click(call, R.id.btn_calllandlord_call);
			next(AfterCalled.class);
			// The call screen is used again after AfterCalled has started; its not-connected entry
			// leads to the callback screen, which must still send and finish.
			click(call, R.id.lanlord_ll_unconnect);
			CallbackActivity callback = next(CallbackActivity.class);
			type(callback, R.id.et_callback_number, "13912345678");
			click(callback, R.id.btn_send);
			waitFor(callback::isFinishing);
		} finally {
			house.put("userid", landlord);
		}
	}

	/** Picks a reason in the picker that the report screen opens. */
	private static void chooseReason(Activity report, int index) {
		// The popup's second child holds the NumberPicker and its first child is clicked to
		// confirm. The value is set directly, so index must lie within the picker's range.
		click(report, R.id.choosereason);
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup content = (ViewGroup) picker.getContentView();
		((NumberPicker) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).setValue(index);
		click(content.getChildAt(0));
	}

	@Test
	public void reportsTheListing() throws Exception {
		logIn();
		HouseDetailActivity1 detail = openDetail();
		click(detail, R.id.hd_repbtn);
		ReportActivity report = next(ReportActivity.class);
		chooseReason(report, 4);
		type(report, R.id.detail_reason, "图片与实物不符");
		click(report, R.id.right_nav_ll);
		waitToast("举报成功");
		// The newest feedback entry is read; its content only has to end with the typed note, so
		// any text the screen puts before it is allowed.
		Map<String, Object> stored = backend.houses.feedback.get(backend.houses.feedback.size() - 1);
		assertEquals(user.get("id"), stored.get("userid"));
		assertTrue(String.valueOf(stored.get("content")).endsWith("图片与实物不符"));
	}

	private FeedbackActivity openFeedback() throws Exception {
		// Feedback is reached through the Mine tab, not from a detail screen.
		click(main, R.id.tab_mine_rl);
		click(main.getCurrentActivity(), R.id.mf_ll_advice_feedback);
		return next(FeedbackActivity.class);
	}

	@Test
	public void sendsFeedback() throws Exception {
		logIn();
		FeedbackActivity feedback = openFeedback();
		type(feedback, R.id.detail_reason, "希望增加地铁找房");
		click(feedback, R.id.submit);
		waitToast("感谢您的反馈!");
		Map<String, Object> stored = backend.houses.feedback.get(backend.houses.feedback.size() - 1);
		assertEquals(user.get("id"), stored.get("userid"));
		assertEquals("希望增加地铁找房", stored.get("content"));
	}

	@Test
	public void opensThePicturesFullScreen() throws Exception {
		HouseDetailActivity1 detail = openDetail();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
		click(pager.getChildAt(0));
		FullDrawActivity full = next(FullDrawActivity.class);
		// The images field is a comma-separated string passed to the full-screen activity
		// unchanged, and its pager must have one page per entry; "a,b,c" would give 3.
		assertEquals(backend.houses.houses.get(1).get("images"), full.getIntent().getStringExtra("imgs"));
		assertEquals(((String) backend.houses.houses.get(1).get("images")).split(",").length,
				((ViewPager) full.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void checksBeforeSending() throws Exception {
		// Runs logged out. Feedback and favouriting each toast and open the login screen. After
		// logging in, an empty comment is refused, and so is a report with no reason or no note.
		FeedbackActivity feedback = openFeedback();
		type(feedback, R.id.detail_reason, "希望增加地铁找房");
		click(feedback, R.id.submit);
		waitToast("您还未登录");
		next(LoginActivity.class);

		// Goes back to the buy tab, so the detail screen is opened from there again.
		click(main, R.id.tab_buy_rl);
		HouseDetailActivity1 detail = openDetail();
		click(detail, R.id.nav_favorite_ibtn);
		waitToast("您还未登录");
		next(LoginActivity.class);

		logIn();
		click(detail, R.id.comment);
		DoCommentActivity write = next(DoCommentActivity.class);
		click(write, R.id.right_nav_ll);
		waitToast("请输入你的评论内容");

		click(detail, R.id.hd_repbtn);
		ReportActivity report = next(ReportActivity.class);
		type(report, R.id.detail_reason, "图片与实物不符");
		click(report, R.id.right_nav_ll);
		waitToast("请先选择举报原因");
		chooseReason(report, 4);
		// A reason is now chosen but the note is cleared, so only the second report check can
		// fire.
		type(report, R.id.detail_reason, "");
		click(report, R.id.right_nav_ll);
		waitToast("请输入你要举报的其他原因说明");
	}
}
