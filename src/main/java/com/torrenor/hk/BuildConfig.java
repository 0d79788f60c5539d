package com.torrenor.hk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
