/*
 * Sets the intro layout and posts finish on a Handler made on the main thread, so the close runs
 * on the UI thread once the delay passes.
 */
package kic.bookvoice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Splash screen shown over Login at start; it closes itself after two seconds.
 */
public class Intro extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 2000);
	}
}
