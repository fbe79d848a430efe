package weldefen.android.shell;

/**
 * The channels a build can be made for; MetaData.Source holds the name of this build's one.
 */
public enum Site {
	MOBILE_ANDROID_360,
	MOBILE_ANDROID_GFAN,
	MOBILE_ANDROID_DRAGON_SMEET_TW,
	MOBILE_ANDROID_TAOMEE_TW,
	MOBILE_ANDROID_DRAGON_SMEET_CN,
	MOBILE_ANDROID_17MOBAI,
	MOBILE_ANDROID_BALLHERO,
	MOBILE_ANDROID_XINMA,
	MOBILE_ANDROID_THAILAND,
	MOBILE_ANDROID_TURKEY,
	MOBILE_ANDROID_UC,
	MOBILE_ANDROID_DOWNJOY;

	/**
	 * The source name, e.g. mobile_android_uc.
	 */
	public String getName() {
		return name().toLowerCase();
	}

	/**
	 * Taomee's channels keep the game under their own folder and activity.
	 */
	public static boolean isTaoMee() {
		return MOBILE_ANDROID_TAOMEE_TW.getName().equalsIgnoreCase(MetaData.Source);
	}
}
