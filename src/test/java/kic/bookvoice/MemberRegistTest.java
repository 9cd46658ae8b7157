/*
 * Tests sign-up on MemberRegist: the three fields are filled through popups, the agreement is
 * ticked and the server's answer is awaited. Without agreement nothing reaches the server, which
 * the server's own login call confirms. With agreement, success restarts Main, which goes straight
 * to Login. Empty fields and an ID already in use are refused with toasts.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MemberRegistTest extends AppHost {

	private MemberRegist regist(boolean bMiddle) {
		// bMiddle is the flag Main sets when a guest is sent to sign up.
		return start(MemberRegist.class, extras("APISERVER", APISERVER).putExtra("bMiddle", bMiddle));
	}

	private void fill(MemberRegist regist, String id, String pwd, String name) {
		// Each button opens a popup for one field, and enter types and confirms it.
		regist.findViewById(R.id.imgBtn1).performClick();
		enter(dialog(), id);
		regist.findViewById(R.id.imgBtn2).performClick();
		enter(dialog(), pwd);
		regist.findViewById(R.id.imgBtn3).performClick();
		enter(dialog(), name);
	}

	/** Confirms the registration; the server's answer is shown once it comes. */
	private void complete(MemberRegist regist) {
		regist.findViewById(R.id.btnComplet).performClick();
		AlertDialog confirm = dialog();
		// A refusal arrives as a toast and success as a new dialog, so the wait ends on either
		// one.
		int toasts = shadowOf(app).getShownToasts().size();
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialog() != confirm || shadowOf(app).getShownToasts().size() > toasts);
	}

	@Test
	public void registersWithAgreementAndMainLogsInAgain() throws Exception {
		MemberRegist regist = regist(true);
		fill(regist, "kim", "pw2", "김 철수");
		complete(regist);
		// Without the agreement ticked, the form is refused before anything is sent.
		assertEquals("가입동의 를 해 주셔야 진행됩니다.", ShadowToast.getTextOfLatestToast());
		// The server's login answering "0" shows no account for kim was created.
		assertEquals("0", new ConvertUtil().DownloadAPIData(APISERVER + "MemberLogin2/", "id=kim,pwd=pw2,hp=0", "1", "Common", "").get("rtnValue"));

		// The terms view must contain the terms text; btnChk1_off then ticks the agreement.
		regist.findViewById(R.id.btnView1).performClick();
		assertTrue(((android.widget.EditText) dialog().findViewById(R.id.txtData)).getText().toString().contains("이용약관"));
		regist.findViewById(R.id.btnChk1_off).performClick();
		// Only the connections made by the agreed sign-up are checked for the main thread.
		mainThreadConnections.clear();
		complete(regist);
		assertNoMainThreadConnections();
		assertEquals("회원 가입 확인", shadowOf(dialog()).getTitle().toString());
		assertTrue(message(dialog()).contains("ID : kim"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(regist.isFinishing());
		// Confirming success closes the form and restarts Main.
		Intent restart = shadowOf(regist).getNextStartedActivity();
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());

		Main main = start(Main.class, restart);
		// The restarted Main goes straight to Login and clears ReStart.
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(main.getSharedPreferences("bookvoice", 0).getBoolean("ReStart", true));
		((Thread) org.robolectric.util.ReflectionHelpers.getField(main, "LoginProcess")).join(20000);
	}

	@Test
	public void refusesEmptyFieldsAndTakenId() {
		// An existing kim makes the second attempt hit a taken ID.
		member("kim", "pw2", "김철수");
		MemberRegist regist = regist(false);
		regist.findViewById(R.id.btnChk1_off).performClick();
		// An empty password alone is enough for the required-fields toast.
		fill(regist, "kim", "", "이영희");
		complete(regist);
		assertEquals("ID, 비밀번호, 이름은 필수입니다.", ShadowToast.getTextOfLatestToast());

		fill(regist, "kim", "pw3", "이영희");
		complete(regist);
		assertEquals("등록에 실패 했습니다. \n이미 사용중인 아이디입니다.", ShadowToast.getTextOfLatestToast());
	}
}
