/*
 * Fields returned for a registered account; the same as UserInfo except that favorites is a single
 * int rather than a list.
 */
package com.cyvivex.yifangdong.bean.data;

public class RegistInfo {
    public int usertype;
    public int favorites;
    public String password;
    public int firstlogin;
    public String createtime;
    public int id;
    public int isdel;
    public String mobile;
    public String name;
    public int photo;
    public int sex;
    public int status;
    public int faillogin;

    public String chatpass;
}
