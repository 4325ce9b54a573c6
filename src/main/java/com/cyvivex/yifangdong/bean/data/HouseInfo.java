/*
 * Serializable house listing record holding price, size, floors, location, owner and status
 * fields. options carries the numeric option ids and region carries the division id, both of which
 * HouseExtra decodes. images holds ';'-separated groups of ','-separated file names that
 * HouseExtra.getImage reads.
 */
package com.cyvivex.yifangdong.bean.data;

import com.cyvivex.yifangdong.bean.BusinessInfo;

import java.io.Serializable;

/**
 * 类描述: 房源
 */

public class HouseInfo implements Serializable {
    /**
     * An explicit id, so Java serialization does not derive one from the class shape.
     */
    private static final long serialVersionUID = 4608016493405859080L;
    public BusinessInfo business;
    public String address;
    public String viliagename;
    public int id;
    public String options;
    public int ishidden;
    public String uid;
    public int totalfloors;
    public int status;
    public int isdel;
    public double housesize;
    public double lnt;
    public int price;
    public int floor;
    public String housecard;
    public String idcard;
    public String images;
    public int region;
    public double lat;
    public String uploaddate;
    public String title;
    public String remark;
    public UserInfo user;
    public int userid;
    public String filetype;
    public String addtime;
    public String errordesc;

    public HouseInfo() {
    }

    /**
     * Lists the scalar fields only; business, user, housecard, idcard, ishidden, filetype and
     * errordesc are left out.
     */
    @Override
    public String toString() {
        return "HouseInfo [address=" + address + ", addtime=" + addtime
                + ", floor=" + floor + ", housesize=" + housesize + ", id="
                + id + ", images=" + images + ", isdel=" + isdel + ", lat="
                + lat + ", lnt=" + lnt + ", options=" + options + ", price="
                + price + ", region=" + region + ", remark=" + remark
                + ", status=" + status + ", title=" + title + ", totalfloors="
                + totalfloors + ", uid=" + uid + ", uploaddate=" + uploaddate
                + ", userid=" + userid + ", viliagename=" + viliagename
                + "]";
    }

}
