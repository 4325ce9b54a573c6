/*
 * Decodes a HouseInfo into display values. The constructor looks up the numeric ids in options
 * among the option groups that DataCenter holds, producing room, office and tolite counts, face,
 * type and two tag lists. It then walks the bundled division tree to name the region. getImage
 * separately splits the images string into up to three name arrays, which the accessors expose.
 */
package com.cyvivex.yifangdong.bean.data;

import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.util.ArrayList;
import java.util.List;

public class HouseExtra {
    public int room;
    public int office;
    public int tolite;
    public String face;
    public String type = "";
    public List<String> gens;
    public List<String> others;
    public String area;
    public String[] imgs1;
    public String[] imgs2;
    public String[] imgs3;
    public String province;
    public String town;
    public String cell;

    /**
     * Needs option groups 1 to 7 loaded, at least four ids in options and numeric names for the
     * first three; otherwise a lookup or parse throws.
     */
    public HouseExtra(HouseInfo houseInfo) {
        gens = new ArrayList<String>();
        others = new ArrayList<String>();

        OptionDetal detal = DataCenter.getInstance().getOptionDetal();
        List<String> optList = Util.getMatch("\\d+", houseInfo.options);

        // The first four ids are positional and are looked up in groups 1 to 4 in that order; the
        // names found for the first three are parsed as integers.
        room = Integer
                .valueOf(detal.getGroupById(1).getOptionItemById(Integer.valueOf(optList.get(0))).getName());
        office = Integer
                .valueOf(detal.getGroupById(2).getOptionItemById(Integer.valueOf(optList.get(1))).getName());
        tolite = Integer
                .valueOf(detal.getGroupById(3).getOptionItemById(Integer.valueOf(optList.get(2))).getName());
        face = detal.getGroupById(4).getOptionItemById(Integer.valueOf(optList.get(3))).getName();

        // Ids after the first four are routed by range: 38 to 43 go to group 5 and set type, with
        // the last one winning; 44 to 47 go to group 6 and are added to gens; 48 to 58 go to group
        // 7 and are added to others; any other id is ignored. Example: ids 40, 45 and 50 set type
        // and add one entry to each list.
        for (int i = 4; i < optList.size(); i++) {
            int opId = Integer.valueOf(optList.get(i));
            if (opId >= 38 && opId < 44) {
                type = detal.getGroupById(5).getOptionItemById(opId).getName();
            }
            if (opId >= 44 && opId < 48) {
                gens.add(detal.getGroupById(6).getOptionItemById(opId).getName());
            }
            if (opId >= 48 && opId < 59) {
                others.add(detal.getGroupById(7).getOptionItemById(opId).getName());
            }
        }

        // Walks the province, town and cell levels, and a cell whose divId equals houseInfo.region
        // sets area to the three names joined with no separator. The loop does not stop at a
        // match, so a later match overwrites an earlier one, and no match leaves all four fields
        // null. citys must already be parsed.
        List<HotCity> cities = DataCenter.getInstance().citys.mAdminDivision;
        for (HotCity city : cities) {
            for (HotCity subCity : city.subDivisions) {
                for (HotCity c : subCity.subDivisions) {
                    if (c.divId == houseInfo.region) {
                        area = city.name + subCity.name + c.name;
                        province = city.name;
                        town = subCity.name;
                        cell = c.name;
                    }
                }
            }
        }
    }

    /**
     * Leaves the counts at 0 and gens and others null.
     */
    public HouseExtra() {
        type = "";
    }

    /**
     * Splits images on ';' into up to three groups, then splits each group on ',' into imgs1,
     * imgs2 and imgs3 in order. Null or empty input, or more than three groups, leaves the arrays
     * unchanged. Example: "a.jpg,b.jpg;c.jpg" gives imgs1 [a.jpg, b.jpg] and imgs2 [c.jpg].
     */
    public void getImage(String images) {
        if (images == null || images.equals("")) {
        } else {
            // String.split drops trailing empty pieces, so "a.jpg;" counts as one group.
            String[] img = images.split(";");
            Trace.e("img length" + img.length);
            if (img.length == 1) {
                String[] s;
                for (int i = 0; i < img.length; i++) {
                    Trace.e("img length" + img[i]);
                    s = img[i].split(",");
                    if (s != null && s.length > 0)
                        imgs1 = s;
                }
            } else if (img.length == 2) {
                String[] s = null;
                for (int i = 0; i < img.length; i++) {
                    // An empty group is skipped and its array keeps its earlier value; for
                    // example, ";c.jpg" sets only imgs2.
                    if (!img[i].equals("")) {
                        Trace.e("img length" + img[i]);
                        if (img[i] != null && !img[i].equals(""))
                            s = img[i].split(",");

                        if (i == 0)
                            imgs1 = s;
                        if (i == 1)
                            imgs2 = s;
                    }
                }
            } else if (img.length == 3) {
                for (int i = 0; i < img.length; i++) {
                    if (!img[i].equals("")) {
                        Trace.e("img length" + img[i]);
                        String[] s;
                        s = img[i].split(",");
                        if (i == 0)
                            imgs1 = s;
                        if (i == 1)
                            imgs2 = s;
                        if (i == 2)
                            imgs3 = s;
                    }
                }
            }
        }

    }

    public String[] getImgs1() {
        return imgs1;
    }

    public void setImgs1(String[] imgs1) {
        this.imgs1 = imgs1;
    }

    public String[] getImgs2() {
        return imgs2;
    }

    public void setImgs2(String[] imgs2) {
        this.imgs2 = imgs2;
    }

    public String[] getImgs3() {
        return imgs3;
    }

    public void setImgs3(String[] imgs3) {
        this.imgs3 = imgs3;
    }

}
