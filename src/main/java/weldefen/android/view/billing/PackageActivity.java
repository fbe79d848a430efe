/*
 * Loads the current user's package list on a worker thread and shows it in a ListView through
 * PackageListAdapter. onCreate registers the activity and starts the load with the cached
 * credentials. It then replaces any pay listener with one that opens PayResultActivity on success,
 * and finally notifies the platform connection. mHandler receives the list and builds the adapter
 * on the UI thread, and activity results are handed to Pay_Connection.Instance.
 */
package weldefen.android.view.billing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.billing.GoldPackage;
import weldefen.android.billing.PayEvent;
import weldefen.android.billing.PayResult;
import weldefen.android.platform.base.Pay_Connection;
import weldefen.android.platform.base.Pay_Factory;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserSession;
import weldefen.android.utils.RUtils;
import weldefen.android.view.ActivityBase;

import java.util.List;

/**
 * Lists the gold packages for the current user and turns payment callbacks from the pay proxy into
 * the result screen. It registers itself as WeldeFenContext's payActivity.
 */
public class PackageActivity extends ActivityBase {

	private static final String TAG = "PackageActivity";

	private Button btnReturn;

	private Button btnChargeLog;

	private ListView lvPackage;

	private PackageListAdapter adapter;

	private ProgressDialog mProgress = null;

	/**
	 * Handles the package load: what 1 carries the List<GoldPackage> and rebuilds the adapter, and
	 * what 0 shows the network-error toast. The progress dialog is closed first in both cases.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				closeProgress();
				switch (msg.what) {

				case 0: {
					Toast.makeText(getApplicationContext(),
							RUtils.getStringId("network_error"),
							Toast.LENGTH_SHORT).show();

					break;
				}
				case 1: {

					List<GoldPackage> list = (List<GoldPackage>) msg.obj;
					initData(list);
					break;
				}

				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Receives the messages posted by synPay; for what 0 the payload is the exception text, which
	 * is logged before the network-error toast.
	 */
	private Handler syncHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				Log.e(TAG, strRet);
				switch (msg.what) {

				case 0: {

					Toast.makeText(getApplicationContext(),
							RUtils.getStringId("network_error"),
							Toast.LENGTH_SHORT).show();

					break;
				}
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the layout is set, so the reference is stored even when inflation
		// fails and the activity finishes below.
		WeldeFenContext.instance().payActivity = this;
		try {
			setContentView(RUtils.getLayoutId("hl_pay_packages"));
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		// Credentials come from the forced cached user info; only the screen name and access token
		// reach the package request.
		UserInfo userInfo = UserSession.instance().buildCachedUserInfoForce();
		final String screenName = userInfo.getScreenName();
		final String passwd = userInfo.getPassword();
		final String accessToken = userInfo.getAccessToken();
		initData(screenName, passwd, accessToken);

		// Clearing first leaves this activity's listener as the only one on the proxy.
		WeldeFenContext.instance().getPayProxy().clearPayListener();
		WeldeFenContext.instance().getPayProxy()
				.registerPayListener(new PayEvent() {

					@Override
					public void paySuccessed(final String orderNO,
							final String number) {
						// The callback may arrive off the UI thread, so the intent is built and
						// started through runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A result with error code 0 is paired with the package the proxy
								// holds, and this screen then closes.
								PayResult result = new PayResult();
								result.setErrorCode(0);

								Intent intent = new Intent(
										PackageActivity.this,
										PayResultActivity.class);
								intent.putExtra("result", result);
								intent.putExtra("pack", WeldeFenContext.instance()
										.getPayProxy().getPack());
								PackageActivity.this.startActivity(intent);

								finish();
							}
						});
					}

					@Override
					public void payFailed(GoldPackage pack) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

							}
						});
					}

					@Override
					public void balance(double balance) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

							}
						});
					}

					@Override
					public void wantToChargeFrom(final String orderNO,
							final String number) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

							}
						});
					}

					@Override
					public void receiveCallBack() {

					}

				});

		// Called after the listener is registered, so the connection is notified only once this
		// activity's listener is in place.
		Pay_Factory.getConnection().packageActivityInited();
	}

	@Override
	public void initView() {

		btnReturn = (Button) findViewById(RUtils.getViewId("hl_return"));

		btnChargeLog = (Button) findViewById(RUtils.getViewId("hl_chargelog_btn"));

		lvPackage = (ListView) findViewById(RUtils.getViewId("hl_package_list"));

		lvPackage.setDivider(null);

	}

	@Override
	public void initEvent() {

		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The charge-log button may be absent from the layout, so its listener is attached only
		// when the view was found.
		if (btnChargeLog != null) {

			btnChargeLog.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					PackageActivity.show(PackageActivity.this,
							InvoiceActivity.class);
				}
			});

		}

	}

	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the package list again on a worker thread and reports to syncHandler as what 1 with
	 * the list, or what 0 with the exception text.
	 */
	private void synPay(final String orderNO, final String number) {
		new Thread(new Runnable() {

			public void run() {

				try {

					List<GoldPackage> list = WeldeFenContext.instance()
							.getPayProxy().getGoldPackage();
					Message msg = new Message();
					msg.what = 1;
					msg.obj = list;
					syncHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 0;
					msg.obj = e.toString();
					syncHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Each call replaces the adapter with a new PackageListAdapter over the given list.
	 */
	public void initData(List<GoldPackage> list) {

		adapter = new PackageListAdapter(this, list);
		lvPackage.setAdapter(adapter);

	}

	/**
	 * 获取充值包
	 */
	public void initData(final String screenName, final String passwd, final String accessToken) {
		// Closes any earlier dialog and shows a loading one. Packages are fetched on a worker
		// thread, which posts what 1 with the list or what 0 with the exception text to mHandler.
		closeProgress();
		mProgress = showProgress(PackageActivity.this, "", "Loading...", false,
				true);

		new Thread(new Runnable() {

			public void run() {

				try {

					List<GoldPackage> list = WeldeFenContext
							.instance().getPayProxy().getGoldPackage(screenName, accessToken, true);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = list;

					mHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 0;
					msg.obj = e.toString();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results are forwarded to the platform connection without calling super.
		Pay_Connection.Instance.onResult(requestCode, resultCode, data);
	}

	@Override
	public void release() {

	}


	/**
	 * Left empty without calling super, so no view state is saved to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " void onDestroy()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, " void onStart()");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, " void onRestart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, " void onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, " void onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, " void onStop()");
	}
}
