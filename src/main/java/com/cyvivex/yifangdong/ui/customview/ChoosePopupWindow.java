/*
 * Shows a full-width popup that lists strings as buttons, one per row, and reports the tapped
 * row's position to an OnChooseListener before closing. The choose_positon mode decides which
 * stored index is drawn in red: priceRankIndex in mode 1, houseStyleIndex in mode 2. Every other
 * row is drawn black, and an index of -1 matches no row. Tapping the popup's own content view
 * outside a button also closes it.
 */
package com.cyvivex.yifangdong.ui.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvivex.yifangdong.R;

import java.util.List;

public class ChoosePopupWindow extends PopupWindow
{
	private Activity _context;
	private View _view;
	private ListView _listView;
	private List<String> _datas;
	private OnChooseListener _itemChoose;
	private Button _button;
	private int priceRankIndex = -1 ;
	private int houseStyleIndex = -1;
	/**
	 * 1: 价格, 2: 种类
	 */
	private int choose_positon ; 
      
	@SuppressLint("InflateParams")
	public ChoosePopupWindow(Activity context, List<String> datas,int position,int priceRankIndex, int houseStyleIndex,OnChooseListener itemChoose)
	{
		super(context);
		this.priceRankIndex=priceRankIndex;
		this.houseStyleIndex=houseStyleIndex;
		this.choose_positon=position;
		_context = context;
		_datas = datas;
		_itemChoose = itemChoose;
		
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		_view = LayoutInflater.from(context).inflate(R.layout.popup_choose, null);
		setContentView(_view);
		setFocusable(true);
		setOutsideTouchable(true);
		// The empty BitmapDrawable draws nothing, but it gives the popup a non-null background,
		// which PopupWindow needs before outside touches and the back key will dismiss it.
		BitmapDrawable drawble = new BitmapDrawable();
		setBackgroundDrawable(drawble);

		// Each row's button handles its own taps, so this listener only fires for touches on parts
		// of the content view that don't consume the click themselves.
		_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				dismiss();
			}
		});
		_listView = (ListView) _view.findViewById(R.id.listView);
		_listView.setAdapter(new ChooseAdapter());
	}


	public interface OnChooseListener
	{
		void onChoose(int position);
	}

	public class ChooseAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _datas.size();
		}

		@Override
		public String getItem(int position)
		{
			return _datas.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled, so a reused convertView keeps its old button; below, that button
			// gets new text and a new listener, and a new colour only in modes 1 and 2.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(_context).inflate(R.layout.popup_choose_item, null);
			}
			Button button = (Button) convertView.findViewById(R.id.text_btn);
			button.setText(getItem(position));
			if (choose_positon == 1)
			{
				// 价格名字
				if (priceRankIndex == position)
				{
					button.setTextColor(_context.getResources().getColor(R.color.default_red));
				}
				else
				{
					button.setTextColor(_context.getResources().getColor(R.color.default_black));
				}

			}
			else if (choose_positon == 2)
			{
				// 种类名字
				if (houseStyleIndex == position)
				{
					button.setTextColor(_context.getResources().getColor(R.color.default_red));
				}
				else
				{
					button.setTextColor(_context.getResources().getColor(R.color.default_black));
				}
			}

			// A new listener is attached on every bind so that it captures this call's position,
			// not the row the recycled view showed before. For example, tapping the third row
			// reports 2, and the listener runs before dismiss().
			button.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					_itemChoose.onChoose(position);
					dismiss();
				}
			});

			return convertView;
		}

	}
}
