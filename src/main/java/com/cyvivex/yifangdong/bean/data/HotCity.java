/*
 * Nested division tree; HouseExtra matches region against divId three levels deep.
 */
package com.cyvivex.yifangdong.bean.data;

import java.util.List;

/**
 * 热门城市
 */
public class HotCity {
    public int divId;
    public String name;
    public List<HotCity> subDivisions;
}
