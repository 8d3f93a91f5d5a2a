package com.brisatra.android.radio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brisatra.android.radio";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.61";
  public static final int VERSION_CODE = 10120;
}
