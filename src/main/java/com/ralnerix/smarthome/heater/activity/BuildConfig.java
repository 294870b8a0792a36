package com.ralnerix.smarthome.heater.activity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralnerix.smarthome.heater.activity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "adax";
  public static final int VERSION_CODE = 40103001;
  public static final String VERSION_NAME = "4.1.3";
  public static final long TIMESTAMP = 1767781079265L;
}
