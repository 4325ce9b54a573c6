/*
 * Map marker data: name, uid, coordinates, a size and nextlevel.
 */
package com.cyvivex.yifangdong.bean.data;

public class MapHouseInfo {
    public String uid;
    public int nextlevel;
    public double lat;
    public double lnt;
    public int size;
    public String name;
}
