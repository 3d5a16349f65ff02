package com.taptap.sdk.leaderboard.api;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.taptap.sdk.leaderboard.api";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 410090000;
  public static final String VERSION_NAME = "4.10.9";
  public static final boolean DEBUG_MODE = BuildConfig.DEBUG;
}
