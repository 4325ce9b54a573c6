/*
 * Sets or clears the Authorization header on the caller's client. It reads the saved login on
 * every call, so a logout or a new login applies from the next request.
 */
package com.cyvivex.yifangdong.util;

import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;

import java.nio.charset.StandardCharsets;

/**
 * The auth header of HttpUtils' requests.
 */
public class Authenticate {

	/**
	 * With a login saved (prefs uname/upwd, written by the login screen) the client sends it as an
	 * HTTP Basic header, "Authorization: Basic base64(uname:upwd)"; with none saved (logged out)
	 * the header is dropped. The session cookie is set up by HttpUtils itself.
	 */
	public static void addRequestHeader(AsyncHttpClient client, String uri) {
		String uname = PreferenceUtil.getString("uname", "");
		if (uname.length() == 0) {
			client.removeHeader("Authorization");
			return;
		}
		String upwd = PreferenceUtil.getString("upwd", "");
		// UTF-8 is fixed, so a name or password with non-ASCII characters encodes the same on
		// every device.
		byte[] pair = (uname + ":" + upwd).getBytes(StandardCharsets.UTF_8);
		// NO_WRAP keeps the Base64 text on one line; the DEFAULT flag would add a line break that
		// does not belong in a header value.
		client.addHeader("Authorization", "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP));
	}
}
