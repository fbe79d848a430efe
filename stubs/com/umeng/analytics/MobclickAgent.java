// Stand-in for the Umeng analytics agent: this build sends no usage data anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
		// No crash reports are collected: nothing to send.
	}

	public static void updateOnlineConfig(Context context) {
		// No online settings server: nothing to fetch.
	}

	public static void onResume(Context context) {
		// No session statistics: nothing to send.
	}

	public static void onPause(Context context) {
		// No session statistics: nothing to send.
	}
}
