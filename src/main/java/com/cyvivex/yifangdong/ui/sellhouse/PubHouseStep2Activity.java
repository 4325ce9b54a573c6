/*
 * Second step of publishing a house listing: it reads a HouseInfo passed in under "housedetail",
 * lets the user enter a title and an integer price and pick photos, then sends the updated house
 * on to PubHouseStep3Activity. A house with a nonzero id is treated as an edit, and its cached
 * "houseImg" files from DataCenter are loaded into the picker. The options string is backed up on
 * entry and restored on back. AddMoreDetailEvent posts received through EventBus rewrite the
 * trailing extras of options while keeping its four leading numeric fields. Registration on
 * EventBus happens in onCreate and is undone in onDestroy.
 */
package com.cyvivex.yifangdong.ui.sellhouse;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.SellImg;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.AddMoreDetailEvent;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.ui.sellhouse.util.ExtraOption;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class PubHouseStep2Activity extends BaseActivity {

    private PickImageView pickImageView;
    private EditText et_title;
    private EditText et_money;
    private HouseInfo house;
    /**
     * Copy of options as received, taken before init pads the string, so onBackClick can put back
     * the value the previous step handed over.
     */
    private String bk_option;
    /**
     * Points at the most recently created instance; onCreate assigns it.
     */
    public static PubHouseStep2Activity instance = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pub_house_step2);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        instance = this;
        init();

    }

    @Override
    public void onBackClick() {
        // Clears the fields this step fills in and restores options from the backup, undoing both
        // the padding and any extras added here.
        house.title = null;
        house.price = 0;

        house.options = bk_option;

        super.onBackClick();
    }

    /**
     * True only when the incoming house has a nonzero id; loadImgs returns at once while it is
     * false.
     */
    private boolean isEdit = false;

    private void init() {
        setTitle("发布房源");

        et_title = (EditText) findViewById(R.id.title_text);
        et_money = (EditText) findViewById(R.id.money_text);

        Bundle bd = this.getIntent().getExtras();
        if (bd != null) {

            house = (HouseInfo) bd.get("housedetail");

            if (house.id != 0)
                isEdit = true;

            // The backup is taken before the padding below, so a back press drops the added ";;;".
            bk_option = new String(house.options);

            List<String> matchs = Util.getMatch(";", house.options);
            if (matchs.size() == 4)
                house.options += ";;;";

            if (house.title != null)

                et_title.setText(house.title);

            // A price of 0 counts as unset, so a zero price is never shown in the field.
            if (house.price != 0)

                et_money.setText(String.valueOf(house.price));
        }
        // With pan mode the window slides up to keep the focused field above the keyboard instead
        // of resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // 下一步
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String title = et_title.getText().toString();
                String tx_price = et_money.getText().toString();
                int price;
                // Checks run in this order and the first failure shows a toast, focuses its field
                // and returns. A 22-character title fails the length check, "12.5" makes
                // Integer.valueOf throw, and "-3" passes.
                if (TextUtils.isEmpty(title)) {
                    Util.showToast("请输入标题");
                    et_title.requestFocus();
                    return;
                } else if (title.length() > 21) {
                    Util.showToast("标题不能超过21字");
                    et_title.requestFocus();
                    return;
                } else if (TextUtils.isEmpty(tx_price)) {
                    Util.showToast("请输入价格");
                    et_money.requestFocus();
                    return;
                } else {
                    try {
                        price = Integer.valueOf(tx_price);
                    } catch (Exception e) {
                        Util.showToast("请将价格设定为整数");
                        et_money.requestFocus();
                        return;
                    }
                }

                // Title and price are written to house only when the picker has a file, so a
                // failed photo check leaves house unchanged.
                if (pickImageView.hasFile()) {
                    house.title = title;
                    house.price = price;

                    // images becomes the picked paths, each followed by "#": paths a and b give
                    // "a#b#". An edited house's file ids are left out; its photos are the picks.
                    house.images = "";
                    for (String f : pickImageView.getFlList()) {
                        house.images += f + "#";
                    }
                    // The same "housedetail" key this activity reads is used, so the next step
                    // gets the house in the same form.
                    Intent i = new Intent(PubHouseStep2Activity.this, PubHouseStep3Activity.class);
                    i.putExtra("housedetail", house);
                    startActivity(i);

                } else {
                    Util.showToast("请上传房屋图片");
                }

            }

        });

        findViewById(R.id.addmoredetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PubHouseStep2Activity.this, AddHouseDetailActivity.class);
                i.putExtra("housedetail", house);
                startActivity(i);
            }
        });

        // The picker view is built in code and inserted as the first child of pick_parent. It must
        // exist before loadImgs runs, since loadImgs fills it.
        pickImageView = new PickImageView(this);
        RelativeLayout pickLayout = pickImageView.getView();
        ((RelativeLayout) findViewById(R.id.pick_parent)).addView(pickLayout, 0);
        pickImageView.init();

        loadImgs();
    }

    private int imagecount = 0;

    private void loadImgs() {

        // New listings skip the cache, so the picker starts empty.
        if (!isEdit) {
            Trace.e("非编辑状态退出");
            return;
        }
        // 检查房源缓存图片
        pickImageView.clearList();
        List<SellImg> images = DataCenter.getInstance().getImages();
        // Only files that exist and have type "houseImg" are used. Each path goes into getFlList,
        // which the next button later joins into images.
        for (SellImg img : images) {
            final File file = img.getFile();
            if (file != null && file.exists()) {
                if (img.getType().equals("houseImg")) {
                    pickImageView.getFlList().add(file.getPath());
                    pickImageView.setImageFile(file);
                    pickImageView.getUploadLayout().setVisibility(View.INVISIBLE);
                    pickImageView.getImageGrid().setVisibility(View.VISIBLE);
                    pickImageView.reloadGridview();
                }
            }
        }
    }

    /**
     * The request code is matched against the picker's codes for camera and gallery, and the
     * returned data is handed to the matching picker handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 选取后的图片参数处理

        if (requestCode == pickImageView.getCodeMap().get("拍照").intValue()) {
            pickImageView.defaultActionOfUseCamera(data);
        }
        if (requestCode == pickImageView.getCodeMap().get("从相册选取").intValue()) {
            pickImageView.defuletActionOfLoadFile(data);
        }

    }

    protected static final int FILE_DONE = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The first four numeric fields of options are kept and everything after them is replaced with
     * the new extras. The remark is overwritten as well.
     */
    @Subscribe
    public void onEventMainThread(AddMoreDetailEvent event) {
        ExtraOption extraOption = event.extraOption;

        String ho = this.house.options;
        // Without four leading ids, sub stays empty and the options are the new extras alone.
        String sub = "";

        // 保留开头的四个数值项（以分号或逗号分隔），替换其后的附加选项
        Pattern pt = Pattern.compile("(\\d+;){4}");
        Matcher m = pt.matcher(ho);
        // For "3;2;1;90;x;y" the first match is "3;2;1;90;" and it starts the string, so sub takes
        // it and the options become that plus toOptionString(). If the first match is not at the
        // start, the comma form is tried instead.
        if (m.find() && ho.startsWith(m.group())) {
            sub = ho.substring(m.start(), m.end());
        } else {
            // Same check with commas: "3,2,1,90,rest" keeps "3,2,1,90,".
            pt = Pattern.compile("(\\d+,){4}");
            m = pt.matcher(ho);
            if (m.find() && ho.startsWith(m.group())) {
                sub = ho.substring(m.start(), m.end());

            }
        }

        this.house.options = sub + extraOption.toOptionString();
        this.house.remark = extraOption.remark;

    }

    /**
     * Passes url to the shared HttpClient with a FileAsyncHttpResponseHandler that writes the
     * response into file.
     */
    public void download(String url, File file) {
        HttpClient.getInstance().download(url, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {

            }
        });

    }
}
