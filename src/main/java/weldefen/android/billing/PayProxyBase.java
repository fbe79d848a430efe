/*
 * Implements PayProxy by calling the WebApiImpl singleton with the access token and screen name of
 * the session user, then turning the JSON replies into BuyInfo, GoldPackage, InvoiceItem and
 * PayResult objects. A balance field is shared across methods: package fetches and successful
 * charges or transfers overwrite it from the reply, and getBalance and getBalanceFromLocal only
 * read it. The package list is cached after the first fetch and reused until
 * resetCachedGoldPackage clears it or the three-argument getGoldPackage reloads it. The
 * charge-style methods catch ServiceException and report it inside a PayResult instead of
 * throwing.
 */
package weldefen.android.billing;

import android.content.Context;
import android.util.Log;

import weldefen.android.api.ServiceException;
import weldefen.android.api.WebApiImpl;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserSession;
import weldefen.android.utils.JSONUtils;
import weldefen.android.utils.Period;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提供默认的实现, 支持{@link WebApiImpl}的相关接口实现
 */
public class PayProxyBase implements PayProxy {

	/**
	 * Keys read from charge and transfer replies. RETURN_STATUS_ERROR's -1 is the same status the
	 * catch blocks below set on failure.
	 */
	public static final String RETURN_STATUS = "returnStatus";
	
	public static final String ERROR_CODE = "errorCode";
	
	public static final String ERROR_MSG = "errorMessage";

	public static final String RETURN_STATUS_OK = "0";
	
	public static final String RETURN_STATUS_ERROR = "-1";
	
	protected Context context;

	protected final int PAY_REQUEST_CODE = 0;

	protected final int LOGIN_REQUEST_CODE = 1;

	protected final int REGIST_REQUEST_CODE = 2;

	protected final int CHARGE_REQUEST_CODE = 3;

	protected final int LOGIN_CHARGE_REQUEST_CODE = 8;

	private UserInfo userInfo;

	/**
	 * Listeners in registration order. registerPayListener refuses duplicates, using equals.
	 */
	protected List<PayEvent> payEventList = new ArrayList<PayEvent>();

	/**
	 * Last balance parsed from a server reply. It is 0 until a package fetch, transfer or charge
	 * succeeds.
	 */
	protected double balance;

	private GoldPackage pack;

	public PayProxyBase(Context context) {
		super();
		this.context = context;
	}

	public List<PayEvent> getPayListener() {
		// Hands out the live list, so changes made by the caller alter the registered listeners
		// directly.
		return payEventList;
	}

	public UserInfo getUserInfo() {
		// Rebuilt on every call, so each request picks up whatever token and screen name the
		// session holds at that moment.
		return UserSession.instance().buildCachedUserInfoForce();
	}

	public void clearPayListener() {
		payEventList.clear();
	}

	public void registerPayListener(PayEvent event) {
		if (!payEventList.contains(event)) {
			payEventList.add(event);
		}
	}

	public void unRegisterPayListener(PayEvent event) {
		// Removes one matching entry and does nothing if the event was never registered.
		payEventList.remove(event);
	}

	public GoldPackage getPack() {
		return pack;
	}

	public void setPack(GoldPackage pack) {
		this.pack = pack;
	}

	/**
	 * 返回本地记录的当前用户余额
	 * 
	 */
	public double getBalance() throws ServiceException {
		// Makes no network call despite declaring ServiceException. It returns the same field as
		// getBalanceFromLocal.
		return balance;
	}

	/**
	 * 请求订单
	 * 
	 * @param pack
	 *            所选购的支付项目
	 * @return 返回支付平台生成订单的信息
	 * @throws ServiceException 
	 */
	public BuyInfo requestOrder(GoldPackage pack) throws ServiceException {
		
		Log.d(PayProxyBase.class.getSimpleName(), UserSession.instance().buildCachedUserInfoForce().toString());
		final WebApiImpl api = WebApiImpl.instance();
		final JSONObject props = api.requestOrder(
				getUserInfo().getAccessToken(), getUserInfo().getScreenName(),
				pack.getId());

		// The order number from the reply becomes the serial, while price, id, name, description
		// and prouId come from the package. Count and original price are not set here and stay 0.
		final String orderNO = JSONUtils.getString(props, "orderNO");
		final BuyInfo info = new BuyInfo();
		info.setSerial(orderNO);
		info.setOrderId(JSONUtils.getInt(props, "orderId"));
		info.setOrderInfo(JSONUtils.getString(props, "orderInfo"));
		info.setProductPrice(pack.getCost());
		info.setProductId(pack.getId());
		info.setProductName(pack.getName());
		info.setPayDescription(pack.getDesc());
		info.setProuId(pack.getProuId());
		return info;

	}
	
	public void cancelOrder(final String orderNo) {
		// Runs the cancel request on a new background thread and returns at once. The caller gets
		// no result, and any exception is only printed.
		new Thread(new Runnable() {
			public void run() {
				try {
					WebApiImpl.instance().cancelOrder(getUserInfo().getAccessToken(),
							getUserInfo().getScreenName(),
							orderNo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Package list from the last successful fetch, or null when none is held. Both getGoldPackage
	 * overloads share it.
	 */
	private List<GoldPackage> cachedGoldPackage;
	
	public void resetCachedGoldPackage() {
		this.cachedGoldPackage = null;
	}

	/**
	 * 获取可支付的产品列表
	 * 
	 * @throws ServiceException
	 * 
	 */
	public List<GoldPackage> getGoldPackage() throws ServiceException {

		List<GoldPackage> list = null;
		// On a cache miss the list is fetched and balance updated. On a hit neither happens, so
		// balance keeps its older value.
		if(cachedGoldPackage == null){
			WebApiImpl webApi = WebApiImpl.instance();
			final JSONObject props = webApi.getPackage(getUserInfo()
					.getAccessToken(), getUserInfo().getScreenName());
	
			balance = JSONUtils.getDouble(props, "balance");
			final JSONArray ja = JSONUtils.getArray(props, "packages");
			list = new ArrayList<GoldPackage>();
			final int size = ja.length();
			for (int i = 0; i < size; i++) {
				final String value = JSONUtils.getString(ja, i);
				// A null entry is kept as null so list positions match the server array. Callers
				// must expect null elements.
				if (value == null) {
					list.add(null);
					continue;
				}
				final JSONObject jso = JSONUtils.build(value);
				final GoldPackage pack = new GoldPackage(jso);
				list.add(pack);
			}
			// Stored only after the whole array has been parsed. If any call above throws, the
			// cache stays null and the next call fetches again.
			this.cachedGoldPackage =  list;
		}else{
			list = this.cachedGoldPackage;
		}

		return list;
	}
	
	public List<GoldPackage> getGoldPackage(String userName, String accessToken, boolean useCache) throws ServiceException {
		// With useCache false the list is always fetched with the supplied credentials and
		// replaces the cache, even when one is held.
		if(useCache && cachedGoldPackage != null){
			return cachedGoldPackage;
		}
		WebApiImpl webApi = WebApiImpl.instance();
		final JSONObject props = webApi.getPackage(accessToken, userName);

		balance = JSONUtils.getDouble(props, "balance");
		final JSONArray ja = JSONUtils.getArray(props, "packages");
		List<GoldPackage> list = new ArrayList<GoldPackage>();
		final int size = ja.length();
		for (int i = 0; i < size; i++) {
			final String value = JSONUtils.getString(ja, i);
			if (value == null) {
				list.add(null);
				continue;
			}
			final JSONObject jso = JSONUtils.build(value);
			final GoldPackage pack = new GoldPackage(jso);
			list.add(pack);
		}
		
		// Replaces the cache that the no-argument getGoldPackage also returns, so that later call
		// serves this user's list.
		this.cachedGoldPackage = list;
		
		return cachedGoldPackage;
	}

	public List<InvoiceItem> getInvoiceList(Period period)
			throws ServiceException {
		WebApiImpl webApi = WebApiImpl.instance();
		final JSONObject props = webApi.getInvoiceList(getUserInfo()
				.getAccessToken(), getUserInfo().getScreenName(), period);

		final JSONArray ja = JSONUtils.getArray(props, "list");
		final List<InvoiceItem> list = new ArrayList<InvoiceItem>();
		final int size = ja.length();
		for (int i = 0; i < size; i++) {
			final String value = JSONUtils.getString(ja, i);
			// Unlike the package list, null entries are dropped here, so the result can be shorter
			// than the server array. Nothing is cached.
			if (value == null) {
				continue;
			}
			final JSONObject jso = JSONUtils.build(value);
			final InvoiceItem item = new InvoiceItem(jso);
			list.add(item);
		}
		return list;
	}

	public double getBalanceFromLocal() {
		return balance;
	}

	public PayResult transfer(GoldPackage pack) {
		PayResult result = new PayResult();
		try {
			int returnStatus;
			int errorCode;
			String errorMsg;

			WebApiImpl webApi = WebApiImpl.instance();
			final JSONObject props = webApi.transfer(getUserInfo()
					.getAccessToken(), getUserInfo().getScreenName(), pack
					.getId());

			// Status, error code, message and balance are passed on exactly as the server sent
			// them. Only a ServiceException is turned into status -1.
			returnStatus = JSONUtils.getInt(props, RETURN_STATUS);
			errorCode = JSONUtils.getInt(props, ERROR_CODE);
			errorMsg = JSONUtils.getString(props, ERROR_MSG);
			balance = JSONUtils.getDouble(props, "balance");
			result.setBalance(balance);
			result.setErrorCode(errorCode);
			result.setErrorMessage(errorMsg);
			result.setReturnStatus(returnStatus);
		} catch (ServiceException e) {
			// A failed request does not throw. It yields status -1 with the exception's value and
			// message, and the balance field keeps its previous value.
			result.setReturnStatus(-1);
			result.setErrorCode(e.getValue());
			result.setErrorMessage(e.getMessage());
		}
		return result;
	}

	public PayResult chargeFromGame(String pack, String orderNo, String serial) {
		PayResult result = new PayResult();
		try {
			int returnStatus;
			int errorCode;
			String errorMsg;

			WebApiImpl webApi = WebApiImpl.instance();
			// Same steps as transfer, but the charge is identified by the pack, order number and
			// serial strings rather than a GoldPackage.
			final JSONObject props = webApi.chargeFromGame(pack, orderNo,
					serial, getUserInfo().getAccessToken(), getUserInfo()
							.getScreenName());

			returnStatus = JSONUtils.getInt(props, RETURN_STATUS);
			errorCode = JSONUtils.getInt(props, ERROR_CODE);
			errorMsg = JSONUtils.getString(props, ERROR_MSG);
			balance = JSONUtils.getDouble(props, "balance");

			result.setBalance(balance);
			result.setErrorCode(errorCode);
			result.setErrorMessage(errorMsg);
			result.setReturnStatus(returnStatus);
		} catch (ServiceException e) {
			result.setReturnStatus(-1);
			result.setErrorCode(e.getValue());
			result.setErrorMessage(e.getMessage());
		}
		return result;
	}

	@Override
	public PayResult chargeFromGame(String pack, String orderNo, String serial,
			String payType) {
		PayResult result = new PayResult();
		try {
			int returnStatus;
			int errorCode;
			String errorMsg;

			WebApiImpl webApi = WebApiImpl.instance();
			// Identical to the three-argument form except that payType is also passed to the
			// server.
			final JSONObject props = webApi.chargeFromGame(pack, orderNo,
					serial, getUserInfo().getAccessToken(), getUserInfo()
							.getScreenName(), payType);

			returnStatus = JSONUtils.getInt(props, RETURN_STATUS);
			errorCode = JSONUtils.getInt(props, ERROR_CODE);
			errorMsg = JSONUtils.getString(props, ERROR_MSG);
			balance = JSONUtils.getDouble(props, "balance");

			result.setBalance(balance);
			result.setErrorCode(errorCode);
			result.setErrorMessage(errorMsg);
			result.setReturnStatus(returnStatus);
		} catch (ServiceException e) {
			result.setReturnStatus(-1);
			result.setErrorCode(e.getValue());
			result.setErrorMessage(e.getMessage());
		}
		return result;
	}
	
	public PayResult chargeForGoogle(String pack, String orderNo,
			String serial, String signData, String signature) {
		PayResult result = new PayResult();
		try {
			int returnStatus;
			int errorCode;
			String errorMsg;

			WebApiImpl webApi = WebApiImpl.instance();
			// Adds the signed data and its signature to the game-charge parameters. The reply is
			// read the same way as in transfer.
			final JSONObject props = webApi.chargeForGoogle(pack, orderNo,
					serial, getUserInfo().getAccessToken(), getUserInfo()
							.getScreenName(), signData, signature);

			returnStatus = JSONUtils.getInt(props, RETURN_STATUS);
			errorCode = JSONUtils.getInt(props, ERROR_CODE);
			errorMsg = JSONUtils.getString(props, ERROR_MSG);
			balance = JSONUtils.getDouble(props, "balance");

			result.setBalance(balance);
			result.setErrorCode(errorCode);
			result.setErrorMessage(errorMsg);
			result.setReturnStatus(returnStatus);
		} catch (ServiceException e) {
			result.setReturnStatus(-1);
			result.setErrorCode(e.getValue());
			result.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
