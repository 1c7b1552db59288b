package com.gallatro.egou;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
