/*
 * Community picker. Each edit of the search box queries the map place-search service with the
 * trimmed text and the city passed in the "city" extra. The parsed results refill courts, which
 * CourtAdapter shows, and a tap posts the chosen CourtInfo in a CourtSearchEvent and closes the
 * screen.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.SearchCourtResponse;
import com.cyvivex.yifangdong.bean.Urls;
import com.cyvivex.yifangdong.bean.data.CourtInfo;
import com.cyvivex.yifangdong.event.CourtSearchEvent;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 选择小区. Searches communities by name in the city given as extra "city" (the map service's place
 * search) while the user types; a tap posts CourtSearchEvent with the community and closes.
 */
public class SelectCourtActivity extends BaseActivity {
	/**
	 * The full address is built from Urls.BASE_URL, and the request is sent through its own
	 * AsyncHttpClient, not the shared HttpClient.
	 */
	private static final String SEARCH_URL = Urls.BASE_URL + "/place/v2/search";

	private AsyncHttpClient client = new AsyncHttpClient();
	private String city;
	/**
	 * Backs the adapter and is changed only in search and its callback, always followed by
	 * notifyDataSetChanged.
	 */
	private List<CourtInfo> courts = new ArrayList<CourtInfo>();
	private CourtAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so BaseActivity finds the title bar.
		setContentView(R.layout.activity_select_court);
		super.onCreate(savedInstanceState);
		setTitle("选择小区");

		// BuyHouseActivity passes the TextView's CharSequence, PubHouseStep1Activity a String.
		city = getIntent().getCharSequenceExtra("city").toString();

		EditText searchEdit = (EditText) findViewById(R.id.search_edittext);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, including deletions, so clearing the box empties the list.
				search(s.toString().trim());
			}
		});

		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new CourtAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CourtSearchEvent event = new CourtSearchEvent();
				// The list has no header, so the position indexes courts directly.
				event.info = courts.get(position);
				EventBus.getDefault().post(event);
				finish();
			}
		});
	}

	private void search(String keyword) {
		// Blank input clears the list without sending a request.
		if (TextUtils.isEmpty(keyword)) {
			courts.clear();
			adapter.notifyDataSetChanged();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("query", keyword);
		// The city restricts the search region, and output=json asks for a JSON reply.
		params.put("region", city);
		params.put("output", "json");
		client.get(SEARCH_URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				Trace.e(result);
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
				try {
					SearchCourtResponse response = mapper.readValue(result, SearchCourtResponse.class);
					courts.clear();
					// When results is null, the list stays empty after the clear.
					if (response.results != null) {
						courts.addAll(response.results);
					}
					adapter.notifyDataSetChanged();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Util.showToast("服务器暂不可用，请稍后重试");
			}
		});
	}

	private class CourtAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return courts.size();
		}

		@Override
		public Object getItem(int position) {
			return courts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated against the parent without attaching, so the row's layout params apply.
				convertView = LayoutInflater.from(SelectCourtActivity.this).inflate(R.layout.cellitem_searchcourtlist, parent, false);
			}
			CourtInfo info = courts.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(info.name);
			((TextView) convertView.findViewById(R.id.addrtext)).setText(info.address);
			return convertView;
		}
	}
}
