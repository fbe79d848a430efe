// Stand-in for the UC game SDK's choice of sign-in screen.
package cn.uc.gamesdk;

public enum UCLoginFaceType {
	USE_WIDGET
}
