/*
 * Samples the app's traffic counters every second on a main-thread handler and adds each
 * difference to a stored total, so the total keeps growing across service restarts.
 */
package com.common.download.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;

//统计本应用收发的流量，每秒累加到 SharedPreferences "traffic" 的 "total_bytes"
public class TrafficCounterService extends Service {
	private final Handler handler = new Handler();
	private long lastBytes;

	private final Runnable counter = new Runnable() {
		@Override
		public void run() {
			long bytes = appBytes();
			SharedPreferences pref = getSharedPreferences("traffic", MODE_PRIVATE);
			pref.edit().putLong("total_bytes", pref.getLong("total_bytes", 0) + bytes - lastBytes).commit();
			lastBytes = bytes;
			handler.postDelayed(this, 1000);
		}
	};

	private static long appBytes() {
		int uid = Process.myUid();
		// The platform returns a negative value when the counters are unsupported; that value is
		// clamped to 0.
		return Math.max(0, TrafficStats.getUidRxBytes(uid)) + Math.max(0, TrafficStats.getUidTxBytes(uid));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The baseline is taken at creation, so traffic from before the service started is not
		// added.
		lastBytes = appBytes();
		handler.postDelayed(counter, 1000);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(counter);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
