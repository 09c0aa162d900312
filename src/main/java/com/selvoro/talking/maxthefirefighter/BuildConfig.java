package com.selvoro.talking.maxthefirefighter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
