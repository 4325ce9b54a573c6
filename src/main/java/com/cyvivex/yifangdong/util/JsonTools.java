/*
 * Wraps Jackson with a fresh mapper on each call. One method reads text into a given class and
 * tolerates fields the class lacks; the other writes a string map as a JSON object.
 */
package com.cyvivex.yifangdong.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class JsonTools {

	/**
	 * Reads json leniently (unknown fields ignored, unquoted field names allowed). Returns null
	 * when the text does not parse.
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		try {
			// Jackson's parse and mapping errors are IOExceptions, so bad syntax and type
			// mismatches both end in null here.
			return mapper.readValue(json, cls);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String buildJsonStr(Map<String, String> map) throws IOException {
		// Values are written as JSON strings: a map of a to "1" gives {"a":"1"}.
		return new ObjectMapper().writeValueAsString(map);
	}
}
