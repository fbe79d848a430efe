package com.weldefen.caizhu.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.shell.MetaData;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserSession;

/**
 * The start command (see README): the app's own start from ShellActivity to LoadAPK, printed
 * step by step, with a picture of the screen in target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellStart extends AppTest {

	private static final List<String> TAGS = Arrays.asList("ShellActivity", "UCConnection", "FileDownloader");

	@Test
	public void start() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		out.println("platform server stand-in on " + MetaData.PayHostName + ":" + MetaData.PayPort);
		ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
		long end = System.currentTimeMillis() + 30000;
		while (!logged("ShellActivity", "Load Apk from dexpath") && System.currentTimeMillis() < end) {
			// one UI task at a time, so each screen the app shows is seen
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				report(activity, out);
			}
			report(activity, out);
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		out.println("gold packages fetched: " + WeldeFenContext.instance().getPayProxy().getGoldPackage().size()
				+ ", balance " + WeldeFenContext.instance().getPayProxy().getBalanceFromLocal());
		UserInfo user = UserSession.instance().buildCachedUserInfoForce();
		out.println("user handed to the game: " + user);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShellActivity")) {
			if (item.msg.startsWith("[")) {
				out.println("game areas handed to the game: " + item.msg);
			}
		}
		String err = errors.toString("UTF-8");
		out.println("libgame.so and game jar copy: " + line(err, "FileNotFoundException"));
		out.println("LoadAPK stopped: " + line(err, "ClassNotFoundException"));
		out.println("(this host's DexClassLoader cannot read the game jar; the game is another program)");
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		out.println("screen saved to target/start.png");
	}

	private String screen = "";

	private int logs;

	private void report(ShellActivity activity, PrintStream out) {
		List<ShadowLog.LogItem> items = ShadowLog.getLogs();
		for (; logs < items.size(); logs++) {
			ShadowLog.LogItem item = items.get(logs);
			// the asset listing comes as single words
			if (TAGS.contains(item.tag) && (item.msg.contains(" ") || !item.tag.equals("ShellActivity"))) {
				out.println("  log " + item.tag + ": " + item.msg);
			}
		}
		String now = screen(activity);
		if (!now.equals(screen)) {
			out.println("screen: " + now);
			screen = now;
		}
	}

	private static String line(String text, String start) {
		int at = text.indexOf(start);
		return at < 0 ? "done" : text.substring(at, text.indexOf('\n', at));
	}

	private static String screen(ShellActivity activity) {
		StringBuilder s = new StringBuilder();
		View loading = activity.findViewById(R.id.hl_loading_container);
		if (loading.getVisibility() == View.VISIBLE) {
			Drawable tip = ((ImageView) activity.findViewById(R.id.hl_res_loading_image)).getDrawable();
			s.append("loading ").append(tip == null ? ""
					: activity.getResources().getResourceEntryName(shadowOf(tip).getCreatedFromResId()))
					.append(' ').append(((TextView) activity.findViewById(R.id.hl_res_loading_txt)).getText());
		} else {
			s.append("loading view closed");
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			s.append(" | dialog: ").append(shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			s.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		return s.toString();
	}
}
