package com.zenvavia.gcubenfc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvavia.gcubenfc";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "v1.0.6";
  public static final int VERSION_CODE = 7;
}
