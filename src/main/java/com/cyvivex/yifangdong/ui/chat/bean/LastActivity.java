/*
 * Three distinct int codes, 1 to 3, one per named screen.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

public class LastActivity {
	public static final int CHAT_LIST_ACTIVITY = 1;
	public static final int CHAT_SEARCH        = 2;
	public static final int HOUSE_DETAIL       = 3;
}
