/*
 * Stand-in for the platform server at MetaData.PayHostName:PayPort (accounts, pay proxy, activation
 * codes, mobage, share) and for the resource host MetaData.ResHostName (resource patch, game
 * patches, apk). One HTTP server on this machine's loopback, state in memory. Gold packages, codes,
 * areas and the update state come from platform.json beside this file; the resource patch is
 * zipped from respatch/. Replies are JSON, URL-encoded as a whole as WebApiImpl reads them.
 */
package weldefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import weldefen.android.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

	private static final String DIR = "stubs/weldefen/server/";

	private static final long DAY = 24L * 60 * 60 * 1000;

	/** A refused call: becomes returnStatus -1 with errorCode and errorMessage. */
	private static class Refused extends Exception {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static class Account {
		String screenName, passwd, accessToken, nickName, boundId;
		double balance;
		int serial;
		List<JSONObject> orders = new ArrayList<JSONObject>();
	}

	private final HttpServer http;

	private final JSONObject data;

	private final long started = System.currentTimeMillis();

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

	private final Set<String> usedCodes = new HashSet<String>();

	private final Map<String, String> mobageRequestTokens = new HashMap<String, String>();

	private final Map<String, String> mobageAccessTokens = new HashMap<String, String>();

	private final List<JSONObject> shares = new ArrayList<JSONObject>();

	private int accountIds, orderIds;

	private boolean maintenance;

	private String apkUpdate;

	private final List<Double> patches = new ArrayList<Double>();

	public PlatformServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(read(new FileInputStream(DIR + "platform.json")), "UTF-8"));
		maintenance = data.optBoolean("maintenance");
		apkUpdate = data.optString("apkUpdate", "none");
		JSONArray versions = data.optJSONArray("patches");
		for (int i = 0; versions != null && i < versions.length(); i++) {
			patches.add(versions.getDouble(i));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					exchange.sendResponseHeaders(500, -1);
				} finally {
					exchange.close();
				}
			}
		});
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** Maintenance makes the login reply's strategy MAINTENANCE. */
	public synchronized void setMaintenance(boolean maintenance) {
		this.maintenance = maintenance;
	}

	/** "none", "optional" or "force": whether the login reply offers a new apk. */
	public synchronized void setApkUpdate(String apkUpdate) {
		this.apkUpdate = apkUpdate;
	}

	/** The game patches that the login reply names from now on. */
	public synchronized void setPatches(Double... versions) {
		patches.clear();
		patches.addAll(Arrays.asList(versions));
	}

	/** The shares that /share kept: screenName, area and time. */
	public synchronized List<JSONObject> getShares() {
		return new ArrayList<JSONObject>(shares);
	}

	private synchronized void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		String[] parts = path.split("/");
		if (!"POST".equals(exchange.getRequestMethod()) && parts.length == 4) {
			// the resource host: /<GameCode>/resPatch|patch|apk/<file>
			byte[] file = resource(parts[1], parts[2], parts[3]);
			if (file == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-length", String.valueOf(file.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				send(exchange, file);
			}
			return;
		}
		Map<String, String> p = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), p);
		parse(new String(read(exchange.getRequestBody()), "UTF-8"), p);
		JSONObject reply;
		try {
			reply = answer(path, p.get("actionType"), p, host);
			reply.put("returnStatus", 0);
		} catch (Refused r) {
			reply = new JSONObject();
			reply.put("returnStatus", -1);
			reply.put("errorCode", r.code);
			reply.put("errorMessage", r.getMessage());
		}
		send(exchange, URLEncoder.encode(reply.toString(), "UTF-8").getBytes("UTF-8"));
	}

	private JSONObject answer(String path, String action, Map<String, String> p, String host) throws Exception {
		if ("/gameLogin".equals(path)) {
			return gameLogin(p.get("screenName"), p.get("gameCode"), host);
		} else if ("/account".equals(path) || path.startsWith("/thailand/account/")) {
			return account(action != null ? action : path.substring(path.lastIndexOf('/') + 1), p);
		} else if ("/payProxy".equals(path)) {
			return payProxy(action, byToken(p.get("accessToken")), p);
		} else if ("/activeCode".equals(path)) {
			return activeCode(p);
		} else if ("/mobage".equals(path)) {
			return mobage(action, p);
		} else if ("/share".equals(path)) {
			return share(p);
		} else if ("/sdkUser".equals(path)) {
			// an outside SDK's user lookup: answers the pairs it was given
			return new JSONObject(p);
		}
		throw new Refused(404, "unknown call " + path);
	}

	/** A new UC session id gets a new account, newUser the first time. */
	private JSONObject gameLogin(String sid, String code, String host) throws Exception {
		if (sid == null || sid.length() == 0) {
			throw new Refused(1001, "缺少用户标识");
		}
		Account account = accounts.get(sid);
		boolean newUser = account == null;
		if (newUser) {
			account = create(sid, sid, UUID.randomUUID().toString().substring(0, 8));
		}
		JSONObject reply = user(account, newUser);
		JSONObject version = new JSONObject();
		version.put("strategy", maintenance ? "MAINTENANCE" : "NORMAL");
		version.put("apkNeedUpdate", !"none".equals(apkUpdate));
		version.put("apkForceUpdate", "force".equals(apkUpdate));
		version.put("apkUrl", "http://" + host + "/" + code + "/apk/" + code + "_uc_new.apk");
		version.put("message", maintenance ? "服务器维护中，请稍后再来" : "发现新版本，是否更新？");
		reply.put("versionInfo", version);
		JSONArray gameVersions = new JSONArray();
		for (Double v : patches) {
			String fileName = code + "_patch_" + v + "_2.hl";
			JSONObject patch = new JSONObject();
			patch.put("fileName", fileName);
			patch.put("zipUrl", "http://" + host + "/" + code + "/patch/" + fileName);
			patch.put("version", v);
			gameVersions.put(patch);
		}
		reply.put("gameVersions", gameVersions);
		reply.put("gameAreas", data.getJSONArray("areas"));
		return reply;
	}

	private JSONObject account(String action, Map<String, String> p) throws Exception {
		String scrn = p.get("screenName");
		if ("create".equals(action)) {
			if (scrn == null) {
				// the screen name travels only inside the sign, so the server names the account
				scrn = "wf" + (10000 + ++accountIds);
			} else if (accounts.containsKey(scrn)) {
				throw new Refused(1005, "账号已存在");
			}
			Account account = create(scrn, p.get("nickName"), p.get("passwd"));
			return user(account, true);
		} else if ("login".equals(action)) {
			Account account = accounts.get(scrn);
			if (account == null) {
				throw new Refused(1001, "账号不存在");
			}
			if (!account.passwd.equals(p.get("passwd"))) {
				throw new Refused(1002, "密码错误");
			}
			return user(account, false);
		} else if ("ologin".equals(action)) {
			String objId = p.get("objId");
			for (Account account : accounts.values()) {
				if (objId.equals(account.boundId)) {
					return user(account, false);
				}
			}
			Account account = create("wf" + (10000 + ++accountIds), null, UUID.randomUUID().toString().substring(0, 8));
			account.boundId = objId;
			return user(account, true);
		} else if ("bind".equals(action)) {
			// no name is sent: the sign tells whose account it is
			for (Account account : accounts.values()) {
				if (signOf(account.screenName, p).equals(p.get("sign"))) {
					if (!account.passwd.equals(p.get("passwd"))) {
						throw new Refused(1002, "密码错误");
					}
					account.boundId = p.get("userId");
					return user(account, "1".equals(p.get("newUser")));
				}
			}
			throw new Refused(1001, "账号不存在");
		}
		throw new Refused(404, "unknown action " + action);
	}

	private JSONObject payProxy(String action, Account account, Map<String, String> p) throws Exception {
		JSONObject reply = new JSONObject();
		if ("package".equals(action)) {
			JSONArray packages = new JSONArray();
			JSONArray all = data.getJSONArray("packages");
			for (int i = 0; i < all.length(); i++) {
				JSONObject pack = new JSONObject(all.getJSONObject(i).toString());
				pack.put("first", pack.optBoolean("first") && !hasPaid(account));
				if (pack.has("petName")) {
					pack.put("petName", URLEncoder.encode(pack.getString("petName"), "UTF-8"));
				}
				if (pack.has("eventDays")) {
					pack.put("event", new JSONObject().put("endTime", started + pack.getInt("eventDays") * DAY));
					pack.remove("eventDays");
				}
				packages.put(pack);
			}
			reply.put("packages", packages);
		} else if ("requestOrder".equals(action)) {
			JSONObject order = order(account, pack(p.get("package")), "ordered");
			reply.put("orderNO", order.get("orderNO"));
			reply.put("orderId", order.get("orderId"));
			reply.put("orderInfo", order.get("name"));
		} else if ("cancelOrder".equals(action)) {
			findOrder(account, p.get("orderNO")).put("status", "cancelled");
		} else if ("credit".equals(action)) {
			JSONObject order = findOrder(account, p.get("orderNO"));
			if (!"ordered".equals(order.getString("status"))) {
				throw new Refused(2003, "订单已处理");
			}
			order.put("status", "paid");
			account.balance += order.getDouble("cost");
		} else if ("chargeFromGame".equals(action)) {
			JSONObject order = null;
			for (JSONObject o : account.orders) {
				if (o.getString("orderNO").equals(p.get("orderNO")) && "ordered".equals(o.getString("status"))) {
					order = o;
				}
			}
			if (order == null) {
				order = order(account, pack(p.get("package")), "ordered");
			}
			order.put("status", "paid");
			account.balance += order.getDouble("cost");
		} else if ("transfer".equals(action)) {
			JSONObject pack = pack(p.get("package"));
			if (account.balance < pack.getDouble("cost")) {
				throw new Refused(2001, "余额不足");
			}
			account.balance -= pack.getDouble("cost");
			order(account, pack, "paid");
		} else if ("listInvoice".equals(action)) {
			long since = System.currentTimeMillis() - Integer.parseInt(p.get("period")) * DAY;
			JSONArray list = new JSONArray();
			for (JSONObject order : account.orders) {
				if (order.getLong("time") >= since) {
					list.put(order);
				}
			}
			reply.put("list", list);
		} else if (!"balance".equals(action)) {
			throw new Refused(404, "unknown action " + action);
		}
		reply.put("balance", account.balance);
		return reply;
	}

	private JSONObject activeCode(Map<String, String> p) throws Exception {
		Account account = accounts.get(p.get("screenName"));
		if (account == null || !account.accessToken.equals(p.get("accessToken"))
				|| !account.passwd.equals(p.get("passwd"))) {
			throw new Refused(1003, "登录已失效，请重新登录");
		}
		String code = p.get("code");
		JSONObject codes = data.getJSONObject("codes");
		if (!codes.has(code)) {
			throw new Refused(3001, "激活码无效");
		}
		if (!usedCodes.add(code)) {
			throw new Refused(3002, "激活码已被使用");
		}
		return new JSONObject().put("message", codes.getString(code));
	}

	private JSONObject mobage(String action, Map<String, String> p) throws Exception {
		JSONObject reply = new JSONObject();
		if ("reqCredential".equals(action)) {
			String token = UUID.randomUUID().toString();
			mobageRequestTokens.put(token, UUID.randomUUID().toString());
			reply.put("oauth_token", token);
			reply.put("oauth_token_secret", mobageRequestTokens.get(token));
			return reply;
		}
		Map<String, String> tokens = "reqAccessToken".equals(action) ? mobageRequestTokens : mobageAccessTokens;
		String secret = tokens.get(p.get("oauth_token"));
		if (secret == null || !secret.equals(p.get("oauth_token_secret")) || p.get("verifier") == null) {
			throw new Refused(4001, "mobage token invalid");
		}
		if ("reqAccessToken".equals(action)) {
			tokens.remove(p.get("oauth_token"));
			String token = UUID.randomUUID().toString();
			mobageAccessTokens.put(token, UUID.randomUUID().toString());
			reply.put("oauth_token", token);
			reply.put("oauth_token_secret", mobageAccessTokens.get(token));
		} else if ("commitTransaction".equals(action)) {
			reply.put("transactionId", p.get("transactionId"));
			reply.put("state", "closed");
		} else {
			throw new Refused(404, "unknown action " + action);
		}
		return reply;
	}

	private JSONObject share(Map<String, String> p) throws Exception {
		Account account = accounts.get(p.get("screenName"));
		String sign = MD5.encode(p.get("accessToken") + "_SIGN_SALT_" + p.get("gameCode") + "_" + p.get("time"));
		if (account == null || !account.accessToken.equals(p.get("accessToken")) || !sign.equals(p.get("sign"))) {
			throw new Refused(1004, "签名错误");
		}
		JSONObject share = new JSONObject();
		share.put("screenName", account.screenName);
		share.put("area", p.get("area"));
		share.put("time", p.get("time"));
		shares.add(share);
		return new JSONObject();
	}

	private byte[] resource(String code, String kind, String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		if ("resPatch".equals(kind)) {
			zipFolder(zip, new File(DIR + "respatch"), "");
		} else if ("patch".equals(kind) && name.startsWith(code + "_patch_")) {
			// a game patch holds the game's new version file and engine library
			String version = name.substring((code + "_patch_").length(), name.lastIndexOf('_'));
			zip.putNextEntry(new ZipEntry(code + "/"));
			zip.putNextEntry(new ZipEntry(code + "/res/"));
			zip.putNextEntry(new ZipEntry(code + "/res/version"));
			zip.write((version + "\n").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry(code + "/libs/"));
			zip.putNextEntry(new ZipEntry(code + "/libs/libgame.so"));
			zip.write(("placeholder for the game engine library, version " + version + "\n").getBytes("UTF-8"));
		} else if ("apk".equals(kind)) {
			// The apk reply is one line of text naming the requested file rather than an Android
			// package, so a client can download it but Android cannot install it.
			return ("placeholder apk " + name + "\n").getBytes("UTF-8");
		} else {
			return null;
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** Folders come before the files in them, as the app's unzip needs. */
	private void zipFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				zipFolder(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(read(new FileInputStream(file)));
			}
		}
	}

	private Account create(String scrn, String nickName, String passwd) {
		Account account = new Account();
		account.screenName = scrn;
		account.nickName = nickName != null ? nickName : scrn;
		account.passwd = passwd;
		account.accessToken = UUID.randomUUID().toString();
		account.balance = data.optDouble("startBalance", 0);
		accounts.put(scrn, account);
		return account;
	}

	private JSONObject user(Account account, boolean newUser) throws JSONException {
		JSONObject user = new JSONObject();
		user.put("screenName", account.screenName);
		user.put("accessToken", account.accessToken);
		user.put("nickName", account.nickName);
		user.put("passwd", account.passwd);
		user.put("newUser", newUser);
		return user;
	}

	private Account byToken(String accessToken) throws Refused {
		for (Account account : accounts.values()) {
			if (account.accessToken.equals(accessToken)) {
				return account;
			}
		}
		throw new Refused(1003, "登录已失效，请重新登录");
	}

	private String signOf(String scrn, Map<String, String> p) {
		return MD5.encode(scrn + "_SIGN_SALT_" + p.get("gameCode") + "_" + p.get("time"));
	}

	private boolean hasPaid(Account account) throws JSONException {
		for (JSONObject order : account.orders) {
			if ("paid".equals(order.getString("status"))) {
				return true;
			}
		}
		return false;
	}

	private JSONObject pack(String id) throws Exception {
		JSONArray all = data.getJSONArray("packages");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new Refused(2004, "礼包不存在");
	}

	/** Orders are numbered per account: <screenName>-<n>. */
	private JSONObject order(Account account, JSONObject pack, String status) throws JSONException {
		JSONObject order = new JSONObject();
		order.put("orderNO", account.screenName + "-" + (++account.serial));
		order.put("orderId", ++orderIds);
		order.put("name", pack.getString("name"));
		order.put("cost", pack.getDouble("cost"));
		order.put("golds", pack.getInt("golds"));
		order.put("status", status);
		order.put("time", System.currentTimeMillis());
		account.orders.add(order);
		return order;
	}

	private JSONObject findOrder(Account account, String orderNO) throws Exception {
		for (JSONObject order : account.orders) {
			if (order.getString("orderNO").equals(orderNO)) {
				return order;
			}
		}
		throw new Refused(2002, "订单不存在");
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
