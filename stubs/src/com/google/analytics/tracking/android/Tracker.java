// Stand-in for Google Analytics SDK v2's com.google.analytics.tracking.android.Tracker
// (no analytics service here): logs the events it is given.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d("Tracker", category + "/" + action + "/" + label + "/" + value);
	}
}
