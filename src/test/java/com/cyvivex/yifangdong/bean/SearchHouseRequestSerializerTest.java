/*
 * Checks that SearchHouseRequestSerializer, on an otherwise default Jackson ObjectMapper, writes
 * only the house conditions that were set, under houseCondition and in a fixed key order.
 */
package com.cyvivex.yifangdong.bean;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import org.junit.Test;

public class SearchHouseRequestSerializerTest {

	private static String write(SearchHouseRequest request) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		// The serializer is registered for SearchHouseRequest alone, through a module on a fresh
		// mapper.
		module.addSerializer(SearchHouseRequest.class, new SearchHouseRequestSerializer());
		mapper.registerModule(module);
		return mapper.writeValueAsString(request);
	}

	@Test
	public void leavesOutUnsetConditions() throws Exception {
		SearchHouseRequest request = new SearchHouseRequest();
		request.houseCondition.pagenum = 1;
		request.houseCondition.pagesize = 10;
		request.houseCondition.status = 5;
		request.houseCondition.region = 110101;
		request.houseCondition.priceCond = 0;
		request.houseCondition.keyword = "花园";
		request.houseCondition.minhousesize = 50;
		// The exact string pins the key order and number forms: minhousesize comes out as 50.0,
		// and priceCond set to 0 is still written.
		assertEquals("{\"houseCondition\":{\"priceCond\":0,\"minhousesize\":50.0,"
				+ "\"pagesize\":10,\"pagenum\":1,\"status\":5,\"region\":110101,\"keyword\":\"花园\"}}", write(request));
	}
}
