package weldefen.android.billing;

import org.json.JSONObject;

import weldefen.android.utils.JSONUtils;

/**
 * One line of the charge log, from the pay proxy's invoice list.
 */
public class InvoiceItem {

	private String orderNO;

	/**
	 * 充值包名称
	 */
	private String name;

	private double cost;

	private int golds;

	/**
	 * "ordered", "paid" or "cancelled"
	 */
	private String status;

	/**
	 * ms since epoch
	 */
	private long time;

	public InvoiceItem(JSONObject json) {
		orderNO = JSONUtils.getString(json, "orderNO");
		name = JSONUtils.getString(json, "name");
		cost = JSONUtils.getDouble(json, "cost");
		golds = JSONUtils.getInt(json, "golds");
		status = JSONUtils.getString(json, "status");
		time = JSONUtils.getLong(json, "time");
	}

	public String getOrderNO() {
		return orderNO;
	}

	public String getName() {
		return name;
	}

	public double getCost() {
		return cost;
	}

	public int getGolds() {
		return golds;
	}

	public String getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}
}
