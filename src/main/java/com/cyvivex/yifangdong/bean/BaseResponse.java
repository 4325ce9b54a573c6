/*
 * Minimal response holder that wraps an ActionResult in the mResult field.
 */
package com.cyvivex.yifangdong.bean;

public class BaseResponse {

	public ActionResult mResult;

}
