/*
 * Plain latitude and longitude pair, used as CourtInfo's location.
 */
package com.cyvivex.yifangdong.bean.data;

/**
 * 表示当前位置的封装对象
 */
public class LatLngInfo {
    public double lat;
    public double lng;
}
