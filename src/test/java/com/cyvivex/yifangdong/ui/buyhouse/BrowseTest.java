/*
 * Drives the buy tab's house list and map against the backend's houses: paging, sorting by total
 * price, narrowing by rooms, keyword and filters, choosing a city, map markers and searching for a
 * community. openList stores a city in the preferences, launches the app, waits for the option
 * groups, opens the list and waits for its first page. rows and waitForRows read the list's
 * adapter, and approved counts the backend houses with status 5 so results can be compared with
 * what the app shows. Popup choices, map taps and markers are reached through Robolectric's latest
 * popup window and reflection on BaiduMap's private fields.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.cyvivex.yifangdong.AppTestCase;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.HouseExtra;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.ui.common.SelectCityActivity;
import com.cyvivex.yifangdong.util.PreferenceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestCase {

	private ListView list;

	/** The buy tab's search, with a city chosen earlier. */
	private BuyHouseActivity openList(String city, int region) throws Exception {
		// Written before launch so the app starts with this city chosen.
		PreferenceUtil.commitString("selected_city", city);
		PreferenceUtil.commitInt("selected_city_region", region);
		Activity tab = ((TabActivity) launch().get()).getCurrentActivity();
		groups();
		click(tab, R.id.buyhouse_search_ibtn);
		BuyHouseActivity buy = next(BuyHouseActivity.class);
		list = (ListView) buy.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		settle();
		return buy;
	}

	private List<HouseInfo> rows() {
		List<HouseInfo> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((HouseInfo) list.getAdapter().getItem(i));
		return rows;
	}

	/** Waits for the list to reload after a change, until the rows fit. */
	private void waitForRows(java.util.function.Predicate<HouseInfo> fit) throws Exception {
		// Waits until the list holds rows and every row fits; then settle() and the check again
		// catch a late page that does not fit.
		waitFor(() -> !rows().isEmpty() && rows().stream().allMatch(fit));
		settle();
		assertTrue(rows().stream().allMatch(fit));
	}

	private static int approved(java.util.function.Predicate<Map<String, Object>> which) {
		// Counts the backend houses with status 5 that also match the filter.
		return (int) backend.houses.houses.values().stream().filter(h -> h.get("status").equals(5)).filter(which).count();
	}

	private static void choose(int position) {
		// Takes the latest popup, builds the view for the given row and clicks its text button.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView options = (ListView) popup.getContentView().findViewById(R.id.listView);
		click(options.getAdapter().getView(position, null, options).findViewById(R.id.text_btn));
	}

	@Test
	public void listsTheCitysHousesAndLoadsTheNextPage() throws Exception {
		openList("北京市", 110100);
		int inBeijing = approved(h -> h.get("region").toString().startsWith("1101"));
		// The first page holds 15 rows.
		assertEquals(15, list.getAdapter().getCount());
		HouseInfo first = rows().get(0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(first.viliagename, ((TextView) row.findViewById(R.id.house_name)).getText().toString());
		assertEquals(first.price + "万", ((TextView) row.findViewById(R.id.house_price)).getText().toString());
		assertTrue(rows().stream().allMatch(h -> h.address.startsWith("北京市")));

		// Scrolling to first visible 10 with 5 visible out of 15 reaches the end of the list,
		// which must load the remaining pages until every status-5 house in the city is listed.
		shadowOf(list).getOnScrollListener().onScroll(list, 10, 5, 15);
		waitFor(() -> list.getAdapter().getCount() == inBeijing);
	}

	@Test
	public void aHouseWithoutPhotosShowsNoPhotoOfAnother() throws Exception {
		// A house the server lists without photos, the cheapest, so it comes first by total price.
		Map<String, Object> bare = new HashMap<>(backend.houses.houses.get(1));
		// A copy of house 1 with no images and price 1, so it comes first when sorted by total
		// price.
		bare.put("images", "");
		bare.put("business", "五道口");
		bare.put("price", 1);
		backend.houses.add(bare);
		try {
			BuyHouseActivity buy = openList("北京市", 110100);
			click(buy, R.id.price_rank_line);
			// Option 1 sorts by total price, cheapest first.
			choose(1);
			waitFor(() -> !rows().isEmpty() && rows().get(0).id == (int) bare.get("id"));
			// Row 1 has photos: its view is built first and the test waits for its photo to load.
			View row = list.getAdapter().getView(1, null, list);
			ImageView photo = (ImageView) row.findViewById(R.id.img_view);
			waitFor(() -> photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.smallad_default);
			// Reusing that same view for row 0 must reset the image to the default, not keep row
			// 1's photo.
			list.getAdapter().getView(0, row, list);
			assertEquals(R.drawable.smallad_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
		} finally {
			// Removed in finally because the backend is shared with the tests that follow.
			backend.houses.houses.remove(bare.get("id"));
		}
	}

	@Test
	public void sortsByTotalPrice() throws Exception {
		BuyHouseActivity buy = openList("北京市", 110100);
		click(buy, R.id.price_rank_line);
		choose(1);
		waitFor(() -> {
			List<HouseInfo> rows = rows();
			for (int i = 1; i < rows.size(); i++)
				if (rows.get(i - 1).price > rows.get(i).price)
					return false;
			// Stops waiting only when the rows are in ascending price order and the full first
			// page of 15 is back.
			return rows.size() == 15;
		});
	}

	@Test
	public void narrowsByRoomsAndKeyword() throws Exception {
		BuyHouseActivity buy = openList("北京市", 110100);
		click(buy, R.id.house_style_line);
		choose(2);
		// Option 2 narrows to houses with two rooms.
		waitForRows(h -> new HouseExtra(h).room == 2);

		EditText search = (EditText) buy.findViewById(R.id.search_edit);
		click(search);
		search.setText("望京");
		// The search action on the keyboard starts the search with the text typed.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRows(h -> h.viliagename.equals("望京花园") && new HouseExtra(h).room == 2);
	}

	@Test
	public void filtersByPriceAndTag() throws Exception {
		BuyHouseActivity buy = openList("北京市", 110100);
		click(buy, R.id.choose_line);
		HouseFilterActivity filter = next(HouseFilterActivity.class);
		type(filter, R.id.sh_et_pricefrom, "300");
		type(filter, R.id.sh_et_priceto, "9000000000");
		type(filter, R.id.sh_et_acreagefrom, ".");
		click(filter, R.id.sh_btn_submit);
		// Checked without waiting: the toast shows at once and the filter screen stays open.
		assertEquals("请输入正确的价格和面积", ShadowToast.getTextOfLatestToast());
		assertFalse(filter.isFinishing());
		type(filter, R.id.sh_et_priceto, "900");
		type(filter, R.id.sh_et_acreagefrom, "");
		// Adds the tag that the rows must then carry as 满二年.
		click(filter, R.id.sh_btn_other1);
		click(filter, R.id.sh_btn_submit);
		assertTrue(filter.isFinishing());
		waitForRows(h -> h.price >= 300 && h.price <= 900 && new HouseExtra(h).gens.contains("满二年"));
		assertEquals(approved(h -> h.get("region").toString().startsWith("1101") && (int) h.get("price") >= 300
				&& (int) h.get("price") <= 900 && h.get("options").toString().matches("(\\d+;){5}[\\d,]*44.*")), rows().size());
	}

	@Test
	public void choosesACity() throws Exception {
		BuyHouseActivity buy = openList("北京市", 110100);
		click(buy, R.id.city_line);
		SelectCityActivity cities = next(SelectCityActivity.class);
		ListView pinned = (ListView) cities.findViewById(R.id.pinnedListView);
		waitFor(() -> pinned.getAdapter() != null && pinned.getAdapter().getCount() > 1);
		ListAdapter adapter = pinned.getAdapter();
		// Builds rows one at a time until clicking the matching row has finished the city screen.
		for (int i = 0; !cities.isFinishing(); i++) {
			View row = adapter.getView(i, null, pinned);
			TextView name = (TextView) row.findViewById(R.id.sub_text);
			if (name != null && name.getText().toString().equals("上海市"))
				click(row);
		}
		assertEquals("上海市", PreferenceUtil.getString("selected_city", ""));
		assertEquals(310100, PreferenceUtil.getInt("selected_city_region", 0));
		waitForRows(h -> h.address.startsWith("上海市"));
		assertEquals("上海市", ((TextView) buy.findViewById(R.id.city)).getText().toString());

		// The located city (the location setting's 北京市) is a hot city and in the cached provinces too.
		click(buy, R.id.city_line);
		SelectCityActivity again = next(SelectCityActivity.class);
		ListView loaded = (ListView) again.findViewById(R.id.pinnedListView);
		waitFor(() -> loaded.getAdapter() != null && loaded.getAdapter().getCount() > 1);
		// The located city's entry switches back to 北京市.
		click(again, R.id.city_cur);
		assertEquals("北京市", PreferenceUtil.getString("selected_city", ""));
		assertEquals(110100, PreferenceUtil.getInt("selected_city_region", 0));
		waitForRows(h -> h.address.startsWith("北京市"));
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> markers(BaiduMap map) {
		try {
			Field field = BaiduMap.class.getDeclaredField("markers");
			field.setAccessible(true);
			return (List<Marker>) field.get(map);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A tap on a marker, or else on the map, as the map hands it to the app. */
	private static void tap(BaiduMap map, Marker marker) throws Exception {
		Field field = BaiduMap.class.getDeclaredField("markerClickListener");
		field.setAccessible(true);
		((BaiduMap.OnMarkerClickListener) field.get(map)).onMarkerClick(marker);
	}

	private static void tap(BaiduMap map, LatLng point) throws Exception {
		Field field = BaiduMap.class.getDeclaredField("mapClickListener");
		field.setAccessible(true);
		((BaiduMap.OnMapClickListener) field.get(map)).onMapClick(point);
	}

	/**
	 * Finds a marker by the uid in its extra info; returns null if none has it.
	 */
	private static Marker marker(BaiduMap map, Object uid) {
		for (Marker m : markers(map))
			if (m.getExtraInfo().getString("uid").equals(uid))
				return m;
		return null;
	}

	@Test
	@Config(qualifiers = "w800dp-h1200dp")
	public void showsTheHousesOnTheMap() throws Exception {
		// The location properties are cleared in finally so later tests don't inherit them.
		System.setProperty("yifangdong.lat", "39.991");
		System.setProperty("yifangdong.lng", "116.337");
		try {
			BuyHouseActivity buy = openList("北京市", 110100);
			click(buy, R.id.modeswitch);
			BaiduMap map = ((MapView) buy.findViewById(R.id.bmapView)).getMap();
			waitFor(() -> map.getMapStatus().zoom == 16);
			settle();
			// Zooms out to 12 and taps the map's centre, after which the test expects four
			// markers.
			map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(12).build()));
			tap(map, map.getMapStatus().target);
			waitFor(() -> markers(map).size() == 4);
			settle();
			Marker haidian = marker(map, "d110108");
			// The district marker's nextlevel is 14, and tapping it must zoom the map to that
			// level.
			assertEquals(14, haidian.getExtraInfo().getInt("nextlevel"));

			tap(map, haidian);
			assertEquals(14, map.getMapStatus().zoom, 0);
			Object court = backend.houses.houses.get(1).get("uid");
			waitFor(() -> marker(map, court) != null);
			// A community marker has nextlevel 0; tapping it opens the popup of its houses.
			assertEquals(0, marker(map, court).getExtraInfo().getInt("nextlevel"));
			tap(map, marker(map, court));
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			TextView title = (TextView) popup.getContentView().findViewById(R.id.title_view);
			int inCourt = approved(h -> h.get("viliagename").equals("华清嘉园"));
			// The title must give the community's name and its number of status-5 houses.
			waitFor(() -> title.getText().toString().equals("华清嘉园，共" + inCourt + "套"));
			ListView houses = (ListView) popup.getContentView().findViewById(R.id.listview);
			assertEquals(inCourt, houses.getAdapter().getCount());
		} finally {
			System.clearProperty("yifangdong.lat");
			System.clearProperty("yifangdong.lng");
		}
	}

	@Test
	public void searchesACommunityOnTheMap() throws Exception {
		BuyHouseActivity buy = openList("北京市", 110100);
		click(buy, R.id.modeswitch);
		click(buy, R.id.search_edit);
		SelectCourtActivity courts = next(SelectCourtActivity.class);
		// The city goes to the community search in its intent.
		assertEquals("北京市", courts.getIntent().getCharSequenceExtra("city").toString());
		type(courts, R.id.search_edittext, "望京");
		ListView results = (ListView) courts.findViewById(R.id.listview);
		// Typing 望京 must give exactly one community.
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("望京花园", ((TextView) row.findViewById(R.id.name)).getText().toString());
		results.performItemClick(row, 0, 0);
		assertTrue(courts.isFinishing());

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView title = (TextView) popup.getContentView().findViewById(R.id.title_view);
		waitFor(() -> title.getText().toString().startsWith("望京花园，共"));
		assertFalse(buy.isFinishing());

		// A community whose only house still waits for review: the map service knows it, the list has no house.
		Map<String, Object> pending = new HashMap<>(backend.houses.houses.get(1));
		pending.put("viliagename", "待审小区");
		// Status 1 keeps the house out of the list's status-5 count, while the search still finds
		// its community.
		pending.put("status", 1);
		pending.put("business", "五道口");
		backend.houses.add(pending);
		try {
			click(buy, R.id.search_edit);
			SelectCourtActivity again = next(SelectCourtActivity.class);
			type(again, R.id.search_edittext, "待审");
			ListView found = (ListView) again.findViewById(R.id.listview);
			waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
			found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
			PopupWindow empty = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			settle();
			// The popup for that community must show no houses, and the buy screen must stay open.
			assertEquals(0, ((ListView) empty.getContentView().findViewById(R.id.listview)).getAdapter().getCount());
			assertFalse(buy.isFinishing());
		} finally {
			// Removed in finally because the backend is shared with the tests that follow.
			backend.houses.houses.remove(pending.get("id"));
		}
	}
}
