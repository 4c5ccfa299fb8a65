package com.lanrilor.app;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanrilor.maidcafe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "maidCafe";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1-maidcafe";
  // Fields from build type: release
  /** Whether the bundled JS runs on the Hermes engine. */
  public static final boolean IS_HERMES_ENABLED = true;
  // Fields from default config.
  /** Whether the new Fabric renderer and TurboModules are enabled. */
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
