/*
 * Stand-in for the push SDK's PushAgent. The push service can't be had here, so this class
 * registers the device itself: enable() gives it a registration id once, keeps it in its own
 * preferences and hands it to the callback on the main thread. It opens no network connection.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {

	private final SharedPreferences mPrefs;

	private PushAgent(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences("push_agent", Context.MODE_PRIVATE);
	}

	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	// Records the app's start, as the service's statistics would.
	public void onAppStart() {
		mPrefs.edit().putLong("last_start", System.currentTimeMillis()).apply();
	}

	public void enable(final IUmengRegisterCallback callback) {
		if (isRegistered()) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String registrationId = UUID.randomUUID().toString().replace("-", "");
				mPrefs.edit().putString("registration_id", registrationId).apply();
				if (callback != null) callback.onRegistered(registrationId);
			}
		});
	}

	public boolean isRegistered() {
		return getRegistrationId().length() > 0;
	}

	public String getRegistrationId() {
		return mPrefs.getString("registration_id", "");
	}
}
