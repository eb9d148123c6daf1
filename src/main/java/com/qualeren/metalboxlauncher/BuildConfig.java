package com.qualeren.metalboxlauncher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
      public static final String APPLICATION_ID = "com.qualeren.metalboxlauncher";
      public static final String BUILD_TYPE = "release";
      public static final int VERSION_CODE = 24;
      public static final String VERSION_NAME = "1.14";
      public static final boolean DEMO = false;
      public static final boolean EGL_KEEP_PRIVACY_LOCAL = true;
}
