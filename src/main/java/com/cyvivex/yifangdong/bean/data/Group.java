/*
 * Named group of options with an int id. The two lookups scan optionItems in order and return the
 * first match, so when ids or names are duplicated, later items are never found.
 */
package com.cyvivex.yifangdong.bean.data;

import java.util.List;

/**
 * 选项组，如 室、厅、卫、房屋朝向
 */
public class Group {
    private int id;
    private String groupname;
    private List<OptionItem> optionItems;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public List<OptionItem> getOptionItems() {
        return optionItems;
    }

    public void setOptionItems(List<OptionItem> optionItems) {
        this.optionItems = optionItems;
    }

    /**
     * Returns the first item with this id, or null.
     */
    public OptionItem getOptionItemById(int itemid) {
        // optionItems must have been set before this is called; a null list throws a
        // NullPointerException here.
        for (OptionItem item : optionItems) {
            if (item.getId() == itemid) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first item whose name equals name, or null.
     */
    public OptionItem geOptionItemByName(String name) {
        for (OptionItem item : optionItems) {
            // The match is exact and case-sensitive. Every item scanned must have a non-null name,
            // or equals throws.
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
