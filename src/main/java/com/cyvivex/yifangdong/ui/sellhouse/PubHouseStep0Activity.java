/*
 * Lists the signed-in user's houses and prepares a chosen one for editing by downloading its
 * images first. Once the loading dialog is visible, loadData posts the user id to the house query
 * service, and its callbacks only post message codes to handler, which fills the shared results
 * list, asks for login or reloads, and then always closes that dialog. An edit clears the shared
 * image list in DataCenter and downloads each of the house's images into a temporary folder. Each
 * file is matched back to its SellImg by the id at the start of its file name. When the last one
 * arrives, PubHouseStep1Activity opens with the house.
 */
package com.cyvivex.yifangdong.ui.sellhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.bean.HouseSearchResponse;
import com.cyvivex.yifangdong.bean.SellImg;
import com.cyvivex.yifangdong.bean.data.HouseExtra;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.common.view.SellHouseListAdapter;
import com.cyvivex.yifangdong.event.RefreshIMG;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.ui.buyhouse.HouseDetailActivity;
import com.cyvivex.yifangdong.util.Constants;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 房源管理列表页面
 *
 */
@SuppressLint("HandlerLeak")
public class PubHouseStep0Activity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{

    /**
     * Message codes handled by handler. The list adapter is given the same handler; EDIT_HOUSE
     * expects an Integer list position in msg.obj and HOUSEDETAIL expects a HouseInfo.
     */
    public static final int REFRESH= 0;
    public static final int HOUSEDETAIL = 1;
    public static final int DELETE_HOUSE = 2;
    public static final int EDIT_HOUSE = 3;
    public static final int NEXT_STEP = 4;
    public static final int REQUIRE_DONE = 5;
    public static final int NOT_LOGIN = 6;

    /**
     * Carries the downloaded File in msg.obj. The values 111 and 112 stay apart from the codes 0
     * to 6 above, since all share one handler.
     */
    protected static final int FILE_DONE = 111;
    /**
     * Posted when an image download fails: the edit stops there.
     */
    protected static final int FILE_FAIL = 112;
    /**
     * Built in onCreate over the results list, so results must already exist when the adapter is
     * created.
     */
    private SellHouseListAdapter  listAdapter;
    private ListView houseListView;
    /**
     * The same list object the adapter holds. REFRESH refills it in place instead of replacing it,
     * and EDIT_HOUSE indexes into it by position.
     */
    private List<HouseInfo> results;
    /**
     * Covers list loading. It is dismissed after every message the handler processes, whatever its
     * code.
     */
    private SweetAlertDialog pDialog;
    /**
     * Progress dialog of an image edit. It is set to null when that edit ends or fails, which is
     * how FILE_DONE and FILE_FAIL tell whether one is still running.
     */
    private SweetAlertDialog pDialog1;
    /**
     * The house picked by the last EDIT_HOUSE, passed to step 1 under the "housedetail" key.
     */
    private HouseInfo houseInfo;
    /**
     * One SellImg per image id of the house being edited. FILE_DONE looks entries up here by id.
     */
    private List<SellImg> images;
    /**
     * imgCount is the number of images expected for the current edit, and imgDownCount is the
     * number already finished. Both go back to 0 when the last one arrives, and when an edit starts.
     */
    private int imgCount=0;
    private int imgDownCount=0;
    /**
     * Set to the newest instance in onCreate and not cleared in this class.
     */
    public static PubHouseStep0Activity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pub_house_step0);
        instance = this;
        // init runs before the adapter is built because it creates results; without it the adapter
        // would receive null.
        init();
        listAdapter = new SellHouseListAdapter(this, results, handler);
        houseListView.setAdapter(listAdapter);
        pDialog = new SweetAlertDialog(this);
        Util.showAlertDialog(pDialog, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The request starts only after the dialog is visible, so a fast reply cannot
                // dismiss it before it has been shown.
                loadData();
            }
        });
    }

    private void init() {

        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        LinearLayout left_nav_ll = (LinearLayout) findViewById(R.id.left_nav_ll);
        title_tv.setText("房源管理");
        // The left navigation area is hidden rather than removed, so the title layout keeps its
        // space.
        left_nav_ll.setVisibility(View.INVISIBLE);

        images = new ArrayList<SellImg>();
        results = new ArrayList<HouseInfo>();
        houseListView = (ListView) findViewById(R.id.listview);
        houseListView.setOnItemClickListener(this);
        findViewById(R.id.ph0_addmore).setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        // Only ph0_addmore is registered with this listener. Step 1 opens without a "housedetail"
        // extra.
        startActivity(new Intent(this, PubHouseStep1Activity.class));
    }
    /**
     * Hands the house's images string to a HouseExtra and reads back three id arrays. Example:
     * houseImg ids a and b plus IDimg id c give imgCount 3, three SellImg entries and three
     * downloads. imgCount is added to, not set, so it depends on EDIT_HOUSE having zeroed it.
     */
    protected void downloadImg(String image){
        HouseExtra houseExtra=new HouseExtra();
        houseExtra.getImage(image);
        String[] i1 = houseExtra.getImgs1();
        String[] i2 = houseExtra.getImgs2();
        String[] i3 = houseExtra.getImgs3();
        Trace.e("开始下载。i1。"+i1);
        if(i1!=null && !i1.equals("")){
            imgCount = imgCount+i1.length;
        }
        if(i2!=null && !i2.equals("")){
            imgCount = imgCount+i2.length;
        }
        if(i3!=null && !i3.equals("")){
            imgCount = imgCount+i3.length;
        }
        int i = 0;
        for(i = 0; i1!=null && !i1.equals("")&& i<i1.length; i++){
            Trace.e("houseImg"+i1[i]);
            SellImg sl = new SellImg();
            sl.setId(i1[i]);
            sl.setType("houseImg");
            images.add(sl);
            download(i1[i]);
        }
        for(i = 0; i2!=null && !i2.equals("") && i<i2.length; i++){
            Trace.e("idenImg"+i2[i]);
            SellImg sl = new SellImg();
            sl.setId(i2[i]);
            sl.setType("idenImg");
            images.add(sl);
            download(i2[i]);
        }
        for(i = 0; i3!=null && !i3.equals("") && i<i3.length; i++){
            Trace.e("IDimg"+i3[i]);
            SellImg sl = new SellImg();
            sl.setId(i3[i]);
            sl.setType("IDimg");
            images.add(sl);
            download(i3[i]);
        }
        // A house without images has nothing to wait for, so step 1 opens at once.
        if(imgCount==0){
            // pDialog1 is shown at this point, because downloadImg is only called from its onShow
            // listener.
            pDialog1.dismiss();
            pDialog1=null;
            Intent edit = new Intent(this, PubHouseStep1Activity.class);
            edit.putExtra("housedetail", houseInfo);
            startActivity(edit);
        }
    }
    /**
     * Saves one image under Constants.IMAGE_PHOTO_TMP_PATH. The parent folder is created on first
     * use.
     */
    private void download(String url) {
        File rootFile = new File(Constants.IMAGE_PHOTO_TMP_PATH);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }

        // Example: id a12 gives a12_img_<millis>.jpg. FILE_DONE splits the name on "_" to get a12
        // back, so the id is recovered correctly only when it contains no underscore.
        String photoSavedName = url+"_"+"img_"+ System.currentTimeMillis() + ".jpg";
        File imageFile= new File(Constants.IMAGE_PHOTO_TMP_PATH + photoSavedName);
        Trace.i("\n文件路径为"+imageFile.getPath()+"\nURL:" + Urls.BASE_URL + "/app/fileOperate/download4house?housefileid=" + url);
        HttpClient.getInstance().download(Urls.BASE_URL + "/app/fileOperate/download4house?housefileid="+url,
                new FileAsyncHttpResponseHandler(imageFile){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // A failed download posts only FILE_FAIL and is not counted toward imgCount.
                handler.sendEmptyMessage(FILE_FAIL);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Trace.e("Code"+statusCode);
                // A success with no file on disk posts nothing, so the count never reaches
                // imgCount and the cancelable pDialog1 stays up until the user closes it.
                if(file!=null&&file.exists()){
                    Trace.i("\npubHouSestep0_文件存在"+file.getPath()+"\npubHouSestep0_下载成功");

                    // The callbacks post to handler, so the counters and image lists are changed
                    // only on the thread that runs handleMessage.
                    Message msg=handler.obtainMessage(FILE_DONE, file);
                    handler.sendMessage(msg);
                }else{
                    Trace.e("null");
                }
            }
        });
    }
    public void onEventMainThread(RefreshIMG event) {

    }
    /**
     * Created in a field initializer on the activity's thread, so every message below runs on the
     * main thread. Each case may start screens or change lists, and the trailing check then closes
     * pDialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HOUSEDETAIL:
                    HouseInfo data = (HouseInfo) msg.obj;
                    Intent intent =new Intent(PubHouseStep0Activity.this, HouseDetailActivity.class);
                    intent.putExtra("houseinfo",data);
                    startActivity(intent);


                    break;
                case REFRESH:

                    // Assumes msg.obj is a List<HouseInfo>, as loadData posts it.
                    List<HouseInfo> resultTemp = (List<HouseInfo>) msg.obj;
                    results.clear();
                    results.addAll(resultTemp);
                    listAdapter.refreshData(results);
                    //将显示的位置移动到0
                    houseListView.setSelection(0);
                    break;
                case EDIT_HOUSE:
                    // The position must be valid in results, or get throws.
                    final int index = (Integer) msg.obj;
                    houseInfo = results.get(index);
                    Trace.e("请空前的数据");
                    // This is DataCenter's shared list. It is cleared in place, so anything
                    // holding the same list also sees it empty.
                    List<SellImg> imgs = DataCenter.getInstance().getImages();
                    Trace.e("初始图片数据");
                    for(SellImg s:imgs){
                        Trace.e(s.getId()+"||");
                    }
                    // The shared image list, this screen's list and the counters are emptied
                    // first, so FILE_DONE fills the shared list with this house's images only.
                    imgs.clear();
                    images.clear();
                    imgCount=0;
                    imgDownCount=0;
                    Trace.e("清空后的图片数据");
                    for(SellImg s:imgs){
                        Trace.e(s.getId()+"||");
                    }

                    pDialog1 = new SweetAlertDialog(PubHouseStep0Activity.this,SweetAlertDialog.PROGRESS_TYPE);
                    pDialog1.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog1.setTitleText("加载中...");
                    pDialog1.setCancelable(true);
                    // Downloads start only once the dialog is visible, so downloadImg can dismiss
                    // it at once for a house with no images.
                    pDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Trace.e("开始下载。。。。。"+houseInfo.images);
                            downloadImg(houseInfo.images);
                        }
                    });
                    pDialog1.show();
                    break;

                case FILE_DONE:

                    File file= (File)msg.obj;
                    Trace.e("name********开始:"+file.getName());
                    // Only the part before the first "_" is kept, which is the id download put
                    // there.
                    String name = file.getName().split("_")[0];
                    Trace.e("name*****:"+name);
                    // Every entry with that id gets the file and is appended to the shared list,
                    // so the list fills in download-finish order.
                    for(int i =0;images!=null && i < images.size(); i++){
                        SellImg si = images.get(i);
                        if(si.getId().equals(name)){
                            si.setFile(file);
                            DataCenter.getInstance().getImages().add(si);
                        }
                    }
                    // imgDownCount counts earlier arrivals. Example: with imgCount 3, the first
                    // two arrivals raise it to 1 and 2, and the third sees 2 == 2 and finishes.
                    // Both counters are then zeroed before step 1 opens.
                    if(imgDownCount == imgCount-1){
                        if(pDialog1!=null){
                            pDialog1.dismissWithAnimation();
                            pDialog1=null;
                        }
                        imgDownCount=0;
                        imgCount=0;
                        for(SellImg s:DataCenter.getInstance().getImages()){
                            Trace.e("success#####id:"+s.getId());
                            Trace.e("success##########type:"+s.getType());
                        }
                        Intent edit = new Intent(PubHouseStep0Activity.this, PubHouseStep1Activity.class);
                        // Step 1 receives the house here; its images travel through DataCenter
                        // rather than the intent.
                        edit.putExtra("housedetail", houseInfo);
                        startActivity(edit);
                    }else{
                        imgDownCount++;
                    }
                    break;

                case FILE_FAIL:
                    // The first failure closes the dialog: the edit does not go on with some of
                    // the images missing.
                    if(pDialog1!=null){
                        pDialog1.dismiss();
                        pDialog1=null;
                        Util.showToast("图片下载失败，请重试");
                    }
                    break;

                case NEXT_STEP:
                    // The list data is unchanged here; the list is only redrawn, and the trailing
                    // check closes pDialog.
                    listAdapter.notifyDataSetChanged();
                    break;

                case DELETE_HOUSE:
                    // The reload runs without showing pDialog again, and REFRESH or NEXT_STEP
                    // follows when it ends.
                    loadData();
                    break;

                case NOT_LOGIN:
                    Trace.e("您还未登录");
                    // Closed here before the login screen is requested; the trailing dismiss then
                    // repeats it.
                    pDialog.dismiss();
                    Util.requistLogin(PubHouseStep0Activity.this);

                    break;

                default:
                    break;
            }
            if (pDialog != null) {
                pDialog.dismiss();
            }
        }
    };


    private void loadData() {
        // The body has the shape {"houseCondition":{"userid":<id>}}. If building it throws, the
        // error is printed and entity stays null.
        JSONObject al=new JSONObject();
        JSONObject d=new JSONObject();
        StringEntity entity=null;
        try {
            d.put("userid",DataCenter.getInstance().getUserInfo().id);
            al.put("houseCondition",d);
            entity=new StringEntity(al.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A relative service path, unlike the full URL used for downloads.
        HttpClient.getInstance().post("services/util/utilsvr/getHousesByCond", entity,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset, not the utf-8 used for the request.
                String result = new String(responseBody, 0, responseBody.length);
                System.out.println("PubHouseStep0Activity--result-->" + result);
                // This local hides the field of the same name. The list reaches the field only
                // through REFRESH, on the main thread.
                List<HouseInfo> results;
                // Fields the beans lack are ignored, unquoted field names are accepted, and a
                // single value is taken as a one-item list where an array is expected.
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                HouseSearchResponse response=null;
                // An empty body is read as an empty list (NEXT_STEP).
                if (!TextUtils.isEmpty(result)) {
                    try{
                        response = mapper.readValue(result, HouseSearchResponse.class);
                        Trace.i("\nPUBLISH0请求结果对象\n" + response);
                    }catch(Exception e){
                        System.out.println("\nPUBLISH0响应数据为空\n");
                    }
                    // A body that parses but has no houseMap or houses is handled as a possible
                    // fault below.
                    if (response != null && response.houseMap != null && response.houseMap.houses != null) {
                        results = response.houseMap.houses;
                        Message msg = handler.obtainMessage(REFRESH, results);
                        handler.sendMessage(msg);
                    }else{
                        ErrorResponse errorResponse = null;
                        try {
                            // The same body is parsed a second time, as a fault reply.
                            errorResponse = mapper.readValue(result, ErrorResponse.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(errorResponse!=null && errorResponse.Fault!=null && errorResponse.Fault.Code!=null){
                            // Only this fault code asks for a login. Any other fault code just
                            // closes the dialog (NEXT_STEP).
                            if(errorResponse.Fault.Code.equals("NOT_LOGGED_IN_RESTRICTION")){
                                Message msg = handler.obtainMessage(NOT_LOGIN);
                                handler.sendMessage(msg);
                                Trace.e("\n发送未登录消息\n");
                            }else{
                                handler.sendEmptyMessage(NEXT_STEP);
                            }
                        }else{
                            Message msg = handler.obtainMessage(NEXT_STEP);
                            handler.sendMessage(msg);
                        }
                    }
                }else{
                    handler.sendEmptyMessage(NEXT_STEP);
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                // A failure shows a toast, and NEXT_STEP closes the dialog.
                if (responseBody != null) {
                    String result = new String(responseBody);
                    Trace.e(result);
                }
                // Shown from the response callback, before NEXT_STEP closes the dialog.
                Util.showToast("服务器错误"+statusCode);
                handler.sendEmptyMessage(NEXT_STEP);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {


    }

    /**
     * EDIT_HOUSE overwrites this value when the next edit starts.
     */
    public void setHouseInfo(HouseInfo houseInfo) {
        this.houseInfo = houseInfo;
    }
    public HouseInfo getHouseInfo() {
        return houseInfo;
    }






}
