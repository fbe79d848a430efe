// Stand-in for the Umeng social kit's Sina sign-on handler: it only records the answer handed
// to it, which a test reads back.
package com.umeng.socialize.sso;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler implements UMSsoHandler {

	private Bundle lastAnswer;

	@Override
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Bundle answer = new Bundle();
		answer.putInt("requestCode", requestCode);
		answer.putInt("resultCode", resultCode);
		answer.putParcelable("data", data);
		lastAnswer = answer;
	}

	/** For tests: the last answer as "requestCode", "resultCode" and "data"; null before any. */
	public Bundle getLastAnswer() {
		return lastAnswer;
	}
}
