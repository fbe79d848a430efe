package com.weldefen.caizhu.uc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cn.uc.gamesdk.UCGameSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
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
		server.setPatches();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWifi(true);
		UCGameSDK.defaultSDK().setPayAnswer(-500, null);
		UCGameSDK.defaultSDK().setExitAnswer(-703);
	}

	/** Each test class (each may have its own Robolectric sandbox) has a server of its own. */
	@AfterClass
	public static void stopServer() {
		server.stop();
		server = null;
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

	/** The shell under test, once launched. */
	ShellActivity shell;

	/** The progress texts that the loading screen showed, in order. */
	List<String> progress = new ArrayList<String>();

	/** After each UI task: notes a new progress text. */
	void step() {
		if (shell != null) {
			String text = ((TextView) shell.findViewById(R.id.hl_res_loading_txt)).getText().toString();
			if (text.length() > 0 && (progress.isEmpty() || !progress.get(progress.size() - 1).equals(text))) {
				progress.add(text);
			}
		}
	}

	/** Runs the main looper one task at a time, as the app's threads post to it, until the condition holds. */
	void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				step();
			}
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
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

	/** Opens ShellActivity, whose own start then runs on its threads. */
	ShellActivity launch() {
		shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
		return shell;
	}

	/** Opens the activity that an intent of the app names, as Android would. */
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** ShellActivity's own start, from onCreate to LoadAPK. */
	ShellActivity startToGame() throws Exception {
		launch();
		awaitLoadApk();
		return shell;
	}

	void awaitLoadApk() throws Exception {
		idleUntil("LoadAPK", new Callable<Boolean>() {
			public Boolean call() {
				return logged("ShellActivity", "Load Apk from dexpath");
			}
		});
	}
}
