/*
 * Carries a CourtInfo in a public field; no constructor sets it.
 */
package com.cyvivex.yifangdong.event;

import com.cyvivex.yifangdong.bean.data.CourtInfo;

/**
 * 搜索小区
 *
 */
public class CourtSearchEvent {

    public CourtInfo info;
    
}
