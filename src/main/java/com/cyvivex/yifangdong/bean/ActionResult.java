/*
 * Plain data holder that pairs an integer action code with a boolean result flag.
 */
package com.cyvivex.yifangdong.bean;

public class ActionResult {
	
	public int action;
	
	public boolean result;

}
