/*
 * Serializable class with no fields except its serial version id.
 */
package com.cyvivex.yifangdong.bean;

import java.io.Serializable;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = -3271949012555677852L;

}
