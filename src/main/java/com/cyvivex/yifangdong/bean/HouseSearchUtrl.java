/*
 * Sends a house search and turns the reply into an event. The request is written as JSON by a
 * mapper that carries SearchHouseRequestSerializer and is posted through the shared HttpClient.
 * The asynchronous handler then decodes the reply into a HouseSearchResponse and hands it to the
 * subscribers of the default EventBus, so callers get their result from the bus, not from a return
 * value.
 */
package com.cyvivex.yifangdong.bean;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

import de.greenrobot.event.EventBus;

/**
 * 按条件搜索房源
 */
public class HouseSearchUtrl {

	/**
	 * Posts the request as {"houseCondition":{…}} (SearchHouseRequestSerializer leaves out the -1
	 * fields) to url, a path under HttpClient's base. The reply is read as a HouseSearchResponse
	 * and posted on the default EventBus (BuyHouseActivity shows it). A reply that does not parse
	 * posts nothing; an HTTP failure shows a toast.
	 */
	public static void search(SearchHouseRequest request, String url) {
		// A fresh mapper is built on every call, with the custom serializer registered for
		// SearchHouseRequest only.
		ObjectMapper writer = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addSerializer(SearchHouseRequest.class, new SearchHouseRequestSerializer());
		writer.registerModule(module);
		StringEntity entity;
		try {
			// If serialization fails, the method logs the error and returns before any request is
			// sent.
			entity = new StringEntity(writer.writeValueAsString(request), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		HttpClient.getInstance().post(url, entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The body is decoded explicitly as UTF-8, to match the charset the request was
				// sent in.
				String result = new String(responseBody, StandardCharsets.UTF_8);
				Trace.e("搜索房源结果" + result);
				ObjectMapper mapper = new ObjectMapper();
				// Lenient reading: unknown fields are skipped, unquoted field names are accepted,
				// and a single value where a list is expected becomes a one-element list.
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
				mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
				try {
					EventBus.getDefault().post(mapper.readValue(result, HouseSearchResponse.class));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Every HTTP failure shows the status code in the toast, and no event is posted.
				Util.showToast("服务器错误" + statusCode);
			}
		});
	}
}
