/*
 * Tests push handling in GCMIntentService. Each delivered message is an intent with the receive
 * action, handled at once by a freshly created service. After a member logs in through Main, each
 * service intent the app starts is delivered in turn until registration finishes, and the server
 * must record the registration ID for that member. Notice messages open NotiServiceNoticeView with
 * their text and optional image, with or without a notification sound. New-book messages post
 * notification 1 only while NewBookPush is on.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PushTest extends AppHost {

	/** The push service hands an intent to the app's GCMIntentService. */
	private static void deliver(Intent intent) {
		// The service is created and handles the intent at once, so its work has started by the
		// time this returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private static Intent message(String code, String... extras) {
		// Code picks the kind of message; the extra name/value pairs carry its content.
		return extras("Code", code).putExtras(extras(extras)).setAction("com.google.android.c2dm.intent.RECEIVE");
	}

	/** The phone has a notification sound. */
	@Before
	public void notificationSound() {
		Uri sound = Uri.parse("content://media/internal/audio/media/1");
		Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
		// Registers the sound with the media player shadow so it can be prepared and played, here
		// lasting 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	private NotiServiceNoticeView noticeView() {
		// The service starts the notice view from the application context, so its intent is taken
		// from there and started here.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return start(NotiServiceNoticeView.class, shadowOf(app).getNextStartedActivity());
	}

	private Notification notification() {
		// New-book messages and reading both post under notification ID 1.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void loggedInMemberIsRegisteredOnTheServer() throws Exception {
		String cwnum = member("push", "pw", "푸시");
		Main main = startMain();
		ttsReady(main.tts);
		// The full login goes through Main so that Main's handling of the login result starts the
		// registration.
		Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		Login login = start(Login.class, loginIntent);
		login.txtID.setText("push");
		login.txtPWD.setText("pw");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(login::isFinishing);
		shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());

		// Each started service intent is delivered in turn, since one step of the registration can
		// start the next.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			deliver(service);
		}
		String regId = GCMRegistrar.getRegistrationId(app);
		// The registration ID is 36 characters long and must reach the server for this member.
		assertEquals(36, regId.length());
		waitFor(() -> regId.equals(server.gcmId(cwnum)));
	}

	@Test
	public void noticesOpenTheNoticeViewWithTextAndImage() {
		deliver(message("notice", "Notice", "첫째 줄|둘째 줄"));
		NotiServiceNoticeView view = noticeView();
		// A "|" in the notice text becomes a line break.
		assertEquals("첫째 줄\n둘째 줄", ((TextView) dialog().findViewById(R.id.lblData)).getText().toString());
		// Closing finishes the notice view and dismisses its dialog.
		dialog().findViewById(R.id.btnClose).performClick();
		assertEquals(true, view.isFinishing());
		assertFalse(dialog().isShowing());

		// The image is fetched from the test server and must end up as the dialog's drawable.
		deliver(message("noticeWithImage", "Notice", "사진 공지", "NoticeURL", "http://127.0.0.1:18282/Thumbnail/garden.png"));
		noticeView();
		assertEquals("사진 공지", ((TextView) dialog().findViewById(R.id.lblData)).getText().toString());
		assertNotNull(((ImageView) dialog().findViewById(R.id.noticeImage)).getDrawable());
	}

	@Test
	public void noticeOpensOnAPhoneWithoutNotificationSound() {
		// With no notification sound set, the notice must still open.
		Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
		deliver(message("notice", "Notice", "소리 없는 공지"));
		noticeView();
		assertEquals("소리 없는 공지", ((TextView) dialog().findViewById(R.id.lblData)).getText().toString());
	}

	@Test
	public void newBookMessagePostsNotificationUnlessTurnedOff() {
		// With NewBookPush off, a new-book message must post nothing.
		app.getSharedPreferences("bookvoice", 0).edit().putBoolean("NewBookPush", false).commit();
		deliver(message("NewBook", "Message", "새 책이 나왔습니다"));
		waitFor(() -> true);
		assertNull(notification());

		app.getSharedPreferences("bookvoice", 0).edit().putBoolean("NewBookPush", true).commit();
		deliver(message("NewBook", "Message", "새 책이 나왔습니다"));
		waitFor(() -> notification() != null);
		// With NewBookPush on, the notification carries the app title and the message text.
		assertEquals("북보이스", shadowOf(notification()).getContentTitle().toString());
		assertEquals("새 책이 나왔습니다", shadowOf(notification()).getContentText().toString());
	}
}
