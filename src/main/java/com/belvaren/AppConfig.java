/*
 * Holds compile-time build constants for a release demo flavor; other code, such as KioskService,
 * reads BUILD_TYPE to decide whether debug-only behaviour applies.
 */
package com.belvaren;

public final class AppConfig {

  public static final boolean DEBUG_ENABLED = false;
  public static final int VERSION_CODE = 171;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR_LABEL = "Demo";
  public static final String PRODUCT_NAME = "thorium";
  public static final String FLAVOR_NAME = "thoriumDemo";
  public static final String APPLICATION_ID = "com.belvaren.demo";
  public static final String VERSION_NAME = "2.1.1_demo";
}
