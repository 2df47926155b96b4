package com.tornevel.aid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
