package com.cyvivex.yifangdong.event;

/**
 * 更新左侧菜单中的空间头像
 * 
 *
 */
public class UserLogoImgEvent {

}
