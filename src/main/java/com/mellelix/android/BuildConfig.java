package com.mellelix.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
