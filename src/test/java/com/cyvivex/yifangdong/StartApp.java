/*
 * Launches the app from its launcher intent, waits until the option groups have been stored, and
 * prints the main activity, the current tab's activity, the backend's address and every visible
 * text or content description in the window.
 */
package com.cyvivex.yifangdong;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start: opens the app through its launcher intent, under Robolectric, with the backend
 * stand-in running, and prints what the first screen shows. Run: mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = launch().get();
		// Waits for the server's option groups before printing.
		groups();
		Activity tab = ((TabActivity) main).getCurrentActivity();
		System.out.println("started " + main.getClass().getSimpleName() + " on " + tab.getClass().getSimpleName()
				+ ", backend stand-in at " + backend.url() + "; the screen shows:");
		print(main.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden view hides its whole subtree, so nothing under it is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Non-empty text wins over content description; children are printed at the same indent,
		// so the output is a flat list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if (view.getContentDescription() != null)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
