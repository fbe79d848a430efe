/*
 * Shows a confirmation screen for one gold package taken from the launching Intent. From there the
 * user can pay out of the account balance or request an order instead. onCreate reads the package
 * and calls initData, which shows a progress dialog and fetches the balance on a worker thread.
 * loadDataHandler then fills in the price, bonus rows and balance on the UI thread. The confirm
 * button calls the pay proxy's transfer and the charge button calls its requestOrder, both on
 * worker threads that report back through mHandler, and each handler path first closes the shared
 * dialog in mProgress.
 */
package weldefen.android.view.billing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.api.ServiceException;
import weldefen.android.billing.BuyInfo;
import weldefen.android.billing.GoldPackage;
import weldefen.android.billing.PayResult;
import weldefen.android.platform.base.Pay_Factory;
import weldefen.android.shell.MetaData;
import weldefen.android.shell.Site;
import weldefen.android.utils.CurrcyUtils;
import weldefen.android.utils.NumberUtils;
import weldefen.android.utils.RUtils;
import weldefen.android.view.ActivityBase;

import java.net.URLDecoder;
import java.util.Locale;

public class OrderConfirmActivity extends ActivityBase {
    private static final String TAG = "OrderConfirmActivity";

    Button btnReturn;

    TextView tvGem;

    TextView tvBouns_gem;

    TextView tvBouns_gold;

    TextView tvBouns_pet;

    TextView tvBouns_energy;

    TextView tvBouns_friendpoint;

    TextView tvCost;

    TextView tvBalance;

    LinearLayout llBouns_gem;

    LinearLayout llBouns_gold;

    LinearLayout llBouns_energy;

    LinearLayout llBouns_friendpoint;

    LinearLayout llBouns_pet;

    LinearLayout llBalance;

    Button btnConfirm;

    Button btnWantCharge;

    /**
     * Package being bought, read from the "pack" extra in onCreate; loadDataHandler, mHandler and
     * both button threads all read it, so it has to be set before initData starts the balance
     * fetch.
     */
    GoldPackage pack;

    /**
     * Single progress dialog shared by the three background tasks; each task calls closeProgress
     * before creating a new one, so only the latest dialog is tracked.
     */
    private ProgressDialog mProgress = null;

    /**
     * Result handler for the pay and order requests, created with the no-argument Handler
     * constructor while the activity is built on the UI thread, so worker-thread messages are
     * handled there. what 0 means the request threw, 1 carries a PayResult from transfer, 2 a
     * BuyInfo from requestOrder.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                closeProgress();

                switch (msg.what) {

                    // The payload here is the exception text, but only a generic network-error
                    // toast appears and the screen stays open, so the user can try again.
                    case 0: {
                        Toast.makeText(getApplicationContext(),
                                RUtils.getStringId("network_error"),
                                Toast.LENGTH_SHORT).show();

                        break;
                    }
                    case 1:

                        PayResult result = (PayResult) msg.obj;

                        // Passes both the result and the same package to PayResultActivity, then
                        // finishes so Back does not return to a confirmation that was already
                        // paid.
                        Intent intent = new Intent(OrderConfirmActivity.this,
                                PayResultActivity.class);
                        intent.putExtra("result", result);
                        intent.putExtra("pack", pack);

                        OrderConfirmActivity.this.startActivity(intent);

                        finish();
                        break;
                    case 2:
                        // The order info goes to the platform connection's synPay, and this screen
                        // closes once that call returns.
                        BuyInfo buyInfo = (BuyInfo) msg.obj;
                        Pay_Factory.getConnection().synPay(buyInfo);
                        finish();
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fills the screen once the balance fetch from initData finishes. It dereferences the view
     * fields and pack, so the views must be bound before a message arrives; any exception here,
     * such as unboxing a null balance, is caught and only printed.
     */
    private Handler loadDataHandler = new Handler() {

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
                        // The worker sends a boxed Double; unboxing it lets it be compared with
                        // pack.getCost() below.
                        double balance = (Double) msg.obj;
                        tvGem.setText("\t" + String.valueOf(pack.getGolds()));

                        // The price text depends on the channel in MetaData.Source: the first
                        // matching branch wins, and any channel not listed falls to the final
                        // else. In this first branch the cost is divided by 10.0, so a cost of 60
                        // is shown as 6.0 after the symbol.
                        if (Site.MOBILE_ANDROID_GFAN.getName()
                                .equalsIgnoreCase(MetaData.Source)) {
                            tvCost.setText("\t"
                                    + CurrcyUtils.getSymbol(Locale.CHINA)
                                    + " "
                                    + String.valueOf(pack.getCost() / 10.0));
                        } else if (Site.MOBILE_ANDROID_DRAGON_SMEET_TW
                                .getName().equalsIgnoreCase(MetaData.Source)) {
                            tvCost.setText("\t" + String.valueOf(pack.getCost())
                                    + " M幣");
                        } else if (Site.MOBILE_ANDROID_TAOMEE_TW.getName()
                                .equalsIgnoreCase(MetaData.Source)) {
                            tvCost.setText("\t"
                                    + CurrcyUtils.getSymbol(Locale.TAIWAN)
                                    + " " + String.valueOf(pack.getCost()));
                        } else if (Site.MOBILE_ANDROID_DRAGON_SMEET_CN
                                .getName().equalsIgnoreCase(MetaData.Source)
                                || Site.MOBILE_ANDROID_17MOBAI.getName()
                                        .equalsIgnoreCase(MetaData.Source)) {
                            tvCost.setText("\t"
                                    + CurrcyUtils.getSymbol(Locale.TAIWAN)
                                    + " " + String.valueOf(pack.getCost()));
                        } else if (Site.MOBILE_ANDROID_BALLHERO.getName()
                                .equalsIgnoreCase(MetaData.Source)) {
                            tvCost.setText("\tHK$ "
                                    + String.valueOf(pack.getCost()));
                        } else if (Site.MOBILE_ANDROID_XINMA.getName()
                                .equalsIgnoreCase(MetaData.Source)
                                || Site.MOBILE_ANDROID_THAILAND
                                        .getName()
                                        .equalsIgnoreCase(MetaData.Source)
                                ) {
                            tvCost.setText("\t"
                                    + NumberUtils.toDoubleView(pack.getCost())
                                    + " USD");
                        }else if (Site.MOBILE_ANDROID_TURKEY
                                .getName()
                                .equalsIgnoreCase(MetaData.Source)||Site.MOBILE_ANDROID_THAILAND
                                .getName()
                                .equalsIgnoreCase(MetaData.Source)) {
                            tvCost.setText("\t"
                                    + NumberUtils.toDoubleView(pack.getCost())
                                    + " TL");
                        } else {
                            tvCost.setText("\t"
                                    + CurrcyUtils.getSymbol(Locale.CHINA)
                                    + " " + String.valueOf(pack.getCost()));
                        }

                        // Every bonus row starts hidden, so only the rows switched on below
                        // appear, including when neither bonus branch is taken.
                        llBouns_gem.setVisibility(View.GONE);
                        llBouns_gold.setVisibility(View.GONE);
                        llBouns_pet.setVisibility(View.GONE);
                        llBouns_energy.setVisibility(View.GONE);
                        llBouns_friendpoint.setVisibility(View.GONE);

                        // A first purchase shows only the gem row: the package's gold count
                        // followed by the first-charge tip, e.g. golds 60 gives a tab, 60, then
                        // the tip. The event bonuses below are skipped in that case.
                        if (pack.isFirst()) {
                                llBouns_gem.setVisibility(View.VISIBLE);
                                tvBouns_gem.setText("\t"
                                        + String.valueOf(pack.getGolds())
                                        + getResources().getString(
                                                RUtils.getStringId("hl_first_charge_tip")));
                        } else {
                            // Event bonuses apply only to type 2 packages with an active event,
                            // and each bonus row is shown only when its amount is above zero.
                            if (pack.getType() == 2 && pack.getEvent().hasEvent()) {
                                if (pack.getBonus() > 0) {
                                    llBouns_gem.setVisibility(View.VISIBLE);
                                    tvBouns_gem
                                            .setText("\t" + String.valueOf(pack.getBonus()));
                                } else {
                                    llBouns_gem.setVisibility(View.GONE);
                                }

                                if (pack.getGameGold() > 0) {
                                    llBouns_gold.setVisibility(View.VISIBLE);
                                    tvBouns_gold.setText("\t"
                                            + getFormated(pack.getGameGold()));
                                } else {
                                    llBouns_gold.setVisibility(View.GONE);
                                }

                                if (pack.getEnergy() > 0) {
                                    llBouns_energy.setVisibility(View.VISIBLE);
                                    tvBouns_energy.setText("补满"
                                            + String.valueOf(pack.getEnergy()) + "次");
                                } else {
                                    tvBouns_energy.setVisibility(View.GONE);
                                }

                                if (pack.getFriendPoint() > 0) {
                                    llBouns_friendpoint.setVisibility(View.VISIBLE);
                                    tvBouns_friendpoint.setText("\t"
                                            + String.valueOf(pack.getFriendPoint()));
                                } else {
                                    llBouns_friendpoint.setVisibility(View.GONE);
                                }

                                if (pack.getPetId() > 0) {
                                    llBouns_pet.setVisibility(View.VISIBLE);
                                    // URLDecoder turns percent escapes and plus signs in the pet
                                    // name back into characters before display.
                                    tvBouns_pet.setText("\t"
                                            + URLDecoder.decode(pack.getPetName()));
                                } else {
                                    llBouns_pet.setVisibility(View.GONE);
                                }
                            }
                        }

                        // 余额不足
                        if (balance < pack.getCost() || MetaData.Source.equalsIgnoreCase("mobile_android_thailand")) {
                            btnConfirm.setVisibility(View.GONE);
                            // The two channels checked here get no balance text at all; initView
                            // already hides the balance row for them.
                            if (MetaData.Source
                                    .equalsIgnoreCase("mobile_android_91")|| MetaData.Source.equalsIgnoreCase("mobile_android_gfan")) {

                            } else {
                                tvBalance.setText("\t" + String.valueOf(balance)
                                        + " ("
                                        + getResources().getText(
                                                RUtils.getStringId("hl_billing_too_low"))
                                        + ")");
                            }

                        } else {
                            // With enough balance the confirm button appears, and String.valueOf
                            // prints a balance of 120 as 120.0.
                            btnConfirm.setVisibility(View.VISIBLE);
                            if (MetaData.Source
                                    .equalsIgnoreCase("mobile_android_91")|| MetaData.Source.equalsIgnoreCase("mobile_android_gfan")) {

                            } else {
                                tvBalance.setText("\t" + String.valueOf(balance));
                            }

                        }

                        // A balance below 1, such as 0.5 or 0, hides the whole balance row even
                        // though its text was set above.
                        if (balance < 1) {
                            llBalance.setVisibility(View.GONE);
                        }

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
        setContentView(RUtils.getLayoutId("hl_pay_confirm"));

        // The package arrives as a Serializable extra under "pack", the same key later passed on
        // to PayResultActivity.
        pack = (GoldPackage) super.getIntent().getSerializableExtra("pack");

        initData(pack);
    }

    @Override
    public void initView() {

        // Each view is looked up by its resource name through RUtils.
        btnReturn = (Button) findViewById(RUtils.getViewId("hl_return"));

        tvGem = (TextView) findViewById(RUtils.getViewId("hl_billing_gem"));

        tvBouns_gem = (TextView) findViewById(RUtils
                .getViewId("hl_billing_bouns_gem"));
        tvBouns_gold = (TextView) findViewById(RUtils
                .getViewId("hl_billing_bouns_gold"));
        tvBouns_pet = (TextView) findViewById(RUtils
                .getViewId("hl_billing_bouns_pet"));
        tvBouns_energy = (TextView) findViewById(RUtils
                .getViewId("hl_billing_bouns_energy"));
        tvBouns_friendpoint = (TextView) findViewById(RUtils
                .getViewId("hl_billing_bouns_friendpoind"));

        tvCost = (TextView) findViewById(RUtils.getViewId("hl_billing_cost"));
        tvBalance = (TextView) findViewById(RUtils
                .getViewId("hl_billing_balance"));
        btnConfirm = (Button) findViewById(RUtils
                .getViewId("hl_billing_confirm_pay"));
        btnWantCharge = (Button) findViewById(RUtils
                .getViewId("hl_billing_wanttopay"));

        llBouns_gem = (LinearLayout) findViewById(RUtils
                .getViewId("hl_billing_bouns_gem_layout"));
        llBouns_gold = (LinearLayout) findViewById(RUtils
                .getViewId("hl_billing_bouns_gold_layout"));
        llBouns_pet = (LinearLayout) findViewById(RUtils
                .getViewId("hl_billing_bouns_pet_layout"));
        llBouns_energy = (LinearLayout) findViewById(RUtils
                .getViewId("hl_billing_bouns_energy_layout"));
        llBouns_friendpoint = (LinearLayout) findViewById(RUtils
                .getViewId("hl_billing_bouns_friendpoint_layout"));

        llBalance = (LinearLayout) findViewById(RUtils
                .getViewId("hl_billing_balance_layout"));

        // 这些渠道不需要余额条目
        if (MetaData.Source.equalsIgnoreCase("mobile_android_91")
        		|| MetaData.Source.equalsIgnoreCase("mobile_android_gfan")|| MetaData.Source.equalsIgnoreCase("mobile_android_dragon_smeet_tw")) {
            llBalance.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when mProgress is null; an exception thrown by dismiss is printed and
     * swallowed, so callers carry on to show the next dialog.
     */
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
    public void initEvent() {

        // Back only finishes this screen and starts no request.
        btnReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Any earlier dialog is closed first, so mProgress refers only to the new one.
                closeProgress();
                mProgress = showProgress(
                        OrderConfirmActivity.this,
                        "",
                        getResources().getText(
                                RUtils.getStringId("hl_billing_paying_now")),
                        false, true);

                // transfer runs on a worker thread. Its PayResult is posted as what 1, or an
                // exception as what 0 with its text, both to mHandler for the UI thread.
                new Thread(new Runnable() {

                    public void run() {

                        try {

                            PayResult result = WeldeFenContext
                                    .instance().getPayProxy()
                                    .transfer(pack);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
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
        });

        // Requests an order instead of paying from the balance; the BuyInfo goes to mHandler as
        // what 2, which passes it on to the platform connection.
        btnWantCharge.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeProgress();
                mProgress = showProgress(
                        OrderConfirmActivity.this,
                        "",
                        "loading...",
                        false, true);
                new Thread(new Runnable() {

                    public void run() {

                        try {

                            BuyInfo buyInfo = WeldeFenContext
                                    .instance().getPayProxy().requestOrder(pack);

                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = buyInfo;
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
        });

    }

    /**
     * Starts the balance fetch that drives loadDataHandler, on a worker thread. A ServiceException
     * is posted as what 0 with its text, so the handler shows the network toast and the fields
     * stay unfilled.
     */
    public void initData(GoldPackage pack) {
        closeProgress();
        mProgress = showProgress(OrderConfirmActivity.this, "", "Loading...",
                false, true);

        new Thread(new Runnable() {

            public void run() {

                try {
                    Double balance = WeldeFenContext.instance()
                            .getPayProxy().getBalance();

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = balance;
                    loadDataHandler.sendMessage(msg);

                } catch (ServiceException e) {
                    e.printStackTrace();

                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = e.toString();
                    loadDataHandler.sendMessage(msg);

                }
            }
        }).start();

    }

    @Override
    public void release() {

    }

    /**
     * Left empty without calling super, so nothing, not even view state, is written to the bundle
     * when the activity is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

}
