/*
 * Keeps one shared tracker in a static field, so init must run before trackPageView or dispatch,
 * which otherwise throw NullPointerException.
 */
package jp.valdefen.enzombie;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

// アクセス解析
public class AnalyticsHelper {
	private static GoogleAnalyticsTracker tracker;

	public static void init(Context context) {
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(context);
	}

	public static void trackPageView(String page) {
		tracker.trackPageView(page);
	}

	public static void dispatch() {
		tracker.dispatch();
	}
}
