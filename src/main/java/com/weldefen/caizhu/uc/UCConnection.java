/*
 * Connects the shell's login and payment flow to the UC game SDK. init fills the shared
 * GameParamInfo, so it must run before preLogin reads it. preLogin configures the SDK and
 * initializes it on the UI thread. On success it sets isInitSDK and calls login. A successful
 * login trades the UC session id for an account through autoLogin, stores it, fires LoginEvent and
 * shows the float button. synPay either starts login or places a UC payment for a BuyInfo.
 */
package com.weldefen.caizhu.uc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.api.ServiceException;
import weldefen.android.api.WebApiImpl;
import weldefen.android.billing.BuyInfo;
import weldefen.android.platform.base.LoginEvent;
import weldefen.android.platform.base.Pay_Connection;
import weldefen.android.user.LoginInfo;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserService;
import weldefen.android.user.UserSession;
import weldefen.android.utils.JSONUtils;

import org.json.JSONObject;

public class UCConnection extends Pay_Connection {

	/**
	 * Set to true only by a successful initSDK callback; synPay reads it.
	 */
	private boolean isInitSDK = false;
	/**
	 * Created in init and read by preLogin. If preLogin runs without it, the exception is caught
	 * inside the Runnable and SDK init never starts.
	 */
	private GameParamInfo gpi;
	private static BuyInfo buyInfo;

	@Override
	public void init() {
		try {
			gpi = new GameParamInfo();

			// The game parameters are fixed here. pay sets the same server id on each order.
			gpi.setCpId(20075);
			gpi.setGameId(118537);
			gpi.setServerId(1320);

			initSdk();

			Log.i("UCConnection", "init");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openUserProfile(Bundle bundle) {
		try {
			UCGameSDK.defaultSDK().enterUserCenter(mainActivity, new UCCallbackListener<String>() {

				@Override
				public void callback(int statuscode, String data) {

					switch (statuscode) {
					default:
						break;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initSdk() {
	}

	private void login() {
		Log.i("UCConnection", "login");
		try {
			UCGameSDK.defaultSDK().login(mainActivity, new UCCallbackListener<String>() {
				@Override
				public void callback(int code, String msg) {
					if (code == 0) {
						// The UC session id is used as the uid for autoLogin, which is given two
						// empty strings for its other arguments.
						String uid = UCGameSDK.defaultSDK().getSid();

						try {
							JSONObject props = WebApiImpl.instance().autoLogin(uid, "", "");

							// The user is set in memory, then saved to preferences, and the SDK
							// user id is recorded before the success event fires.
							UserInfo userinfo = new UserInfo(props);
							UserService.instance().setUserInfo(userinfo);
							UserService.instance().saveToPreference(userinfo);

							UserService.instance().setSdkUserId(uid);

							LoginEvent.onLoginSuccess(new LoginInfo(props));

							// The float button is created only after the account exchange
							// succeeds.
							ucSdkFloatButton();
							
						} catch (ServiceException e) {
							e.printStackTrace();
							// The failure reason carries the ServiceException value as errorCode
							// and its message as errorMessage.
							JSONObject reason = new JSONObject();
							JSONUtils.put(reason, "errorCode", e.getValue());
							JSONUtils.put(reason, "errorMessage", e.getMessage());
							LoginEvent.onLoginFailed(reason);
						}
					}
					// SDK 未初始化
					if (code == -10) {
						// preLogin initializes the SDK again and then calls login once init
						// succeeds.
						initSdk();
						preLogin();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void preLogin() {
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					
					gpi.setFeatureSwitch(new FeatureSwitch(true, true));// 初始化SDK前必须使用SDK提供的方法设定是否打开登录历史，是否显示退出按钮
					UCGameSDK.defaultSDK().setOrientation(UCOrientation.PORTRAIT);
					UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);
					
					UCGameSDK.defaultSDK().initSDK(mainActivity, UCLogLevel.DEBUG, false, gpi,
							new UCCallbackListener<String>() {
								@Override
								public void callback(int code, String msg) {
									switch (code) {
									case 0: {
										// The flag is set before login starts, so synPay sees the
										// SDK as initialized.
										isInitSDK = true;

										login();
										Log.i("UCConnection", "initSdk ok");
									}
										break;
									case -100: {
										Log.e("UCConnection", "initSdk fail:" + msg);
									}
									default:
										Log.e("UCConnection", "initSdk fail:" + msg);
										break;
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void registerLogoutListener() {
		// Status 0 clears stored preferences and restarts the app; other statuses are ignored.
		UCCallbackListener<String> logoutListener = new UCCallbackListener<String>() {
			@Override
			public void callback(int statuscode, String data) {
				switch (statuscode) {
				case 0:
					UserService.instance().cleanPreference();
					restart();
					break;
				default:
					break;
				}
			}
		};
		try {
			UCGameSDK.defaultSDK().setLogoutNotifyListener(logoutListener);
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same relaunch as ShellActivity.restart, but driven through mainActivity: the alarm fires 500
	 * ms later and the process is killed at once.
	 */
	private void restart() {
    	Intent intent = new Intent(mainActivity,ShellActivity.class);
        PendingIntent restartIntent = PendingIntent.getActivity(mainActivity.getApplicationContext(), 0,
        		intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent); // 0.5秒后重启应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }
	
	private void pay(final BuyInfo buyinfo_) {
		
		PaymentInfo pInfo = new PaymentInfo();
		
		// The order serial goes out as custom info, and the same serial is passed to cancelOrder
		// when the user cancels.
		pInfo.setCustomInfo(buyinfo_.getSerial());
		pInfo.setRoleName(UserSession.instance().getUserName());
		// The price is cast to float, so a price of 6 becomes 6.0f.
		pInfo.setAmount((float) buyinfo_.getProductPrice());
		
		pInfo.setServerId(1320);
		
		try {
			UCGameSDK.defaultSDK().pay(mainActivity, pInfo, new UCCallbackListener<OrderInfo>() {
				@Override
				public void callback(int statuscode, OrderInfo orderInfo) {
					// On -10 the SDK init hook is called, but this payment is not retried.
					if (statuscode == -10) {
						initSdk();
					}
					// Success with order details only prints them here.
					if (statuscode == 0) {
						if (orderInfo != null) {
							String orderId = orderInfo.getOrderId();
							float orderAmount = orderInfo.getOrderAmount();
							int payWay = orderInfo.getPayWay();
							String payWayName = orderInfo.getPayWayName();
							System.out.print(orderId + "," + orderAmount + "," + payWay + "," + payWayName);
						}
					}
					
					// 用户取消支付
					if (statuscode == -500) {
						WeldeFenContext.instance().getPayProxy().cancelOrder(buyinfo_.getSerial());
					}
				}
			});
		} catch (UCCallbackListenerNullException e1) {
			// If the SDK rejects the listener, the main activity is finished.
			mainActivity.finish();
		}
	}
	
	/**
	 * 未登录时先登录，已登录则直接支付
	 */
	@Override
	public void synPay(BuyInfo buyinfo_) {
		if (!isInitSDK) {
			initSdk();
		}
		
		// A null or empty session id means no UC login is active.
		String uid = UCGameSDK.defaultSDK().getSid();
		
		if (null == uid || 0 == uid.length()) {
			// Without a session this call only starts login and does not go on to pay; the caller
			// must call synPay again.
			login();
		} else {
			pay(buyinfo_);
		}
	}

	private void ucSdkFloatButton() {
		try {
			// The float button is created and then shown. Either SDK exception is only printed,
			// and login is not affected.
			UCGameSDK.defaultSDK().createFloatButton(mainActivity, new UCCallbackListener<String>() {

				@Override
				public void callback(int statuscode, String data) {
					Log.d("SelectServerActivity`floatButton Callback", "statusCode == " + statuscode + "  data == "
							+ data);
				}
			});

			UCGameSDK.defaultSDK().showFloatButton(mainActivity, 100.0, 50.0, true);

		} catch (UCCallbackListenerNullException e) {

			e.printStackTrace();
		} catch (UCFloatButtonCreateException e) {

			e.printStackTrace();
		}
	}
}
