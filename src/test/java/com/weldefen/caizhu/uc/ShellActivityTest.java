package com.weldefen.caizhu.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import weldefen.android.shell.MetaData;
import weldefen.android.user.UserSession;

public class ShellActivityTest extends AppTest {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("weldefen", Context.MODE_PRIVATE);
	}

	static String workDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/weldefen/mobile_android_uc/";
	}

	@Test
	public void opensOnTheLoadingScreen() {
		ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
		View loading = activity.findViewById(R.id.hl_loading_container);
		assertNotNull(loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
	}

	@Test
	public void startsThroughSignInToTheGame() throws Exception {
		startToGame();
		assertTrue(logged("ShellActivity", "resPatch Url"));
		assertTrue(new File(workDir() + "caizhu/libs/libgame.so").isFile());
		assertEquals(1.0f, prefs().getFloat("gameVersion", 0), 0);
		assertTrue(prefs().getBoolean(MetaData.VerionName + ".loaded", false));
		assertNotNull(UserSession.instance().buildCachedUserInfoForce().getAccessToken());
	}

	@Test
	public void loadedPatchGoesStraightToSignIn() throws Exception {
		prefs().edit().putBoolean(MetaData.VerionName + ".loaded", true).commit();
		startToGame();
		assertFalse(logged("ShellActivity", "resPatch Url"));
		assertFalse(logged("ShellActivity", "zip to"));
		assertNotNull(UserSession.instance().buildCachedUserInfoForce().getAccessToken());
	}

	@Test
	public void patchInWorkDirIsUnzippedWithoutDownload() throws Exception {
		new File(workDir()).mkdirs();
		InputStream in = new URL("http://" + MetaData.ResHostName + "/caizhu/resPatch/" + MetaData.GameApkName).openStream();
		FileOutputStream out = new FileOutputStream(workDir() + MetaData.GameApkName);
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		out.close();
		startToGame();
		assertFalse(logged("ShellActivity", "resPatch Url"));
		assertTrue(new File(workDir() + "caizhu/res/version").isFile());
		assertEquals(1.0f, prefs().getFloat("gameVersion", 0), 0);
	}
}
