/*
 * Item with title, time, id, type, link, a file id and a name.
 */
package com.cyvivex.yifangdong.bean.data;

public class PhotoNews {
    public String title;
    public String createtime;
    public int id;
    public int type;
    public String url;
    public int fileid;

    public String photoUrl;

    public String name;
}
