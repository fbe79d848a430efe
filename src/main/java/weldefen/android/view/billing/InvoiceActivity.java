/*
 * Shows the charge log. onCreate opens a progress dialog and fetches the month's invoices on a
 * worker thread. The worker posts either the list or a failure to mHandler. The handler closes the
 * progress dialog, then either shows a toast or fills the ListView through initData, one formatted
 * string per order. An empty list shows the layout's empty view.
 */
package weldefen.android.view.billing;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.billing.InvoiceItem;
import weldefen.android.utils.CurrcyUtils;
import weldefen.android.utils.NumberUtils;
import weldefen.android.utils.Period;
import weldefen.android.utils.RUtils;
import weldefen.android.view.ActivityBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 充值记录: the current user's orders of the last month, one row each.
 */
public class InvoiceActivity extends ActivityBase {

	private Button btnReturn;

	private ListView lvInvoice;

	/**
	 * Set to null once dismissed, so the dialog is dismissed at most once whether the handler or
	 * release calls closeProgress first.
	 */
	private ProgressDialog mProgress = null;

	/**
	 * Message 0 shows the network toast; message 1 carries the List<InvoiceItem> to show.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Any failure while showing the result is printed and dropped, so the activity stays
			// open.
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
					// Unchecked cast: the worker puts the pay proxy's list here only when what is
					// 1.
					List<InvoiceItem> list = (List<InvoiceItem>) msg.obj;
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RUtils.getLayoutId("hl_invoice"));

		// Cancelable, so Back closes the dialog while the fetch goes on.
		mProgress = showProgress(InvoiceActivity.this, "", "Loading...", false,
				true);
		new Thread(new Runnable() {

			public void run() {
				Message msg = new Message();
				try {
					msg.obj = WeldeFenContext.instance().getPayProxy()
							.getInvoiceList(Period.MONTH);
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 0;
					// The error text is attached, but case 0 does not read it.
					msg.obj = e.toString();
				}
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void initView() {
		btnReturn = (Button) findViewById(RUtils.getViewId("hl_return"));
		lvInvoice = (ListView) findViewById(RUtils.getViewId("hl_invoice_list"));
		lvInvoice.setEmptyView(findViewById(RUtils.getViewId("hl_invoice_empty")));
	}

	@Override
	public void initEvent() {
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Fills the list, one formatted row an order.
	 */
	public void initData(List<InvoiceItem> list) {
		// Order times are in milliseconds and are formatted in the device's time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.CHINA);
		List<String> rows = new ArrayList<String>();
		for (InvoiceItem item : list) {
			// The row resource takes six arguments in this order: order number, name, price with
			// currency symbol, golds, status words and time. A cost of 4.99, for example, shows as
			// the symbol followed by 4.99.
			rows.add(getString(RUtils.getStringId("hl_invoice_row"),
					item.getOrderNO(), item.getName(),
					CurrcyUtils.getSymbol(Locale.CHINA)
							+ NumberUtils.toDoubleView(item.getCost()),
					item.getGolds(), getStatusText(item.getStatus()),
					format.format(new Date(item.getTime()))));
		}
		lvInvoice.setAdapter(new ArrayAdapter<String>(this,
				RUtils.getLayoutId("hl_invoice_item"), rows));
	}

	/**
	 * The words for "ordered", "paid" and "cancelled"; any other status is shown as it came.
	 */
	private String getStatusText(String status) {
		// The status is appended to a resource-name prefix; -1 from RUtils means no such resource
		// exists.
		int id = RUtils.getStringId("hl_invoice_status_" + status);
		return id == -1 ? status : getString(id);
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

	@Override
	public void release() {
		closeProgress();
	}
}
