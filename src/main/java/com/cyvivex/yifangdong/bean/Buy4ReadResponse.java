/*
 * Response holder that carries a single PhotoNews item in its news field.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.PhotoNews;

public class Buy4ReadResponse {

	public PhotoNews news;

}
