package weldefen.android.billing;

import java.io.Serializable;

/**
 * The outcome of a payment, handed to the result screen as the "result" intent extra. returnStatus
 * 0 means success; on failure errorCode and errorMessage say why.
 */
public class PayResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int returnStatus;

	private int errorCode;

	private String errorMessage;

	/**
	 * 支付后的余额
	 */
	private double balance;

	public int getReturnStatus() {
		return returnStatus;
	}

	public void setReturnStatus(int returnStatus) {
		this.returnStatus = returnStatus;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}
}
