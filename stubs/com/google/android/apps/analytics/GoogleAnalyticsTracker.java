// 代役（stand-in）：アクセス解析のトラッカー。ページビューを溜め、dispatch でログ（タグ Analytics）に書いて消す。
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private final ArrayList<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(Context context) {
		pageViews.clear();
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public void dispatch() {
		// Writes to the log instead of sending hits to Google Analytics.
		for (String page : pageViews)
			Log.i("Analytics", "pageView " + page);
		pageViews.clear();
	}
}
