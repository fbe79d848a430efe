/*
 * Exercises the shell's game callbacks once the shell has started through to loading the game. The
 * callbacks covered are role login, payment, profile and feedback, activation codes, sharing,
 * logout, exit and activity results. signIn runs before each test and waits until the first
 * package fetch shows a balance of 100. Tests that need a changed balance spend on the server,
 * then wait for a fresh fetch to show 94. Most checks read back what the game SDK, the server or
 * the Robolectric shadows recorded.
 */
package com.weldefen.caizhu.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.uc.gamesdk.UCGameSDK;

import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import weldefen.android.api.WebApiImpl;
import weldefen.android.api.WeldeFenContext;
import weldefen.android.platform.base.WeldeFenActiveCodeActivity;
import weldefen.android.shell.ShellActivityBase;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserService;
import weldefen.android.user.UserSession;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCallsTest extends AppTest {

	UserInfo user;

	@Before
	public void signIn() throws Exception {
		startToGame();
		user = UserSession.instance().buildCachedUserInfoForce();
		// Waits for the package fetch that the start triggered; 100 is the balance before any
		// spending.
		awaitBalance(100);
	}

	/** The pay proxy's balance as its last package fetch left it. */
	void awaitBalance(final double balance) throws Exception {
		idleUntil("packages fetched, balance " + balance, new Callable<Boolean>() {
			public Boolean call() {
				return WeldeFenContext.instance().getPayProxy().getBalanceFromLocal() == balance;
			}
		});
	}

	/** Spends on the server behind the proxy's back, so a fresh package fetch shows 94. */
	void spendSix() throws Exception {
		WebApiImpl.instance().transfer(user.getAccessToken(), user.getScreenName(), "p60");
	}

	Bundle bundle(Object... pairs) {
		Bundle bundle = new Bundle();
		// Arguments are read as key, then value. An Integer value goes in with putInt and anything
		// else is cast to String, so "type", 3 stores an int and "roleName" stores a string.
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Integer) {
				bundle.putInt((String) pairs[i], (Integer) pairs[i + 1]);
			} else {
				bundle.putString((String) pairs[i], (String) pairs[i + 1]);
			}
		}
		return bundle;
	}

	@Test
	public void roleLoginKeepsTheAreaTellsUcAndFetchesPackages() throws Exception {
		spendSix();
		// With no areaId the other test gets area 1; here area 3 must reach both UserService and
		// the SDK's zoneId, as the string "3".
		shell.loginCallBack(bundle("roleName", "阿龙", "roleId", 77, "areaId", 3));
		assertEquals(3, UserService.instance().getAreaId());
		awaitBalance(94);
		JSONObject role = UCGameSDK.defaultSDK().getLastExtendData();
		assertEquals("loginGameRole", UCGameSDK.defaultSDK().getLastExtendDataType());
		assertEquals("阿龙", role.getString("roleName"));
		assertEquals("3", role.getString("zoneId"));
	}

	@Test
	public void areaOneSendsNothingToUc() throws Exception {
		JSONObject before = UCGameSDK.defaultSDK().getLastExtendData();
		shell.loginCallBack(bundle("roleName", "阿龙", "roleId", 77));
		// There is no event to wait for when nothing should happen, so a short sleep gives
		// background work time to run before the checks.
		Thread.sleep(300);
		assertEquals(1, UserService.instance().getAreaId());
		// assertSame checks that the SDK still holds the very object from before, which shows no
		// new role data was sent.
		assertSame(before, UCGameSDK.defaultSDK().getLastExtendData());
	}

	@Test
	public void payCallBackFetchesPackagesAgain() throws Exception {
		spendSix();
		shell.payCallBack(new Bundle());
		awaitBalance(94);
	}

	@Test
	public void userProfileAndFeedbackOpenTheirScreens() {
		int entries = UCGameSDK.defaultSDK().getUserCenterEntries();
		shell.openUserProfile(new Bundle());
		// The profile goes through the SDK's user center, whose entry count is checked here;
		// feedback instead starts a chooser that wraps a send intent.
		assertEquals(entries + 1, UCGameSDK.defaultSDK().getUserCenterEntries());
		shell.openFeedBack(new Bundle());
		Intent chooser = shadowOf(shell).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void activationCodeIsRedeemedOnce() throws Exception {
		shell.activeCD(new Bundle());
		// Runs the posted tasks, so the activation screen's start intent is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		final WeldeFenActiveCodeActivity screen = (WeldeFenActiveCodeActivity) start(shadowOf(shell).getNextStartedActivity());
		// Redeeming the same code twice checks that the server remembers a used code; the empty
		// code checks the reply to no input.
		redeem(screen, "CZ2026GIFT01", "激活成功：获得钻石 x50");
		redeem(screen, "CZ2026GIFT01", "激活码已被使用");
		redeem(screen, "", "激活码无效");
	}

	void redeem(final WeldeFenActiveCodeActivity screen, String code, final String answer) throws Exception {
		((EditText) screen.findViewById(R.id.hl_active_code_input)).setText(code);
		screen.findViewById(R.id.hl_active_code_confirm).performClick();
		// The result text is set asynchronously, so each redemption waits until the expected
		// answer shows.
		idleUntil(answer, new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) screen.findViewById(R.id.hl_active_code_result)).getText().toString().equals(answer);
			}
		});
	}

	@Test
	public void shareSendsTextAndPictureAndPostsToTheServer() throws Exception {
		String picture = ShellActivityTest.workDir() + "caizhu/res/head7.png";
		// Counted before sharing, so the wait below ends only on a post made by this share.
		final int shares = server.getShares().size();
		shell.share(bundle("picPath", picture, "type", 3));
		shadowOf(Looper.getMainLooper()).idle();
		// The started activity is a chooser, and the send intent is in its EXTRA_INTENT.
		Intent send = (Intent) shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(shell.getString(R.string.hl_share_score), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/png", send.getType());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".png"));
		idleUntil("share posted", new Callable<Boolean>() {
			public Boolean call() {
				return server.getShares().size() > shares;
			}
		});
		JSONObject kept = server.getShares().get(server.getShares().size() - 1);
		assertEquals(user.getScreenName(), kept.getString("screenName"));
	}

	@Test
	public void unreadablePictureStillSharesTheText() {
		// Type 0 picks a different text from type 3, and a picture that can't be read falls back
		// to text/plain.
		shell.share(bundle("picPath", "/no/such.png", "type", 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent send = (Intent) shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(shell.getString(R.string.hl_share_tujian), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", send.getType());
	}

	@Test
	public void logoutForgetsTheUserAndSchedulesARestart() {
		shell.logout(new Bundle());
		assertNull(UserSession.instance().buildCachedUserInfoForce().getScreenName());
		assertEquals("", UCGameSDK.defaultSDK().getSid());
		assertRestartScheduled();
	}

	@Test
	public void sdkLogoutDoesTheSame() throws Exception {
		// A logout that starts on the SDK side, not in the shell, must lead to the same result.
		UCGameSDK.defaultSDK().logout();
		assertNull(UserSession.instance().buildCachedUserInfoForce().getScreenName());
		assertRestartScheduled();
	}

	static void assertRestartScheduled() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The restart is read from the next scheduled alarm's pending intent, which must name
		// ShellActivity; the process must also be marked killed.
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ShellActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void exitAnswerGoOnKeepsPlaying() {
		// With the exit answer that setUpDevice gives the SDK, the shell must neither kill the
		// process nor finish.
		shell.onExit(new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(shell.isFinishing());
	}

	@Test
	public void activityResultGoesToTheSinaHandler() throws Exception {
		Intent data = new Intent("sso");
		// onActivityResult is not public, so the test calls it through reflection.
		Method onActivityResult = ShellActivityBase.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		onActivityResult.setAccessible(true);
		// -1 is RESULT_OK; the handler must receive the very Intent passed in.
		onActivityResult.invoke(shell, 64132, -1, data);
		SinaSsoHandler sina = (SinaSsoHandler) UMServiceFactory.getUMSocialService(ShellActivityBase.TAG, RequestType.SOCIAL)
				.getConfig().getSinaSsoHandler();
		assertSame(data, sina.getLastAnswer().getParcelable("data"));
	}
}
