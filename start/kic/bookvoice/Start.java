/*
 * Runs as a single Robolectric test. start() prepares the host and launches the launcher activity.
 * It then loops for four seconds, idling the main looper in 100 ms steps, initialising each new
 * TextToSpeech once and building every activity the app has asked for. Finally it prints the
 * screens that are still open. launch and print share the screens list and the toasts counter, so
 * each toast is printed once, under whichever screen is printed first after it appears.
 */
package kic.bookvoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import apiserver.ApiServer;

/**
 * Starts the app (not a test; run it with the README's start command). It starts the API server
 * stand-in, then launches the manifest's launcher activity under Robolectric, doing only the
 * host's part: a SIM phone number, mounted external storage, a text-to-speech engine that has
 * Korean and answers onInit, starting each activity the app asks for, and idling the loopers
 * while the app's threads talk to the server. It prints each screen: its activity, visible
 * texts, open dialogs and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Every launched activity in launch order, which is why the final listing runs from bottom to
	 * top.
	 */
	private final List<Activity> screens = new ArrayList<Activity>();
	/**
	 * Engines already sent onInit. getLastTextToSpeechInstance keeps returning the same instance
	 * round after round, and add returns false for a known one, so each engine gets onInit only
	 * once.
	 */
	private final Set<TextToSpeech> engines = new HashSet<TextToSpeech>();
	/**
	 * Count of shown toasts already printed; print continues from this index.
	 */
	private int toasts = 0;

	@Test
	public void start() throws Exception {
		ApiServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821012345678");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);

		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The four seconds are wall-clock time. The sleep gives the app's own threads real time to
		// reach the server between idles of the looper.
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			if (tts != null && engines.add(tts)) {
				shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			}
			// Drains every queued start request, including those made by an activity launched in
			// this same round, before sleeping.
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
				launch(intent);
			}
			Thread.sleep(100);
		}
		System.out.println("Screens now open, bottom to top:");
		for (Activity screen : screens) {
			// Finished activities are left out, so only the screens still on the stack are
			// printed.
			if (!screen.isFinishing()) {
				print(screen);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) throws ClassNotFoundException {
		// The class name comes from the intent's explicit component, so an intent without one
		// throws a NullPointerException here.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the views are laid out
		// before print reads them.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		screens.add(activity);
		print(activity);
	}

	private void print(Activity top) {
		System.out.println("== " + top.getClass().getName());
		List<String> texts = new ArrayList<String>();
		collect(top.getWindow().getDecorView(), texts);
		System.out.println("   texts: " + String.join(" | ", texts));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs that are still showing and whose context leads back to this
			// activity are listed under it.
			if (dialog.isShowing() && dialog instanceof AlertDialog && owner(dialog) == top) {
				System.out.println("   dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// toasts persists between calls, so only toasts shown since the last print are listed.
		for (; toasts < shown.size(); toasts++) {
			// The toast text is read by reflection from the shadow's private text field.
			System.out.println("   toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
		}
	}

	private static Context owner(Dialog dialog) {
		Context context = dialog.getContext();
		// Dialog wraps its context in a ContextThemeWrapper, so base contexts are unwrapped until
		// an Activity, or a context that is not a wrapper, is reached.
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextViews with empty text add nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
