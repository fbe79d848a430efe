// Stand-in for the Umeng social kit's service object: one per descriptor, holding its settings.
package com.umeng.socialize.controller;

public class UMSocialService {

	private final SocializeConfig config = new SocializeConfig();

	public SocializeConfig getConfig() {
		return config;
	}
}
