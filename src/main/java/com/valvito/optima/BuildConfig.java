package com.valvito.optima;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
