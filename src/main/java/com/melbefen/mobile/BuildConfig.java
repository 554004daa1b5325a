package com.melbefen.mobile;

/** What the Android build generates for the app. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.melbefen.mobile";
}
