// Stand-in for the Baidu Push SDK's com.baidu.android.pushservice.PushManager. There is no push
// service here: the calls are logged and nothing binds, so push.Utils.hasBind stays false.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.d(TAG, "startWork " + loginType + " " + apiKey + ": no push service");
	}

	public static void enableLbs(Context context) {
		Log.d(TAG, "enableLbs");
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
		Log.d(TAG, "setNotificationBuilder " + id);
	}
}
