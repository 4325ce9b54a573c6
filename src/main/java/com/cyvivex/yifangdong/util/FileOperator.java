/*
 * Streams a caller's input into a file under the external storage root in 4 KB chunks, replacing
 * any file of the same name.
 */
package com.cyvivex.yifangdong.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOperator {

	/**
	 * Copies input into a file on external storage: path "/yifangdong/" and name "icon.png" give
	 * &lt;sdcard&gt;/yifangdong/icon.png. Missing folders are created; both streams are closed.
	 */
	public static void write2SDFromInput(String path, String fileName, InputStream input) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + path);
		// mkdirs returns false when the folders already exist, so its result alone says nothing; a
		// real failure shows up as FileOutputStream's exception.
		dir.mkdirs();
		OutputStream output = new FileOutputStream(new File(dir, fileName));
		try {
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 only at the end; a short read writes just its len bytes.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} finally {
			output.close();
			input.close();
		}
	}
}
