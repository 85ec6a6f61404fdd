package com.dalridex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.policesirenringtone.hornsounds.androidringtonesfreedownload";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comPolicesirenringtone";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "5.0";
}
