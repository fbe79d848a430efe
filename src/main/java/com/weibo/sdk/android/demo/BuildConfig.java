package com.weibo.sdk.android.demo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
