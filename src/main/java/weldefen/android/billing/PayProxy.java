/*
 * Declares the payment operations a platform proxy offers: creating and cancelling orders, reading
 * the balance and package list, fetching invoices, charging through game or Google receipts, and
 * keeping PayEvent listeners.
 */
package weldefen.android.billing;

import weldefen.android.api.ServiceException;
import weldefen.android.utils.Period;

import java.util.List;

/**
 * 支付平台代理接口
 */
public interface PayProxy {
	/**
	 * 请求订单
	 * 
	 * @param pack
	 *            所选购的支付项目
	 * @return 返回支付平台生成订单的信息
	 * @throws ServiceException
	 */
	public abstract BuyInfo requestOrder(GoldPackage pack)
			throws ServiceException;

	/**
	 * 返回当前用户的余额
	 * 
	 */
	public abstract double getBalance() throws ServiceException;

	/**
	 * In PayProxyBase this returns the balance kept from the last package fetch or charge, with no
	 * request made.
	 */
	public abstract double getBalanceFromLocal();

	/**
	 * 获取可支付的产品列表
	 * 
	 * @throws ServiceException
	 * 
	 */
	public abstract List<GoldPackage> getGoldPackage()
			throws ServiceException;

	public abstract List<InvoiceItem> getInvoiceList(Period period)
			throws ServiceException;

	public abstract PayResult transfer(GoldPackage pack);

	public abstract PayResult chargeFromGame(String pack, String orderNo,
			String serial);

	public abstract PayResult chargeFromGame(String pack, String orderNo,
			String serial, String payType);

	public abstract PayResult chargeForGoogle(String pack, String orderNo,
			String serial, String signData, String signature);

	public abstract void registerPayListener(PayEvent event);

	public abstract List<PayEvent> getPayListener();

	public abstract void unRegisterPayListener(PayEvent event);
	
	void cancelOrder(String orderNO);
}
