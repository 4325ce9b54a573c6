/*
 * Runs the last step of a house listing: it takes the HouseInfo passed in the intent, asks for an
 * ID-card number, a property-certificate number and two sets of photos, then sends the listing and
 * uploads its images. The publish button checks these inputs and calls pubHouse. The ignore button
 * calls updateHouse without checks. Both wait for a progress dialog to show before sending. A
 * reply carrying a house leads to uploadImgs with that house's id, which starts one multipart
 * upload per image and counts them in imgNum. Each upload reply becomes a message on handler,
 * which counts successes in flag and, at the last one, closes the Step 0 to 2 screens and this one
 * and opens Step 0 again.
 */
package com.cyvivex.yifangdong.ui.sellhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.bean.PubHouseResponse;
import com.cyvivex.yifangdong.bean.SellImg;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.AddMoreDetailEvent;
import com.cyvivex.yifangdong.event.RefreshIMG;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.UploadUtil;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

    public class PubHouseStep3Activity extends Activity {
        /**
         * Message codes for handler. The HTTP callbacks send one of these, and handler's switch
         * acts on it.
         */
        public final static int UPLOAD_HOUSE_IMAGE = 1;
        protected static final int PUBLICHOUSE = 10;
        protected static final int NOT_LOGIN = 2;
        protected static final int IGNORE = 3;
        protected static final int UPLOAD_ERROR = 4;
        private static final String RequestURL = null;
        private HouseInfo house;
        /**
         * Progress dialog shared by both send paths. Each button press builds a new one, and
         * UPLOAD_ERROR sets it back to null so later failures in the same run skip their report.
         */
        private SweetAlertDialog pDialog;
        /**
         * Holds the ID-card photos, which are checked before publishing and uploaded as type 3.
         */
        private PickImageView identityView;
        /**
         * Holds the property-certificate photos, which are checked before publishing and uploaded
         * as type 2.
         */
        private PickImageView ownerView;
        /**
         * Number of uploads started by the current uploadImgs call. upload raises it once per
         * file, before the request goes out.
         */
        private int imgNum = 0;
        /**
         * Successes counted so far, not including the one that ends the flow. It is reset together
         * with imgNum at the start of uploadImgs.
         */
        private int flag = 0;
        /**
         * Set when the incoming house already has a non-zero id. Only then does loadimg prefill
         * the pickers.
         */
        private boolean isEdit = false;
        /**
         * Created along with the activity on the main thread, so handleMessage runs there and may
         * touch pDialog and start activities. The HTTP callbacks reach the dialog and navigation
         * only through this handler.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPLOAD_HOUSE_IMAGE:
                        // flag counts upload successes before this one, and imgNum is fixed before
                        // any success arrives. Only the success that finds flag equal to imgNum - 1
                        // ends the flow. With imgNum = 3, the first two successes raise flag to 1
                        // and then 2, and the third finishes.
                        if (flag == imgNum - 1) {
                            // RefreshIMG goes to the default EventBus before any screen closes.
                            EventBus.getDefault().post(new RefreshIMG());
                            if (pDialog != null)
                                pDialog.dismissWithAnimation();
                            Intent intent = new Intent(PubHouseStep3Activity.this, PubHouseStep0Activity.class);
                            startActivity(intent);
                            // Each of the three static instance fields must be non-null here, or
                            // this throws a NullPointerException before this screen finishes.
                            PubHouseStep0Activity.instance.finish();
                            PubHouseStep1Activity.instance.finish();
                            PubHouseStep2Activity.instance.finish();
                            finish();
                        } else {
                            flag++;
                        }
                        Log.i("DELETE", "flag" + flag);
                        Log.i("DELETE", "imgNum" + imgNum);
                        break;
                    // PUBLICHOUSE takes no action here: publish success is carried on by the image
                    // uploads. NOT_LOGIN closes the dialog and asks for a login, as Step0 does.
                    case PUBLICHOUSE:
                        break;
                    case NOT_LOGIN:
                        if (pDialog != null)
                            pDialog.dismiss();
                        Util.requistLogin(PubHouseStep3Activity.this);
                        break;
                    // Opens Step0 but leaves this screen and the dialog as they are.
                    case IGNORE:
                        Intent intent = new Intent(PubHouseStep3Activity.this, PubHouseStep0Activity.class);
                        startActivity(intent);
                        break;
                    // This is sent from the onFailure of pubHouse, updateHouse and each upload. It
                    // closes the progress dialog, shows a server-error toast and opens Step0 again.
                    // This activity stays open. Of several failed uploads only the first reports.
                    case UPLOAD_ERROR:
                        if (pDialog == null)
                            break;
                        pDialog.dismiss();
                        pDialog = null;
                        Util.showToast("服务器异常，请稍后重试");
                        Intent newintent = new Intent(PubHouseStep3Activity.this, PubHouseStep0Activity.class);
                        startActivity(newintent);
                        break;
                    default:
                        break;
                }

            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pub_house_step3);
            init();
        }

        /**
         * Sets up both text fields, both buttons and both image pickers. house comes from the
         * "housedetail" extra and must be present, because both send paths read its fields.
         */
        private void init() {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            Bundle bd = getIntent().getExtras();
            if (bd != null) {
                house = (HouseInfo) bd.get("housedetail");
                // An id other than 0 marks an existing listing. For example, a house arriving with
                // id 57 turns on edit mode, and one with id 0 is treated as new.
                if(house.id != 0)
                    isEdit = true;
                Trace.e("即将发布的房源信息：" + house);
            }
            findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            final EditText et_idcard = (EditText) findViewById(R.id.idcardtext);
            // Hides the hint while the field has focus. The hint is stored in the view's tag on
            // focus and restored from the tag on blur. A blur only follows a focus gain, so the
            // tag is already set when it is read.
            et_idcard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText et = (EditText) v;
                    String hint;
                    if (hasFocus) {
                        hint = et.getHint().toString();
                        et.setTag(hint);
                        et.setHint("");
                    } else {
                        hint = et.getTag().toString();
                        et.setHint(hint);
                    }
                }
            });
            final EditText et_housecard= (EditText) findViewById(R.id.et_housecard);
            // Same hint handling as the ID-card field.
            et_housecard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText et = (EditText) v;
                    String hint;
                    if (hasFocus) {
                        hint = et.getHint().toString();
                        et.setTag(hint);
                        et.setHint("");
                    } else {
                        hint = et.getTag().toString();
                        et.setHint(hint);
                    }
                }
            });
            findViewById(R.id.pubnow).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checks run in this order, and the first failure shows a toast and
                    // returns: ID-card text, property-certificate text, then a photo in
                    // identityView, then a photo in ownerView. getText on an EditText returns an
                    // Editable, so only the empty case really applies.
                    EditText et_idcard = (EditText) findViewById(R.id.idcardtext);
                    String idcard = et_idcard.getText().toString();
                    if (idcard == null || idcard.isEmpty()) {
                        Util.showToast("请输入身份证号");
                        et_idcard.requestFocus();
                        return;
                    }
                    EditText et_housecard=(EditText) findViewById(R.id.et_housecard);
                    String housecard=et_housecard.getText().toString();
                    if (housecard == null || housecard.isEmpty()) {
                        Util.showToast("请输入房产证号");
                        et_housecard.requestFocus();
                        return;
                    }if (!identityView.hasFile()) {
                    Util.showToast("请上传身份证照片");
                    return;
                }
                    if (!ownerView.hasFile()) {
                        Util.showToast("请上传房产证照片");
                        return;
                    }

                    // Both numbers are copied into house only after every check passes, so
                    // pubHouse sends the values just checked.
                    house.idcard=et_idcard.getText().toString();
                    house.housecard=et_housecard.getText().toString();
                    // The request starts from the OnShowListener, so the progress dialog is on
                    // screen before pubHouse runs. The dialog is cancelable, and closing it does
                    // not stop the request, since nothing here cancels it.
                    pDialog = new SweetAlertDialog(PubHouseStep3Activity.this, SweetAlertDialog.PROGRESS_TYPE);
                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog.setTitleText("正在发布...");
                    pDialog.setCancelable(true);
                    pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            pubHouse();
                        }
                    });
                    pDialog.show();
                }
            });
            findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends through updateHouse with none of the publish checks. house's idcard
                    // and housecard go out as they stand.
                    pDialog = new SweetAlertDialog(PubHouseStep3Activity.this, SweetAlertDialog.PROGRESS_TYPE);
                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog.setTitleText("正在发布...");
                    pDialog.setCancelable(true);
                    pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            updateHouse();
                        }
                    });
                    pDialog.show();
                }
            });
            //pickimage
            ownerView = new PickImageView(this);
            // Each picker's layout is inserted at index 0 of its container, so it is drawn beneath
            // the container's existing children.
            RelativeLayout ownerLayout = ownerView.getView();
            RelativeLayout ownerParent = (RelativeLayout) findViewById(R.id.pickowner);
            ownerParent.addView(ownerLayout, 0);
            ownerView.init();

            identityView = new PickImageView(this);
            RelativeLayout identityLayout = identityView.getView();
            RelativeLayout identityParent = (RelativeLayout) findViewById(R.id.pickidentity);
            identityParent.addView(identityLayout, 0);
            // Only identityView gets an explicit request-code map: 2 for the camera and 3 for the
            // gallery. ownerView keeps the codes PickImageView gives it, which onActivityResult
            // reads back through getCodeMap.
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("拍照", 2);
            map.put("从相册选取", 3);
            identityView.setCodeMap(map);
            identityView.init();
            // Runs after both pickers are initialised, because it writes into their file lists and
            // grids.
            loadimg();

        }

        /**
         * Images go out with three type codes: 1 for the '#'-separated house.images, 2 for
         * ownerView's list and 3 for identityView's list. With house.images null only the two
         * lists are uploaded.
         */
        private void uploadImgs(int houseid, UploadUtil.OnUploadProcessListener uploadProcessListener) {
            // upload counts in imgNum each upload it starts, which is one success the handler
            // waits for; an empty entry is skipped and not counted.
            imgNum = 0;
            flag = 0;
            if (house.images != null) {

                // house.images holds paths joined by '#'. A leading '#' yields an empty first
                // piece, which is skipped below. Trailing empty pieces are dropped by split.
                String[] imgs = house.images.split("#");

                for (int i = 0; i < imgs.length; i++) {
                    String img = imgs[i];
                    // Four leading characters "null" are cut off, so "null/sdcard/a.jpg" becomes
                    // "/sdcard/a.jpg". A piece that is just "null" becomes empty and is skipped.
                    if (img.startsWith("null"))
                        img = img.substring(4);
                    Trace.e("这是什么？" + img);
                    if (img != null && !img.isEmpty())
                        upload(houseid, 1, new File(img));
                }
            }
            // The picker lists are read at this moment, so only the files they hold now are
            // uploaded.
            List<String> fList = ownerView.getFlList();

            for (int i = 0; i < fList.size(); i++) {
                String img = fList.get(i);
                if (img != null && !img.isEmpty())
                    upload(houseid, 2, new File(img));
            }
            fList = identityView.getFlList();

            for (int i = 0; i < fList.size(); i++) {
                String img = fList.get(i);
                if (img != null && !img.isEmpty())
                    upload(houseid, 3, new File(img));
            }

        }

        /**
         * Sends one file as multipart form data together with houseid and type. The file field
         * name comes from type: 1 gives "file", 2 gives "file1", and 3 gives "file2".
         */
        private void upload(int houseid, int type, File file) {
            imgNum++;
            Log.i("upload", type + "类型");
            RequestParams params = new RequestParams();
            String fileKey = "file";
            if (type != 1) {
                fileKey = fileKey + (type - 1);
            }
            // If the file can't be opened, put throws FileNotFoundException and the houseid and
            // type puts in the same try are skipped too. The request is still sent and is still
            // counted in imgNum.
            try {
                params.put(fileKey, file);
                params.put("houseid", String.valueOf(houseid));
                params.put("type", String.valueOf(type));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            HttpClient.getInstance().upload(Urls.BASE_URL + "/app/fileOperate/upload4house", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Every reply routed here counts as one success. The body is only logged.
                    String result = new String(responseBody);
                    Log.i("upload", "result=" + result);
                    Message msg = new Message();
                    msg.what = UPLOAD_HOUSE_IMAGE;
                    handler.sendMessage(msg);

                }

                // A failed upload does not advance flag, so the flow cannot finish as a success;
                // UPLOAD_ERROR closes the dialog instead.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Message msg = new Message();
                    msg.what = UPLOAD_ERROR;
                    handler.sendMessage(msg);
                }
            });

        }



        /**
         * Sends the same body as pubHouse plus the house id, posted to updateByFields. A reply
         * carrying a house leads to uploadImgs with that reply's id, so every image in
         * house.images and in both pickers is uploaded for it.
         */
        private void updateHouse() {
            JSONObject al = new JSONObject();
            JSONObject hjson = new JSONObject();
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            StringEntity entity = null;
            try {
                // JSONObject.put with a null value removes the key, so null fields of house are
                // left out of the body rather than sent as null.
                hjson.put("id", house.id);
                hjson.put("address", house.address);
                hjson.put("floor", house.floor);
                hjson.put("housesize", house.housesize);
                hjson.put("lat", house.lat);
                hjson.put("lnt", house.lnt);
                hjson.put("price", house.price);
                hjson.put("region", house.region);
                hjson.put("totalfloors", house.totalfloors);
                hjson.put("userid", house.userid);
                hjson.put("remark", house.remark);
                hjson.put("title", house.title);
                hjson.put("viliagename", house.viliagename);
                hjson.put("options", house.options);
                hjson.put("idcard",house.idcard);
                hjson.put("housecard",house.housecard);
                al.put("house", hjson);
                entity = new StringEntity(al.toString(), "utf-8");
            } catch (Exception excpe) {
            }
            // If building the body threw, entity is still null here and is passed to post as it
            // is.
            HttpClient.getInstance().post("services/house/housesvr/updateByFields", entity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    Trace.e("请求成功响应结果为" + result);
                    // An empty body sends no message, so the progress dialog stays as it is.
                    if (!TextUtils.isEmpty(result)) {
                        ObjectMapper mapper = new ObjectMapper();
                        // Deserialization configuration:
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                        try {

                            // A reply with no house is read again as ErrorResponse. Only the
                            // NOT_LOGGED_IN_RESTRICTION fault code is acted on. Any other error,
                            // or a parse failure, sends no message.
                            final PubHouseResponse response = mapper.readValue(result, PubHouseResponse.class);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                            if (response == null || response.house == null) {
                                ErrorResponse errorResponse = null;
                                try {
                                    errorResponse = mapper.readValue(result, ErrorResponse.class);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (errorResponse != null && errorResponse.Fault != null && errorResponse.Fault.Code != null && errorResponse.Fault.Code.equals("NOT_LOGGED_IN_RESTRICTION")) {
                                    Message msg = new Message();
                                    msg.what = NOT_LOGIN;
                                    handler.sendMessage(msg);
                                    Trace.e("发送未登录消息");
                                }

                            } else {
                                Trace.e("发布成功! id=" + response.house.id + ";userid=" + response.house.userid);
                                Message msg = new Message();
                                msg.what = PUBLICHOUSE;
                                handler.sendMessage(msg);
                                // The id comes from the reply rather than from house, so the
                                // uploads are attached to the record the server returned. The null
                                // listener argument is not read by uploadImgs.
                                uploadImgs(response.house.id, null);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    // As in pubHouse, UPLOAD_ERROR closes the dialog.
                    if (responseBody != null) {
                        String result = new String(responseBody);
                        Trace.e(result);
                    }
                    Message msg = new Message();
                    msg.what = UPLOAD_ERROR;
                    handler.sendMessage(msg);

                }

            });
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // resultCode is not checked, so a cancelled pick still reaches the picker's default
            // action with whatever data came back.
            Trace.e("请求码：" + requestCode);
            // The identity codes are tested first, so on a clash with ownerView's codes the
            // identity picker receives the result. The comparison unboxes the map value and
            // would throw if a key were missing.
            if (requestCode == identityView.getCodeMap().get("拍照")) {
                identityView.defaultActionOfUseCamera(data);
            } else if (requestCode == identityView.getCodeMap().get("从相册选取")) {
                identityView.defuletActionOfLoadFile(data);
            } else if (requestCode == ownerView.getCodeMap().get("拍照")) {
                ownerView.defaultActionOfUseCamera(data);
            } else if (requestCode == ownerView.getCodeMap().get("从相册选取")) {
                ownerView.defuletActionOfLoadFile(data);
            }

        }
        /**
         * In edit mode, replaces both pickers' file lists with the images held by DataCenter, so
         * the edited listing starts with its stored photos. Outside edit mode it does nothing.
         */
        private void loadimg(){
            if(isEdit) {
                identityView.clearList();
                ownerView.clearList();
                List<SellImg>l=DataCenter.getInstance().getImages();

                for(SellImg s:l)
                {
                    Trace.e("s.getId()"+s.getId());
                    Trace.e("Type"+s.getType());
                    // "IDimg" images (the third group) go to the identity picker and are uploaded
                    // again as type 3. "idenImg" images (the second group) go to the owner picker
                    // and are uploaded as type 2.
                    if(s.getType().equals("IDimg"))
                    {
                        Trace.e("..........");
                        File file = s.getFile();
                        // The path is added before the existence check. A file that is missing on
                        // disk is still queued for uploadImgs, while only files that exist are
                        // shown in the grid.
                        identityView.getFlList().add(file.getPath());
                        if (file != null && file.exists()) {
                            identityView.setImageFile(file);
                            identityView.getUploadLayout().setVisibility(View.INVISIBLE);

                            identityView.getImageGrid().setVisibility(View.VISIBLE);
                            identityView.reloadGridview();
                        }
                    }
                    else if(s.getType().equals("idenImg"))
                    {
                        File file = s.getFile();
                        // Same order as the identity branch: the path is queued first, and only an
                        // existing file is shown in the owner grid.
                        ownerView.getFlList().add(file.getPath());
                        if (file != null && file.exists()) {
                            ownerView.setImageFile(file);
                            ownerView.getUploadLayout().setVisibility(View.INVISIBLE);

                            ownerView.getImageGrid().setVisibility(View.VISIBLE);
                            ownerView.reloadGridview();
                        }

                    }

                }


            }
        }
        public void onEventMainThread(AddMoreDetailEvent event) {

        }
        /**
         * Posts the listing as {"house": {...}} to pub4house with no id field. The id used for the
         * uploads is the one in the reply, and the reply handling matches updateHouse.
         */
        private void pubHouse() {
            JSONObject al = new JSONObject();
            JSONObject hjson = new JSONObject();
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            StringEntity entity = null;
            try {
                hjson.put("address", house.address);
                hjson.put("floor", house.floor);
                hjson.put("housesize", house.housesize);
                hjson.put("lat", house.lat);
                hjson.put("lnt", house.lnt);
                hjson.put("price", house.price);
                hjson.put("region", house.region);
                hjson.put("totalfloors", house.totalfloors);
                hjson.put("userid", house.userid);
                hjson.put("remark", house.remark);
                hjson.put("title", house.title);
                hjson.put("viliagename", house.viliagename);
                hjson.put("options",house.options);
                hjson.put("idcard",house.idcard);
                hjson.put("housecard",house.housecard);
                al.put("house", hjson);

                entity = new StringEntity(al.toString(),"utf-8");

            } catch (Exception excpe) {
            }

            HttpClient.getInstance().post("services/house/housesvr/pub4house", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    Trace.e("请求成功响应结果为" + result);
                    if (!TextUtils.isEmpty(result)) {
                        ObjectMapper mapper = new ObjectMapper();
                        // Deserialization configuration:
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                        try {
                            final PubHouseResponse response = mapper.readValue(result, PubHouseResponse.class);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                            if (response == null || response.house == null) {
                                ErrorResponse errorResponse = null;
                                try {
                                    errorResponse = mapper.readValue(result, ErrorResponse.class);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (errorResponse != null && errorResponse.Fault != null && errorResponse.Fault.Code != null && errorResponse.Fault.Code.equals("NOT_LOGGED_IN_RESTRICTION")) {
                                    Message msg = new Message();
                                    msg.what = NOT_LOGIN;
                                    handler.sendMessage(msg);
                                    Trace.e("发送未登录消息");
                                }

                            } else {
                                Trace.e("发布成功! id=" + response.house.id + ";userid=" + response.house.userid);
                                Message msg = new Message();
                                msg.what = PUBLICHOUSE;
                                handler.sendMessage(msg);
                                uploadImgs(response.house.id, null);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    // The failure body, when there is one, is only logged. The UPLOAD_ERROR
                    // message then closes the dialog and opens Step0.
                    if (responseBody != null) {
                        String result = new String(responseBody);
                        Trace.e("失败:" + result);
                    }
                    Message msg = new Message();
                    msg.what = UPLOAD_ERROR;
                    handler.sendMessage(msg);
                }
            });

        }
    }
