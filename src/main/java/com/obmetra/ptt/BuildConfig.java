package com.obmetra.ptt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
