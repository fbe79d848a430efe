// Stand-in for the UC game SDK (sign-in, billing, user centre): answers on the caller's thread,
// makes a new session id per login and answers every payment unpaid unless a test set another answer.
package cn.uc.gamesdk;

import java.util.UUID;

import android.app.Activity;

import org.json.JSONObject;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

public class UCGameSDK {

	/** The user left the payment screen without paying. */
	private static final int PAY_CANCELLED = -500;
	/** The user chose to go on playing. */
	private static final int EXIT_CONTINUE = -703;

	private static final UCGameSDK sdk = new UCGameSDK();

	private volatile String sid = "";
	private volatile UCCallbackListener<String> logoutListener;
	private volatile int payCode = PAY_CANCELLED;
	private volatile OrderInfo payOrder;
	private volatile PaymentInfo lastPaymentInfo;
	private volatile int exitCode = EXIT_CONTINUE;
	private volatile String lastExtendDataType;
	private volatile JSONObject lastExtendData;
	private volatile int userCenterEntries;

	public static UCGameSDK defaultSDK() {
		return sdk;
	}

	private static void checkListener(UCCallbackListener<?> listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException("callback listener is null");
		}
	}

	public void setOrientation(UCOrientation orientation) {
		// The stand-in draws no SDK screens, so there is nothing to turn.
	}

	public void setLoginUISwitch(UCLoginFaceType type) {
		// The stand-in draws no sign-in screen to choose.
	}

	public void initSDK(Activity activity, UCLogLevel logLevel, boolean debug, GameParamInfo info,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		checkListener(listener);
		listener.callback(0, "");
	}

	/**
	 * Starts a new session with an id of its own and answers 0 with that id.
	 */
	public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		checkListener(listener);
		sid = UUID.randomUUID().toString();
		listener.callback(0, sid);
	}

	/**
	 * The current session id, empty when nobody is signed in.
	 */
	public String getSid() {
		return sid;
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		checkListener(listener);
		logoutListener = listener;
	}

	/**
	 * Ends the session and tells the logout listener with code 0; without a listener nothing changes.
	 */
	public void logout() throws UCCallbackListenerNullException {
		UCCallbackListener<String> listener = logoutListener;
		checkListener(listener);
		sid = "";
		listener.callback(0, "");
	}

	public void pay(Activity activity, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		checkListener(listener);
		lastPaymentInfo = info;
		listener.callback(payCode, payOrder);
	}

	public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
		listener.callback(exitCode, "");
	}

	public void enterUserCenter(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		checkListener(listener);
		userCenterEntries++;
		listener.callback(0, "");
	}

	public void submitExtendData(String type, JSONObject data) {
		lastExtendDataType = type;
		lastExtendData = data;
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		checkListener(listener);
		// The stand-in has no float button to make; its user centre is reached through enterUserCenter.
	}

	public void showFloatButton(Activity activity, double x, double y, boolean visible) {
		// No float button is drawn by the stand-in (see createFloatButton).
	}

	/** For tests: the code and order that pay() answers from now on. */
	public void setPayAnswer(int code, OrderInfo order) {
		payCode = code;
		payOrder = order;
	}

	/** For tests: the payment info the last pay() got. */
	public PaymentInfo getLastPaymentInfo() {
		return lastPaymentInfo;
	}

	/** For tests: the code that exitSDK() answers from now on. */
	public void setExitAnswer(int code) {
		exitCode = code;
	}

	/** For tests: how often the user centre was entered. */
	public int getUserCenterEntries() {
		return userCenterEntries;
	}

	/** For tests: the type the last submitExtendData() got. */
	public String getLastExtendDataType() {
		return lastExtendDataType;
	}

	/** For tests: the data the last submitExtendData() got. */
	public JSONObject getLastExtendData() {
		return lastExtendData;
	}
}
