/*
 * Drives the Login screen for member and guest entry against the test server. A member login goes
 * through the ID and password popups, waits for the screen to finish off the main thread, and
 * reads the member number from the result intent. A second start logs in by itself from the saved
 * ID. Other tests cover refused logins and their server codes, guest entry and its effect on
 * Main's member-only buttons, a phone without a number, a disconnected phone that only has Wi-Fi,
 * closing with back, and dialing the call centre.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class LoginTest extends AppHost {

	private Login login() {
		// The same extras Main passes when it opens Login: the server address and IsMain set to
		// "main".
		return start(Login.class, extras("APISERVER", APISERVER, "IsMain", "main"));
	}

	@Test
	public void loginThroughPopupsReturnsMemberNumberAndLogsInAutomaticallyNextTime() {
		String cwnum = member("hong", "pw1", "홍길동");
		Login login = login();
		// Login opens Intro first, and Intro closes itself once two seconds of main-looper time
		// have passed.
		Intro intro = next(login, Intro.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(intro.isFinishing());

		// Pressing login with both fields empty only prompts for them.
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("아이디와 비밀번호를 입력해 주세요", message(dialog()));
		login.findViewById(R.id.btnID).performClick();
		// enter types into the popup and confirms it, which fills the field behind it.
		enter(dialog(), "hong");
		login.findViewById(R.id.btnPWD).performClick();
		enter(dialog(), "pw1");
		login.findViewById(R.id.btnLogin).performClick();
		// Login works in the background, so the test waits until the screen finishes.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(cwnum, shadowOf(login).getResultIntent().getStringExtra("cwnum"));
		// The server address is saved so later screens can reuse it.
		assertEquals(APISERVER, login.getSharedPreferences("bookvoice", 0).getString("APISERVER", ""));

		Login again = login();
		// The saved ID is filled in and the screen logs in and finishes without a tap.
		assertEquals("hong", again.txtID.getText().toString());
		waitFor(again::isFinishing);
		assertEquals(cwnum, shadowOf(again).getResultIntent().getStringExtra("cwnum"));
	}

	@Test
	public void unknownIdOrWrongPasswordIsRefused() {
		member("hong", "pw1", "홍길동");
		Login login = login();
		// Fields are set directly here, skipping the popups.
		login.txtID.setText("nobody");
		login.txtPWD.setText("pw1");
		login.findViewById(R.id.btnLogin).performClick();
		// The server's refusal code ends the message: 0 for an unknown ID, then 12 for a wrong
		// password.
		waitFor(() -> message(dialog()).endsWith("Code:0"));
		login.txtID.setText("hong");
		login.txtPWD.setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> message(dialog()).endsWith("Code:12"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void guestEntryReturnsMinusOneAndMemberButtonsOfferRegistration() throws Exception {
		Login login = login();
		login.findViewById(R.id.btnNoLogin).performClick();
		// A guest is reported with the member number "-1".
		assertEquals("-1", shadowOf(login).getResultIntent().getStringExtra("cwnum"));

		Main main = loggedIn("-1");
		// For a guest, each of these member buttons shows the login prompt instead of opening its
		// screen.
		for (int button : new int[] { R.id.btnMain2, R.id.btnMain3, R.id.btnMain5 }) {
			main.findViewById(button).performClick();
			assertEquals("로그인 필요", shadowOf(dialog()).getTitle().toString());
		}
		// Confirming the last prompt opens MemberRegist with bMiddle set and closes Main.
		click(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
		Intent regist = shadowOf(main).getNextStartedActivity();
		assertEquals(MemberRegist.class.getName(), regist.getComponent().getClassName());
		assertTrue(regist.getBooleanExtra("bMiddle", false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void phoneWithoutNumberLogsIn() {
		String cwnum = member("hong", "pw1", "홍길동");
		// With no line number the login must still succeed.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
		Login login = login();
		login.txtID.setText("hong");
		login.txtPWD.setText("pw1");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(login::isFinishing);
		assertEquals(cwnum, shadowOf(login).getResultIntent().getStringExtra("cwnum"));
	}

	@Test
	public void guestEntryOnAWifiOnlyPhoneFollowsTheConnection() {
		// While the connection is down, guest entry is refused with a message and the screen stays
		// open; once connected, the same press lets the guest in.
		wifiOnly(false);
		Login login = login();
		login.findViewById(R.id.btnNoLogin).performClick();
		assertEquals("인터넷이 되지 않습니다.. \n인터넷연결을 확인후 주세요.", message(dialog()));
		assertFalse(login.isFinishing());
		wifiOnly(true);
		login.findViewById(R.id.btnNoLogin).performClick();
		assertTrue(login.isFinishing());
		assertEquals("-1", shadowOf(login).getResultIntent().getStringExtra("cwnum"));
	}

	@Test
	public void backAsksBeforeClosing() {
		Login login = login();
		// Back only asks; confirming closes the screen with the member number "x".
		back(login);
		assertFalse(login.isFinishing());
		assertEquals("종료 하시겠습니까?", message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
		assertEquals("x", shadowOf(login).getResultIntent().getStringExtra("cwnum"));
	}

	@Test
	public void callCenterDials() {
		Login login = login();
		// Removes Intro's start from the queue so the next started activity is the dial intent.
		shadowOf(login).getNextStartedActivity();
		login.findViewById(R.id.btnCallCenter).performClick();
		Intent dial = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:15880000", dial.getDataString());
	}
}
