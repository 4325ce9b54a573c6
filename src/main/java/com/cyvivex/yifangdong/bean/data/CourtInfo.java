/*
 * Residential compound record with name, address, ids and a LatLngInfo location.
 */
package com.cyvivex.yifangdong.bean.data;

/**
 * 小区的信息
 */
public class CourtInfo {
    public String name;
    public String address;
    public String uid;
    public String detail;
    public String street_id;
    public LatLngInfo location;
}
