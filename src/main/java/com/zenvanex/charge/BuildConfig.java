package com.zenvanex.charge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvanex.charge";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 157;
  public static final String VERSION_NAME = "1.1.57";
}
