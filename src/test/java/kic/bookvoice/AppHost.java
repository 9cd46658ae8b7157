/*
 * Base class for the Robolectric tests. Before each test it starts an ApiServer, sets the phone's
 * line number, mounts external storage, makes Korean available to text-to-speech and records
 * network connections made from the main thread. The static helpers drive the app as a user and
 * the system would: they start activities from the intents the app sent, press keys and dialog
 * buttons, and idle the main looper so that results posted by the app's worker threads are
 * delivered. Server data for a test is made through the same API calls the app uses, via
 * ConvertUtil.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import apiserver.ApiServer;

/**
 * The host's part in the tests: a phone with a SIM number, mounted external storage, a Korean
 * text-to-speech engine, a fresh API server stand-in, and helpers that start the activities the
 * app asks for and idle the main looper while the app's threads talk to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * Loopback address of the test ApiServer. It ends in "/" because callers append a method name
	 * such as "PointList/".
	 */
	static final String APISERVER = "http://127.0.0.1:" + ApiServer.PORT + "/BookVoice/ApiService/";
	ApiServer server;
	Application app;
	/** The addresses connected to from the main thread, where Android allows no network access. */
	static final List<String> mainThreadConnections = new CopyOnWriteArrayList<String>();

	static {
		// As on Android, URLConnection.getContent() of a picture is its InputStream (set once per JVM).
		try {
			// Returning null for other types leaves their default handlers in place. A second
			// setContentHandlerFactory call in the same JVM throws an Error, which is swallowed so
			// that later test classes still load.
			URLConnection.setContentHandlerFactory(mimeType -> !mimeType.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void setUpHost() throws Exception {
		// The server is started anew for every test.
		server = ApiServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821012345678");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		// The list is static, so it is emptied here to keep one test's connections out of the next
		// test's check.
		mainThreadConnections.clear();
		// Every connection asks the proxy selector first, on the thread that connects.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only connections made on the main looper's thread are recorded. Every address is
				// still answered with a direct connection, so the request goes ahead.
				if (Looper.getMainLooper().isCurrentThread()) {
					mainThreadConnections.add(uri.toString());
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	static void assertNoMainThreadConnections() {
		// Comparing as lists makes a failure print every recorded address.
		assertEquals(new ArrayList<String>(), new ArrayList<String>(mainThreadConnections));
	}

	/** A phone with Wi-Fi and no mobile network at all; Wi-Fi is connected or not. */
	void wifiOnly(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null entry removes the mobile network, so code that asks for it gets null.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	/** The back key pressed and let go, as the window hands it on. */
	static void back(Activity activity) {
		// Both halves are sent because the back action is taken when the key is released; idling
		// then runs what finishing posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (the app's threads run meanwhile). */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after 20 seconds, and sleeps 20 ms between checks so that worker threads can
		// progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper one task at a time until the engine was given this many texts; the last one's end is not run yet. */
	static void speaking(TextToSpeech tts, int texts) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Running one task at a time lets the test stop exactly when the count is reached, before
		// later tasks run.
		while (shadowOf(tts).getSpokenTextList().size() < texts) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else if (System.currentTimeMillis() > end) {
				fail("timed out");
			} else {
				Thread.sleep(20);
			}
		}
	}

	/** Starts Main as the launcher does and lets its notice check (a thread) finish. */
	static Main startMain() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((Thread) ReflectionHelpers.getField(main, "LoginProcess")).join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Main after Login answered RESULT_OK with this cwnum (the engine has Korean). */
	static Main loggedIn(String cwnum) throws InterruptedException {
		Main main = startMain();
		// onInit is answered first, then older dialogs are reset, so that dialog() afterwards sees
		// only the ones the login result opens.
		ttsReady(main.tts);
		ShadowAlertDialog.reset();
		// Main's first request for a result is taken to be the Login screen; answering it with
		// RESULT_OK carries the cwnum extra back.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("cwnum", cwnum));
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the given one asked for last (as the host would), checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity consumes the intent, so each call looks at the next one the
		// activity started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!intent.getComponent().getClassName().equals(cls.getName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		return start(cls, intent);
	}

	static Intent extras(String... keyValues) {
		Intent intent = new Intent();
		// Arguments come in key, value pairs; an odd count runs past the array and throws.
		for (int i = 0; i < keyValues.length; i += 2) {
			intent.putExtra(keyValues[i], keyValues[i + 1]);
		}
		return intent;
	}

	/** The engine answers onInit for the activity's TextToSpeech. */
	static void ttsReady(TextToSpeech tts) {
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into a pop-up's EditText and presses its positive button. */
	static void enter(AlertDialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.txtData)).setText(text);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** ReadBookList as BookCase or DownBookList opens it, once the server's list is shown. */
	static ReadBookList bookList(String mode, String kind, String cwnum, int books) {
		ReadBookList list = start(ReadBookList.class, extras("cwnum", cwnum, "APISERVER", APISERVER, "LIST_MODE", mode, "kind", kind));
		// The count must match exactly; a list of another size times out after 20 seconds.
		waitFor(() -> list.list.getAdapter() != null && list.list.getAdapter().getCount() == books);
		return list;
	}

	/** The four texts of a book row: title, info, price, genre. */
	static String[] row(ListView list, int position) {
		// A fresh row is made with a null convertView, so the result does not depend on what the
		// ListView has laid out.
		View row = list.getAdapter().getView(position, null, list);
		String[] texts = new String[4];
		int[] ids = { R.id.data1, R.id.data2, R.id.data3, R.id.data4 };
		for (int i = 0; i < 4; i++) {
			texts[i] = ((TextView) row.findViewById(ids[i])).getText().toString();
		}
		return texts;
	}

	/** Logs in, presses one of Main's buttons and answers the screen it opens. */
	static Intent pressOnMain(String cwnum, int button, Class<?> screen) throws InterruptedException {
		Main main = loggedIn(cwnum);
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps the row with this title. */
	static void tap(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.data1)).getText().toString().equals(title)) {
				// The position doubles as the row id.
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row " + title);
	}

	/** Taps a book in the SAMPLE list of this genre and opens the ReadBook it asks for. */
	static ReadBook openSample(String cwnum, String kind, int books, String title) {
		ReadBookList list = bookList("SAMPLE", kind, cwnum, books);
		tap(list.list, title);
		return next(list, ReadBook.class);
	}

	static String title(AlertDialog dialog) {
		// Null-safe so that waitForDialog can poll before any dialog exists.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	static void waitForDialog(String title) {
		waitFor(() -> title.equals(title(dialog())));
	}

	static File downloaded(String name) {
		return new File(Environment.getExternalStorageDirectory(), "BookVoiceDN/" + name);
	}

	/** Decrypts a downloaded book with the phone's key and splits it into paragraphs. */
	static String[] decrypt(File file) throws Exception {
		// Cipher.getInstance("AES") takes the provider's default mode and padding. The file is
		// Base64 text, and the decrypted UTF-8 text is cut at each "::PAGE::".
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("01012345678KEY_SUFFIX_00".getBytes(), "AES"));
		byte[] data = c.doFinal(Base64.decode(Files.readAllBytes(file.toPath()), Base64.DEFAULT));
		return new String(data, StandardCharsets.UTF_8).split("::PAGE::");
	}

	/** A member made through the server's own methods, as the app calls them; returns its number. */
	static String member(String id, String pwd, String name) {
		ConvertUtil helper = new ConvertUtil();
		// MemberRegist's answer is ignored. MemberLogin2 gives the member number in rtnValue, or
		// null when the map comes back empty.
		helper.DownloadAPIData(APISERVER + "MemberRegist/", "id=" + id + ",pwd=" + pwd + ",name=" + name, "1", "Common", "");
		return helper.DownloadAPIData(APISERVER + "MemberLogin2/", "id=" + id + ",pwd=" + pwd + ",hp=01012345678", "1", "Common", "")
				.get("rtnValue");
	}

	/** Points for a member: a payment through PayReady that the test marks paid. */
	void points(String cwnum, int money) {
		HashMap<String, String> map = new ConvertUtil().DownloadAPIData(APISERVER + "PayReady/",
				"money=" + money + ",hp=01012345678,useridx=" + cwnum, "1", "Common", "");
		// PayReady's rtnValue is read as the payment's number, which markPaid then sets as paid.
		server.markPaid(Integer.parseInt(map.get("rtnValue")));
	}
}
