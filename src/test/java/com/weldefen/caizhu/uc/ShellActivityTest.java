/*
 * Drives ShellActivity's start under Robolectric against the PlatformServer that AppTest holds,
 * from the loading screen through patch download and unzip, sign-in and the hand-off to the game.
 * Each test first sets up preferences, storage state, the network or server behaviour, then
 * launches and waits with idleUntil or awaitDialog for a toast, dialog or file to appear. Tests
 * that stop the server rebuild it in a finally block, because later tests use the same server
 * field. prefs() and workDir() name the preferences and folder the shell reads and writes, so
 * tests can seed or inspect them.
 */
package com.weldefen.caizhu.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import weldefen.android.shell.MetaData;
import weldefen.android.user.UserSession;
import weldefen.server.PlatformServer;

public class ShellActivityTest extends AppTest {

	/**
	 * Preferences that hold gameVersion and the per-version loaded flag; seeding them before
	 * launch changes which start steps run.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("weldefen", Context.MODE_PRIVATE);
	}

	/**
	 * Ends in a slash so patch names and relative paths can be appended directly, e.g. workDir() +
	 * "caizhu/libs/libgame.so".
	 */
	static String workDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/weldefen/mobile_android_uc/";
	}

	@Test
	public void opensOnTheLoadingScreen() {
		// setup() runs create, start and resume, so the loading view is checked before any
		// background work has been idled.
		ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
		View loading = activity.findViewById(R.id.hl_loading_container);
		assertNotNull(loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
	}

	@Test
	public void startsThroughSignInToTheGame() throws Exception {
		// The progress list holds the download's 100%, then unzip steps as shares of 9 entries
		// that are cut rather than rounded: 2/9 is 22.2 and shows 22, 6/9 is 66.7 and shows 66.
		startToGame();
		// The logged patch URL shows that the resource patch was fetched, not found locally.
		assertTrue(logged("ShellActivity", "resPatch Url"));
		// download, then unzip: 9 entries, folders counted, progress shown after each file
		assertEquals(Arrays.asList("100%", "22%", "44%", "66%", "77%", "88%", "100%"), progress);
		assertTrue(new File(workDir() + "caizhu/libs/libgame.so").isFile());
		// gameVersion holds the unpacked patch's version, and the loaded flag is keyed by the
		// app's VersionName; loadedPatchGoesStraightToSignIn shows that these two let a later
		// start skip the download.
		assertEquals(1.0f, prefs().getFloat("gameVersion", 0), 0);
		assertTrue(prefs().getBoolean(MetaData.VersionName + ".loaded", false));
		// A token on the cached user means sign-in against the server finished.
		assertNotNull(UserSession.instance().buildCachedUserInfoForce().getAccessToken());
	}

	@Test
	public void loadedPatchGoesStraightToSignIn() throws Exception {
		// commit() writes synchronously, so the values are in place before the activity reads
		// them.
		prefs().edit().putBoolean(MetaData.VersionName + ".loaded", true).putFloat("gameVersion", 1.7f).commit();
		// Zeroed so that the later assertion can only pass if the start copied 1.7 from the
		// preferences.
		MetaData.GameVersion = 0;
		startToGame();
		// postLogin hands the game this value as the bundle's gameVersion
		assertEquals(1.7f, MetaData.GameVersion, 0);
		// Neither the patch URL nor the unzip log appears, so the loaded flag skips both download
		// and unzip.
		assertFalse(logged("ShellActivity", "resPatch Url"));
		assertFalse(logged("ShellActivity", "zip to"));
		assertNotNull(UserSession.instance().buildCachedUserInfoForce().getAccessToken());
	}

	@Test
	public void failedSignInTellsAndClosesTheLoadingView() throws Exception {
		// With the patch marked loaded, the start goes straight to sign-in, so the stopped server
		// makes sign-in fail rather than a download.
		prefs().edit().putBoolean(MetaData.VersionName + ".loaded", true).commit();
		server.stop();
		try {
			launch();
			// The toast and the hidden loading container must hold at the same time; either one
			// alone would not show that the start gave up and closed its view.
			idleUntil("sign-in failed", new Callable<Boolean>() {
				public Boolean call() {
					return shell.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())
							&& shell.findViewById(R.id.hl_loading_container).getVisibility() == View.GONE;
				}
			});
		} finally {
			// Runs even when the wait fails, so later tests again get a listening server on
			// PayPort.
			server = new PlatformServer(Integer.parseInt(MetaData.PayPort));
		}
	}

	@Test
	public void archiveEntriesOutsideTheWorkDirStopTheUnpacking() throws Exception {
		// With storage removed the start stops at the SD card tip (see noSdCardTipQuits), so the
		// launched activity does no patch work of its own while the test calls its unpack methods
		// directly.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch();
		new File(workDir()).mkdirs();
		// A small archive: one harmless folder, then an entry whose name climbs one level above
		// the work dir.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(workDir() + "caizhu_patch_2.hl"));
		zip.putNextEntry(new ZipEntry("caizhu/"));
		zip.putNextEntry(new ZipEntry("../outside"));
		zip.write('x');
		zip.close();
		try {
			// Both the resource-patch unpacker and the game-patch unpacker must reject the archive
			// with an IOException; if either returns normally, the test fails.
			shell.readByZipInputStream("caizhu_patch_2.hl", workDir(), false);
			fail("resource patch unpacked outside the work dir");
		} catch (IOException expected) {
		}
		try {
			shell.unPackPatch("caizhu_patch_2.hl", workDir(), 2, 0);
			fail("game patch unpacked outside the work dir");
		} catch (IOException expected) {
		}
		// This path resolves to the work dir's parent, so it proves nothing was written there
		// before the exception.
		assertFalse(new File(workDir(), "../outside").exists());
	}

	@Test
	public void patchInWorkDirIsUnzippedWithoutDownload() throws Exception {
		new File(workDir()).mkdirs();
		// Copies the server's patch into the work dir under GameApkName, the name the start looks
		// for, in 4096-byte chunks until read returns -1.
		InputStream in = new URL("http://" + MetaData.ResHostName + "/caizhu/resPatch/" + MetaData.GameApkName).openStream();
		FileOutputStream out = new FileOutputStream(workDir() + MetaData.GameApkName);
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		out.close();
		startToGame();
		// No patch URL request means the local file was used; the unpacked version file and the
		// stored gameVersion show it was still unzipped.
		assertFalse(logged("ShellActivity", "resPatch Url"));
		assertTrue(new File(workDir() + "caizhu/res/version").isFile());
		assertEquals(1.0f, prefs().getFloat("gameVersion", 0), 0);
	}

	/** The latest dialog, once the start shows it. */
	AlertDialog awaitDialog(int message) throws Exception {
		return awaitDialog(shell.getString(message));
	}

	/**
	 * Waits until the newest AlertDialog is showing with exactly this message, then returns it; an
	 * older dialog or one with other text never ends the wait.
	 */
	AlertDialog awaitDialog(final String message) throws Exception {
		idleUntil(message, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles the main looper after the click, so the dialog's listener and anything it posts have
	 * run before the caller asserts.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noSdCardTipQuits() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch();
		// With no storage the only way on is to quit, so the positive button is labelled as
		// quitting the game.
		AlertDialog tip = awaitDialog(R.string.hl_sdcard_not_exists);
		assertEquals(shell.getString(R.string.hl_quit_game), tip.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void noNetworkTipRetriesTheStart() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the start show the network tip, whose negative button quits.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		AlertDialog tip = awaitDialog(R.string.hl_check_network);
		assertEquals(shell.getString(R.string.hl_quit), tip.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Wi-Fi is restored before the positive click so that the retried start can get through to
		// LoadAPK.
		setWifi(true);
		click(tip, AlertDialog.BUTTON_POSITIVE);
		awaitLoadApk();
	}

	@Test
	public void withoutWifiResourcesAndGamePatchesAreFetchedAfterAsking() throws Exception {
		setWifi(false);
		// The server now offers game patch 1.1, so after the resource patch the start asks again
		// before fetching it.
		server.setPatches(1.1);
		launch();
		click(awaitDialog(R.string.hl_res_down_no_wifi), AlertDialog.BUTTON_POSITIVE);
		AlertDialog ask = awaitDialog(R.string.hl_update_no_wifi);
		// Cleared so the list holds only what follows the second answer: 100% for the download,
		// then 1/2 = 50% and 2/2 = 100% for the two unpacked files.
		progress.clear();
		click(ask, AlertDialog.BUTTON_POSITIVE);
		awaitLoadApk();
		// from where the resource patch left it: the patch's two files unpacked
		assertEquals(Arrays.asList("100%", "50%", "100%"), progress);
		// 1.1 in both MetaData and the preferences shows the game patch was applied and
		// remembered.
		assertEquals(1.1f, MetaData.GameVersion, 0);
		assertEquals(1.1f, prefs().getFloat("gameVersion", 0), 0);
	}

	@Test
	public void failedGamePatchDownloadDoesNotStartTheGame() throws Exception {
		// The loaded flag skips the resource patch, so the only question shown is the one about
		// the game patch.
		prefs().edit().putBoolean(MetaData.VersionName + ".loaded", true).commit();
		setWifi(false);
		server.setPatches(1.1);
		launch();
		AlertDialog ask = awaitDialog(R.string.hl_update_no_wifi);
		// Stopped after the question appears, so only the download that the click starts can fail.
		server.stop();
		try {
			click(ask, AlertDialog.BUTTON_POSITIVE);
			idleUntil("download failed", new Callable<Boolean>() {
				public Boolean call() {
					return shell.getString(R.string.hl_update_download_failed).equals(ShadowToast.getTextOfLatestToast());
				}
			});
			// The sleep and the extra idle give any work queued after the failure time to run, so
			// the missing copysofor log does not just mean it came too early.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(logged("ShellActivity", "copysofor"));
		} finally {
			server = new PlatformServer(Integer.parseInt(MetaData.PayPort));
		}
	}

	@Test
	public void maintenanceStopsTheStart() throws Exception {
		// The server reports maintenance; the start shows the server's message, offers only to
		// quit and never reaches the copysofor step.
		server.setMaintenance(true);
		launch();
		AlertDialog tip = awaitDialog("服务器维护中，请稍后再来");
		assertEquals(shell.getString(R.string.hl_quit_game), tip.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertFalse(logged("ShellActivity", "copysofor"));
	}

	@Test
	public void optionalApkUpdateCanBeDeclinedAndTheGameGoesOn() throws Exception {
		server.setApkUpdate("optional");
		// The offer is awaited after startToGame returns, so an optional update does not hold up
		// the start, and declining only closes it.
		startToGame();
		AlertDialog offer = awaitDialog("发现新版本，是否更新？");
		click(offer, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(offer.isShowing());
	}

	@Test
	public void forcedApkUpdateIsFetchedAndHandedToTheInstaller() throws Exception {
		server.setApkUpdate("force");
		launch();
		AlertDialog offer = awaitDialog("发现新版本，是否更新？");
		// A forced update puts quit on the negative button and keeps the start from reaching the
		// copysofor step.
		assertEquals(shell.getString(R.string.hl_quit_game), offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertFalse(logged("ShellActivity", "copysofor"));
		click(offer, AlertDialog.BUTTON_POSITIVE);
		// The positive answer downloads the APK; the next started activity is the installer
		// intent, whose data path points at the non-empty downloaded file.
		idleUntil("installer", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(shell).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(shell).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void failedDownloadTellsAndClosesTheLoadingView() throws Exception {
		// With no loaded flag set, the first server call is the resource download, so stopping the
		// server makes that step fail.
		server.stop();
		try {
			launch();
			idleUntil("download failed", new Callable<Boolean>() {
				public Boolean call() {
					return shell.getString(R.string.hl_res_down_failed).equals(ShadowToast.getTextOfLatestToast())
							&& shell.findViewById(R.id.hl_loading_container).getVisibility() == View.GONE;
				}
			});
		} finally {
			server = new PlatformServer(Integer.parseInt(MetaData.PayPort));
		}
	}
}
