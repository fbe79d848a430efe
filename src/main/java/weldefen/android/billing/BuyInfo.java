/*
 * Holds one purchase order as a serializable value object: order number and id, product id, name,
 * prices, count, description and order content. PayProxyBase.requestOrder fills it from the server
 * reply plus the chosen package. equals, hashCode and toString work on field values, so two
 * separately built objects with the same fields compare equal and print the same.
 */
package weldefen.android.billing;

import java.io.Serializable;

public class BuyInfo implements Serializable {

	/**
	 * 订单号
	 */
	private String serial;

	/**
	 * 产品ID
	 */
	private String productId;

	/**
	 * 产品名称
	 */
	private String productName;

	/**
	 * 产品售价
	 */
	private double productPrice;

	/**
	 * 产品原价
	 */
	private double productOrginalPrice;

	/**
	 * 产品数量
	 */
	private int count;

	/**
	 * 支付描述
	 */
	private String payDescription;

	/**
	 * 支付对应的产品内容
	 */
	private String orderInfo;

	/**
	 * 支付对应订单Id
	 */
	private int orderId;
	/**
	 * 对应的产品Id
	 */
	private String prouId;

	public String getSerial() {
		return serial;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public double getProductOriginalPrice() {
		return productOrginalPrice;
	}

	public int getCount() {
		return count;
	}

	public String getOrderInfo() {
		return orderInfo;
	}

	public void setOrderInfo(String orderInfo) {
		this.orderInfo = orderInfo;
	}

	public String getPayDescription() {
		return payDescription;
	}

	public void setSerial(String serial_) {
		this.serial = serial_;
	}

	public void setProductId(String productId_) {
		this.productId = productId_;
	}

	public void setProductName(String productName_) {
		this.productName = productName_;
	}

	public void setProductPrice(double productPrice_) {
		this.productPrice = productPrice_;
	}

	public void setProductOriginalPrice(double productOriginalPrice_) {
		this.productOrginalPrice = productOriginalPrice_;
	}

	public void setCount(int count_) {
		this.count = count_;
	}

	public void setPayDescription(String payDescription_) {
		this.payDescription = payDescription_;
	}

	public String getProuId() {
		return prouId;
	}

	public void setProuId(String prouId) {
		this.prouId = prouId;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	@Override
	public int hashCode() {
		// Mixes the fields with the usual multiply-by-31 scheme, counting a null String as 0.
		// prouId is left out, but equal objects still hash equal because every field used here is
		// also compared in equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + count;
		result = prime * result + orderId;
		result = prime * result
				+ ((orderInfo == null) ? 0 : orderInfo.hashCode());
		result = prime * result
				+ ((payDescription == null) ? 0 : payDescription.hashCode());
		result = prime * result
				+ ((productId == null) ? 0 : productId.hashCode());
		result = prime * result
				+ ((productName == null) ? 0 : productName.hashCode());
		long temp;
		// A double is hashed through its 64-bit pattern, folded to 32 bits by XOR of the high and
		// low halves. For 1.0 the bits are 0x3FF0000000000000, so high 0x3FF00000 XOR low 0 gives
		// 0x3FF00000.
		temp = Double.doubleToLongBits(productOrginalPrice);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(productPrice);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((serial == null) ? 0 : serial.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing with getClass rather than instanceof means an instance of a subclass never
		// equals a plain BuyInfo.
		if (getClass() != obj.getClass())
			return false;
		// Fields are checked one at a time and the method returns false at the first difference.
		// For each String, two nulls count as equal and a null never equals a non-null.
		BuyInfo other = (BuyInfo) obj;
		if (count != other.count)
			return false;
		if (orderId != other.orderId)
			return false;
		if (orderInfo == null) {
			if (other.orderInfo != null)
				return false;
		} else if (!orderInfo.equals(other.orderInfo))
			return false;
		if (payDescription == null) {
			if (other.payDescription != null)
				return false;
		} else if (!payDescription.equals(other.payDescription))
			return false;
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		if (productName == null) {
			if (other.productName != null)
				return false;
		} else if (!productName.equals(other.productName))
			return false;
		// Prices are compared by bit pattern rather than ==, so two NaN prices are equal while 0.0
		// and -0.0 are not, which matches how hashCode treats them.
		if (Double.doubleToLongBits(productOrginalPrice) != Double
				.doubleToLongBits(other.productOrginalPrice))
			return false;
		if (Double.doubleToLongBits(productPrice) != Double
				.doubleToLongBits(other.productPrice))
			return false;
		if (serial == null) {
			if (other.serial != null)
				return false;
		} else if (!serial.equals(other.serial))
			return false;
		if (prouId == null) {
			if (other.prouId != null)
				return false;
		} else if (!prouId.equals(other.prouId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints every field, including orderId and prouId, which makes it usable in logs.
		return "BuyInfo [serial=" + serial + ", productId=" + productId
				+ ", productName=" + productName + ", productPrice="
				+ productPrice + ", productOrginalPrice="
				+ productOrginalPrice + ", count=" + count
				+ ", payDescription=" + payDescription + ", orderInfo="
				+ orderInfo + ", orderId=" + orderId + ", prouId=" + prouId
				+ "]";
	}
}
