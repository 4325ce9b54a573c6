/*
 * Declares the app's custom message permission name as a constant string.
 */
package com.cyvivex.yifangdong;

public final class Manifest {

    public static final class permission {

        public final static String JPUSH_MESSAGE = "com.cyvivex.yifangdong.permission.JPUSH_MESSAGE";

    }
}
