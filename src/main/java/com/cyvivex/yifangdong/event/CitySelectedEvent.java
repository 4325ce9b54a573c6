/*
 * Carries a city name string in a public field, set by the constructor.
 */
package com.cyvivex.yifangdong.event;

/**
 * 选择城市
 */
public class CitySelectedEvent {

    public String city;

    public CitySelectedEvent(String city) {
        this.city = city;
    }
    
}
