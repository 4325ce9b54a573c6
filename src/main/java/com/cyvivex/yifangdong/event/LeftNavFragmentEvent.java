/*
 * Carries an action string in a public field, set by the constructor.
 */
package com.cyvivex.yifangdong.event;

/**
 * 首页页面的左侧抽屉菜单
 *
 */
public class LeftNavFragmentEvent {

    public String action;

    public LeftNavFragmentEvent(String action) {
        this.action = action;
    }
}
