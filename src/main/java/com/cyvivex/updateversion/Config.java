package com.cyvivex.updateversion;

/**
 * 
 * 系统配置类
 * 
 * 
 */
public class Config {
	/**
	 * 本地版本号
	 */
	public static int localVersion = 0;

	/**
	 * 服务器上最新的版本号
	 */
	public static int serverVersion = 0;

	/**
	 * 设置下载目录
	 */
	public static String downloadDir = "download";
	
	/**
	 * 设置强制更新
	 */
	public static boolean isForce = false;


}
