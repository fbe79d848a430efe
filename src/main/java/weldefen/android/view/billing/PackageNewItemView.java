/*
 * Shows one purchasable gold package as a list row, with a price label, a gem image, badges and a
 * bonus icon. The constructor keeps the hosting Activity, initView looks up the child views by
 * resource name, and initData fills them from a GoldPackage. initData formats the price by
 * matching MetaData.Source against Site names. It takes the gem image from a bundled drawable or
 * else from a background thread that hands the Bitmap to mHandler. A row click stores the package
 * in the pay proxy and opens the order confirmation screen.
 */
package weldefen.android.view.billing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.billing.GoldPackage;
import weldefen.android.image.ImageService;
import weldefen.android.shell.MetaData;
import weldefen.android.shell.Site;
import weldefen.android.utils.CurrcyUtils;
import weldefen.android.utils.NumberUtils;
import weldefen.android.utils.RUtils;
import weldefen.android.view.LinearLayoutViewBase;

import java.util.Locale;

public class PackageNewItemView extends LinearLayoutViewBase<GoldPackage> {

	private static final String TAG = "PackageItemView";

	public ImageView ivDouble;
	public TextView tvPrice;
	public ImageView imGem;
	public ImageView ivEvent;
	private ImageView ivPetImage;
	private ImageView ivPetImageRight;
	protected static final int FAIL = 0;
	protected static final int SUCCESS = 1;
	/**
	 * Receives the background gem download result and only acts on SUCCESS, where msg.obj is the
	 * Bitmap; the image is set through runOnUiThread so the ImageView is touched on the UI thread
	 * whatever looper this handler runs on.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bitmap gbmp;
				switch (msg.what) {
				case SUCCESS :
					gbmp = (Bitmap) msg.obj;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							imGem.setImageBitmap(gbmp);
						}

					});
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Kept as an Activity, not just a context, so the handler can call runOnUiThread and the click
	 * listener can finish it.
	 */
	private Activity activity;

	public PackageNewItemView(Activity context, int layoutId,
			boolean shouldInit) {
		super(context, layoutId, shouldInit);
		activity = context;
	}

	@Override
	public void initLayout() {
		super.initLayout();
	}

	@Override
	public void initData(final GoldPackage object) {
		// With a null package nothing is bound, so the row keeps whatever a previous bind left in
		// its views.
		if (object == null) {
			return;
		}
		// Only the first Site whose name matches MetaData.Source case-insensitively is used; any
		// unmatched source falls through to the yuan format at the end.
		if (Site.MOBILE_ANDROID_GFAN.getName().equalsIgnoreCase(
				MetaData.Source)) {
			// The cast binds before the division, so a cost of 605.0 becomes 605, then 605 / 10 =
			// 60 in integer division, giving the symbol, "：60" and "元".
			tvPrice.setText(CurrcyUtils.getSymbol(Locale.CHINA) + "："
					+ String.valueOf((int) object.getCost() / 10) + "元");
		} else if (Site.MOBILE_ANDROID_DRAGON_SMEET_TW.getName()
				.equalsIgnoreCase(MetaData.Source)) {
			tvPrice.setText(String.valueOf((int) object.getCost()) + " M幣");
		} else if (Site.MOBILE_ANDROID_TAOMEE_TW.getName().equalsIgnoreCase(
				MetaData.Source)) {
			tvPrice.setText(CurrcyUtils.getSymbol(Locale.TAIWAN) + "："
					+ String.valueOf((int) object.getCost()));
		} else if (Site.MOBILE_ANDROID_DRAGON_SMEET_CN.getName()
				.equalsIgnoreCase(MetaData.Source)
				|| Site.MOBILE_ANDROID_17MOBAI.getName().equalsIgnoreCase(
						MetaData.Source)) {
			tvPrice.setText(CurrcyUtils.getSymbol(Locale.TAIWAN) + "："
					+ String.valueOf((int) object.getCost()));
		} else if (Site.MOBILE_ANDROID_BALLHERO.getName().equalsIgnoreCase(
				MetaData.Source)) {
			tvPrice.setText("HK$" + "：" + String.valueOf((int) object.getCost()));
		} else if (Site.MOBILE_ANDROID_XINMA.getName().equalsIgnoreCase(
				MetaData.Source)
				|| Site.MOBILE_ANDROID_THAILAND.getName().equalsIgnoreCase(
						MetaData.Source)) {
			tvPrice.setText(NumberUtils.toDoubleView(object.getCost()) + " USD");
		} else if (Site.MOBILE_ANDROID_TURKEY.getName().equalsIgnoreCase(
				MetaData.Source)
				|| Site.MOBILE_ANDROID_THAILAND.getName().equalsIgnoreCase(
						MetaData.Source)) {
			tvPrice.setText(NumberUtils
					.toDoubleView(object.getCost()) + " TL");
		} else {
			tvPrice.setText(CurrcyUtils.getSymbol(Locale.CHINA) + "："
					+ String.valueOf((int) object.getCost()) + "元");
		}
		// The drawable is looked up by gold count, so 60 golds looks for "weldefen_60". A result of
		// -1 means no such drawable is bundled.
		int rid = RUtils.getDrawableId("weldefen_" + object.getGolds());
		if (rid == -1) {
			// no bundled drawable, load the gem image in the background
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Runs off the UI thread; the result or the exception text is posted to
						// mHandler rather than applied to the view here.
						Bitmap gbmp = ImageService.instance().getAvatarImage(
								"hl_da_gem_" + object.getPetId() + ".png");
						Message msg = new Message();
						msg.what = SUCCESS;
						msg.obj = gbmp;
						mHandler.sendMessage(msg);

					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = FAIL;
						msg.obj = e.toString();
						mHandler.sendMessage(msg);
					}

				}
			}).start();
		} else {
			imGem.setImageResource(rid);
		}
		
		// Reset first because a recycled row may still show the double badge from an earlier
		// package.
		ivDouble.setVisibility(View.INVISIBLE);
		// A first-purchase package returns here, so the event and plain branches below only ever
		// see packages whose isFirst is false.
		if (object.isFirst()) { //首次充值
			ivPetImage.setImageResource(RUtils.getDrawableId("icn_shoplist_gem"));
			ivPetImageRight.setVisibility(View.VISIBLE);
			ivDouble.setVisibility(View.VISIBLE);
			ivEvent.setVisibility(View.INVISIBLE);
			return;
		}
		// Only type 2 packages with an active event get the event badge and a bonus icon; every
		// other package takes the plain branch.
		if (object.getType() == 2 && object.getEvent().hasEvent()) {// 有活动的物品
			if (object.isFirst()) {
				ivPetImageRight.setVisibility(View.VISIBLE);
				ivDouble.setVisibility(View.VISIBLE);
			}
			ivEvent.setVisibility(View.VISIBLE);
			
			ivPetImageRight.setVisibility(View.VISIBLE);

			
			// A positive discount picks the sale badge; zero or a negative value picks the value
			// badge.
			if (object.getDiscount() > 0) { // 打折
				ivEvent.setImageResource(RUtils.getDrawableId("weldefen_sale"));
			} else {
				ivEvent.setImageResource(RUtils.getDrawableId("weldefen_value"));
			}
			
		

			ivPetImage.setVisibility(View.VISIBLE);
			// The bonus icon follows a fixed priority, pet, energy, friend points, game gold, then
			// bonus, and the first positive field wins; if none is positive the icon is hidden.
			if (object.getPetId() > 0) {// 宠物图
				Bitmap bitmap = ImageService
						.instance()
						.getAvatarImage("head" + object.getPetId() + ".png");
			ivPetImage.setImageBitmap(bitmap);
			} else if (object.getEnergy() > 0) {// 体力
				ivPetImage.setImageResource(RUtils.getDrawableId("hl_energy"));
			} else if (object.getFriendPoint() > 0) {// 友情点
				ivPetImage.setImageResource(RUtils.getDrawableId("hl_friendpoint"));
			} else if (object.getGameGold() > 0) {// 达陆币：
				ivPetImage.setImageResource(RUtils.getDrawableId("hl_gold"));
				int gg = object.getGameGold();
				// Amounts of ten thousand or more are scaled with integer division, so 25000
				// becomes 2 with the 万 unit and the remainder is dropped.
				if (gg >= 10000) {
					String unit = "万";
					gg = gg / 10000;
					new StringBuilder(String.valueOf(gg)).append(unit)
							.toString();
				} else {
					String s = new StringBuilder(String.valueOf(object
							.getGameGold())).toString();
				}
			} else if (object.getBonus() > 0) {
				ivPetImage.setImageResource(RUtils.getDrawableId("hl_gem"));
			} else {
				ivPetImage.setVisibility(View.INVISIBLE);
			}

			// leftHour is only consulted when the event is active and exactly one day remains.
			int leftDay = object.getEvent().leftDay();
			if (object.getEvent().hasEvent() && leftDay < 30) {
				if (leftDay == 1) {
					object.getEvent().leftHour();
				}
			}

		} else {
			// Plain packages show the default shop gem icon and no event badge.
			ivEvent.setVisibility(View.INVISIBLE);
			ivPetImage.setImageResource(RUtils.getDrawableId("icn_shoplist_gem"));
			ivPetImage.setVisibility(View.VISIBLE);
			if (object.isFirst()) {
				ivPetImageRight.setVisibility(View.VISIBLE);
				ivDouble.setVisibility(View.VISIBLE);
			} else {
				ivPetImageRight.setVisibility(View.INVISIBLE);
				ivDouble.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public GoldPackage initData() {
		return super.initData();
	}

	@Override
	public void buildView(GoldPackage object) {
		super.buildView(object);
	}

	@Override
	public void initView() {
		// Views are found by resource name through RUtils; this must run before initData, which
		// dereferences each of these fields.
		ivDouble = (ImageView) rootView.findViewById(RUtils
				.getViewId("hl_credit_double"));

		tvPrice = (TextView) rootView.findViewById(RUtils
				.getViewId("hl_package_price"));

		imGem = (ImageView) rootView.findViewById(RUtils
				.getViewId("hl_package_gem"));

		ivEvent = (ImageView) rootView.findViewById(RUtils
				.getViewId("hl_event"));

		ivPetImage = (ImageView) rootView.findViewById(RUtils
				.getViewId("hl_pet_image"));

		ivPetImageRight = (ImageView) rootView.findViewById(RUtils
				.getViewId("hl_pet_image_right"));

	}

	@Override
	public void initEvent() {
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The package comes from the root view's tag, so the tag must hold the GoldPackage
				// bound to this row when it is clicked.
				GoldPackage pack = (GoldPackage) v.getTag();
				WeldeFenContext.instance().getPayProxy().setPack(pack);
				Intent intent = new Intent(context, OrderConfirmActivity.class);
				// putExtra only accepts this object because GoldPackage is Serializable or
				// Parcelable; the pay proxy also keeps the same package.
				intent.putExtra("pack", pack);
				context.startActivity(intent);
				// For these three sources the hosting activity is closed after the order screen
				// starts; a null activity skips this step.
				if ((MetaData.Source.equalsIgnoreCase(Site.MOBILE_ANDROID_UC.getName())
						|| MetaData.Source.equalsIgnoreCase(Site.MOBILE_ANDROID_GFAN.getName())
						|| MetaData.Source.equalsIgnoreCase(Site.MOBILE_ANDROID_DOWNJOY.getName()))
						&& activity!=null) {
					try {
						activity.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
