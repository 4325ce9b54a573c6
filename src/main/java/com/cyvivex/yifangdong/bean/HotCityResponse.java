/*
 * Response holder for a list of HotCity entries in the mAdminDivision field.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.HotCity;

import java.util.List;

public class HotCityResponse {

	public List<HotCity> mAdminDivision;
}
