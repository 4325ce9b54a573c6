/*
 * Edits a house search filter: price and area ranges typed into four fields, plus toggle buttons
 * for extra house features, prefilled from a SearchHouseRequest passed in the intent. Button state
 * lives in otherFlag, one Boolean per feature label, and the chosen labels are mirrored in others.
 * clickTag, the reset button and initMessage keep both lists and the button colors in step.
 * doSearch turns the labels into option ids, copies the parsed fields into searchHouseRequest2,
 * posts it on the EventBus and closes the screen. Reset posts a request with cleared flags but
 * keeps the screen open.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.SearchHouseRequest;
import com.cyvivex.yifangdong.bean.data.Group;
import com.cyvivex.yifangdong.bean.data.OptionItem;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class HouseFilterActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Only the first other.length ids are looked up, so three of these eight buttons are shown and
	 * used.
	 */
	private int[] buttonsId = { R.id.sh_btn_other1, R.id.sh_btn_other2,
			R.id.sh_btn_other3, R.id.sh_btn_other4, R.id.sh_btn_other5,
			R.id.sh_btn_other6, R.id.sh_btn_other7, R.id.sh_btn_other8 };
	private Button sh_btn_other1, sh_btn_other2, sh_btn_other3, sh_btn_other4,
			sh_btn_other5, sh_btn_other6, sh_btn_other7, sh_btn_other8,
			sh_btn_other9, sh_btn_other10, sh_btn_other11, sh_btn_other12,
			sh_btn_other13, sh_btn_other14, sh_btn_other15;

	/**
	 * This array is built while the Button fields are still null, so every slot starts null.
	 * initFlags fills slots 0 to 2 with the buttons found in the layout.
	 */
	private Button[] buttons = new Button[] { sh_btn_other1, sh_btn_other2,
			sh_btn_other3, sh_btn_other4, sh_btn_other5, sh_btn_other6,
			sh_btn_other7, sh_btn_other8, sh_btn_other9, sh_btn_other10,
			sh_btn_other11, sh_btn_other12, sh_btn_other13, sh_btn_other14,
			sh_btn_other15 };

	/**
	 * The order of these labels fixes each button's tag and its index in otherFlag. doSearch
	 * matches these labels against option names.
	 */
	private String[] other = { "满二", "唯一", "产权在手" };

	private List<Boolean> otherFlag = new ArrayList<Boolean>();

	private List<String> others = new ArrayList<String>();

	private SearchHouseRequest searchHouseRequest2;

	private EditText sh_et_pricefrom, sh_et_priceto, sh_et_acreagefrom,
			sh_et_acreageto;
	private Button sh_btn_submit, sh_btn_reset;

	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_search_house);
		super.onCreate(savedInstanceState);

		// init must run before initMessage, which writes into the views and buttons that init and
		// initFlags look up.
		init();
		initMessage();
	}

	private void init() {
		setTitle("筛选");

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		sh_et_pricefrom = (EditText) findViewById(R.id.sh_et_pricefrom);
		sh_et_priceto = (EditText) findViewById(R.id.sh_et_priceto);

		sh_et_acreagefrom = (EditText) findViewById(R.id.sh_et_acreagefrom);
		sh_et_acreageto = (EditText) findViewById(R.id.sh_et_acreageto);

		sh_btn_submit = (Button) findViewById(R.id.sh_btn_submit);
		sh_btn_reset = (Button) findViewById(R.id.sh_btn_reset);

		sh_et_priceto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Search runs on the IME search action or on the Enter key. Returning true consumes
				// the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					imm.hideSoftInputFromWindow(
							sh_et_priceto.getWindowToken(), 0);
					doSearch();
					return true;

				}
				return false;
			}
		});

		sh_et_acreageto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					imm.hideSoftInputFromWindow(sh_et_acreageto
							.getWindowToken(), 0);
					doSearch();
					return true;

				}
				return false;
			}
		});

		sh_btn_submit.setOnClickListener(this);
		sh_btn_reset.setOnClickListener(this);

		initFlags();

		searchHouseRequest2 = new SearchHouseRequest();

	}

	@Override
	protected void onDestroy() {
		imm.hideSoftInputFromWindow(sh_et_acreageto.getWindowToken(), 0);
		super.onDestroy();

	}

	// 初始化flags
	private void initFlags() {
		// Rebuilds the flags as all false, one per label, and tags each button with its index for
		// clickTag.
		otherFlag = new ArrayList<Boolean>();
		for (int i = 0; i < other.length; i++) {
			buttons[i] = (Button) findViewById(buttonsId[i]);
			buttons[i].setTag(i);
			buttons[i].setText(other[i]);
			buttons[i].setVisibility(View.VISIBLE);
			otherFlag.add(false);
		}
	}

	// 初始化购房信息
	private void initMessage() {
		SearchHouseRequest searchHouseRequest1 = (SearchHouseRequest) getIntent()
				.getSerializableExtra("searchHouseRequest");
		if (searchHouseRequest1 != null) {

			pricefrom = searchHouseRequest1.houseCondition.minPrice;
			priceto = searchHouseRequest1.houseCondition.maxPrice;

			acreagefrom = searchHouseRequest1.houseCondition.minhousesize;
			acreageto = searchHouseRequest1.houseCondition.maxhousesize;

			// The incoming flags replace the fresh list. A true at index i marks button i in red
			// and adds its label to others.
			otherFlag = searchHouseRequest1.otherFlag;

			setDefaultText(sh_et_pricefrom, pricefrom);
			setDefaultText(sh_et_priceto, priceto);

			// Areas are shown cut to whole numbers, so 89.5 appears as "89".
			setDefaultText(sh_et_acreagefrom, (int) acreagefrom);
			setDefaultText(sh_et_acreageto, (int) acreageto);

			others.clear();
			if (otherFlag != null) {
				for (int i = 0; i < otherFlag.size(); i++) {
					if (otherFlag.get(i)) {

						buttons[i]
								.setBackgroundResource(R.drawable.red_button_background);
						buttons[i].setTextColor(getResources().getColor(
								R.color.default_white));
						others.add(buttons[i].getText().toString());
					}
				}
			} else {
				initFlags();
			}

		}
	}

	private void setDefaultText(
			EditText editText, int i) {
		// A negative bound shows as an empty field: -1 clears it, while 0 prints "0".
		if (i < 0) {
			editText.setText("");
		} else {
			editText.setText(i + "");
		}

	}

	public void clickTag(View view) {
		int i = (Integer) ((Button) view).getTag();

		// 选中
		if (otherFlag.get(i) == false) {
			buttons[i].setBackgroundResource(R.drawable.red_button_background);
			buttons[i].setTextColor(getResources().getColor(
					R.color.default_white));

			otherFlag.set(i, true);

			// The contains checks keep each label in others at most once.
			if (!others.contains(((Button) view).getText().toString())) {
				others.add(((Button) view).getText().toString());
			}
			// 未选中
		} else {
			buttons[i].setBackgroundResource(R.drawable.gray_button_background);
			buttons[i].setTextColor(getResources().getColor(
					R.color.default_black));
			otherFlag.set(i, false);
			if (others.contains(((Button) view).getText().toString())) {
				others.remove(((Button) view).getText().toString());
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sh_btn_submit:

			doSearch();

			break;
		case R.id.sh_btn_reset:
			sh_et_pricefrom.setText("");
			sh_et_priceto.setText("");

			sh_et_acreagefrom.setText("");
			sh_et_acreageto.setText("");

			// 重置option
			for (int i = 0; i < other.length; i++) {
				buttons[i]
						.setBackgroundResource(R.drawable.gray_button_background);
				buttons[i].setTextColor(getResources().getColor(
						R.color.default_black));

				// Removing and re-inserting at i keeps the list's length and positions, so index i
				// still maps to button i.
				if (otherFlag.get(i)) {
					otherFlag.remove(i);
					otherFlag.add(i, false);
				}
			}

			// The cleared flags are sent right away. The price and area values sent are whatever
			// the request already holds, since the cleared fields are not read here.
			searchHouseRequest2.otherFlag = otherFlag;
			others.clear();
			EventBus.getDefault().post(searchHouseRequest2);

			break;

		default:
			break;
		}
	}

	/**
	 * These are set only by initMessage, for prefilling; doSearch declares locals with the same
	 * names and never reads these.
	 */
	private int pricefrom, priceto;
	private double acreagefrom, acreageto;

	private void doSearch() {
		String pricefrom = sh_et_pricefrom.getText().toString().trim();
		String priceto = sh_et_priceto.getText().toString().trim();

		String acreagefrom = sh_et_acreagefrom.getText().toString().trim();
		String acreageto = sh_et_acreageto.getText().toString().trim();
		String options = "";

		// Each option item whose name contains any chosen label adds its id and a comma. For
		// example, chosen "满二" and "唯一" matching items 5 and 9 gives "5,9,". The break counts an
		// item once even when several labels match.
		List<Group> groups = DataCenter.getInstance().getAllGroup();
		for (int i = 0; i < groups.size(); i++) {
			List<OptionItem> optionItems = groups.get(i).getOptionItems();
			for (int j = 0; j < optionItems.size(); j++) {
				String name = optionItems.get(j).getName();
				System.out.println(name + "------");
				int id = optionItems.get(j).getId();
				for (int k = 0; k < others.size(); k++) {
					if (name.contains(others.get(k))) {
						options = options + id + ",";
						break;
					}
				}
			}
		}

		searchHouseRequest2.otherFlag = otherFlag;
		// With no match, the request's options value is left as it was.
		if (options != null && !options.equals("")) {
			searchHouseRequest2.houseCondition.options = options;
		}

		try {
			// An empty field leaves that bound at the request's current value.
			if (pricefrom != null && !pricefrom.equals("")) {
				searchHouseRequest2.houseCondition.minPrice = Integer
						.valueOf(pricefrom);
			}

			if (priceto != null && !priceto.equals("")) {
				searchHouseRequest2.houseCondition.maxPrice = Integer
						.valueOf(priceto);
			}
			if (acreagefrom != null && !acreagefrom.equals("")) {
				searchHouseRequest2.houseCondition.minhousesize = Double
						.valueOf(acreagefrom);
			}

			if (acreageto != null && !acreageto.equals("")) {
				searchHouseRequest2.houseCondition.maxhousesize = Double
						.valueOf(acreageto);
			}
		} catch (NumberFormatException e) {
			// A number that does not parse (a lone point, a price too long for an int): nothing is
			// posted, and a retry starts from a fresh request, so no value from this try is kept.
			searchHouseRequest2 = new SearchHouseRequest();
			Util.showToast("请输入正确的价格和面积");
			return;
		}

		// Posted only after every non-empty field has parsed.
		EventBus.getDefault().post(searchHouseRequest2);

		finish();

	}

	/**
	 * 关闭键盘事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When a view has focus, a touch that no view handles closes the keyboard. The result of
		// hideSoftInputFromWindow is returned as the handled flag.
		if (null != this.getCurrentFocus()) {
			/**
			 * 点击空白位置 隐藏软键盘
			 */
			InputMethodManager mInputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			return mInputMethodManager.hideSoftInputFromWindow(this
					.getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
}
