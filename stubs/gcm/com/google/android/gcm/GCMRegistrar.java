/*
 * register ignores the sender ids, makes up a random UUID as the id and hands it straight to
 * GCMIntentService. The library instead asks the push service, which answers by broadcast.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's registrar (the library is not served by any registry,
 * and the push service itself is not rebuilt). register gives the phone a new registration id
 * and delivers it to the app's GCMIntentService as the push service would; unregister delivers
 * an unregistration; getRegistrationId answers the id held now, or "".
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Checks only the API level. The library also requires the Google Services Framework package
	 * to be installed.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + packageName + ".permission.C2D_MESSAGE");
		}
		if (pm.resolveService(new Intent().setClassName(context, packageName + ".GCMIntentService"), 0) == null) {
			throw new IllegalStateException("No service " + packageName + ".GCMIntentService in the manifest");
		}
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		setRegistrationId(context, regId);
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		setRegistrationId(context, "");
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void deliver(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
