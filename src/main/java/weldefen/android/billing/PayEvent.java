package weldefen.android.billing;

/**
 * 支付结果的监听器, registered with the pay proxy
 */
public interface PayEvent {

	/**
	 * 支付成功
	 */
	public void paySuccessed(String orderNO, String number);

	/**
	 * 支付失败
	 */
	public void payFailed(GoldPackage pack);

	/**
	 * 余额变化
	 */
	public void balance(double balance);

	/**
	 * The user wants to charge the order from an outside channel.
	 */
	public void wantToChargeFrom(String orderNO, String number);

	/**
	 * The channel has called back.
	 */
	public void receiveCallBack();
}
