/*
 * Holds the parsed result of a version check: the nested Version carries the version code, the
 * force flag, the notes and the apk size, and file points at the apk to fetch. These are plain
 * data fields with no logic of their own.
 */
package com.cyvivex.updateversion;

import com.cyvivex.yifangdong.bean.FileInfo;

/**
 * 版本检查的结果：{"version":{"code","isforce","text","length"},"file":{"url"}}
 */
public class AppVersion {

	private Version version;

	/**
	 * The new apk; its url is what UpdateService downloads.
	 */
	public FileInfo file;

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	/**
	 * Nested and static, so a Version can be created without an enclosing AppVersion instance.
	 */
	public static class Version {

		/**
		 * Compared with Config.localVersion.
		 */
		public int code;

		/**
		 * 1 = the update cannot be declined.
		 */
		public int isforce;

		/**
		 * What is new, shown in the dialog.
		 */
		public String text;

		/**
		 * The apk's size in bytes.
		 */
		public long length;
	}
}
