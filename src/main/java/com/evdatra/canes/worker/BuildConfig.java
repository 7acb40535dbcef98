package com.evdatra.canes.worker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
