/*
 * Marker class with no fields; only its type carries meaning.
 */
package com.cyvivex.yifangdong.event;

public class UserLogoutSuccessEvent {

}
