// Stand-in for aSmack's SmackAndroid, which readies Smack on Android (a DNS resolver for SRV
// records, a watch on the network). On the JVM smack-core needs none of it: with no SRV resolver it
// logs a warning and connects to the service name itself on port 5222. So init only hands back the
// one instance, as aSmack's does.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	/**
	 * The context goes unused here, while aSmack's init uses it to register its network watch.
	 */
	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
