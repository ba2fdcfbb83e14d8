// Stand-in for Google Analytics' Tracker (com.google.android.gms:play-services-analytics): hits are only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	public void send(Map<String, String> params) {
		// Only logs; the library's Tracker dispatches the hit to Analytics.
		Log.d("Tracker", String.valueOf(params));
	}
}
