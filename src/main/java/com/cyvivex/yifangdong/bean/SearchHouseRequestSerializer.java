/*
 * Jackson serializer that writes a SearchHouseRequest as an object holding one houseCondition
 * object, and writes each field only when it differs from its unset default. Numbers are skipped
 * at -1, options when null or empty, and keyword when empty; otherFlag is never written. For
 * example, a condition with only pagesize 10 and pagenum 1 set gives
 * {"houseCondition":{"pagesize":10,"pagenum":1}}.
 */
package com.cyvivex.yifangdong.bean;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class SearchHouseRequestSerializer extends JsonSerializer<SearchHouseRequest> {

	@Override
	public void serialize(SearchHouseRequest value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
	        JsonProcessingException {

		// Each of the two start calls is closed by one of the two writeEndObject calls at the end;
		// removing either one leaves the JSON unbalanced.
		jgen.writeStartObject();
		jgen.writeObjectFieldStart("houseCondition");
		// 用户id
		if (value.houseCondition.userid != -1)
			jgen.writeNumberField("userid", value.houseCondition.userid);
		// 租售条件
		if (value.houseCondition.onepriceCond != -1)
			jgen.writeNumberField("onepriceCond", value.houseCondition.onepriceCond);
		// 附加条件
		if (value.houseCondition.options != null && !value.houseCondition.options.equals(""))
			jgen.writeStringField("options", value.houseCondition.options);
		// 价格
		if (value.houseCondition.minPrice != -1)
			jgen.writeNumberField("minPrice", value.houseCondition.minPrice);
		// The price fields are checked one by one, so setting only maxPrice sends a bound with no
		// minimum.
		if (value.houseCondition.maxPrice != -1)
			jgen.writeNumberField("maxPrice", value.houseCondition.maxPrice);
		if (value.houseCondition.priceCond != -1)
			jgen.writeNumberField("priceCond", value.houseCondition.priceCond);

		// 面积
		if (value.houseCondition.minhousesize != -1)
			jgen.writeNumberField("minhousesize", value.houseCondition.minhousesize);
		// The size fields are doubles compared with -1, so only exactly -1.0 counts as unset; 0.0
		// is still written.
		if (value.houseCondition.maxhousesize != -1)
			jgen.writeNumberField("maxhousesize", value.houseCondition.maxhousesize);
		// 排序条件
		if (value.houseCondition.isdesc != -1)
			jgen.writeNumberField("isdesc", value.houseCondition.isdesc);

		// 面积
		if (value.houseCondition.housesize != -1)
			jgen.writeNumberField("housesize", value.houseCondition.housesize);

		// 室
		if (value.houseCondition.bedroomnum != -1)
			jgen.writeNumberField("bedroomnum", value.houseCondition.bedroomnum);
		// 区域
		if (value.houseCondition.subregion != -1)
			jgen.writeNumberField("subregion", value.houseCondition.subregion);

		// Paging fields follow the same rule: a pagenum of 0 is sent, -1 is left out.
		if (value.houseCondition.pagesize != -1)
			jgen.writeNumberField("pagesize", value.houseCondition.pagesize);
		if (value.houseCondition.pagenum != -1)
			jgen.writeNumberField("pagenum", value.houseCondition.pagenum);

		 // status, isdel and region are also skipped only at -1.
		 if (value.houseCondition.status != -1)
		 jgen.writeNumberField("status", value.houseCondition.status);
		 if (value.houseCondition.isdel != -1)
		 jgen.writeNumberField("isdel", value.houseCondition.isdel);
		 if (value.houseCondition.region != -1)
		 jgen.writeNumberField("region", value.houseCondition.region);
		// Only the empty string counts as unset here, which matches the default keyword value.
		if (!value.houseCondition.keyword.equals(""))
			jgen.writeStringField("keyword", value.houseCondition.keyword);
		jgen.writeEndObject();
		jgen.writeEndObject();
	}

}
