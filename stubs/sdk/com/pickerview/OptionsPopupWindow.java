// Stand-in for the pickerview library's OptionsPopupWindow: a popup of up to three wheels of
// options (NumberPickers built in code) with a 确定 button that reports the chosen indexes and
// closes. Linked wheels ("linkage") show, in the second wheel, the list belonging to the first
// wheel's choice, and in the third the list belonging to the first two; unlinked ones always show
// the first list of their level. A wheel with no list (null) is not shown and reports 0.
package com.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class OptionsPopupWindow extends PopupWindow {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final NumberPicker wheel1, wheel2, wheel3;
	private ArrayList<String> items1;
	private ArrayList<ArrayList<String>> items2;
	private ArrayList<ArrayList<ArrayList<String>>> items3;
	private boolean linkage;
	private String label1 = "", label2 = "", label3 = "";
	private OnOptionsSelectListener listener;

	public OptionsPopupWindow(Context context) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		Button ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onOptionsSelect(wheel1.getValue(), wheel2.getValue(), wheel3.getValue());
				}
				dismiss();
			}
		});
		LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		okParams.gravity = Gravity.END;
		root.addView(ok, okParams);

		LinearLayout wheels = new LinearLayout(context);
		wheels.setOrientation(LinearLayout.HORIZONTAL);
		wheel1 = newWheel(context, wheels);
		wheel2 = newWheel(context, wheels);
		wheel3 = newWheel(context, wheels);
		root.addView(wheels);

		wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (linkage) {
					showWheels(newVal, 0);
				}
			}
		});
		wheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (linkage) {
					showWheels(wheel1.getValue(), newVal);
				}
			}
		});

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// A background lets a touch outside the popup close it.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setOutsideTouchable(true);
	}

	private static NumberPicker newWheel(Context context, LinearLayout parent) {
		NumberPicker wheel = new NumberPicker(context);
		wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		wheel.setWrapSelectorWheel(false);
		parent.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return wheel;
	}

	public void setPicker(ArrayList<String> options1Items, ArrayList<ArrayList<String>> options2Items,
			ArrayList<ArrayList<ArrayList<String>>> options3Items, boolean linkage) {
		items1 = options1Items;
		items2 = options2Items;
		items3 = options3Items;
		this.linkage = linkage;
		showWheels(0, 0);
	}

	public void setPicker(ArrayList<String> options1Items, ArrayList<ArrayList<String>> options2Items,
			boolean linkage) {
		setPicker(options1Items, options2Items, null, linkage);
	}

	/** Texts shown after each option of a wheel, e.g. a unit. */
	public void setLabels(String label1, String label2, String label3) {
		this.label1 = label1;
		this.label2 = label2;
		this.label3 = label3;
		int option3 = wheel3.getValue();
		showWheels(wheel1.getValue(), wheel2.getValue());
		wheel3.setValue(option3);
	}

	public void setLabels(String label1, String label2) {
		setLabels(label1, label2, label3);
	}

	public void setSelectOptions(int option1, int option2, int option3) {
		showWheels(option1, option2);
		wheel3.setValue(option3);
	}

	public void setSelectOptions(int option1, int option2) {
		setSelectOptions(option1, option2, 0);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		this.listener = listener;
	}

	/** Fills the wheels for the given choices in the first two; the third restarts at its top. */
	private void showWheels(int option1, int option2) {
		fill(wheel1, items1, label1, option1);
		List<String> list2 = null;
		if (items2 != null && !items2.isEmpty()) {
			list2 = items2.get(linkage ? option1 : 0);
		}
		fill(wheel2, list2, label2, option2);
		List<String> list3 = null;
		if (items3 != null && !items3.isEmpty()) {
			ArrayList<ArrayList<String>> lists = items3.get(linkage ? option1 : 0);
			if (!lists.isEmpty()) {
				list3 = lists.get(linkage ? option2 : 0);
			}
		}
		fill(wheel3, list3, label3, 0);
	}

	private static void fill(NumberPicker wheel, List<String> items, String label, int value) {
		if (items == null || items.isEmpty()) {
			wheel.setVisibility(View.GONE);
			wheel.setDisplayedValues(null);
			wheel.setMinValue(0);
			wheel.setMaxValue(0);
			return;
		}
		String[] shown = new String[items.size()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = items.get(i) + label;
		}
		wheel.setVisibility(View.VISIBLE);
		// The old texts must go before the range shrinks below their number.
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(shown.length - 1);
		wheel.setDisplayedValues(shown);
		wheel.setValue(value);
	}
}
