/*
 * Holds the option groups that DataCenter parses from the server; HouseExtra looks groups up by
 * id.
 */
package com.cyvivex.yifangdong.bean.data;

import java.util.List;

/**
 * 数据对象的容器
 *
 */
public class OptionDetal {
    private List<Group> optionGroup;

    public List<Group> getOptionGroup() {
        return optionGroup;
    }

    public void setOptionGroup(List<Group> optionGroup) {
        this.optionGroup = optionGroup;
    }

    /**
     * Linear scan that returns the first group with this id, or null; optionGroup must be set
     * first.
     */
    public Group getGroupById(int groupid) {
        for (Group group : optionGroup) {
            if (group.getId() == groupid) {
                return group;
            }
        }
        return null;
    }

    /**
     * The same scan, matching on the exact group name.
     */
    public Group getGroupByName(String groupName) {
        for (Group group : optionGroup) {
            if (group.getGroupname().equals(groupName)) {
                return group;
            }
        }
        return null;
    }
}
