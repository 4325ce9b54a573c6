/*
 * Process-wide holder of shared app state: the logged-in user, city data, option groups, chat
 * connection, location and pending images. The first getInstance call builds it and runs init,
 * which restores the user from preferences, parses the citys and citycenter raw resources, and
 * then starts the server request for option groups. Those groups are set only when the request's
 * callback succeeds, so getOptionDetal can return null until then and requests them again each
 * time. syncUserInfo writes the user back under the key that init reads.
 */
package com.cyvivex.yifangdong.common;

import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.YiFangdongApp;
import com.cyvivex.yifangdong.bean.HotCityResponse;
import com.cyvivex.yifangdong.bean.SellImg;
import com.cyvivex.yifangdong.bean.data.Addr;
import com.cyvivex.yifangdong.bean.data.CityCenters;
import com.cyvivex.yifangdong.bean.data.Group;
import com.cyvivex.yifangdong.bean.data.OptionDetal;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.sqlite.service.ChatLogService;
import com.cyvivex.yifangdong.util.PreferenceUtil;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 类描述: 数据中心
 */
public class DataCenter {
    /**
     * Created on the first getInstance call.
     */
    private static DataCenter mInstance = null;

    /**
     * Parsed from raw citys during init; HouseExtra walks its mAdminDivision tree. It stays null
     * if parsing fails.
     */
    public HotCityResponse citys;
    /**
     * One Addr per city from raw citycenter, with only name, lat and lnt set.
     */
    public List<Addr> citycenters;

    /**
     * Null until a getgroups response parses; destory clears it, and the getters then request it
     * again.
     */
    private OptionDetal optionDetal;

    private UserInfo userInfo;

    private List<SellImg> images;

    private File userLogo;

    private ChatLogService service;

    /**
     * 与服务器交互的连接
     */
    private XMPPConnection connection;

    public String message;

    /**
     * 位置信息
     */
    private BDLocation GPSLocation;

    private String regID;

    /**
     * Requires the application instance, since its cache directory is read here and init opens its
     * resources. The generator writes UTF-8 JSON to standard output; if creating it throws, it
     * stays null, which destory allows for.
     */
    private DataCenter() {
        this.images = new ArrayList<SellImg>();
        objectMapper = new ObjectMapper();
        try {
            jsonGenerator = objectMapper.getJsonFactory().createJsonGenerator(
                    System.out, JsonEncoding.UTF8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String cachePath = YiFangdongApp.getInstance().getCacheDir().getPath();
        File file = new File(cachePath + File.separator
                + "com.cyvivex.yifangdong");
    }

    private void init() {
        citycenters = new ArrayList<>();
        // The default "{}" parses to a UserInfo with id 0, so isAuth returns false when no login
        // is stored.
        String user = PreferenceUtil.getString("userInfo", "{}");

        try {
            userLogo = new File(PreferenceUtil.getString("userLogo", ""));
        } catch (Exception e) {
            userLogo = null;
        }

        ObjectMapper mapper = new ObjectMapper();

        // Unknown fields are ignored, so extra keys in the stored JSON do not fail the load.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
        try {
            userInfo = mapper.readValue(user, UserInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reads the whole resource at once into a buffer sized by available(); any failure is
        // printed and citys stays null.
        try {
            InputStream is = YiFangdongApp.getInstance().getResources().openRawResource(R.raw.citys);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");

            ObjectMapper mapper2 = new ObjectMapper();
            mapper2.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper2.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            mapper2.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);

            citys = mapper.readValue(json, HotCityResponse.class);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        try {
            InputStream is = YiFangdongApp.getInstance().getResources().openRawResource(R.raw.citycenter);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");

            ObjectMapper mapper2 = new ObjectMapper();
            mapper2.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper2.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

            CityCenters cityCenters = mapper.readValue(json, CityCenters.class);
            if (cityCenters != null) {
                for (CityCenters.CityCenterItem item : cityCenters.data) {
                    for (CityCenters.CityCenterItem cityCenterItem : item.cities) {
                        Addr info = new Addr();
                        info.name = cityCenterItem.n;
                        // g holds '|'-separated parts, and the first part is "longitude,latitude".
                        // Example: "116.4,39.9|…" gives lnt 116.4 and lat 39.9.
                        String g = cityCenterItem.g;
                        String[] gs = TextUtils.split(g, "\\|");
                        String[] t = TextUtils.split(gs[0], ",");
                        info.lnt = Double.parseDouble(t[0]);
                        info.lat = Double.parseDouble(t[1]);
                        citycenters.add(info);
                    }
                }
            }
        } catch (Exception e2) {
            // An exception ends the loop, and the cities added before it are kept.
            e2.printStackTrace();
        }

        // Runs last; the request only starts here, and optionDetal is filled later by its
        // callback.
        initGroup();
    }

    /**
     * Creates the instance and runs init on the first call; later calls return the same object.
     */
    public static DataCenter getInstance() {
        if (mInstance == null) {
            mInstance = new DataCenter();
            mInstance.init();
        }
        return mInstance;
    }

    /**
     * True only when a user was loaded and its id is nonzero.
     */
    public Boolean isAuth() {
        if (userInfo != null && userInfo.id != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the server for the option groups. The result is stored only when onSuccess runs, so
     * each call made while optionDetal is null sends another request.
     */
    private void initGroup() {
        HttpClient.getInstance().get("services/util/utilsvr/getgroups", null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody) {
                        Trace.e("数据初始化成功了");
                        // Decodes the body with the platform default charset.
                        String result = new String(responseBody, 0,
                                responseBody.length);
                        Trace.i("请求的结果是" + result);

                        if (!TextUtils.isEmpty(result)) {
                            // Wrap numbers right before a closing brace in quotes
                            Pattern p = Pattern.compile("\\d+\\}");
                            Matcher m = p.matcher(result);
                            // Each match inserts two quotes, so the offsets of later matches move
                            // right by 2*i. The second insert at m.end() lands before the brace
                            // because the first quote shifted the text by one: "{a:12}" becomes
                            // "{a:"12"}".
                            int i = 0;
                            StringBuffer buffer = new StringBuffer(result);
                            while (m.find()) {
                                buffer.insert(i * 2 + m.start(), '"');
                                buffer.insert(i * 2 + m.end(), '"');
                                i++;
                            }
                            result = buffer.toString();
                            Trace.e("转换后:" + result);
                            // Lenient parsing: unknown properties are ignored, and unquoted field
                            // names and single quotes are allowed.
                            ObjectMapper mapper = new ObjectMapper();
                            mapper.configure(
                                    DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                                    false);
                            mapper.configure(
                                    JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
                                    true);
                            mapper.configure(
                                    JsonParser.Feature.ALLOW_SINGLE_QUOTES,
                                    true);
                            try {
                                OptionDetal detal = mapper.readValue(result,
                                        OptionDetal.class);
                                optionDetal = detal;
                            } catch (IOException e) {
                                // On a parse error the previous optionDetal is kept.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        // The body may be null on failure, so it is logged only when present; the
                        // toast always shows the status code.
                        if (responseBody != null) {
                            String result = new String(responseBody);
                            Trace.e("数据初始化错误" + result);
                        }
                        Util.showToast("数据初始化错误" + statusCode);
                    }

                });
    }

    public BDLocation getGPSLocation() {
        return GPSLocation;
    }

    public void setGPSLocation(BDLocation gPSLocation) {
        GPSLocation = gPSLocation;
    }

    public List<SellImg> getImages() {
        return images;
    }

    public void setImages(List<SellImg> images) {
        this.images = images;
    }

    public File getUserLogo() {
        return userLogo;
    }

    public void setUserLogo(File userLogo) {
        this.userLogo = userLogo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ChatLogService getService() {
        return service;
    }

    public void setService(ChatLogService service) {
        this.service = service;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * These initializers run before the constructor body, so the values assigned there are kept.
     */
    private JsonGenerator jsonGenerator = null;
    private ObjectMapper objectMapper = null;
    private String udid = null;

    /**
     * Flushes and closes the stdout generator and drops the mapper and the option groups.
     * syncUserInfo recreates the mapper, and the next option getter requests the groups again.
     */
    public void destory() {
        try {
            if (jsonGenerator != null) {
                jsonGenerator.flush();
            }
            if (jsonGenerator != null && !jsonGenerator.isClosed()) {
                jsonGenerator.close();
            }
            jsonGenerator = null;
            objectMapper = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        optionDetal = null;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Stores userInfo as JSON under userInfo, the key that init reads at the next start.
     */
    public void syncUserInfo() {
        try {
            if (objectMapper == null)
                objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(userInfo);
            PreferenceUtil.commitString("userInfo", json);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like getOptionDetal, but while nothing is loaded the list is empty.
     */
    public List<Group> getAllGroup() {
        // A request goes out while nothing is loaded; its result shows up on a later call once
        // onSuccess has run.
        if (optionDetal == null)
            initGroup();
        return optionDetal == null ? new ArrayList<Group>() : optionDetal.getOptionGroup();
    }

    /**
     * May return null until the groups arrive, and each call during that time sends a new request.
     */
    public OptionDetal getOptionDetal() {
        if (optionDetal == null)
            initGroup();
        return optionDetal;
    }

    public String getRegID() {
        return regID;
    }

    public void setRegID(String regID) {
        this.regID = regID;
    }

}
