/*
 * Shows the "mine" tab: either a login prompt or the signed-in user's name and phone, with rows
 * that open other screens. init looks up the views and registers this activity as the one click
 * listener, and onClick picks the target screen by view id. Login status is redrawn in onStart
 * rather than onCreate, so the panel is current each time the screen comes back into view, for
 * example after returning from the login screen.
 */
package com.cyvivex.yifangdong.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;
import com.cyvivex.yifangdong.ui.auth.PersonalCenterActivity;
import com.cyvivex.yifangdong.ui.base.BaseFragmentActivity;
import com.cyvivex.yifangdong.ui.chat.ChatListActivity;
import com.cyvivex.yifangdong.ui.common.WebViewActivity;
import com.cyvivex.yifangdong.ui.favorite.FavoriteActivity;
import com.cyvivex.yifangdong.ui.feedback.FeedbackActivity;

public class MineFragmentActivity extends BaseFragmentActivity implements View.OnClickListener {

    private RelativeLayout mf_ll_login;
    private LinearLayout mf_ll_msg;
    private LinearLayout mf_ll_setting;
    private LinearLayout mf_ll_favorite;
    private LinearLayout mf_ll_advice_feedback;
    private LinearLayout mf_ll_policy;
    private LinearLayout mf_ll_login_personal_msg;
    private LinearLayout mf_ll_login_detail;

    private Button mf_btn_login;
    private ImageView mf_iv_head;
    private TextView mf_tv_name;
    private TextView mf_tv_phone;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // As in the other tab screens, the layout is set before the base class's onCreate runs.
        setContentView(R.layout.activity_mine_layout);
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initLoginStatus();
    }

    /**
     * Toggles the two panels so that exactly one is visible: the login prompt when not
     * authenticated, the user details otherwise.
     */
    private void initLoginStatus() {
        if (DataCenter.getInstance().isAuth()){
            mf_ll_login.setVisibility(View.GONE);
            mf_ll_login_detail.setVisibility(View.VISIBLE);
            // User info is read only after isAuth is true; name and mobile come straight from the
            // stored record.
            UserInfo userInfo = DataCenter.getInstance().getUserInfo();
            mf_tv_name.setText(userInfo.name);
            mf_tv_phone.setText(userInfo.mobile);
        }else {
            mf_ll_login.setVisibility(View.VISIBLE);
            mf_ll_login_detail.setVisibility(View.GONE);
        }
    }

    private void init() {
        mf_ll_login = (RelativeLayout) findViewById(R.id.mf_ll_login);
        mf_ll_login_detail = (LinearLayout) findViewById(R.id.mf_ll_login_detail);
        mf_ll_setting = (LinearLayout) findViewById(R.id.mf_ll_setting);
        mf_ll_favorite = (LinearLayout) findViewById(R.id.mf_ll_favorite);
        mf_ll_policy = (LinearLayout) findViewById(R.id.mf_ll_policy);
        mf_ll_advice_feedback = (LinearLayout) findViewById(R.id.mf_ll_advice_feedback);
        mf_ll_msg = (LinearLayout) findViewById(R.id.mf_ll_msg);
        mf_ll_login_personal_msg = (LinearLayout)findViewById(R.id.mf_ll_login_personal_msg);

        mf_btn_login = (Button) findViewById(R.id.mf_btn_login);
        mf_iv_head = (ImageView) findViewById(R.id.mf_iv_head);
        mf_tv_name = (TextView) findViewById(R.id.mf_tv_name);
        mf_tv_phone = (TextView) findViewById(R.id.mf_tv_phone);

        // Several views register this listener; only ids with a case in onClick start a screen.
        mf_btn_login.setOnClickListener(this);
        mf_ll_login.setOnClickListener(this);
        mf_ll_login_detail.setOnClickListener(this);
        mf_ll_login_personal_msg.setOnClickListener(this);
        mf_ll_advice_feedback.setOnClickListener(this);
        mf_ll_msg.setOnClickListener(this);
        mf_ll_setting.setOnClickListener(this);
        mf_ll_favorite.setOnClickListener(this);
        mf_ll_policy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case opens one screen; the setting row and the personal info row both lead to the
        // personal center.
        switch (v.getId()) {
            case R.id.mf_btn_login:
                startActivity(new Intent(this,LoginActivity.class));
                break;
            case R.id.mf_ll_login_personal_msg:
                startActivity(new Intent(this,PersonalCenterActivity.class));
                break;
            case R.id.mf_ll_advice_feedback:
                // Started without extras, so the feedback screen keeps its house id at 0.
                startActivity(new Intent(this,FeedbackActivity.class));
                break;
            case R.id.mf_ll_msg:
                startActivity(new Intent(this,ChatListActivity.class));
                break;
            case R.id.mf_ll_setting:
                startActivity(new Intent(this,PersonalCenterActivity.class));
                break;
            case R.id.mf_ll_favorite:
                // Opened directly, with no login check before it.
                startActivity(new Intent(this,FavoriteActivity.class));
                break;
            case R.id.mf_ll_policy:
                startActivity(new Intent(this,WebViewActivity.class));
                break;
        }
    }
}
