package com.cyvivex.yifangdong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;

/** Runs the app under Robolectric against the backend stand-in, which every test shares. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final Backend backend = startBackend();

	private static Backend startBackend() {
		try {
			Backend b = new Backend(0, new File("stubs/server"));
			System.setProperty("yifangdong.server", b.url());
			return b;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's singletons outlive Robolectric's per-test application: start each test as a new process. */
	@Before
	public void newProcess() throws Exception {
		setStatic(DataCenter.class, "mInstance", null);
		setStatic(HttpClient.class, "hc", null);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The start as a phone does it: the launcher's intent for this package. */
	@SuppressWarnings("unchecked")
	protected static ActivityController<Activity> launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyvivex.yifangdong");
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
	}

	/** Lets the main looper run (loopj delivers there) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
