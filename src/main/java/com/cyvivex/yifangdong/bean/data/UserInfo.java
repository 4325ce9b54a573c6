/*
 * Logged-in account data. DataCenter keeps it in preferences as JSON under userInfo and restores
 * it at start; isAuth treats an id of 0 as not logged in.
 */
package com.cyvivex.yifangdong.bean.data;

import java.io.Serializable;
import java.util.List;

/**
 * 登录返回的数据
 *
 */
public class UserInfo implements Serializable {


    /**
     * An explicit id, so Java serialization does not derive one from the class shape.
     */
    private static final long serialVersionUID = -8761384233223068199L;
    public int usertype;
    public List<Integer> favorites;
    public String password;
    public int id;
    public int isdel;
    public String mobile;
    public String name;
    public int photo;
    public int status;
    public int faillogin;
    public int firstlogin;
    public int sex;
    public String createtime;
    public String chatpass;

}
