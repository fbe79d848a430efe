package com.weldefen.caizhu.uc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import weldefen.android.shell.MetaData;
import weldefen.server.PlatformServer;

/**
 * A device with a mounted SD card and wifi, the platform server stand-in on the manifest's port,
 * and the UC stand-in back at its defaults.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static PlatformServer server;

	@Before
	public void setUpDevice() throws Exception {
		MetaData.init(RuntimeEnvironment.getApplication());
		if (server == null) {
			server = new PlatformServer(Integer.parseInt(MetaData.PayPort));
		}
		server.setMaintenance(false);
		server.setApkUpdate("none");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWifi(true);
		UCGameSDK.defaultSDK().setPayAnswer(-500, null);
		UCGameSDK.defaultSDK().setExitAnswer(-703);
	}

	static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (connected) {
			shadowOf(cm).setActiveNetworkInfo(wifi);
		}
	}

	/** Runs the main looper until the condition holds, as the app's threads post to it. */
	static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	static boolean logged(final String tag, final String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	/** ShellActivity's own start, from onCreate to LoadAPK. */
	static ShellActivity startToGame() throws Exception {
		ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
		idleUntil("LoadAPK", new Callable<Boolean>() {
			public Boolean call() {
				return logged("ShellActivity", "Load Apk from dexpath");
			}
		});
		return activity;
	}
}
