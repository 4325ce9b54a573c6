/*
 * Response holder for the RegistInfo result in the user field.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.RegistInfo;

public class RegistResponse {

	public RegistInfo user;

}
