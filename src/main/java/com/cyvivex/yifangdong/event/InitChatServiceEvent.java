package com.cyvivex.yifangdong.event;

/**
 * 初始化消息处理
 *
 */
public class InitChatServiceEvent {

}
