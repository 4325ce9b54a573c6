/*
 * Holds one file's numeric id, extension, name and size.
 */
package com.cyvivex.yifangdong.bean.data;

public class FileItemInfo {
    public int id;
    public String extension;
    public String name;
    public long size;
}
