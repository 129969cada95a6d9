package com.ralrovan.nuogameentry;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean DIST = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralrovan.nuogameentry";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  public static final boolean LICENSECHECK = true;
  public static final String TRUE_STOREFRONT = "NONE";
}
