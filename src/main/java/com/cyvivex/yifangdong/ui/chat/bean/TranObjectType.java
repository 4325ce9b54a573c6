/*
 * Nine enum constants naming kinds of events, with no fields or methods.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

/**
 * 处理类型
 */
public enum TranObjectType {
    REGISTER, LOGIN, LOGOUT, FRIENDLOGIN, FRIENDLOGOUT, MESSAGE, UNCONNECTED,FILE,REFRESH;
 
}
