package weldefen.android.platform.base;

import android.app.Activity;
import android.content.Intent;

import weldefen.android.billing.BuyInfo;

/**
 * A channel's sign-in and billing connection. Pay_Factory makes the one that fits
 * MetaData.Source and gives it the shell activity that every SDK call works on.
 */
public abstract class Pay_Connection {

	/**
	 * The connection in use; the shell sets it at start.
	 */
	public static Pay_Connection Instance;

	/**
	 * The shell activity; Pay_Factory sets it.
	 */
	protected Activity mainActivity;

	public abstract void init();

	/**
	 * Starts the channel's sign-in; a successful one ends in LoginEvent.onLoginSuccess.
	 */
	public abstract void preLogin();

	public abstract void registerLogoutListener();

	/**
	 * Charges the order through the channel.
	 */
	public abstract void synPay(BuyInfo buyInfo);

	public void onResult(int requestCode, int resultCode, Intent data) {
		// Only a channel whose SDK answers through onActivityResult needs this.
	}

	public void packageActivityInited() {
		// Only a channel that acts once the store screen is open needs this.
	}
}
