/*
 * Drives the call-the-landlord flow from a house detail screen against the in-process backend, and
 * checks both the screens and the requests the backend logs. Every test starts the same way. A
 * freshly registered buyer is logged in with a city stored. House 1 is open and its call button
 * has been pressed. Each test then follows the next screens and reads the newest call-log entry to
 * see what the app sent.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.cyvivex.yifangdong.AppTestCase;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.util.PreferenceUtil;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CallTest extends AppTestCase {

	/**
	 * Static, so it keeps counting across test instances and each setup registers a distinct
	 * mobile; a count of 3 gives the suffix "0003".
	 */
	private static int count;
	private Map<String, Object> buyer;
	/**
	 * This is the backend's own list, so entries appended during a test are visible here without
	 * reloading.
	 */
	private final List<Map<String, Object>> calls = backend.houses.calls;

	@Before
	public void aBuyerLoggedIn() throws Exception {
		buyer = backend.accounts.register("买家", "1350000" + String.format("%04d", ++count), "secret1");
		PreferenceUtil.commitString("selected_city", "北京市");
		PreferenceUtil.commitInt("selected_city_region", 110100);
		TabActivity main = (TabActivity) launch().get();
		groups();
		logIn((String) buyer.get("mobile"), "secret1");
		// The house is opened only once a GPS location is present, so the call screens never run
		// without one.
		waitFor(() -> DataCenter.getInstance().getGPSLocation() != null);
		HouseDetailActivity1 detail = openHouse(main.getCurrentActivity(), 1);
		click(detail, R.id.ll_call_landlord);
	}

	private Map<String, Object> last(String call) throws Exception {
		// Waits until the newest entry is of the named kind and returns it; an older entry of
		// another kind does not satisfy the wait, so a test can ask for each request in turn.
		waitFor(() -> !calls.isEmpty() && calls.get(calls.size() - 1).get("call").equals(call));
		return calls.get(calls.size() - 1);
	}

	@Test
	public void callsTheLandlord() throws Exception {
		CallLanlordActivity call = next(CallLanlordActivity.class);
		assertEquals("房东甲", ((TextView) call.findViewById(R.id.tv_calllandload_name)).getText().toString());
		assertEquals("呼叫 13700000001", ((TextView) call.findViewById(R.id.btn_calllandlord_call)).getText().toString());
		click(call, R.id.btn_calllandlord_call);
		Map<String, Object> dial = last("dial2mobile");
		// The log holds form fields as strings, so the registered id is converted before
		// comparing.
		assertEquals(String.valueOf(buyer.get("id")), dial.get("userid"));
		assertEquals("1", dial.get("dialid"));
		assertEquals("北京市", dial.get("address"));

		next(AfterCalled.class);
		// Once AfterCalled is shown, the latest dialog names the landlord, and its positive button
		// must start an ACTION_CALL intent to the same number.
		AlertDialog dialer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("房东甲  13700000001", shadowOf(dialer).getMessage().toString());
		click(dialer.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent dialing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dialing.getAction());
		assertEquals("tel:13700000001", dialing.getDataString());
	}

	@Test
	public void tellsWhyTheCallFailed() throws Exception {
		click(next(CallLanlordActivity.class), R.id.btn_calllandlord_call);
		AfterCalled after = next(AfterCalled.class);
		click(after, R.id.button3);
		assertTrue(after.isFinishing());
		Map<String, Object> reason = last("submitfeedback2");
		assertEquals("70", reason.get("reasontype"));
		assertEquals("1", reason.get("houseid"));
		assertEquals("1", reason.get("userid"));
		waitToast("已通知对方,请耐心等待");
	}

	@Test
	public void asksForACallBack() throws Exception {
		click(next(CallLanlordActivity.class), R.id.lanlord_ll_unconnect);
		CallbackActivity callback = next(CallbackActivity.class);
		type(callback, R.id.et_callback_number, "1391234567");
		click(callback, R.id.btn_send);
		// A ten-digit number is refused with a toast; the eleven-digit one is then sent, and the
		// screen must finish.
		waitToast("号码输入有误，请重新输入！");

		type(callback, R.id.et_callback_number, "13912345678");
		click(callback, R.id.btn_send);
		assertEquals("13912345678", last("callback2mobile").get("mobile"));
		waitFor(callback::isFinishing);
	}
}
