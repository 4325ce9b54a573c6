/*
 * Shows the buy-house tab with two buttons: one opens the house search, and the other opens
 * favourites when the shared login state reports authenticated, or the login screen otherwise. The
 * layout is set before super.onCreate. The buttons are looked up before listeners are attached,
 * because addListener uses the fields that initWidget fills.
 */
package com.cyvivex.yifangdong.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;
import com.cyvivex.yifangdong.ui.base.BaseFragmentActivity;
import com.cyvivex.yifangdong.ui.buyhouse.BuyHouseActivity;
import com.cyvivex.yifangdong.ui.favorite.FavoriteActivity;

public class BuyHouseFragmentActivity extends BaseFragmentActivity {
    private ImageButton buyhouse_search_ibtn;
    private ImageButton buyhouse_collect_ibtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_buyhouse_layout);
        super.onCreate(savedInstanceState);
        initWidget();
        addListener();
    }

    private void initWidget() {
        buyhouse_search_ibtn = (ImageButton) findViewById(R.id.buyhouse_search_ibtn);
        buyhouse_collect_ibtn = (ImageButton) findViewById(R.id.buyhouse_collect_ibtn);
    }

    private void addListener() {
        buyhouse_search_ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, BuyHouseActivity.class));
            }
        });

        buyhouse_collect_ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auth is checked on each tap, so a login made elsewhere takes effect without
                // recreating this screen.
                if (DataCenter.getInstance().isAuth()) {
                    startActivity(new Intent(context, FavoriteActivity.class));
                } else {
                    startActivity(new Intent(context, LoginActivity.class));
                }
            }
        });
    }
}
