// Stand-in for the Umeng social kit's single sign-on handler: takes the sign-in screen's answer.
package com.umeng.socialize.controller;

import android.content.Intent;

public interface UMSsoHandler {

	void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
