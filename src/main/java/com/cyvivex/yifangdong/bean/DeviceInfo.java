/*
 * Serializable description of a device: id, brand, model, name, OS enum value, version string and
 * uuid.
 */
package com.cyvivex.yifangdong.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = -6558834655646610957L;
	
	public String _id;
	public String brand;
	public String model;
	public String name;
	public OS os;
	public String ver;
	public String uuid;
	
	
}
