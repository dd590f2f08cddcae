package org.raltalor.collect.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.raltalor.collect.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thorium";
  public static final int VERSION_CODE = 1013;
  public static final String VERSION_NAME = "1.51";
  // Fields from product flavor: thorium
  public static final String APP_PACKAGE = "com.belvaren";
}
