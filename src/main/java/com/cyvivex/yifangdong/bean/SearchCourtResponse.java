/*
 * Holds a status code, a message, a total count and the list of CourtInfo results.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.CourtInfo;

import java.util.List;

public class SearchCourtResponse {

	public String message;
	public int status;
	public int total;
	public List<CourtInfo> results;

}
