/*
 * Checks the settings screen and the notice screens, both backed by the shared "bookvoice"
 * preferences. Each toggle and slider on Config is clicked or moved, and the stored value is read
 * back. The speed stored here is then confirmed through the reader's dSpeed. Notices are opened
 * from the startup dialog and from Config, and the ID of the last notice seen keeps Main from
 * announcing it again.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConfigTest extends AppHost {

	@Test
	public void settingsShowAndStoreEachToggleAndSlider() throws Exception {
		// AutoLogin is stored as the string "true" and ReadSetting as a boolean, and these seeds
		// fix the starting state each toggle must reflect.
		SharedPreferences pref = app.getSharedPreferences("bookvoice", 0);
		pref.edit().putString("AutoLogin", "true").putBoolean("ReadSetting", false).commit();
		// Started with the intent that Main sends from btnMain4 for member 101.
		Config config = start(Config.class, pressOnMain("101", R.id.btnMain4, Config.class));
		assertEquals(View.VISIBLE, config.btnCheck.getVisibility());
		assertEquals(View.INVISIBLE, config.btnUnCheck.getVisibility());
		assertEquals(View.VISIBLE, config.btnReadUnCheck.getVisibility());
		assertEquals(View.VISIBLE, config.btnPushCheck.getVisibility());

		// Each click flips its stored value; a check button being visible means the option is on.
		config.btnCheck.performClick();
		assertEquals("false", pref.getString("AutoLogin", ""));
		config.btnReadUnCheck.performClick();
		assertTrue(pref.getBoolean("ReadSetting", false));
		config.btnPushCheck.performClick();
		assertFalse(pref.getBoolean("NewBookPush", true));

		((SeekBar) config.findViewById(R.id.mSeekBar)).setProgress(15);
		assertEquals("15", pref.getString("Speed", ""));
		SeekBar volume = (SeekBar) config.findViewById(R.id.mVolumnSeekBar);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Moving to 5 first makes the move to 0 a real change that the slider reports. Volume 0
		// turns ReadSetting off, and any volume above 0 turns it back on.
		volume.setProgress(5);
		volume.setProgress(0);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(pref.getBoolean("ReadSetting", true));
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(pref.getBoolean("ReadSetting", false));

		// Back hands RESULT_OK and a listMode extra to the caller.
		config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(shadowOf(config).getResultIntent().hasExtra("listMode"));

		ReadBook book = openSample("101", "소설", 2, "별을 세는 밤");
		ttsReady(book.tts);
		// The stored "15" divided by ten gives 1.5.
		assertEquals(1.5, book.dSpeed, 0.001);
	}

	@Test
	public void noticesOpenInWebViewAndTheSeenNoticeIsNotAnnouncedAgain() throws Exception {
		Main main = startMain();
		// A fresh start shows the notice dialog, and confirming it opens Config1.
		assertEquals("공지사항", title(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Config1.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Removed so that opening notices from Config can be seen to store the ID again.
		app.getSharedPreferences("bookvoice", 0).edit().remove("NoticeID").commit();

		Config config = start(Config.class, extras("cwnum", "101", "APISERVER", APISERVER));
		config.findViewById(R.id.btnNotice).performClick();
		Config1 notices = next(config, Config1.class);
		assertEquals(notices.URL, shadowOf((WebView) notices.findViewById(R.id.webview)).getLastLoadedUrl());
		// The ID of the newest notice, "3", is what Main compares on its next start.
		assertEquals("3", app.getSharedPreferences("bookvoice", 0).getString("NoticeID", ""));

		// Clears the last shown dialog, so a null result below means Main showed none.
		ShadowAlertDialog.reset();
		startMain();
		assertNull(dialog());
	}
}
