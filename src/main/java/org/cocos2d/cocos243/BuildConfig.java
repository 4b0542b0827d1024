package org.cocos2d.cocos243;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sjzsmwl.kzzxgzapk.meta";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20231016;
  public static final String VERSION_NAME = "2023.10.16";
}
