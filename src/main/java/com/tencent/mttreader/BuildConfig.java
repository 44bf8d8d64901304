package com.tencent.mttreader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
