package weldefen.android.view.billing;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.billing.GoldPackage;
import weldefen.android.billing.PayResult;
import weldefen.android.utils.RUtils;
import weldefen.android.view.ActivityBase;

/**
 * Shows how a payment ended. The intent carries the PayResult as "result" and the package paid
 * for as "pack"; returnStatus 0 is a success.
 */
public class PayResultActivity extends ActivityBase {

	private Button btnReturn;

	private TextView tvTitle;

	private TextView tvMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RUtils.getLayoutId("hl_pay_result"));

		PayResult result = (PayResult) getIntent().getSerializableExtra("result");
		GoldPackage pack = (GoldPackage) getIntent().getSerializableExtra("pack");

		if (result.getReturnStatus() == 0) {
			tvTitle.setText(RUtils.getStringId("hl_pay_result_success"));
			// The pay proxy's balance is the one after this payment, whichever way it was paid;
			// the result of a channel payment carries none.
			tvMessage.setText(getString(RUtils.getStringId("hl_pay_result_success_msg"),
					pack.getName(), pack.getGolds(), String.valueOf(WeldeFenContext
							.instance().getPayProxy().getBalanceFromLocal())));
		} else {
			tvTitle.setText(RUtils.getStringId("hl_pay_result_failed"));
			if (result.getErrorMessage() != null) {
				tvMessage.setText(result.getErrorMessage());
			} else {
				tvMessage.setText(RUtils.getStringId("hl_pay_result_failed_msg"));
			}
		}
	}

	@Override
	public void initView() {
		btnReturn = (Button) findViewById(RUtils.getViewId("hl_return"));
		tvTitle = (TextView) findViewById(RUtils.getViewId("hl_pay_result_title"));
		tvMessage = (TextView) findViewById(RUtils.getViewId("hl_pay_result_message"));
	}

	@Override
	public void initEvent() {
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void release() {

	}
}
