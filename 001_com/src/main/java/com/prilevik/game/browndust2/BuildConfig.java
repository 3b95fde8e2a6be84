package com.prilevik.game.browndust2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prilevik.game.browndust2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 223018;
  public static final String VERSION_NAME = "2.23.18";
}
