/*
 * Two process-wide flags, SDK initialized and entered game, both false at start. The fields and
 * accessors are static, so the singleton instance holds no state of its own.
 */
package com.weldefen.caizhu.uc;

public class UCStats {

	private static UCStats instance = new UCStats();

	private UCStats() {

	}

	public static UCStats instance() {
		return instance;
	}

	private static boolean isInited = false;// sdk 已初始化
	private static boolean isLogined = false;// 已经进入游戏

	public static boolean isInited() {
		return isInited;
	}

	public static void setInited(boolean isInited) {
		UCStats.isInited = isInited;
	}

	public static boolean isLogined() {
		return isLogined;
	}

	public static void setLogined(boolean isLogined) {
		UCStats.isLogined = isLogined;
	}
	
}
