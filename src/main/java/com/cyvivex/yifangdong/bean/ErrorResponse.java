/*
 * Holds an error Fault with a code and a message; one known error code is kept as a constant.
 */
package com.cyvivex.yifangdong.bean;

public class ErrorResponse {
	
	public final static String NOT_LOGGED_IN_RESTRICTION = "NOT_LOGGED_IN_RESTRICTION";
	
	public ErrorInfo Fault;
	
	
	public static class ErrorInfo
	{
		public String Code;
		
		public String ErrorMsg;
	}



}
