/*
 * Collects the extra choices made on the detail screen. It turns the three option groups into the
 * semicolon form stored on the house, while remark travels on its own. The lists start empty and
 * are public, so the screen adds ids to them directly, and ids keep the order they were added in.
 */
package com.cyvivex.yifangdong.ui.sellhouse.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 房屋的更多信息（类型、概况、设施、备注），由 AddHouseDetailActivity 填写
 */
public class ExtraOption {

    /**
     * Option id in group 房屋类型, or null when no type was chosen.
     */
    public Integer type;

    /**
     * Goes to HouseInfo.remark, not into the options.
     */
    public String remark;

    /**
     * Option ids in group 房屋设施.
     */
    public List<Integer> config = new ArrayList<Integer>();

    /**
     * Option ids in group 房屋概况.
     */
    public List<Integer> generals = new ArrayList<Integer>();

    /**
     * The tail of HouseInfo.options after its four leading ids: "type;g1,g2;c1,c2;", each part
     * empty when nothing is chosen, e.g. type 40, generals 44 and 46, no config gives
     * "40;44,46;;". HouseExtra reads every number back and sorts it by its id range.
     */
    public String toOptionString() {
        // TextUtils.join on an empty list gives "", which is what leaves a part blank between its
        // semicolons.
        return (type == null ? "" : String.valueOf(type)) + ";"
                + TextUtils.join(",", generals) + ";"
                + TextUtils.join(",", config) + ";";
    }
}
