/*
 * Exercises the store reached from the game after a full start: the package list, its badges and
 * prices, the order screen, and paying from the balance or through the UC SDK. Each test signs in
 * with startToGame. openStore starts PackageActivity from the intent the shell records, and
 * confirm clicks a row to reach OrderConfirmActivity; both wait until the screen's data has
 * loaded. Positions 0 to 3 are the four packages the server lists for the account.
 */
package com.weldefen.caizhu.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.gamesdk.UCGameSDK;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.billing.InvoiceItem;
import weldefen.android.shell.MetaData;
import weldefen.android.utils.Period;
import weldefen.android.view.billing.InvoiceActivity;
import weldefen.android.view.billing.OrderConfirmActivity;
import weldefen.android.view.billing.PackageActivity;
import weldefen.android.view.billing.PackageNewItemView;
import weldefen.android.view.billing.PayResultActivity;

public class StoreTest extends AppTest {

	@Before
	public void signIn() throws Exception {
		startToGame();
	}

	/** The game opens the store; PackageActivity lists the packages. */
	PackageActivity openStore() throws Exception {
		// openStore only records an intent; idling runs it, then start() builds the activity from
		// that intent.
		shell.openStore(new Bundle());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final PackageActivity store = (PackageActivity) start(shadowOf(shell).getNextStartedActivity());
		// The adapter is set once the package list has arrived.
		idleUntil("package list", new Callable<Boolean>() {
			public Boolean call() {
				return list(store).getAdapter() != null;
			}
		});
		return store;
	}

	static ListView list(PackageActivity store) {
		return (ListView) store.findViewById(R.id.hl_package_list);
	}

	/**
	 * getView with no view to reuse builds a new row on each call, so a row reflects MetaData at
	 * the moment it is asked for.
	 */
	static PackageNewItemView row(PackageActivity store, int position) {
		ListAdapter adapter = list(store).getAdapter();
		return (PackageNewItemView) adapter.getView(position, null, list(store));
	}

	/**
	 * Gives the name of the resource a drawable was made from; pictures loaded at run time are
	 * checked by type instead.
	 */
	static String drawable(ImageView view) {
		return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A row opens the order screen with its package; for UC the store closes. */
	OrderConfirmActivity confirm(PackageActivity store, int position) throws Exception {
		// The row's first child takes the click; for the UC source the store finishes as it opens
		// the order screen.
		row(store, position).getChildAt(0).performClick();
		assertTrue(store.isFinishing());
		final OrderConfirmActivity confirm = (OrderConfirmActivity) start(shadowOf(store).getNextStartedActivity());
		// The gem amount appears once the order screen has loaded its data.
		idleUntil("balance", new Callable<Boolean>() {
			public Boolean call() {
				return text(confirm, R.id.hl_billing_gem).length() > 0;
			}
		});
		return confirm;
	}

	@Test
	public void storeListsTheAccountsPackages() throws Exception {
		PackageActivity store = openStore();
		// Four packages: row 0 is priced at 6 yuan with a resource image, and row 1's gem picture
		// arrives later as a bitmap.
		assertEquals(4, list(store).getAdapter().getCount());
		PackageNewItemView p60 = row(store, 0);
		assertEquals("¥：6元", p60.tvPrice.getText().toString());
		assertEquals("weldefen_60", drawable(p60.imGem));
		final PackageNewItemView p300 = row(store, 1);
		idleUntil("gem picture from the game's res", new Callable<Boolean>() {
			public Boolean call() {
				return p300.imGem.getDrawable() instanceof BitmapDrawable;
			}
		});
		// The charge-log button starts InvoiceActivity.
		store.findViewById(R.id.hl_chargelog_btn).performClick();
		assertEquals(InvoiceActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowsShowFirstChargeAndEventBadges() throws Exception {
		PackageActivity store = openStore();
		// Row 0 has the first-charge badge and no event badge; row 2 shows the sale badge and a
		// loaded bitmap; row 3 shows the value badge and the energy icon.
		PackageNewItemView first = row(store, 0);
		assertEquals(View.VISIBLE, first.ivDouble.getVisibility());
		assertEquals(View.INVISIBLE, first.ivEvent.getVisibility());
		assertEquals("icn_shoplist_gem", drawable((ImageView) first.findViewById(R.id.hl_pet_image)));
		PackageNewItemView sale = row(store, 2);
		assertEquals(View.INVISIBLE, sale.ivDouble.getVisibility());
		assertEquals("weldefen_sale", drawable(sale.ivEvent));
		assertTrue(((ImageView) sale.findViewById(R.id.hl_pet_image)).getDrawable() instanceof BitmapDrawable);
		PackageNewItemView value = row(store, 3);
		assertEquals("weldefen_value", drawable(value.ivEvent));
		assertEquals("hl_energy", drawable((ImageView) value.findViewById(R.id.hl_pet_image)));
	}

	@Test
	public void priceFollowsTheSource() throws Exception {
		PackageActivity store = openStore();
		// Source is static and shared, so it is restored in finally; the row is built after the
		// change, so its price uses the new format.
		MetaData.Source = "mobile_android_turkey";
		try {
			assertEquals("68.00 TL", row(store, 2).tvPrice.getText().toString());
		} finally {
			MetaData.Source = "mobile_android_uc";
		}
	}

	@Test
	public void confirmPaysFromTheBalance() throws Exception {
		OrderConfirmActivity confirm = confirm(openStore(), 2);
		// Package 2 gives 680 gems with 68 bonus and costs 68.0 against a balance of 100.0; paying
		// leaves 100.0 - 68.0 = 32.0, which the result screen shows.
		assertEquals("\t680", text(confirm, R.id.hl_billing_gem));
		assertEquals("\t68", text(confirm, R.id.hl_billing_bouns_gem));
		assertEquals("\t2万", text(confirm, R.id.hl_billing_bouns_gold));
		assertEquals("\t火龙", text(confirm, R.id.hl_billing_bouns_pet));
		assertEquals("\t¥ 68.0", text(confirm, R.id.hl_billing_cost));
		assertEquals("\t100.0", text(confirm, R.id.hl_billing_balance));
		confirm.findViewById(R.id.hl_billing_confirm_pay).performClick();
		final OrderConfirmActivity paying = confirm;
		idleUntil("pay result", new Callable<Boolean>() {
			public Boolean call() {
				return paying.isFinishing();
			}
		});
		Activity result = start(shadowOf(confirm).getNextStartedActivity());
		assertTrue(result instanceof PayResultActivity);
		assertTrue(text(result, R.id.hl_pay_result_message).endsWith("当前余额：32.0"));
	}

	@Test
	public void tooLowBalanceHidesConfirm() throws Exception {
		OrderConfirmActivity confirm = confirm(openStore(), 3);
		// Package 3 costs more than the 100.0 balance, so the pay button is gone and the balance
		// line carries the shortfall note.
		assertEquals(View.GONE, confirm.findViewById(R.id.hl_billing_confirm_pay).getVisibility());
		assertEquals("\t100.0 (余额不足)", text(confirm, R.id.hl_billing_balance));
	}

	@Test
	public void wantToPayOrdersThenCancelsWhenUcAnswersUnpaid() throws Exception {
		OrderConfirmActivity confirm = confirm(openStore(), 0);
		// Ordering through UC hands a 6-yuan payment to the SDK and finishes the order screen.
		confirm.findViewById(R.id.hl_billing_wanttopay).performClick();
		final OrderConfirmActivity ordering = confirm;
		idleUntil("order handed to UC", new Callable<Boolean>() {
			public Boolean call() {
				return ordering.isFinishing();
			}
		});
		assertEquals(6f, UCGameSDK.defaultSDK().getLastPaymentInfo().getAmount(), 0);
		// The payment's custom info is the order serial, which ties the SDK call to the invoice.
		final String serial = UCGameSDK.defaultSDK().getLastPaymentInfo().getCustomInfo();
		// The month's invoice list must hold just this order, marked cancelled after UC answers
		// unpaid.
		idleUntil("order cancelled", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<InvoiceItem> log = WeldeFenContext.instance().getPayProxy().getInvoiceList(Period.MONTH);
				return log.size() == 1 && log.get(0).getOrderNO().equals(serial)
						&& log.get(0).getStatus().equals("cancelled");
			}
		});
		// A fresh InvoiceActivity lists the same single order with the cancelled label.
		final InvoiceActivity invoices = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
		idleUntil("charge log", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) invoices.findViewById(R.id.hl_invoice_list);
				return list.getAdapter() != null && list.getAdapter().getCount() == 1
						&& list.getAdapter().getItem(0).toString().contains("已取消");
			}
		});
	}
}
