/*
 * A tap on confirm shows a progress dialog, and a worker thread reads the stored user and redeems
 * the code through WebApiImpl.activeCode. Back on the UI thread, the dialog closes and either the
 * reply's "message" or the ServiceException's message goes into the result view. closeProgress is
 * the only place the dialog is dismissed, whether the result arrives or the screen is released
 * first.
 */
package weldefen.android.platform.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import weldefen.android.api.ServiceException;
import weldefen.android.api.WebApiImpl;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserSession;
import weldefen.android.utils.JSONUtils;
import weldefen.android.utils.RUtils;
import weldefen.android.view.ActivityBase;

/**
 * The user types an activation code; the signed-in user redeems it on the platform server and
 * the server's answer, or its error, is shown below.
 */
public class WeldeFenActiveCodeActivity extends ActivityBase {

	private EditText etCode;

	private Button btnConfirm;

	private TextView tvResult;

	private Button btnReturn;

	private ProgressDialog mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RUtils.getLayoutId("hl_active_code"));
	}

	@Override
	public void initView() {
		// Views are looked up by name through RUtils, so these names must match the ids in the
		// hl_active_code layout.
		etCode = (EditText) findViewById(RUtils.getViewId("hl_active_code_input"));
		btnConfirm = (Button) findViewById(RUtils.getViewId("hl_active_code_confirm"));
		tvResult = (TextView) findViewById(RUtils.getViewId("hl_active_code_result"));
		btnReturn = (Button) findViewById(RUtils.getViewId("hl_return"));
	}

	@Override
	public void initEvent() {
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The code is read on the UI thread before the worker starts and is sent as typed,
				// even when empty.
				final String code = etCode.getText().toString();
				// Clears the previous result, so the view stays blank while the request runs.
				tvResult.setText("");
				mProgress = showProgress(WeldeFenActiveCodeActivity.this, null,
						getResources().getString(RUtils.getStringId("hl_active_code_waiting")), true, false);
				new Thread(new Runnable() {

					@Override
					public void run() {
						String text;
						try {
							// The user is rebuilt from the preferences on this worker thread, so
							// the network call stays off the UI thread.
							UserInfo user = UserSession.instance().buildCachedUserInfoForce();
							JSONObject result = WebApiImpl.instance().activeCode(user.getScreenName(),
									user.getPassword(), user.getAccessToken(), code);
							text = JSONUtils.getString(result, "message");
						} catch (ServiceException e) {
							text = e.getMessage();
						}
						// The inner Runnable can only read a final local, so the result is copied
						// into one.
						final String shown = text;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeProgress();
								tvResult.setText(shown);
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Nulling the field makes a second call do nothing, for example when release runs after the
	 * result has already closed the dialog.
	 */
	private void closeProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@Override
	public void release() {
		// If the screen goes away while the request runs, the dialog is dismissed here and the
		// worker's later closeProgress finds null.
		closeProgress();
	}
}
