/*
 * Game shell activity that sends the platform hooks of ShellActivityBase to the UC game SDK. Most
 * hooks just call the base class. Login reports the chosen role and area to UC and then refreshes
 * the gold package on a worker thread. Logout and exit both end the process, and restart schedules
 * a relaunch before killing it.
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
import cn.uc.gamesdk.UCGameSDK;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.shell.ShellActivityBase;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserService;
import weldefen.android.user.UserSession;
import weldefen.android.utils.JSONUtils;

import org.json.JSONObject;

public class ShellActivity extends ShellActivityBase {
	
	private String TAG = "ShellActivity";
	public static ShellActivity msCaiZhuActivity;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}		
	
	@Override
	public void restart() {
		// Relaunches ShellActivity through an alarm, because nothing in this process can run after
		// killProcess.
		Intent intent = new Intent(this,ShellActivity.class);
		// The PendingIntent uses request code 0 and the NEW_TASK flag, so the alarm can start the
		// activity after the old process is gone.
		PendingIntent restartIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		// The alarm must be set before the kill. The RTC alarm fires 500 ms after the current
		// wall-clock time.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent); // 0.5秒后重启应用
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void share(Bundle bundle) {
        super.share(bundle);
        
	}
	
	@Override
	public void openUserProfile(Bundle bundle) {

		try {
			// Opens the UC user center over this activity. The callback ignores every status code,
			// and any exception is only printed.
			UCGameSDK.defaultSDK().enterUserCenter(this, new UCCallbackListener<String>() {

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
	
	@Override
	public void payCallBack(Bundle bundle) {
        super.payCallBack(bundle);
        
	}
	
	@Override
	public void openStore(Bundle bundle) {
        super.openStore(bundle);
        
	}
	
	@Override
	public void openFeedBack(Bundle bundle) {
        super.openFeedBack(bundle);
        
	}
	
	@Override
	public void loginCallBack(Bundle bundle) {
		// Missing keys fall back to defaults: roleId becomes 0 and areaId becomes 1.
		final String roleName = bundle.getString("roleName");
		final int roleId = bundle.getInt("roleId");
		final int areaId = bundle.getInt("areaId", 1);
		// The area is stored for every login, including area 1.
		UserService.instance().setAreaId(areaId);
		Log.d("UCConnection", "RoleName: " + roleName + ", RoleId: " + roleId + ", AreaId: "
					+ areaId);
		// Only areas above 1 are reported. For example, areaId 1 (the default) is stored but skips
		// the UC report and the gold refresh.
		if (areaId > 1) {
			// The SDK submit and the gold package request run on a new thread, not on the thread
			// that delivered the callback.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsonExData = new JSONObject();
						JSONUtils.put(jsonExData, "roleId", Integer.valueOf(roleId));
						JSONUtils.put(jsonExData, "roleName", roleName);
						// The role level is always sent as "1". The zone name repeats the zone id,
						// so areaId 3 gives zoneId "3" and zoneName "3".
						JSONUtils.put(jsonExData, "roleLevel", "1");
						JSONUtils.put(jsonExData, "zoneId", String.valueOf(areaId));
						JSONUtils.put(jsonExData, "zoneName", String.valueOf(areaId));
						
						UCGameSDK.defaultSDK().submitExtendData("loginGameRole", jsonExData);
						// A cached user is built by force so that the screen name and access token
						// exist for the gold package request.
						UserInfo userInfo = UserSession.instance().buildCachedUserInfoForce();
						WeldeFenContext.instance().getPayProxy().getGoldPackage(userInfo.getScreenName(), userInfo.getAccessToken(), false);
					} catch (Exception e) {
						// Any failure in the report or the refresh is only printed, and the login
						// itself is not undone.
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	@Override
	public void activeCD(Bundle bundle) {
        super.activeCD(bundle);
        
	}
	
	@Override
	public void logout(Bundle bundle) {
		try {
			// The order is SDK logout, then clearing stored preferences, then restart. If logout
			// throws, the preferences are kept and there is no restart.
			UCGameSDK.defaultSDK().logout();
			UserService.instance().cleanPreference();
			restart();
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onExit(Bundle bundle) {
		// The UC exit dialog is posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				UCGameSDK.defaultSDK().exitSDK(ShellActivity.this, new UCCallbackListener<String>() {
					@Override
					public void callback(int code, String msg) {
						// Only codes -703 and -702 are handled; any other code is ignored.
						switch (code) {
						case -703:
							// 继续游戏
							break;
						case -702:
							// 确认退出
							android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
							break;
						}
					}
				});
			}
		});

	}

}
