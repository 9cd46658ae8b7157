/*
 * Covers what Main does beyond logging in. Without a Korean voice it offers the TTS settings and
 * then the Google TTS store page; with one it stays quiet unless a launcher entry of the older
 * ktc.bookvoice package exists, which it offers to uninstall. The process helper fakes the app's
 * importance to show that a screen's "Process Killer" thread ends once the app is cached. The last
 * test covers the free-offer dialog, the advert link and the exit prompt.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;

public class MainTest extends AppHost {

	@Test
	public void withoutKoreanTtsAsksToSetItUpOrDownloadGoogleTts() throws Exception {
		// With the shadow's state reset, Main finds no Korean voice and asks to set one up.
		ShadowTextToSpeech.reset();
		Main main = loggedIn("101");
		assertEquals("TTS설정", shadowOf(dialog()).getTitle().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());

		main = loggedIn("101");
		// Declining settings leads to the offer to download Google TTS from the store.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("TTS다운로드", shadowOf(dialog()).getTitle().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.google.android.tts", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void withKoreanTtsNoPromptButAnOlderAppIsToBeDeleted() throws Exception {
		loggedIn("101");
		// Leaves time for Main's startup checks before asserting that no dialog was shown.
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(dialog());

		// A launcher activity from the older package is what makes Main offer to delete it.
		ResolveInfo old = new ResolveInfo();
		old.activityInfo = new ActivityInfo();
		old.activityInfo.packageName = "ktc.bookvoice";
		old.activityInfo.name = "ktc.bookvoice.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), old);
		Main main = loggedIn("101");
		waitFor(() -> dialog() != null);
		assertEquals("이전 버전 삭제", shadowOf(dialog()).getTitle().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent delete = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:ktc.bookvoice", delete.getDataString());
	}

	/** The app's process, in the foreground or (cached) in the background. */
	private void process(int importance) {
		// The app's own process name and pid, as the only entry, so anything reading the running
		// processes sees exactly this importance.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getApplicationInfo().processName, android.os.Process.myPid(), null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void closedScreensStopWatchingOnceTheAppIsInTheBackground() throws Exception {
		// For each screen, destroying it while in the foreground leaves a live thread named
		// "Process Killer"; once the process reads as cached, that thread must end within five
		// seconds.
		for (Class<? extends Activity> screen : Arrays.asList(Main.class, NotiServiceNoticeView.class)) {
			process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			Robolectric.buildActivity(screen).setup().destroy();
			Thread killer = null;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("Process Killer") && thread.isAlive()) {
					killer = thread;
				}
			}
			process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
			killer.join(5000);
			assertFalse(screen.getSimpleName(), killer.isAlive());
		}
	}

	@Test
	public void otherButtonsAndBack() throws Exception {
		Main main = loggedIn("101");
		main.findViewById(R.id.btnMain0).performClick();
		// btnMain0 only shows the free-offer dialog, while btnAD opens a store page.
		assertEquals("시각장애인 무료 제공", shadowOf(dialog()).getTitle().toString());
		main.findViewById(R.id.btnAD).performClick();
		assertEquals("market://details?id=ktc.KTC_Driver", shadowOf(main).getNextStartedActivity().getDataString());
		// Back asks first, and only confirming finishes Main.
		back(main);
		assertFalse(main.isFinishing());
		assertEquals("종료 하시겠습니까?", message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
