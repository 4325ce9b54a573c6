/*
 * One selectable entry in a Group: an int id, which getOptionItemById matches, and a name, which
 * geOptionItemByName matches. It has no logic of its own.
 */
package com.cyvivex.yifangdong.bean.data;

/**
 * 选项组中的一项
 */
public class OptionItem {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
