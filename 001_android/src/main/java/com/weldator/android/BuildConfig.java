package com.weldator.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.weldator.android";
    public static final String BUILD_TYPE = "release";
    public static Integer VERSION_CODE;
    public static final String VERSION_NAME = "null";
}
