package com.prirovio.murattal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prirovio.murattal.mtj";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mtj";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "2.0.39";
}
