// Stand-in for the UC game SDK's feature switches: sign-in history and the exit button.
package cn.uc.gamesdk.info;

public class FeatureSwitch {

	private final boolean loginHistory;
	private final boolean exitButton;

	public FeatureSwitch(boolean loginHistory, boolean exitButton) {
		this.loginHistory = loginHistory;
		this.exitButton = exitButton;
	}
}
