/*
 * Place with coordinates and nested sub places; DataCenter's city centers use it.
 */
package com.cyvivex.yifangdong.bean.data;

import java.util.List;

public class Addr {
    public String name;
    public double lat;
    public double lnt;
    public int level;
    public int region;
    public List<Addr> sub;
}
