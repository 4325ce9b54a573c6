/*
 * Collects the first page of a house listing (region, community, room layout, floor, orientation
 * and area) into a HouseInfo and passes it on to PubHouseStep2Activity under "housedetail". Most
 * fields are read-only EditTexts whose taps open OptionsPopupWindow pickers; each picker callback
 * writes the field text and sets a matching isset flag, and the next button checks those flags in
 * a fixed order. The community arrives as a CourtSearchEvent over EventBus after
 * SelectCourtActivity is opened with the chosen city. All pickers share the pwOptions field and
 * the options1Items/options2Items/options3Items lists, which each show method clears and refills
 * before setPicker. saveOptions parses the field texts back into numbers and option ids, so the
 * text formats the pickers write must stay parseable by it.
 */
package com.cyvivex.yifangdong.ui.sellhouse;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.pickerview.OptionsPopupWindow;
import com.pickerview.OptionsPopupWindow.OnOptionsSelectListener;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.HotCityResponse;
import com.cyvivex.yifangdong.bean.data.CourtInfo;
import com.cyvivex.yifangdong.bean.data.HotCity;
import com.cyvivex.yifangdong.bean.data.HouseExtra;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.bean.data.OptionDetal;
import com.cyvivex.yifangdong.bean.data.OptionItem;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.CourtSearchEvent;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.ui.buyhouse.SelectCourtActivity;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PubHouseStep1Activity extends BaseActivity {

	private EditText ph1_et_region, ph1_et_neighbor, ph1_et_house_style,
			ph1_et_floor, ph1_et_orientation, ph1_et_acreage;
	/**
	 * Set in onCreate and used as the Context when starting SelectCourtActivity.
	 */
	public static PubHouseStep1Activity instance;
	/**
	 * Edited in place by every picker and by saveOptions; it comes from the intent, or is a new
	 * HouseInfo when none can be read.
	 */
	private HouseInfo house;
	/**
	 * Filled from extra.town when editing, or from the second (city) level of the area picker;
	 * sent as "city" to SelectCourtActivity.
	 */
	private String selectedCity;// 记录选择的 市

	/**
	 * Each flag turns true once its field holds a value, and the next button checks them in turn.
	 * Only issetfloorcount is ever set back to false, by a rejected floor pick.
	 */
	private boolean issetArea = false;
	private boolean issetCourt = false;
	private boolean issetroomcount = false;
	private boolean issetfloorcount = false;
	private boolean isIssetface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pub_house_step1);
		// Needed so onEventMainThread receives the court choice; onDestroy unregisters.
		EventBus.getDefault().register(this);
		instance = this;
		// Must run before init, because init attaches listeners to the EditTexts that are looked
		// up here.
		initHouseData();
		initHeader();
		init();

	}

	private void initHouseData() {
		ph1_et_region = (EditText) findViewById(R.id.ph1_et_region);
		ph1_et_neighbor = (EditText) findViewById(R.id.ph1_et_neighbor);
		ph1_et_house_style = (EditText) findViewById(R.id.ph1_et_house_style);
		ph1_et_floor = (EditText) findViewById(R.id.ph1_et_floor);
		ph1_et_orientation = (EditText) findViewById(R.id.ph1_et_orientation);
		ph1_et_acreage = (EditText) findViewById(R.id.ph1_et_acreage);
		// TYPE_NULL keeps the keyboard from opening, so taps reach the pickers; the acreage field
		// stays typeable.
		ph1_et_region.setInputType(InputType.TYPE_NULL);
		ph1_et_neighbor.setInputType(InputType.TYPE_NULL);
		ph1_et_house_style.setInputType(InputType.TYPE_NULL);
		ph1_et_orientation.setInputType(InputType.TYPE_NULL);
		ph1_et_floor.setInputType(InputType.TYPE_NULL);

		// If there are no extras, or "housedetail" is absent and house.options throws, the catch
		// leaves a fresh HouseInfo and returns, so every field stays empty and every flag stays
		// false.
		try {
			house = (HouseInfo) this.getIntent().getExtras().get("housedetail");
			Trace.e("OPTION:#" + house.options);

		} catch (Exception e) {
			house = new HouseInfo();
			return;
		} // 获取intent 前一个页面的数据

		// HouseExtra is built from house and supplies the area, town, room, office, tolite and
		// face values shown below.
		HouseExtra extra = new HouseExtra(house);

		// 房楼地区
		ph1_et_region.setText(extra.area);
		ph1_et_region.setTextColor(getResources().getColor(R.color.default_black));
		selectedCity = extra.town;
		issetArea = true;
		// 小区名称
		ph1_et_neighbor.setText(house.viliagename);
		ph1_et_neighbor.setTextColor(getResources().getColor(R.color.default_black));
		issetCourt = true;
		// 几室几厅几卫
		ph1_et_house_style.setText(extra.room+"室"+extra.office+"厅"+extra.tolite+"卫");
		ph1_et_house_style.setTextColor(getResources().getColor(R.color.default_black));
		issetroomcount = true;
		// For floor 5 of 18 this shows "第5楼共18楼"; saveOptions reads 5 and 18 back with its digit
		// match.
		ph1_et_floor.setText("第" + house.floor + "楼共"+house.totalfloors+"楼");
		ph1_et_floor.setTextColor(getResources().getColor(R.color.default_black));
		issetfloorcount = true;
		// 房子朝向
		ph1_et_orientation.setText(extra.face);
		ph1_et_orientation.setTextColor(getResources().getColor(R.color.default_black));
		isIssetface = true;
		// 房子面积
		ph1_et_acreage.setText(String.valueOf(house.housesize));

	}

	private void initHeader() {
		findViewById(R.id.left_nav_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				PubHouseStep1Activity.this.finish();
			}
		});

		((TextView) findViewById(R.id.title_tv)).setText("发布房源");

		TextView right_nav_tv = (TextView) findViewById(R.id.right_nav_tv);
		right_nav_tv.setText("咨询客服");
		right_nav_tv.setTextSize(14);
		right_nav_tv.setTextColor(getResources().getColor(R.color.app_orange_text));
		right_nav_tv.setVisibility(View.VISIBLE);

		findViewById(R.id.right_nav_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only shows a toast; no support screen is opened.
				Util.showToast("点击了");
			}
		});
	}

	private void init() {

		ph1_et_region.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showAreaPicker(view);
			}
		});
		// 小区点击，-》小区选择
		ph1_et_neighbor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// SelectCourtActivity needs a city, which exists only once an area is set.
				if (!issetArea) {
					Util.showToast("请先选择地区");
				} else {
					Intent i = new Intent(instance, SelectCourtActivity.class);
					i.putExtra("city", selectedCity);
					startActivity(i);
				}
			}
		});
		ph1_et_house_style.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showRoomCount(view);
				// Clears focus after the popup opens, so no EditText stays highlighted behind it.
				clearFocus();
			}
		});
		ph1_et_floor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showfloorCount(view);
				clearFocus();
			}
		});
		ph1_et_orientation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showfaceView(view);
				clearFocus();
			}
		});

		findViewById(R.id.next_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checks run in order: area, court, room, floor, then non-empty area text.
				// Orientation is checked only after the area parses, so the first missing item is
				// the one reported.
				if (!issetArea) {
					Util.showToast("请先选择地区");
				} else if (!issetCourt) {
					Util.showToast("请选择小区名称");
				} else if (!issetroomcount) {
					Util.showToast("请选择几室几厅几卫");
				} else if (!issetfloorcount) {
					Util.showToast("请选择第几层，共几层");
				} else if (TextUtils.isEmpty(ph1_et_acreage.getText().toString())) {
					Util.showToast("请填写房屋面积");
				} else {
					// housesize is stored before the orientation check, so a parsed area stays on
					// house even when the toast stops the step. Text that is no number, such as
					// a lone ".", stops the step with a prompt.
					try {
						house.housesize = Double.valueOf(ph1_et_acreage.getText().toString());
					} catch (NumberFormatException e) {
						Util.showToast("请填写正确的房屋面积");
						ph1_et_acreage.requestFocus();
						return;
					}
					if (!isIssetface) {
						Util.showToast("请填写朝向信息");
					} else {
						// saveOptions runs before the extra is put, so the intent carries the
						// updated options, floor and totalfloors.
						saveOptions();
						Intent it = new Intent(PubHouseStep1Activity.this,
								PubHouseStep2Activity.class);
						it.putExtra("housedetail", house);
						startActivity(it);
					}
				}
			}
		});
	}

	// 小区搜索结果
	@Subscribe
	public void onEventMainThread(CourtSearchEvent event) {
		// Copies the chosen court's location, name and address into house and sets issetCourt,
		// which lets the next button pass its court check.
		CourtInfo info = event.info;

		house.lat = info.location.lat;
		house.lnt = info.location.lng;
		house.viliagename = new String(info.name);
		ph1_et_neighbor.setTextColor(getResources().getColor(R.color.default_black));
		ph1_et_neighbor.setText(info.name);
		issetCourt = true;
		house.address = info.address;

	}

	@Override
	protected void onDestroy() {
		// Pairs with the register in onCreate.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideSoftInput(IBinder token) {
		// Hides the keyboard for the given window token and puts the region field back to
		// TYPE_NULL.
		Util.hideSoftInput(this, token);
		ph1_et_region.setInputType(InputType.TYPE_NULL);
	}

	// 清除焦点
	private void clearFocus() {
		// getCurrentFocus returns null when nothing has focus, hence the check.
		View focusview = getCurrentFocus();
		if (focusview != null) {
			focusview.clearFocus();
		}
	}

	// 地区选择
	private void showAreaPicker(final View v) {
		// A new popup is built on each tap; loadLocalData refills the shared lists from DataCenter
		// city data.
		pwOptions = new OptionsPopupWindow(this);
		loadLocalData();

		// The area picker passes true as the fourth argument; the room, floor and orientation
		// pickers pass false.
		pwOptions.setPicker(options1Items, options2Items, options3Items, true);
		pwOptions.setLabels("", "", "");
		pwOptions.setSelectOptions(0, 0, 0);
		// 设置选择的三级单位
		pwOptions.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// The display lists may hold shortened names, so the full names are read from the
				// *Data lists at the same indices.
				String op1 = options1ItemsData.get(options1);
				String op2 = options2ItemsData.get(options1).get(option2);
				String op3 = options3ItemsData.get(options1).get(option2)
						.get(options3);
				String tx = op1 + " " + op2 + " " + op3;
				System.out.println("tx--->" + tx);
				// The second level is taken as the city and later sent to SelectCourtActivity.
				selectedCity = op2;
				ph1_et_region.setText(tx);
				ph1_et_region.setTextColor(getResources().getColor(R.color.default_black));
				issetArea = true;
				// Walks province, then city, then town by full name to find the town's divId. The
				// first match returns at once; if nothing matches, house.region keeps its old
				// value.
				List<HotCity> hotCities = DataCenter.getInstance().citys
						.mAdminDivision;
				for(HotCity p:hotCities){
					if(p.name.equals(op1)){
						for(HotCity c:p.subDivisions){
							if(c.name.equals(op2)){
								for(HotCity h:c.subDivisions){
									System.out.println("h.toString()--->"+h.toString());
									if(h.name.equals(op3)){
										house.region = h.divId;
										return;
									}
								}
							}
						}
					}
				}

			}
		});
		pwOptions.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Shared by all four pickers; each show method replaces it.
	 */
	OptionsPopupWindow pwOptions;
	/**
	 * Display lists fed to the picker, indexed [province], [province][city] and
	 * [province][city][town].
	 */
	private ArrayList<String> options1Items = new ArrayList<String>();
	private ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<ArrayList<ArrayList<String>>>();

	/**
	 * Full names parallel to the display lists, used to map picked indices back to real names.
	 */
	private ArrayList<String> options1ItemsData = new ArrayList<String>();
	private ArrayList<ArrayList<String>> options2ItemsData = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<ArrayList<String>>> options3ItemsData = new ArrayList<ArrayList<ArrayList<String>>>();

	/**
	 * 加载省市区数据
	 */
	private void loadLocalData() {
		// clearOptions empties the display lists before they are rebuilt.
		clearOptions();
		HotCityResponse response = DataCenter.getInstance().citys;
		// With no city data, the picker gets the emptied lists.
		if (null == response) {
			return;
		}
		if (null != response.mAdminDivision) {
			List<HotCity> mAdminDivision = response.mAdminDivision;// 省列表
			for (HotCity prov : mAdminDivision) {
				String provname = prov.name;
				// Names over five characters are cut to their first five. A seven-character
				// province shows five characters plus "..", while cities and towns get "..."
				// appended.
				if(provname.length()>5){
					provname = provname.substring(0, 5) +"..";
				}
				options1Items.add(provname);
				options1ItemsData.add(prov.name);
				ArrayList<String> options2Items_01 = new ArrayList<String>();
				ArrayList<String> options2Items_01Data = new ArrayList<String>();
				
				ArrayList<ArrayList<String>> options3Items_01 = new ArrayList<ArrayList<String>>();
				ArrayList<ArrayList<String>> options3Items_01Data = new ArrayList<ArrayList<String>>();
				List<HotCity> citylist = prov.subDivisions;
				for (HotCity city : citylist) {//市
					String cityname = city.name;
					if(cityname.length()>5){
						cityname = cityname.substring(0, 5) +"...";
					}
					options2Items_01.add(cityname);
					options2Items_01Data.add(city.name);
					
					ArrayList<String> options3Items_01_01 = new ArrayList<String>();
					ArrayList<String> options3Items_01_01Data = new ArrayList<String>();
					List<HotCity> townlist = city.subDivisions;
					for (HotCity town : townlist) {
						String townname = town.name;
						if(townname.length()>5){
							townname = townname.substring(0, 5) +"...";
						}
						options3Items_01_01.add(townname );
						options3Items_01_01Data.add(town.name);
					}
					// Each city's town list is nested under its province, giving the
					// [province][city][town] shape that setPicker takes.
					options3Items_01.add(options3Items_01_01);
					options3Items_01Data.add(options3Items_01_01Data);
				}
				options2Items.add(options2Items_01);
				options2ItemsData.add(options2Items_01Data);
				
				options3Items.add(options3Items_01);
				options3ItemsData.add(options3Items_01Data);

			}
		}
		
		
	}

	/**
	 * Empties only the three display lists.
	 */
	private void clearOptions() {
		options1Items.clear();
		options2Items.clear();
		options3Items.clear();
	}
	
	/**
	 * 室  选择方法
	 * @param v
	 */
	private void showRoomCount(final View v){
		pwOptions = new OptionsPopupWindow(this);
		clearOptions();
		//选项1  室
		for (int i = 1; i < 10; i++) {
			options1Items.add(i+"室");
		}
		//选项2   厅
		ArrayList<String> options2Items_01 = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			options2Items_01.add(i+"厅");
		}
		options2Items.add(options2Items_01);
		//选项3  卫生间
		ArrayList<ArrayList<String>> options3Items_01 = new ArrayList<ArrayList<String>>();
		ArrayList<String> options3Items_01_01 = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			options3Items_01_01.add(i+"卫");
		}
		options3Items_01.add(options3Items_01_01);
		options3Items.add(options3Items_01);
		
		pwOptions.setPicker(options1Items, options2Items, options3Items, false);
		pwOptions.setLabels("", "", "");
		pwOptions.setSelectOptions(0, 0, 0);
		pwOptions.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				
				
				// Picked indices (2, 1, 1) give "3室" + "1厅" + "1卫", so "3室1厅1卫".
				String tx =options1Items.get(options1)
						+ options2Items.get(0).get(option2)
						+ options3Items.get(0).get(0).get(options3);
				Trace.e(tx);
				ph1_et_house_style.setText(tx);
				ph1_et_house_style.setTextColor(getResources().getColor(R.color.default_black));
				issetroomcount = true;
			}
		});
		pwOptions.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}
	/**
	 * 楼层  选择方法
	 * @param v
	 */
	private void showfloorCount(final View v){
		pwOptions = new OptionsPopupWindow(this);
		clearOptions();
		//选项1  当前楼层
		for (int i = 1; i <= 100; i++) {
			options1Items.add("第  "+i+" 层");
		}
		//选项2   总楼层
		ArrayList<String> options2Items_01 = new ArrayList<String>();
		for (int i = 1; i <= 100; i++) {
			options2Items_01.add("共  "+i+" 层");
		}
		options2Items.add(options2Items_01);
		pwOptions.setPicker(options1Items, options2Items, false);
		pwOptions.setLabels("", "");
		pwOptions.setSelectOptions(0, 0);
		pwOptions.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// Both lists start at 1, so comparing indices compares floors. Floor 10 of total 8
				// means indices 9 and 7, which is rejected: the flag goes false and the old text
				// stays.
				if(option2<options1){
					Util.showToast("总层数小于当前层数");
					issetfloorcount = false;
				}else{
					// Writes text like "第  5 层共  18 层", from which saveOptions reads 5 and 18.
					String tx =options1Items.get(options1)
							+ options2Items.get(0).get(option2);
					ph1_et_floor.setText(tx);
					ph1_et_floor.setTextColor(getResources().getColor(R.color.default_black));
					issetfloorcount = true;
				}
				
			}
		});
		pwOptions.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}
	
	//选择朝向
	private void showfaceView(final View v){
		pwOptions = new OptionsPopupWindow(this);
		clearOptions();
		//加载朝向数据
		List<OptionItem> items = DataCenter.getInstance().getOptionDetal().getGroupByName("房屋朝向").getOptionItems();
		for(OptionItem item:items){
			options1Items.add(item.getName());
		}
		// A single column, so null is passed for the second and third levels.
		pwOptions.setPicker(options1Items, null,null, false);
		pwOptions.setLabels("", "", "");
		pwOptions.setSelectOptions(0, 0, 0);
		pwOptions.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				
				String tx =options1Items.get(options1);
				Trace.e(tx);
				ph1_et_orientation.setText(tx);
				ph1_et_orientation.setTextColor(getResources().getColor(R.color.default_black));
				isIssetface = true;
			}
		});
		pwOptions.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Rebuilds house.options as "室id;厅id;卫id;朝向id;" followed by whatever the old string held after
	 * its first match of four numbers, each followed by ";". The matched length is cut from the start of
	 * the old string, so the kept tail is the part this page does not edit.
	 */
	private void saveOptions() {
		OptionDetal opdetail = DataCenter.getInstance().getOptionDetal();
		// The user id is taken from DataCenter's current user info.
		house.userid = DataCenter.getInstance().getUserInfo().id;

		//房屋其他属性，部分不变，所以先获取原来的属性，再清除options，重新赋值
		String otherOption = "";
		if(house.options!=null){
			// For an old value "3;8;12;17;38;;53;", the match is "3;8;12;17;", so otherOption becomes
			// "38;;53;".
			// With no match, or with options null, nothing is kept.
			List<String> initoptions = Util.getMatch("(\\d+;){4}", house.options);
			if(initoptions!=null&&!initoptions.isEmpty()){
				otherOption = house.options.substring(initoptions.get(0).length());
			}
		}
		// The new string is built in the order room, hall, bathroom, orientation, then the kept
		// tail.
		house.options = "";
		//房间户型
		List<String> rooms = Util.getMatch("\\d+", ph1_et_house_style.getText()
				.toString());
		// The layout text "3室2厅1卫" matches as ["3", "2", "1"], and each digit string is looked up
		// by name in the 室, 厅 and 卫 groups.
		Trace.e("r1:"+rooms.get(0)+"r2:"+rooms.get(1)+"r3:"+rooms.get(2));
		house.options += opdetail.getGroupByName("室").geOptionItemByName(rooms.get(0)).getId()+";";
		house.options += opdetail.getGroupByName("厅").geOptionItemByName(rooms.get(1)).getId()+";";
		house.options += opdetail.getGroupByName("卫").geOptionItemByName(rooms.get(2)).getId()+";";
		
		// Picker text "第  5 层共  18 层" and prefilled "第5楼共18楼" both give 5 and 18 here.
		List<String> numbers = Util.getMatch("\\d+", ph1_et_floor.getText().toString());
		house.floor = Integer.valueOf(numbers.get(0));
		house.totalfloors = Integer.valueOf(numbers.get(1));
		//房屋朝向
		String derect = ph1_et_orientation.getText().toString();
		// The orientation is found by its shown name in group id 4, not by the "房屋朝向" group name
		// the picker used.
		OptionItem item = DataCenter.getInstance().getOptionDetal().getGroupById(4).geOptionItemByName(derect);
		house.options += item.getId()+";";
		// Appending the tail last restores the ids that this page does not edit.
		house.options += otherOption;		
	}

}
