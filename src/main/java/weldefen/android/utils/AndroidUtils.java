/*
 * Checks network state through ConnectivityManager and shows toasts from any thread. The singleton
 * holds no state; each check asks the system afresh.
 */
package weldefen.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class AndroidUtils {

	private static AndroidUtils instance = new AndroidUtils();

	private AndroidUtils() {
	}

	public static AndroidUtils instance() {
		return instance;
	}

	public boolean isOpenNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no network, which counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only Wi-Fi is checked, so connected mobile data gives false here.
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Callers run on worker threads, so the toast is shown on the UI thread.
	 */
	public static void showToast(final Activity activity, final String text, final int duration) {
		// On the UI thread this runs at once; from any other thread it is posted to the activity's
		// UI thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, text, duration).show();
			}
		});
	}
}
