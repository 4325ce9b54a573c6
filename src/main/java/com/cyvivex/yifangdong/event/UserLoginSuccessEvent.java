package com.cyvivex.yifangdong.event;

/**
 * 用户登录成功事件
 *
 */
public class UserLoginSuccessEvent {

}
