/*
 * Carries a CourtInfo in a public field, which is null until assigned.
 */
package com.cyvivex.yifangdong.event;

import com.cyvivex.yifangdong.bean.data.CourtInfo;

/**
 * 选择一个小区
 *
 */
public class CourtSelectedEvent {

    public CourtInfo info;
    
}
