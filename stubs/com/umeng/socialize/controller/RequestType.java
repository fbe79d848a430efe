// Stand-in for the Umeng social kit's kind of service request.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
