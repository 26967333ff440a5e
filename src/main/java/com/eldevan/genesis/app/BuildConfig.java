package com.eldevan.genesis.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
