package com.cyvivex.yifangdong.event;

/**
 * 更新页面图片
 *
 */
public class RefreshIMG {

}
