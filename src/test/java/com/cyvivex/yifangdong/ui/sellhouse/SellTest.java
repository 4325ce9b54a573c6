/*
 * Robolectric tests of the sell tab: a seller publishes a house in three steps, then edits,
 * deletes and views it, and each step's input checks are exercised. @Before registers a fresh
 * seller on the backend, launches, loads the option groups, logs in and opens the sell tab, so
 * every test starts there. Helpers drive the screens in order: step1 fills the location and room
 * fields and returns step 2; step2 adds a title, a price and two camera photos; step3 adds ID and
 * certificate numbers and two certificate photos, then publishes. Photos are real JPEGs written
 * where the camera intent asks, kept in photos so the uploaded bytes can be compared with what the
 * backend stored.
 */
package com.cyvivex.yifangdong.ui.sellhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivex.yifangdong.AppTestCase;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.common.view.SellHouseListAdapter;
import com.cyvivex.yifangdong.ui.buyhouse.HouseDetailActivity;
import com.cyvivex.yifangdong.ui.buyhouse.SelectCourtActivity;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class SellTest extends AppTestCase {

	/**
	 * Static, so it keeps counting across tests and each seller gets a new name and phone; the
	 * first is 卖家1 with 13800000001.
	 */
	private static int count;
	private Map<String, Object> user;
	private TabActivity main;
	/** The photos taken, in the order taken: the app's files as it uploads them. */
	private final List<File> photos = new ArrayList<>();

	@Before
	public void aSellerOnTheSellTab() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The four-digit suffix gives an 11-digit number while count stays below 10000.
		user = backend.accounts.register("卖家" + ++count, "1380000" + String.format("%04d", count), "secret1");
		main = (TabActivity) launch().get();
		groups();
		logIn((String) user.get("mobile"), "secret1");
		click(main, R.id.tab_sell_rl);
	}

	/** The user's houses on the stand-in, oldest first. */
	private List<Map<String, Object>> mine() {
		return backend.houses.houses.values().stream()
				.filter(h -> h.get("userid").equals(user.get("id")) && !Integer.valueOf(1).equals(h.get("isdel")))
				.collect(Collectors.toList());
	}

	/** My listings once they show what the stand-in holds for the user. */
	private ListView listings(Activity step0) throws Exception {
		ListView list = (ListView) step0.findViewById(R.id.listview);
		// This waits on the count only, so it proves the list has caught up in size, not which
		// houses it shows.
		waitFor(() -> list.getAdapter().getCount() == mine().size());
		settle();
		return list;
	}

	/** The row of the house in My listings. */
	private static View row(ListView list, Object id) {
		List<HouseInfo> shown = ((SellHouseListAdapter) list.getAdapter()).getResults();
		// Rows are matched on HouseInfo.id, and getView gets no view to reuse, so the returned row
		// is built fresh and is not the one on screen.
		for (int i = 0; i < shown.size(); i++)
			if (id.equals(shown.get(i).id))
				return list.getAdapter().getView(i, null, list);
		throw new AssertionError("no row for house " + id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The tag among the group's views that reads this text (line breaks aside). */
	private static View tag(Activity a, int group, String text) {
		ViewGroup tags = (ViewGroup) a.findViewById(group);
		for (int i = 0; i < tags.getChildCount(); i++)
			if (((TextView) tags.getChildAt(i)).getText().toString().replace("\n", "").trim().equals(text))
				return tags.getChildAt(i);
		throw new AssertionError("no tag " + text);
	}

	/** Picks in the picker that the field opens, one index a wheel, then 确定. */
	private static void pick(Activity a, int field, int... indexes) {
		click(a, field);
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup content = (ViewGroup) picker.getContentView();
		// The picker's child 1 holds one NumberPicker per wheel and child 0 is 确定; wheel i gets
		// indexes[i], so floor indexes 4, 11 set the fifth floor of twelve.
		for (int i = 0; i < indexes.length; i++)
			((NumberPicker) ((ViewGroup) content.getChildAt(1)).getChildAt(i)).setValue(indexes[i]);
		click(content.getChildAt(0));
	}

	/** Adds a camera photo in the picture picker placed in parent: the upload view first, then the grid's add tile. */
	private void takePhoto(Activity a, int parent) throws Exception {
		View picker = a.findViewById(parent);
		GridView grid = (GridView) picker.findViewById(R.id.gridView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the screen draws the grid
		// Once a photo exists the grid shows, and its last item is the add tile: with two photos
		// the count is 3 and the tile is item 2.
		if (grid.getVisibility() == View.VISIBLE) {
			int add = grid.getAdapter().getCount() - 1;
			grid.performItemClick(grid.getChildAt(add), add, 0);
		} else {
			click(picker.findViewById(R.id.pickimg));
		}
		// Item 0 of the chooser is the camera, as the capture intent checked below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// Taking the same intent from the application's queue keeps it from satisfying the later
		// wait in sent().
		assertEquals(camera, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A real 64×48 JPEG goes into the file the app gave the camera. The hue photos.size()*0.2
		// runs 0, 0.2, 0.4 and so on, so each photo's bytes differ and assertPictures can tell
		// them apart.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics paint = image.getGraphics();
		paint.setColor(Color.getHSBColor(photos.size() * 0.2f, 0.5f, 0.9f)); // each photo its own
		paint.fillRect(0, 0, 64, 48);
		ImageIO.write(image, "jpg", photo);
		// The result carries no data, so the photo reaches the app only through the output file.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		photos.add(photo);
		Thread.sleep(5); // the next photo's file is named by the time
	}

	private PubHouseStep2Activity step1() throws Exception {
		// The room wheel starts at 1 and the hall and bath wheels at 0, so indexes 2, 1, 1 give
		// 3室1厅1卫 and 6, 2, 1 give 7室2厅1卫.
		return step1(2, 1, 1);
	}

	/** Step 1 of a new house: 北京 北京市 海淀区, 华清嘉园, the rooms picked (3室1厅1卫 by default), 第5层共12层, 南, 88.5平米. */
	private PubHouseStep2Activity step1(int... rooms) throws Exception {
		click(main.getCurrentActivity(), R.id.ph0_addmore);
		PubHouseStep1Activity step1 = next(PubHouseStep1Activity.class);
		pick(step1, R.id.ph1_et_region, 0, 0, 3);
		click(step1, R.id.ph1_et_neighbor);
		SelectCourtActivity court = next(SelectCourtActivity.class);
		type(court, R.id.search_edittext, "华清");
		ListView found = (ListView) court.findViewById(R.id.listview);
		// Matches appear only later, so the test waits for at least one and then takes the first.
		waitFor(() -> found.getAdapter().getCount() > 0);
		found.performItemClick(null, 0, 0);
		// Choosing a match finishes the search screen and fills step 1's neighbourhood field.
		assertTrue(court.isFinishing());
		pick(step1, R.id.ph1_et_house_style, rooms);
		pick(step1, R.id.ph1_et_floor, 4, 11);
		// Index 1 is 南; editsAHouse picks 0, which changes option 18 to 17.
		pick(step1, R.id.ph1_et_orientation, 1);
		type(step1, R.id.ph1_et_acreage, "88.5");
		click(step1, R.id.next_btn);
		return next(PubHouseStep2Activity.class);
	}

	/** 添加更多房屋信息 on step 2: 公寓, 满二年 and 唯一住房, 暖气 and 电梯, a remark. */
	private static void moreDetails(PubHouseStep2Activity step2) throws Exception {
		click(step2, R.id.addmoredetail);
		AddHouseDetailActivity more = next(AddHouseDetailActivity.class);
		pick(more, R.id.hd_type, 1);
		assertEquals("公寓", text(more, R.id.hd_type));
		click(tag(more, R.id.detail, "满二年"));
		click(tag(more, R.id.detail, "唯一住房"));
		click(tag(more, R.id.equ_detail, "暖气"));
		click(tag(more, R.id.equ_detail, "电梯"));
		type(more, R.id.other_detail, "南北通透，近地铁");
		click(more, R.id.save);
		// save closes the detail screen and returns to step 2.
		assertTrue(more.isFinishing());
	}

	/** Step 2: title, price, two photos; then step 3. */
	private PubHouseStep3Activity step2(PubHouseStep2Activity step2) throws Exception {
		type(step2, R.id.title_text, "华清嘉园 3室 南向");
		type(step2, R.id.money_text, "650");
		takePhoto(step2, R.id.pick_parent);
		takePhoto(step2, R.id.pick_parent);
		click(step2, R.id.next_btn);
		return next(PubHouseStep3Activity.class);
	}

	/** Step 3: ID number, certificate number, the two certificate photos, 立即发布; returns the house the stand-in then holds. */
	private Map<String, Object> step3(PubHouseStep3Activity step3) throws Exception {
		// The new house is read at index before, which holds only while mine() lists the newest
		// house last.
		int before = mine().size();
		type(step3, R.id.idcardtext, "110108199001011234");
		type(step3, R.id.et_housecard, "京房权证海字第012345号");
		takePhoto(step3, R.id.pickidentity);
		takePhoto(step3, R.id.pickowner);
		click(step3, R.id.pubnow);
		sent();
		assertEquals(before + 1, mine().size());
		return mine().get(before);
	}

	/** Waits until step 3 has sent everything and opens My listings again. */
	private static void sent() throws Exception {
		// peek leaves the intent queued for the next(...) call that follows; it is the first
		// activity started after the camera intents were taken.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	private Map<String, Object> publish() throws Exception {
		return step3(step2(step1()));
	}

	/** The photos of one group of the house's images, as the stand-in keeps them, in any order (they go up side by side). */
	private static List<String> pictures(Map<String, Object> house, int group) {
		List<String> found = new ArrayList<>();
		// images holds groups split by ';', each a comma list of file ids. The added space keeps a
		// trailing empty group that split would drop: "1,2;3;" gives two parts, while "1,2;3; "
		// gives three, the last trimmed to nothing and skipped.
		for (String id : ((String) house.get("images") + " ").split(";")[group].trim().split(","))
			if (!id.isEmpty())
				found.add(Base64.getEncoder().encodeToString(backend.files.get(Integer.parseInt(id))));
		// Sorting here and in assertPictures makes the comparison ignore upload order.
		Collections.sort(found);
		return found;
	}

	private static void assertPictures(List<File> expected, Map<String, Object> house, int group) throws Exception {
		List<String> taken = new ArrayList<>();
		for (File f : expected)
			taken.add(Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
		Collections.sort(taken);
		assertEquals(taken, pictures(house, group));
	}

	@Test
	public void publishesAHouseInThreeSteps() throws Exception {
		Map<String, Object> house = publish();
		assertEquals("华清嘉园", house.get("viliagename"));
		assertEquals(110108, house.get("region"));
		assertEquals("华清嘉园 3室 南向", house.get("title"));
		assertEquals(650, house.get("price"));
		assertEquals(88.5, house.get("housesize"));
		assertEquals(5, house.get("floor"));
		assertEquals(12, house.get("totalfloors"));
		// The options string doubles as the failure message; 18 is 南.
		assertTrue((String) house.get("options"), ((String) house.get("options")).startsWith("3;8;13;18;"));
		assertEquals("110108199001011234", house.get("idcard"));
		assertEquals("京房权证海字第012345号", house.get("housecard"));
		// A new house has status 1, shown as 审核中 with no edit button; tests set status 5 to get
		// 审核通过 and editing.
		assertEquals(1, house.get("status"));
		// Groups do not follow the order the photos were taken: group 0 holds the two step-2
		// photos, group 1 the owner certificate (photo 3) and group 2 the identity photo (photo
		// 2).
		assertPictures(photos.subList(0, 2), house, 0);
		assertPictures(photos.subList(3, 4), house, 1);
		assertPictures(photos.subList(2, 3), house, 2);

		ListView list = listings(next(PubHouseStep0Activity.class));
		View row = row(list, house.get("id"));
		assertEquals("华清嘉园", text(row, R.id.shl_name));
		assertEquals("650万元", text(row, R.id.shl_price));
		assertEquals("审核中", text(row, R.id.status));
		assertEquals(View.GONE, row.findViewById(R.id.shl_edit).getVisibility());
	}

	@Test
	public void editsAHouse() throws Exception {
		PubHouseStep2Activity publishing = step1();
		moreDetails(publishing);
		Map<String, Object> house = step3(step2(publishing));
		house.put("status", 5); // the review approves it
		int houses = mine().size();
		ListView list = listings(next(PubHouseStep0Activity.class));
		assertEquals("审核通过", text(row(list, house.get("id")), R.id.status));
		click(row(list, house.get("id")).findViewById(R.id.shl_edit));
		PubHouseStep1Activity step1 = next(PubHouseStep1Activity.class);
		// Step 1 shows the region joined with no spaces and the floor as 第5楼共12楼, unlike the
		// detail page's 第5层，共12层.
		assertEquals("北京北京市海淀区", text(step1, R.id.ph1_et_region));
		assertEquals("华清嘉园", text(step1, R.id.ph1_et_neighbor));
		assertEquals("3室1厅1卫", text(step1, R.id.ph1_et_house_style));
		assertEquals("第5楼共12楼", text(step1, R.id.ph1_et_floor));
		assertEquals("南", text(step1, R.id.ph1_et_orientation));
		assertEquals("88.5", text(step1, R.id.ph1_et_acreage));
		type(step1, R.id.ph1_et_acreage, "92.5");
		// Orientation index 0 replaces option 18 with 17 in the saved options.
		pick(step1, R.id.ph1_et_orientation, 0);
		click(step1, R.id.next_btn);

		PubHouseStep2Activity step2 = next(PubHouseStep2Activity.class);
		assertEquals("华清嘉园 3室 南向", text(step2, R.id.title_text));
		// Two house photos plus the add tile.
		assertEquals(3, ((GridView) step2.findViewById(R.id.gridView)).getAdapter().getCount());
		type(step2, R.id.money_text, "680");
		click(step2, R.id.addmoredetail);
		AddHouseDetailActivity more = next(AddHouseDetailActivity.class);
		// Details saved earlier come back selected.
		assertTrue(tag(more, R.id.detail, "满二年").isSelected());
		click(more, R.id.save);
		click(step2, R.id.next_btn);
		// ignore leaves step 3 without new certificates; the house is updated in place, so the
		// count below is unchanged.
		click(next(PubHouseStep3Activity.class), R.id.ignore);
		sent();
		assertEquals(houses, mine().size());
		assertEquals(680, house.get("price"));
		assertEquals(92.5, house.get("housesize"));
		// After 17 come the 公寓 type and the tags from moreDetails, with several picks in one group
		// joined by commas.
		assertEquals("3;8;13;17;39;44,46;48,51;", house.get("options"));
		assertEquals("南北通透，近地铁", house.get("remark"));
		assertEquals(5, house.get("status"));
		assertPictures(photos.subList(0, 2), house, 0);
		assertPictures(photos.subList(3, 4), house, 1);
		assertPictures(photos.subList(2, 3), house, 2);
		list = listings(next(PubHouseStep0Activity.class));
		assertEquals("680万元", text(row(list, house.get("id")), R.id.shl_price));
	}

	@Test
	public void editsAgainAfterAFailedDownload() throws Exception {
		Map<String, Object> house = publish();
		house.put("status", 5);
		// store returns the new file's id, so late is the id the next stored file will get, and
		// the list names a file that does not exist yet.
		int late = backend.files.store(new byte[0]) + 1; // a photo that the server has only on the second try
		house.put("images", late + "," + house.get("images"));
		ListView list = listings(next(PubHouseStep0Activity.class));
		click(row(list, house.get("id")).findViewById(R.id.shl_edit));
		waitToast("图片下载失败，请重试");
		// The failure closes the waiting dialog and opens no step 1.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		settle(); // the other photos arrive
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// Storing photo 0's bytes now fills that id, as the assertion confirms.
		assertEquals(late, backend.files.store(Files.readAllBytes(photos.get(0).toPath())));
		PubHouseStep1Activity step1 = null;
		for (int i = 0; i < 2; i++) { // the second time after going back from step 1
			click(row(list, house.get("id")).findViewById(R.id.shl_edit));
			step1 = next(PubHouseStep1Activity.class);
		}
		click(step1, R.id.next_btn);
		PubHouseStep2Activity step2 = next(PubHouseStep2Activity.class);
		// Three photos, the late one included, plus the add tile.
		assertEquals(4, ((GridView) step2.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	@Test
	public void deletesAHouse() throws Exception {
		Map<String, Object> house = publish();
		house.put("status", 5);
		ListView list = listings(next(PubHouseStep0Activity.class));
		int shown = list.getAdapter().getCount();
		click(row(list, house.get("id")).findViewById(R.id.shl_delete));
		// confirm_button sits in the app's own confirmation dialog.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		waitToast("删除成功");
		// Deleting marks the house with isdel 1 rather than removing it, so mine() drops it.
		assertEquals(1, house.get("isdel"));
		waitFor(() -> list.getAdapter().getCount() == shown - 1);
		for (HouseInfo h : ((SellHouseListAdapter) list.getAdapter()).getResults())
			assertNotEquals(house.get("id"), h.id);
	}

	@Test
	public void addsMoreDetails() throws Exception {
		PubHouseStep2Activity step2 = step1();
		moreDetails(step2);
		Map<String, Object> house = step3(step2(step2));
		assertEquals("3;8;13;18;39;44,46;48,51;", house.get("options"));
		assertEquals("南北通透，近地铁", house.get("remark"));
	}

	@Test
	public void showsMyOwnListing() throws Exception {
		PubHouseStep2Activity step2 = step1(6, 2, 1);
		// Step 2 receives step 1's choices as a HouseInfo; other room and hall counts change the
		// first two option ids, 27;9 against 3;8.
		assertTrue(((HouseInfo) step2.getIntent().getSerializableExtra("housedetail")).options.startsWith("27;9;13;"));
		Map<String, Object> house = step3(step2(step2));
		house.put("status", 5);
		ListView list = listings(next(PubHouseStep0Activity.class));
		click(row(list, house.get("id")));
		HouseDetailActivity detail = next(HouseDetailActivity.class);
		assertEquals(house.get("id"), detail.info.id);
		ListView page = (ListView) detail.findViewById(R.id.comment_simply_list2);
		// Item 0 of the detail list is the house's header row.
		View top = page.getAdapter().getView(0, null, page);
		assertEquals("华清嘉园", text(top, R.id.name));
		assertEquals("华清嘉园 3室 南向", text(top, R.id.detail_desc));
		assertEquals("650万元", text(top, R.id.hd_price));
		assertEquals("北京北京市海淀区", text(top, R.id.text_1));
		assertEquals("第5层，共12层", text(top, R.id.text_2));
		assertEquals("7室2厅1卫", text(top, R.id.text_3));
		assertEquals("南", text(top, R.id.text_4));
		// On the owner's own listing the edit button shows and the favourite button does not.
		assertEquals(View.VISIBLE, top.findViewById(R.id.edit_btn).getVisibility());
		assertEquals(View.GONE, top.findViewById(R.id.hd_iv_favorite).getVisibility());
	}

	/** On my own listing's detail, 编辑 opens the editor with the house's photos, each once, after a photo failed to come too. */
	@Test
	public void editsFromTheDetail() throws Exception {
		Map<String, Object> house = publish();
		house.put("status", 5);
		int late = backend.files.store(new byte[0]) + 1; // a photo that the server has only on the second try
		house.put("images", late + "," + house.get("images"));
		for (int i = 0; i < 12; i++)
			backend.houses.addComment(Map.of("houseid", house.get("id"), "content", "第" + i + "条"), user);
		click(row(listings(next(PubHouseStep0Activity.class)), house.get("id")));
		HouseDetailActivity detail = next(HouseDetailActivity.class);
		ListView page = (ListView) detail.findViewById(R.id.comment_simply_list2);
		waitFor(() -> page.getAdapter().getCount() == 13);
		for (int i = 0; i < 6; i++)
			page.scrollListBy(300); // the header scrolls away, comments come up
		// The header row is built anew by getView, since the one on screen has scrolled off.
		View edit = page.getAdapter().getView(0, null, page).findViewById(R.id.edit_btn);
		click(edit);
		waitToast("图片下载失败，请重试");
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertEquals(late, backend.files.store(Files.readAllBytes(photos.get(0).toPath())));
		PubHouseStep1Activity step1 = null;
		for (int i = 0; i < 2; i++) { // the second time after going back from step 1
			click(edit);
			step1 = next(PubHouseStep1Activity.class);
		}
		click(step1, R.id.next_btn);
		assertEquals(4, ((GridView) next(PubHouseStep2Activity.class).findViewById(R.id.gridView)).getAdapter().getCount());
	}

	@Test
	public void checksEachStep() throws Exception {
		click(main.getCurrentActivity(), R.id.ph0_addmore);
		PubHouseStep1Activity step1 = next(PubHouseStep1Activity.class);
		click(step1, R.id.next_btn);
		// Checks run in order: the region first, then the neighbourhood.
		waitToast("请先选择地区");
		pick(step1, R.id.ph1_et_region, 0, 0, 3);
		click(step1, R.id.next_btn);
		waitToast("请选择小区名称");
		pick(step1, R.id.ph1_et_floor, 9, 4);
		// Floor index 9 with total index 4 means floor 10 of 5, so the pick is refused and the
		// field stays empty.
		waitToast("总层数小于当前层数");
		assertEquals("", text(step1, R.id.ph1_et_floor));

		PubHouseStep2Activity step2 = step1();
		// Step 1 is still alive behind step 2 and is reached through its static instance.
		PubHouseStep1Activity filled = PubHouseStep1Activity.instance;
		type(filled, R.id.ph1_et_acreage, ".");
		click(filled, R.id.next_btn);
		waitToast("请填写正确的房屋面积");
		// This title is 22 characters; the next one, at 21, passes the length check.
		type(step2, R.id.title_text, "华清嘉园三室一厅南北通透精装修满五唯一近地铁");
		type(step2, R.id.money_text, "650");
		click(step2, R.id.next_btn);
		waitToast("标题不能超过21字");
		type(step2, R.id.title_text, "华清嘉园三室一厅南北通透精装修满五唯一近地");
		type(step2, R.id.money_text, "650.5");
		click(step2, R.id.next_btn);
		waitToast("请将价格设定为整数");
		type(step2, R.id.money_text, "650");
		takePhoto(step2, R.id.pick_parent);
		GridView grid = (GridView) step2.findViewById(R.id.gridView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// One photo and the add tile give 2 items; tapping the photo asks whether to remove it.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)); // 取消: it stays
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)); // 确认: it goes
		// With no photos left the grid is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, grid.getVisibility());
		click(step2, R.id.next_btn);
		waitToast("请上传房屋图片");
		// Nothing was started, so step 3 never opened.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}
}
