package weldefen.android.platform.base;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import weldefen.android.user.LoginInfo;

/**
 * Tells the shell that the channel's sign-in is done.
 */
public class LoginEvent {

	private static final List<LoginListener> listeners = new ArrayList<LoginListener>();

	public static void clear() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public static void add(LoginListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Runs on the caller's thread. A listener may add or clear listeners while it is told.
	 */
	public static void onLoginSuccess(LoginInfo loginInfo) {
		for (LoginListener listener : snapshot()) {
			listener.onSuccessed(loginInfo);
		}
	}

	/**
	 * Runs on the caller's thread, as onLoginSuccess does.
	 */
	public static void onLoginFailed(JSONObject reason) {
		for (LoginListener listener : snapshot()) {
			listener.onFailed(reason);
		}
	}

	private static List<LoginListener> snapshot() {
		synchronized (listeners) {
			return new ArrayList<LoginListener>(listeners);
		}
	}

	public interface LoginListener {

		void onFailed(JSONObject reason);

		void onSuccessed(LoginInfo loginInfo);
	}
}
