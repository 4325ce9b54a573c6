/*
 * Base class for the app tests: one Backend and its certificates are set up once per JVM, and
 * before each test the app's singletons are cleared and the framework is patched so the tab host
 * can start its embedded activities. Tests then drive the real screens through the static helpers.
 * launch, next and logIn build activities, while click, type and settle run the main looper.
 * waitFor, waitToast and groups poll until the app has handled a server reply. Because the backend
 * is static, data one test adds stays visible to the tests that run after it.
 */
package com.cyvivex.yifangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.cyvivex.yifangdong.bean.data.OptionDetal;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import standin.Backend;

/** Runs the app under Robolectric against the backend stand-in, which every test shares. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestCase.RealTabHost.class, AppTestCase.RealTabSpec.class, AppTestCase.RealActivityGroup.class,
		AppTestCase.RealTabActivity.class })
public abstract class AppTestCase {

	/** Robolectric's own TabHost and TabActivity keep the tabs in a list and start no tab activity: use the real ones. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	// Built during class initialization, so it exists before any test method or app code runs, and
	// every subclass in the JVM shares the same instance.
	protected static final Backend backend = startBackend();

	private static Backend startBackend() {
		try {
			// Must come first: the backend's key store and the JVM's trust store are the files
			// this call makes, and both are read only at the first TLS use.
			ChatServer.trustCertificate();
			// Port 0 leaves the choice of port to Backend; the address it ends up with is read
			// back through url().
			Backend b = new Backend(0, new File("stubs/server"));
			// Publishes the backend's address and the chat domain as system properties for code
			// that reads them; they are set before any test launches the app.
			System.setProperty("yifangdong.server", b.url());
			System.setProperty("yifangdong.chat", ChatServer.DOMAIN);
			return b;
		} catch (Exception e) {
			// An exception here fails the class initializer, so every test in the JVM errors out
			// instead of running without a backend.
			throw new IllegalStateException(e);
		}
	}

	/** The app's singletons outlive Robolectric's per-test application: start each test as a new process. */
	@Before
	public void newProcess() throws Exception {
		// Nulls the static fields holding the singletons so nothing built for an earlier test's
		// application is carried into this one; the field names must match the app's classes, or
		// setStatic throws.
		setStatic(DataCenter.class, "mInstance", null);
		setStatic(HttpClient.class, "hc", null);
		setStatic(EventBus.class, "defaultInstance", null);
		hostLaunchesEmbeddedActivities();
	}

	/**
	 * The host's part: MainTabActivity starts its tabs through LocalActivityManager, which asks the
	 * ActivityThread for a system context and the package manager for the SDK sandbox's package.
	 * Robolectric has neither; give it the application's context and that one answer.
	 */
	private static void hostLaunchesEmbeddedActivities() throws Exception {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		// ActivityThread is hidden API, so it is reached by reflection; the instance is the one
		// Robolectric installed for the current test.
		Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
		Field systemContext = thread.getClass().getDeclaredField("mSystemContext");
		systemContext.setAccessible(true);
		// Hands the application's base context to the ActivityThread as its system context.
		systemContext.set(thread, base);
		Class<?> ipm = Class.forName("android.content.pm.IPackageManager");
		Field pm = Class.forName("android.app.ApplicationPackageManager").getDeclaredField("mPM");
		pm.setAccessible(true);
		// Keeps the package manager's current IPackageManager so the proxy can forward every other
		// call to it.
		Object real = pm.get(base.getPackageManager());
		// The proxy answers only getSdkSandboxPackageName itself and delegates every other method
		// unchanged.
		pm.set(base.getPackageManager(), Proxy.newProxyInstance(ipm.getClassLoader(), new Class<?>[] { ipm }, (proxy, m, args) -> {
			if (m.getName().equals("getSdkSandboxPackageName"))
				return "com.android.sdksandbox";
			try {
				return m.invoke(real, args);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper so callers see the exception the real package
				// manager threw.
				throw e.getCause();
			}
		}));
	}

	// Writes a static field, private or not, by name; a renamed field makes it throw
	// NoSuchFieldException.
	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The start as a phone does it: the launcher's intent for this package. */
	@SuppressWarnings("unchecked")
	protected static ActivityController<Activity> launch() throws Exception {
		// Resolves the launcher activity from the manifest, as the home screen would; without a
		// launcher entry the intent is null and the next line throws.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyvivex.yifangdong");
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible before
		// it is returned.
		return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
	}

	/** Lets the main looper run (loopj delivers there) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second budget for any single wait.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the clock, so a condition that turns true late still
			// passes; the assertion fails only on a pass where it is still false after the
			// deadline.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Runs what background reply threads have posted to the main looper; the sleep that
			// follows gives those threads time to get further.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** From the buy tab's list (the city chosen earlier), the detail of one house. */
	protected static com.cyvivex.yifangdong.ui.buyhouse.HouseDetailActivity1 openHouse(Activity buyTab, int id) throws Exception {
		click(buyTab, R.id.buyhouse_search_ibtn);
		Activity buy = next(com.cyvivex.yifangdong.ui.buyhouse.BuyHouseActivity.class);
		android.widget.ListView list = (android.widget.ListView) buy.findViewById(R.id.listview);
		// Waits for the first page, then settle() lets a page the list requests by itself arrive
		// before the rows are scanned.
		waitFor(() -> list.getAdapter().getCount() > 0);
		settle();
		// Clicks every row whose id matches; if none matches, no activity is started and next()
		// fails on the timeout.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((com.cyvivex.yifangdong.bean.data.HouseInfo) list.getAdapter().getItem(i)).id == id)
				list.performItemClick(null, i, 0);
		return next(com.cyvivex.yifangdong.ui.buyhouse.HouseDetailActivity1.class);
	}

	/** Logs in on the app's login screen. */
	protected static void logIn(String mobile, String password) throws InterruptedException {
		// The login screen is built directly, not reached through another screen.
		Activity login = Robolectric.buildActivity(com.cyvivex.yifangdong.ui.auth.LoginActivity.class).setup().get();
		type(login, R.id.phone_edit, mobile);
		type(login, R.id.pwdedit, password);
		click(login, R.id.login_btn);
		// The screen closing is the only sign of success; a rejected login leaves it open and the
		// wait times out.
		waitFor(login::isFinishing);
	}

	/** Lets replies still on their way (e.g. a page that the list loads by itself) arrive before the next step. */
	protected static void settle() throws InterruptedException {
		// Idles the looper 40 times with 10 ms sleeps, about 400 ms in all, whether or not
		// anything arrives.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits until DataCenter holds the option groups from the server, and returns them. */
	protected static OptionDetal groups() throws Exception {
		// optionDetal is private, so it is read by reflection; it stays null until the server's
		// reply has been stored.
		Field field = DataCenter.class.getDeclaredField("optionDetal");
		field.setAccessible(true);
		DataCenter data = DataCenter.getInstance();
		waitFor(() -> {
			try {
				return field.get(data) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		return (OptionDetal) field.get(data);
	}

	// Looks up the view by id in the activity and clicks it.
	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected static void click(View view) {
		view.performClick();
		// Runs what the click posted to the main looper, so handlers and dialogs it triggers exist
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the toast the app shows next with this text. */
	protected static void waitToast(String text) throws InterruptedException {
		// Only the latest toast counts: an earlier toast with the same text that is still the
		// latest satisfies the wait at once.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the activity that the app started last, which must be of this type, as the system would. */
	protected static <T extends Activity> T next(Class<T> type) throws InterruptedException {
		// peek leaves the intent queued; the next line consumes it, so the following call to next
		// sees only later starts.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails when the started activity is of another type than the caller expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
