/*
 * Shows the sell-house tab; it only sets its layout before the base class's onCreate and adds no
 * behaviour of its own.
 */
package com.cyvivex.yifangdong.ui.fragment;

import android.os.Bundle;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.ui.base.BaseFragmentActivity;

public class SellHouseFragmentActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sellhouse_layout);
        super.onCreate(savedInstanceState);
    }
}
