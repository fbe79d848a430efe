// Stand-in for the Umeng social kit's per-service settings: holds the Sina sign-on handler.
package com.umeng.socialize.controller;

public class SocializeConfig {

	private UMSsoHandler sinaSsoHandler;

	public void setSinaSsoHandler(UMSsoHandler handler) {
		sinaSsoHandler = handler;
	}

	public UMSsoHandler getSinaSsoHandler() {
		return sinaSsoHandler;
	}
}
