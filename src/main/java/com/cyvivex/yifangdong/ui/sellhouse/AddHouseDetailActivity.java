/*
 * Lets the user set a house's extra details: a type chosen from a picker, facility tags, general
 * tags and a free-text remark. The HouseInfo passed in as the "housedetail" extra seeds a
 * HouseExtra, whose type, gens and others preselect the screen. A tag's chosen state lives only in
 * its view's selected flag. On save, those flags and texts are turned into option ids through
 * DataCenter's OptionDetal groups and collected in an ExtraOption. That object is posted on the
 * default EventBus as an AddMoreDetailEvent, and the screen then closes.
 */
package com.cyvivex.yifangdong.ui.sellhouse;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pickerview.OptionsPopupWindow;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.Group;
import com.cyvivex.yifangdong.bean.data.HouseExtra;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.bean.data.OptionDetal;
import com.cyvivex.yifangdong.bean.data.OptionItem;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.AddMoreDetailEvent;
import com.cyvivex.yifangdong.ui.sellhouse.util.ExtraOption;
import com.cyvivex.yifangdong.util.Trace;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * @describe 房屋详细设置界面
 */
public class AddHouseDetailActivity extends Activity {
	private HouseInfo house;
	private HouseExtra houseExtra;
	/**
	 * Rebuilt from the views by setExtraOption, so the instance made in init is replaced before it
	 * is ever used.
	 */
	private ExtraOption exoption;
	private TextView type_text;
	/**
	 * Names of the type options in picker order, so a picked index maps back to its name.
	 */
	private ArrayList<String> options1Items = new ArrayList<String>();
	OptionsPopupWindow pwOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_house_detail);
		// Pans the window instead of resizing it when the keyboard opens, which keeps the focused
		// remark field visible.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		init();

	}

	private void init() {
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		type_text = (TextView) findViewById(R.id.hd_type);
		Bundle bd = getIntent().getExtras();
		exoption = new ExtraOption();
		if (bd != null) {
			// The house that was passed in; init and initViews read its options and remark, so
			// this extra is expected to be present.
			house = (HouseInfo) bd.get("housedetail");
			Trace.e("初始状态_houseOptions:" + house.options);
		}
		type_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showHouseTypeView(arg0);
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// Derives the preselected type and tag names from the house before the views are set up.
		houseExtra = new HouseExtra(house);
		Trace.e("houseOption:" + house.options);
		initViews();
	}

	private void initViews() {
		int i = 0;
		RelativeLayout root = (RelativeLayout) findViewById(R.id.equ_detail);
		// Clears every facility tag's selected flag first, so only the matches made below start
		// out selected.
		for (i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			v.setSelected(false);
		}
		for (i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// Each click flips the selected flag and swaps the background to match it; the flag is
			// what setExtraOption reads.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.isSelected()) {
						v.setBackgroundResource(R.drawable.short_tag);
						v.setSelected(false);
					} else {
						v.setBackgroundResource(R.drawable.short_tag_selected);
						v.setSelected(true);
					}
				}
			});

		}
		LinearLayout root1 = (LinearLayout) findViewById(R.id.detail);
		for (i = 0; i < root1.getChildCount(); i++) {
			View v = root1.getChildAt(i);
			v.setSelected(false);
		}
		for (i = 0; i < root1.getChildCount(); i++) {
			View v = root1.getChildAt(i);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.isSelected()) {
						v.setBackgroundResource(R.drawable.circle);
						v.setSelected(false);
					} else {
						v.setBackgroundResource(R.drawable.circle_selected);
						v.setSelected(true);
					}
				}
			});

		}
		Trace.e("设置房屋类型" + houseExtra.type);
		TextView type_tv = (TextView) findViewById(R.id.hd_type);
		type_tv.setTextColor(getResources().getColor(R.color.default_black));
		if (houseExtra.type != null)
			type_tv.setText(houseExtra.type);
		Trace.e("设置房屋概况");
		// General tags are matched by tagName, while the facility tags below are matched by their
		// trimmed text.
		for (i = 0; i < houseExtra.gens.size(); i++) {
			for (int j = 0; j < root1.getChildCount(); j++) {
				TextView tv = (TextView) root1.getChildAt(j);
				if (houseExtra.gens.get(i).equals(tagName(tv))) {
					Trace.e("设置房屋概况" + houseExtra.gens.get(i));
					tv.setSelected(true);
					tv.setBackgroundResource(R.drawable.circle_selected);
				}
			}
		}
		Trace.e("设置房屋的其他信息");
		for (i = 0; i < houseExtra.others.size(); i++) {
			for (int j = 0; j < root.getChildCount(); j++) {
				TextView tv = (TextView) root.getChildAt(j);

				String text = tv.getText().toString().trim();
				if (text.equals(houseExtra.others.get(i))) {
					Trace.e("设置房屋的其他信息" + houseExtra.others.get(i));
					tv.setSelected(true);
					tv.setBackgroundResource(R.drawable.short_tag_selected);
				}
			}
		}
		Trace.e("设置房屋的备注");
		// A remark is copied into the field only when it is not null.
		if (house.remark != null) {
			EditText et_remark = (EditText) findViewById(R.id.other_detail);
			et_remark.setText(house.remark);
			Trace.e("设置房屋的备注" + house.remark);
		}
	}

	/** A 房屋概况 tag's name: the button's two lines joined, "满二\n年" giving 满二年. */
	private static String tagName(TextView tv) {
		// Every child of the detail layout must hold two lines, since s[1] is read.
		String[] s = tv.getText().toString().split("\\n");
		return s[0] + s[1];
	}

	private void setExtraOption() {
		// A fresh ExtraOption is made on each call, so saving twice does not stack ids from an
		// earlier pass.
		exoption = new ExtraOption();
		OptionDetal opdetal = DataCenter.getInstance().getOptionDetal();
		// The type is set only when the type text is not empty, and that text must match an option
		// name in the 房屋类型 group exactly.
		if (type_text.getText().toString() != null
				&& !type_text.getText().toString().isEmpty()) {
			exoption.type = opdetal.getGroupByName("房屋类型")
					.geOptionItemByName(type_text.getText().toString()).getId();
		}
		exoption.remark = ((EditText) findViewById(R.id.other_detail))
				.getText().toString();
		RelativeLayout root = (RelativeLayout) findViewById(R.id.equ_detail);
		// Each selected facility tag's text is looked up in the 房屋设施 group and its id is added to
		// config; unselected tags add nothing.
		for (int i = 0; i < root.getChildCount(); i++) {
			TextView tv = (TextView) root.getChildAt(i);
			if (tv.isSelected()) {
				String tx = tv.getText().toString();
				OptionItem item = opdetal.getGroupByName("房屋设施")
						.geOptionItemByName(tx);
				exoption.config.add(item.getId());
			}
		}
		LinearLayout root2 = (LinearLayout) findViewById(R.id.detail);
		// Selected general tags go the same way, looked up through the 房屋概况 group by tagName, and
		// their ids are added to generals.
		for (int i = 0; i < root2.getChildCount(); i++) {
			TextView tv = (TextView) root2.getChildAt(i);
			if (tv.isSelected()) {
				OptionItem item = opdetal.getGroupByName("房屋概况")
						.geOptionItemByName(tagName(tv));
				exoption.generals.add(item.getId());
			}
		}
		Trace.e("额外的设置项目为" + exoption);
	}

	private void save() {
		// Reads the views into exoption before it is posted, so the event carries the current
		// selections.
		setExtraOption();

		// The result goes back to whatever subscribes to AddMoreDetailEvent, not through
		// setResult.
		EventBus.getDefault().post(new AddMoreDetailEvent(exoption));
		finish();
	}

	private void showHouseTypeView(View v) {
		// A new popup is made on every tap.
		pwOptions = new OptionsPopupWindow(this);
		// The list is cleared and refilled from the 房屋类型 group each time, so its indexes follow
		// the current option order.
		options1Items.clear();
		Group gr = null;

		gr = DataCenter.getInstance().getOptionDetal().getGroupByName("房屋类型");

		for (OptionItem s : gr.getOptionItems()) {
			options1Items.add(s.getName());
		}

		// Uses a single picker column: the second and third lists are null, and the wheel starts
		// at the first option.
		pwOptions.setPicker(options1Items, null, null, false);
		pwOptions.setLabels("", "", "");
		pwOptions.setSelectOptions(0, 0, 0);
		pwOptions
				.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						// Example: with options A, B and C, picking index 1 writes B into the type
						// field, which setExtraOption later maps to B's id.
						String tx = options1Items.get(options1);
						Trace.e(tx);
						type_text.setText(tx);
						type_text.setTextColor(getResources().getColor(
								R.color.default_black));
					}
				});
		pwOptions.showAtLocation(v, Gravity.BOTTOM, 0, 0);

	}
}
