/*
 * Carries an actionFrom string in a public field, set by the constructor.
 */
package com.cyvivex.yifangdong.event;

/**
 * 首页页面的左侧抽屉菜单
 *
 */
public class NavToggleEvent {
	public String actionFrom;

    public NavToggleEvent(String actionFrom) {
        this.actionFrom = actionFrom;
    }
}
