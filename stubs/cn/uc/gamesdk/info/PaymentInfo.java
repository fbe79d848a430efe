// Stand-in for the UC game SDK's payment request; the getters let a test read what pay() got.
package cn.uc.gamesdk.info;

public class PaymentInfo {

	private String customInfo;
	private String roleName;
	private float amount;
	private int serverId;

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	public String getCustomInfo() {
		return customInfo;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getServerId() {
		return serverId;
	}
}
