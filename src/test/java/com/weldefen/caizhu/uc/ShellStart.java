/*
 * Runs the app's full start once and narrates it: after each UI task, step() prints new log lines
 * from the shell, connection and downloader tags, and prints the screen whenever its description
 * changes. Standard error is captured during the run, so the first FileNotFoundException and
 * ClassNotFoundException lines can be printed from it afterwards. The decor view is then drawn
 * into target/start.png; native graphics mode lets the Canvas draw real pixels.
 */
package com.weldefen.caizhu.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.shell.MetaData;
import weldefen.android.user.UserSession;

/**
 * The start command (see README): the app's own start from ShellActivity to LoadAPK, printed
 * step by step, with a picture of the screen in target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellStart extends AppTest {

	private static final List<String> TAGS = Arrays.asList("ShellActivity", "UCConnection", "FileDownloader");

	/**
	 * Output goes here; start() redirects only standard error.
	 */
	private final PrintStream out = System.out;

	/**
	 * Last printed screen description; it starts empty so the first step always prints one.
	 */
	private String screen = "";

	/**
	 * Index of the next log item to print; it is kept across steps so each line appears only once.
	 */
	private int logs;

	@Test
	public void start() throws Exception {
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// An autoflushing stream into a buffer, so stack traces printed during the start can be
		// searched after it finishes.
		System.setErr(new PrintStream(errors, true));
		out.println("platform server stand-in on " + MetaData.PayHostName + ":" + MetaData.PayPort);
		startToGame();
		out.println("gold packages fetched: " + WeldeFenContext.instance().getPayProxy().getGoldPackage().size()
				+ ", balance " + WeldeFenContext.instance().getPayProxy().getBalanceFromLocal());
		out.println("user handed to the game: " + UserSession.instance().buildCachedUserInfoForce());
		// Shell messages that start with '[' carry the list of game areas.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShellActivity")) {
			if (item.msg.startsWith("[")) {
				out.println("game areas handed to the game: " + item.msg);
			}
		}
		String err = errors.toString("UTF-8");
		out.println("libgame.so and game jar copy: " + line(err, "FileNotFoundException"));
		out.println("LoadAPK stopped: " + line(err, "ClassNotFoundException"));
		out.println("(this host's DexClassLoader cannot read the game jar; the game is another program)");
		View root = shell.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		out.println("screen saved to target/start.png");
	}

	/** After each UI task: the app's new log lines, then the screen where it changed. */
	@Override
	void step() {
		List<ShadowLog.LogItem> items = ShadowLog.getLogs();
		for (; logs < items.size(); logs++) {
			ShadowLog.LogItem item = items.get(logs);
			// the asset listing comes as single words
			if (TAGS.contains(item.tag) && (item.msg.contains(" ") || !item.tag.equals("ShellActivity"))) {
				out.println("  log " + item.tag + ": " + item.msg);
			}
		}
		String now = screen();
		if (!now.equals(screen)) {
			out.println("screen: " + now);
			screen = now;
		}
	}

	/**
	 * Returns the line that begins with start, e.g. "a\nClassNotFoundException: x\nb" gives
	 * "ClassNotFoundException: x"; gives "done" when start does not occur.
	 */
	private static String line(String text, String start) {
		int at = text.indexOf(start);
		return at < 0 ? "done" : text.substring(at, text.indexOf('\n', at));
	}

	/**
	 * While the container is visible, describes the loading image's resource name and the loading
	 * text; otherwise notes that it closed. Any showing dialog's message and the latest toast are
	 * appended.
	 */
	private String screen() {
		StringBuilder s = new StringBuilder();
		if (shell.findViewById(R.id.hl_loading_container).getVisibility() == View.VISIBLE) {
			Drawable tip = ((ImageView) shell.findViewById(R.id.hl_res_loading_image)).getDrawable();
			s.append("loading ").append(tip == null ? ""
					: shell.getResources().getResourceEntryName(shadowOf(tip).getCreatedFromResId()))
					.append(' ').append(((TextView) shell.findViewById(R.id.hl_res_loading_txt)).getText());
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
