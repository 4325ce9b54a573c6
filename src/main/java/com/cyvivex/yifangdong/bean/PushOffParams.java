/*
 * Request wrapper that holds one PushOffOnline record in the pushOffOnline field.
 */
package com.cyvivex.yifangdong.bean;

public class PushOffParams {

	public PushOffOnline pushOffOnline;

}
