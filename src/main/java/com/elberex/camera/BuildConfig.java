package com.elberex.camera;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elberex.camera";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String HOSTED_ACTIVATION_ORIGIN = "https://activation.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
}
