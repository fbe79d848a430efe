/*
 * Calls WebApiImpl and the pay proxy directly against the test server, with no activity involved,
 * covering accounts, balances, charges, orders, invoices and error mapping. Before each test a new
 * account is auto-signed-in with a unique sid and saved to preferences. Every test therefore
 * starts from a fresh account with the server's opening balance of 100, and the proxy's
 * getUserInfo returns that user. assertRefused checks that a call ends in a ServiceException with
 * a given code and message.
 */
package com.weldefen.caizhu.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.umeng.socom.a.DownloadNotificationHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import weldefen.android.api.ServiceException;
import weldefen.android.api.WebApiImpl;
import weldefen.android.api.WeldeFenContext;
import weldefen.android.billing.BuyInfo;
import weldefen.android.billing.GoldPackage;
import weldefen.android.billing.PayProxyBase;
import weldefen.android.billing.PayResult;
import weldefen.android.shell.MetaData;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserService;
import weldefen.android.user.UserType;
import weldefen.android.utils.JSONUtils;
import weldefen.android.utils.Period;

public class WebApiTest extends AppTest {

	WebApiImpl api;

	PayProxyBase proxy;

	/** A signed-in user, as UCConnection leaves one. WebApiImpl reads its address once, after MetaData.init. */
	@Before
	public void signIn() throws Exception {
		api = WebApiImpl.instance();
		WeldeFenContext.instance().init(RuntimeEnvironment.getApplication());
		// The pay proxy is taken from the context only after init has run.
		proxy = WeldeFenContext.instance().getPayProxy();
		// System.nanoTime makes each sid new, so the server creates a fresh account each time.
		UserService.instance().saveToPreference(new UserInfo(api.autoLogin("sid-" + System.nanoTime(), "", "")));
	}

	/**
	 * fail throws an AssertionError, not a ServiceException, so a call that is not refused escapes
	 * the catch and fails the test.
	 */
	static void assertRefused(int code, String message, Callable call) {
		try {
			call.run();
			fail("not refused");
		} catch (ServiceException e) {
			assertEquals(code, e.getValue());
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Lets the anonymous calls throw the checked ServiceException that assertRefused catches.
	 */
	interface Callable {
		void run() throws ServiceException;
	}

	@Test
	public void accountsCreateLogInBindAndRefuseWrongPasswords() throws Exception {
		// createAccount answers with the new screenName, which is the login name used below.
		final String scrn = JSONUtils.getString(api.createAccount("ignored", "pw1", "", "小明", "a@b.c"), "screenName");
		assertEquals("小明", JSONUtils.getString(api.login(scrn, "pw1"), "nickName"));
		assertRefused(1002, "密码错误", new Callable() {
			public void run() throws ServiceException {
				api.login(scrn, "wrong");
			}
		});
		// Binding SINA id 4242 links it to this account, so ologin("4242") returns the same screen
		// name, while an unbound id reports a new user.
		assertTrue(JSONUtils.getBoolean(api.bindAccount(scrn, "pw1", 4242, UserType.SINA, true), "newUser"));
		assertEquals(scrn, JSONUtils.getString(api.ologin("4242"), "screenName"));
		assertTrue(JSONUtils.getBoolean(api.ologin("other-id"), "newUser"));
		assertTrue(JSONUtils.getBoolean(api.autoLogin("sid-cat-" + System.nanoTime(), "", "", "7"), "newUser"));
		final String thai = "thai" + System.nanoTime();
		api.createAccountForThailand(thai, "pw2");
		assertEquals(thai, JSONUtils.getString(api.loginForThailand(thai, "pw2"), "screenName"));
		assertRefused(1002, "密码错误", new Callable() {
			public void run() throws ServiceException {
				api.loginForThailand(thai, "pw1");
			}
		});
	}

	@Test
	public void serverAnswersBecomeServiceExceptions() throws Exception {
		assertRefused(2004, "礼包不存在", new Callable() {
			public void run() throws ServiceException {
				// An unknown package name makes the server refuse with code 2004.
				api.transfer(proxy.getUserInfo().getAccessToken(), proxy.getUserInfo().getScreenName(), "nope");
			}
		});
		try {
			// Nothing listens on port 1, so the connection fails and is mapped to the shared
			// ServiceException.CONNECT instance.
			api.getUserInfoFromSdk("http://" + MetaData.PayHostName + ":1/sdkUser", new ArrayList<NameValuePair>());
			fail("no server there");
		} catch (ServiceException e) {
			assertSame(ServiceException.CONNECT, e);
		}
	}

	@Test
	public void payProxyChargesPaysAndLogsOrders() throws Exception {
		String token = proxy.getUserInfo().getAccessToken();
		String scrn = proxy.getUserInfo().getScreenName();
		// Running balance: 100, +6 for the credited p60 order = 106, +30 for p300 = 136, +6 = 142,
		// +6 through Google = 148, then paying for p60 takes 6 back off to 142.
		assertEquals(100, JSONUtils.getDouble(api.getBalance(token, scrn), "balance"), 0);
		GoldPackage p60 = proxy.getGoldPackage(scrn, token, false).get(0);
		BuyInfo order = proxy.requestOrder(p60);
		assertEquals(106, JSONUtils.getDouble(api.credit(token, scrn, order.getSerial(), "n1"), "balance"), 0);
		PayResult charged = proxy.chargeFromGame("p300", "game-1", "s1");
		assertEquals(136, charged.getBalance(), 0);
		assertEquals(142, proxy.chargeFromGame("p60", "game-2", "s2", "alipay").getBalance(), 0);
		assertEquals(148, proxy.chargeForGoogle("p60", "game-3", "s3", "data", "sig").getBalance(), 0);
		PayResult paid = proxy.transfer(p60);
		assertEquals(0, paid.getReturnStatus());
		assertEquals(142, paid.getBalance(), 0);
		assertEquals(142, proxy.getBalance(), 0);
		// Five invoices: the credited order, three charges and the transfer.
		assertEquals(5, proxy.getInvoiceList(Period.MONTH).size());
	}

	@Test
	public void tooLowBalanceBecomesAFailedPayResultKeepingTheBalance() throws Exception {
		List<GoldPackage> packages = proxy.getGoldPackage();
		GoldPackage p1280 = packages.get(3);
		// Package 3 costs more than the balance; transfer returns a failed result (status -1, code
		// 2001) instead of throwing, and the local balance stays at 100.
		PayResult result = proxy.transfer(p1280);
		assertEquals(-1, result.getReturnStatus());
		assertEquals(2001, result.getErrorCode());
		assertEquals("余额不足", result.getErrorMessage());
		assertEquals(100, proxy.getBalanceFromLocal(), 0);
	}

	@Test
	public void goldPackagesComeFromCacheOnlyWhenAsked() throws Exception {
		String token = proxy.getUserInfo().getAccessToken();
		String scrn = proxy.getUserInfo().getScreenName();
		// With false the proxy fetches and caches a new list; true and the no-argument form return
		// the cached list until resetCachedGoldPackage clears it.
		List<GoldPackage> first = proxy.getGoldPackage(scrn, token, false);
		assertSame(first, proxy.getGoldPackage(scrn, token, true));
		assertSame(first, proxy.getGoldPackage());
		assertNotSame(first, proxy.getGoldPackage(scrn, token, false));
		proxy.resetCachedGoldPackage();
		assertNotSame(first, proxy.getGoldPackage());
	}

	@Test
	public void mobageTokensAndTransaction() throws Exception {
		// The credential's token and secret obtain the access token, whose pair then commits the
		// transaction that the server echoes back.
		JSONObject credential = api.reqMobageCredential("sandbox");
		JSONObject access = api.reqMobageAccessToken("sandbox", "v1", JSONUtils.getString(credential, "oauth_token"),
				JSONUtils.getString(credential, "oauth_token_secret"));
		JSONObject done = api.commitMobageTransaction("sandbox", "v1", JSONUtils.getString(access, "oauth_token"),
				JSONUtils.getString(access, "oauth_token_secret"), "tx-9");
		assertEquals("tx-9", JSONUtils.getString(done, "transactionId"));
	}

	@Test
	public void sdkUserInfoPostsCallersAndCommonPairs() throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("uid", "u-1"));
		// The server echoes the posted pairs: the caller's uid, plus gameCode, source, time and
		// sign added by the API.
		JSONObject echo = api.getUserInfoFromSdk("http://" + MetaData.PayHostName + ":" + MetaData.PayPort + "/sdkUser", pairs);
		assertEquals("u-1", JSONUtils.getString(echo, "uid"));
		assertEquals("caizhu", JSONUtils.getString(echo, "gameCode"));
		assertEquals("mobile_android_uc", JSONUtils.getString(echo, "source"));
		assertTrue(echo.has("time") && echo.has("sign"));
	}

	@Test
	public void downloadNotificationIdIsTheAppsId() {
		assertEquals(R.id.umeng_common_download_notification,
				DownloadNotificationHelper.getDownloadNotificationId(RuntimeEnvironment.getApplication()));
	}
}
