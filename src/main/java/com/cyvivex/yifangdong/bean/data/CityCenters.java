/*
 * Maps the citycenter raw JSON; DataCenter reads each city's n as its name and g as its
 * coordinates.
 */
package com.cyvivex.yifangdong.bean.data;

import java.util.List;

public class CityCenters {

    public List<CityCenterItem> data;

    public static class CityCenterItem {
        public String n;
        public String g;
        public List<CityCenterItem> cities;
    }

}
