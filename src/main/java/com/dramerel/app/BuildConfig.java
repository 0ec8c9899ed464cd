package com.dramerel.app;

public final class BuildConfig {
  // Fields from default config.
  public static final String APPLICATION_ID = "com.zyl.dramerel";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example/downloads/app-latest.json";
  // Field from build type: release
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
