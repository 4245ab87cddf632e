package com.drarano.dsmmedia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
