// Stand-in for Google Analytics v2's Tracker: each hit is written to the log, nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Analytics", trackingId + " event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendView(String screen) {
		Log.i("Analytics", trackingId + " view " + screen);
	}
}
