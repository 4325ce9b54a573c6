/*
 * City picker screen. reqData fetches hot cities from the server; on success it adds a "热门城市"
 * section carrying region ids, loadLocalData appends province sections from the DataCenter cache,
 * and every section is copied into filterResult, which the pinned-header adapter shows. Typing or
 * the search button narrows filterResult to cities whose names contain the keyword. A one-shot
 * location fix fills the current-city label. Picking a listed city or the label stores name and
 * region in preferences, posts a CitySelectedEvent and closes the screen.
 */
package com.cyvivex.yifangdong.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.YiFangdongApp;
import com.cyvivex.yifangdong.bean.HotCityResponse;
import com.cyvivex.yifangdong.bean.data.Addr;
import com.cyvivex.yifangdong.bean.data.HotCity;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.CitySelectedEvent;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.util.PreferenceUtil;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;
import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class SelectCityActivity extends BaseActivity {
    /**
     * Reads filterResult: one section per entry, one row per city in that entry's sub list.
     */
    private ListViewAdapter            listAdapter;
    /**
     * Master list of Addr sections, each holding city Addrs in sub; filled by the reqData success
     * callback and never filtered.
     */
    private List<Addr>                 results       = new ArrayList<Addr>();//城市的集合
    /**
     * What the list shows: either the very section objects in results, or filtered copies built by
     * doSearchAction.
     */
    private List<Addr>                 filterResult  = new ArrayList<Addr>();//筛选后的城市集合
    private PinnedHeaderListView listView;
    private EditText                   searchEdit;
    private TextView                   cityText;
    /**
     * Started in initLocation and stopped in onDestroy.
     */
    public LocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_city);
        super.onCreate(savedInstanceState);
        initLocation();
        init();
        // reqData runs after init because its callback notifies listAdapter, which init creates.
        reqData();
    }

    private void initLocation() {
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new MyLocationListener());
        LocationClientOption option = new LocationClientOption();
        // High accuracy with GPS on, GCJ-02 coordinates and address lookup enabled so getCity has
        // a value; a scan span of 0 asks for a single fix, not periodic updates.
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(false);
        option.setIgnoreKillProcess(true);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Runs with each fix; the city_cur handler reads this label to pick the city.
            cityText.setText(location.getCity());
        }
    }

    private void init() {
        setTitle("选择城市");
        cityText = (TextView) findViewById(R.id.city);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.clearFocus();
        searchEdit.addTextChangedListener(textWatcher);
        findViewById(R.id.searchbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearchAction();
            }
        });
        findViewById(R.id.city_cur).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (cityText.getText().equals("正在定位城市...")) return;
            	// Region 402 is kept when no loaded name contains the located city. The first match
            	// wins, so the hot-city section, which comes first, gives the region: entries from
            	// loadLocalData never have region set.
            	int region=402;
            	// The label lets a match leave both loops at once.
            	search:
            	for (Addr prov : results) {
	            	List<Addr> data = prov.sub;
	            	for (Addr c : data) {
	            		// Matches when a loaded name contains the located text, e.g. located "广州"
	            		// matches an entry "广州市".
	            		if (c.name.contains(cityText.getText().toString())) {
	            			region=c.region;
	            			break search;
	            		}
	            	}
            	}
            	// Same preference keys and event as a row tap, so subscribers handle both choices
            	// alike.
            	PreferenceUtil.commitString("selected_city", cityText.getText().toString());
            	PreferenceUtil.commitInt("selected_city_region", region);
        		EventBus.getDefault().post(new CitySelectedEvent(cityText.getText().toString()));
            	finish();
            }
        });
        listView = (PinnedHeaderListView) findViewById(R.id.pinnedListView);
        listAdapter = new ListViewAdapter();
        listView.setAdapter(listAdapter);
    }

    /**
     * Every text change reruns the search, so the list filters as the user types; the search
     * button does the same.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //输入变化时自动搜索
            doSearchAction();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Always filters from results, so it can rerun for any keyword; before the server reply
     * arrives results is empty and so is the list.
     */
    private void doSearchAction() {
        String kw = searchEdit.getText().toString();
        if (TextUtils.isEmpty(kw) == false) {
        	//check each item's name
        	filterResult.clear();
        	for (Addr a : results) {
        		List<Addr> data = a.sub;
        		// A new section holding only the copied name, so results keeps all its cities;
        		// matching city objects are shared, keeping their region.
        		Addr subitem = new Addr();
        		subitem.name=a.name;
        		subitem.sub = new ArrayList<Addr>();
        		for (Addr item : data) {
        			// Substring match: keyword "州" keeps "广州" and "杭州" but not "北京".
        			if (item.name.contains(kw)) {
        				subitem.sub.add(item);
        			}
        		}
        		//if subitem count >0, add to final result
        		if (subitem.sub.size() >0) {
        			filterResult.add(subitem);
        		}
        	}
            listAdapter.notifyDataSetChanged();
        } else {
            filterResult.clear();
            //如果搜索栏中没有文字则显示全部城市
            filterResult.addAll(results);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载本地数据
     */
    private void loadLocalData() {
    	// Provinces cached in DataCenter; a missing cache or divisions list adds nothing.
    	HotCityResponse response = DataCenter.getInstance().citys;
    	if (response == null || response.mAdminDivision == null) return;
    	List<HotCity> mAdminDivision = response.mAdminDivision;

        for (HotCity prov : mAdminDivision) {
        	Addr addr = new Addr();
        	addr.name = prov.name;
        	addr.sub = new ArrayList<Addr>();
        	List<HotCity> data = prov.subDivisions;
	        
	        // Only names are copied; this code leaves region unassigned for these cities.
	        for (HotCity item : data) {
	        	Addr subitem = new Addr();
	        	subitem.name = item.name;
	            addr.sub.add(subitem);
	        }
	        results.add(addr);
        }
    }

    private void reqData() {
        RequestParams getparams = new RequestParams();
        HttpClient.getInstance().get("services/util/utilsvr/gethotcitys", getparams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                Trace.e(result);
                ObjectMapper mapper = new ObjectMapper();
                // Lenient parsing: unknown JSON properties are ignored and unquoted field names
                // are accepted.
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
				HotCityResponse response = null;
				try {
					// A parse failure leaves response null, so nothing is added and no message is
					// shown.
					response = mapper.readValue(result, HotCityResponse.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
                if (response != null && response.mAdminDivision != null) {
                	Addr addr = new Addr();
                	addr.name = "热门城市";
                	addr.sub = new ArrayList<Addr>();
                	List<HotCity> data = response.mAdminDivision;
                	
                    for (HotCity item : data) {
                    	Addr subitem = new Addr();
                    	subitem.name = item.name;
                    	// divId becomes the region saved when this hot city is picked.
                    	subitem.region = item.divId;
                        addr.sub.add(subitem);
                    }
                    // Added before the local provinces, so this section comes first both in the
                    // list and in the city_cur lookup.
                    results.add(addr);
                    loadLocalData();
                    // Copies every section even if the search box already holds text; filtering
                    // applies again on the next change or button press.
                    filterResult.addAll(results);
                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only a toast; the list stays empty and no retry is made.
                Util.showToast("服务器不可用，请稍候重试");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops location requests so no further fix reaches this screen's label.
        mLocationClient.stop();
        super.onDestroy();
    }

    /**
     * 城市列表adapter
     */
    private class ListViewAdapter extends SectionedBaseAdapter {

        /**
         * Not used for selection: each row carries its own click listener.
         */
        @Override
        public Object getItem(int section, int position) {
            return null;
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            return filterResult.size();
        }

        @Override
        public int getCountForSection(int section) {
        	Addr info = filterResult.get(section);
            return info.sub.size();
        }

		@Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the listener is set again on each bind, so a reused
            // row selects the city it now shows.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) YiFangdongApp.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cellitem_city_list, null);
            }
            convertView.setTag(Integer.valueOf(position));
        	Addr data = filterResult.get(section);
        	final Addr city = data.sub.get(position);
        	Trace.e("name:" + city.name + "region:" + city.region);
            TextView subTitle = (TextView) convertView.findViewById(R.id.sub_text);
            subTitle.setText(city.name);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	PreferenceUtil.commitString("selected_city", city.name);
                	PreferenceUtil.commitInt("selected_city_region", city.region);
            		EventBus.getDefault().post(new CitySelectedEvent(city.name));
                	finish();
                }
            });

            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // Header views are reused the same way; only the title text changes.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) YiFangdongApp.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.include_category_sectionview, null);
            }
            Addr data = filterResult.get(section);
            TextView mainTitle = (TextView) convertView.findViewById(R.id.section_title);
            mainTitle.setText(data.name);
            return convertView;
        }
    }

}
