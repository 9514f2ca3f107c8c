package com.sellarex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sellarex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String DISTRIBUTION = "global";
  public static final String FLAVOR = "global";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.4.1";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String PAYMENT_PROVIDER = "zibal";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
}
