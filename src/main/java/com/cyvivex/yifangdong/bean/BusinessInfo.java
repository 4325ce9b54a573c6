/*
 * Serializable holder for a district name and a business-area name, with getters and setters only.
 * The fixed serialVersionUID keeps serialized copies readable as long as the fields stay the same.
 */
package com.cyvivex.yifangdong.bean;

import java.io.Serializable;

/**
 * 房源所在的城区与商圈（HouseInfo.business）
 */
public class BusinessInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String district;

	private String business;

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getBusiness() {
		return business;
	}

	public void setBusiness(String business) {
		this.business = business;
	}
}
